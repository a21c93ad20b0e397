/*
 * Holds a fixed, in-memory catalogue of pet-care categories and articles and answers lookups over
 * it. Each article repeats its category's id and name, so the two lists must be kept in step by
 * hand, and nothing checks that a categoryId exists in categories. articlesOf and articleOf only
 * read the lists, so results keep the declared order and need no setup or call order.
 */
package com.dalvaren.maoqiudaily.data

/**
 * 内置的日常宠物知识内容：分类与文章均为固定数据。
 */
object LocalKnowledge {

    /**
     * The id is the key that Article.categoryId is matched against in articlesOf, and the name is
     * the label copied into each article.
     */
    data class Category(val id: String, val name: String)

    /**
     * categoryName duplicates the matching Category.name rather than looking it up. Body holds one
     * string per paragraph, and readingMinutes is a stated number, not computed from the body (all
     * are 3 here).
     */
    data class Article(
        val id: String,
        val categoryId: String,
        val categoryName: String,
        val title: String,
        val summary: String,
        val body: List<String>,
        val readingMinutes: Int
    )

    /**
     * Four categories, each used by exactly three articles below, which rotate cat-care, dog-care,
     * new-pet, health-record.
     */
    val categories: List<Category> = listOf(
        Category("cat-care", "猫咪照顾"),
        Category("dog-care", "狗狗照顾"),
        Category("new-pet", "新手适应"),
        Category("health-record", "健康档案")
    )

    /**
     * Ids run local-001 to local-012 with no duplicates, so articleOf finds at most one match. All
     * twelve articles share the same three body paragraphs.
     */
    val articles: List<Article> = listOf(
        Article("local-001", "cat-care", "猫咪照顾", "日常·晨间互动", "晨间互动：日常可执行的小步骤，不构成医疗建议。",
            listOf("先观察再行动：记录当天状态，比一次性做很多更有效。", "固定时间、固定位置，让宠物建立可预期的节奏。", "出现食欲、精神或排泄的明显变化，请咨询专业兽医。"), 3),
        Article("local-002", "dog-care", "狗狗照顾", "日常·梳毛打卡", "梳毛打卡：日常可执行的小步骤，不构成医疗建议。",
            listOf("先观察再行动：记录当天状态，比一次性做很多更有效。", "固定时间、固定位置，让宠物建立可预期的节奏。", "出现食欲、精神或排泄的明显变化，请咨询专业兽医。"), 3),
        Article("local-003", "new-pet", "新手适应", "日常·玩具轮换", "玩具轮换：日常可执行的小步骤，不构成医疗建议。",
            listOf("先观察再行动：记录当天状态，比一次性做很多更有效。", "固定时间、固定位置，让宠物建立可预期的节奏。", "出现食欲、精神或排泄的明显变化，请咨询专业兽医。"), 3),
        Article("local-004", "health-record", "健康档案", "日常·零食规则", "零食规则：日常可执行的小步骤，不构成医疗建议。",
            listOf("先观察再行动：记录当天状态，比一次性做很多更有效。", "固定时间、固定位置，让宠物建立可预期的节奏。", "出现食欲、精神或排泄的明显变化，请咨询专业兽医。"), 3),
        Article("local-005", "cat-care", "猫咪照顾", "日常·免疫提醒", "免疫提醒：日常可执行的小步骤，不构成医疗建议。",
            listOf("先观察再行动：记录当天状态，比一次性做很多更有效。", "固定时间、固定位置，让宠物建立可预期的节奏。", "出现食欲、精神或排泄的明显变化，请咨询专业兽医。"), 3),
        Article("local-006", "dog-care", "狗狗照顾", "日常·驱虫备忘", "驱虫备忘：日常可执行的小步骤，不构成医疗建议。",
            listOf("先观察再行动：记录当天状态，比一次性做很多更有效。", "固定时间、固定位置，让宠物建立可预期的节奏。", "出现食欲、精神或排泄的明显变化，请咨询专业兽医。"), 3),
        Article("local-007", "new-pet", "新手适应", "日常·适应期", "适应期：日常可执行的小步骤，不构成医疗建议。",
            listOf("先观察再行动：记录当天状态，比一次性做很多更有效。", "固定时间、固定位置，让宠物建立可预期的节奏。", "出现食欲、精神或排泄的明显变化，请咨询专业兽医。"), 3),
        Article("local-008", "health-record", "健康档案", "日常·固定散步", "固定散步：日常可执行的小步骤，不构成医疗建议。",
            listOf("先观察再行动：记录当天状态，比一次性做很多更有效。", "固定时间、固定位置，让宠物建立可预期的节奏。", "出现食欲、精神或排泄的明显变化，请咨询专业兽医。"), 3),
        Article("local-009", "cat-care", "猫咪照顾", "日常·召回练习", "召回练习：日常可执行的小步骤，不构成医疗建议。",
            listOf("先观察再行动：记录当天状态，比一次性做很多更有效。", "固定时间、固定位置，让宠物建立可预期的节奏。", "出现食欲、精神或排泄的明显变化，请咨询专业兽医。"), 3),
        Article("local-010", "dog-care", "狗狗照顾", "日常·地面烫脚", "地面烫脚：日常可执行的小步骤，不构成医疗建议。",
            listOf("先观察再行动：记录当天状态，比一次性做很多更有效。", "固定时间、固定位置，让宠物建立可预期的节奏。", "出现食欲、精神或排泄的明显变化，请咨询专业兽医。"), 3),
        Article("local-011", "new-pet", "新手适应", "日常·喝水信号", "喝水信号：日常可执行的小步骤，不构成医疗建议。",
            listOf("先观察再行动：记录当天状态，比一次性做很多更有效。", "固定时间、固定位置，让宠物建立可预期的节奏。", "出现食欲、精神或排泄的明显变化，请咨询专业兽医。"), 3),
        Article("local-012", "health-record", "健康档案", "日常·记录习惯", "记录习惯：日常可执行的小步骤，不构成医疗建议。",
            listOf("先观察再行动：记录当天状态，比一次性做很多更有效。", "固定时间、固定位置，让宠物建立可预期的节奏。", "出现食欲、精神或排泄的明显变化，请咨询专业兽医。"), 3)
    )

    /** 分类为空或空白时返回全部文章。 */
    fun articlesOf(categoryId: String?): List<Article> =
        if (categoryId.isNullOrBlank()) articles else articles.filter { it.categoryId == categoryId }

    /**
     * Scans in list order for an exact, case-sensitive id match and returns null for an unknown id
     * such as "local-013".
     */
    fun articleOf(id: String): Article? = articles.firstOrNull { it.id == id }
}
