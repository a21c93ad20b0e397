/*
 * Serves a fixed, in-memory catalogue of pet care and training articles that needs no network
 * access. Callers either ask for all articles of one species or look one up by id. Species input
 * is first folded into one of five known keys, and anything unrecognised is treated as dog. The
 * catalogue is a private read-only list built once, so both lookups only scan it and never change
 * it, and they can be called in any order.
 */
package com.dalvaren.maoqiudaily.data

/**
 * 离线科普/训练指南（无需网络）。按物种分组，分类含训练与饲养。
 */
object LocalTrainingGuide {

    private const val DISCLAIMER = "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"

    /**
     * One guide entry. In the shown catalogue every id has the form "guide-<species>-NNN" and is
     * unique. Every species value is one of the five keys that normalizeSpecies accepts. The tag
     * is one of two category labels, training or care. The body holds paragraphs in display order
     * and ends with the shared disclaimer sentence. The readingMinutes values range from 2 to 4.
     * As a data class, two entries with equal fields compare equal.
     */
    data class Article(
        val id: String,
        val species: String,
        val tag: String,
        val title: String,
        val summary: String,
        val body: List<String>,
        val readingMinutes: Int,
    )

    /**
     * Maps free-form input to a catalogue species key. Null becomes an empty string, which then
     * falls through to the default. Surrounding spaces and letter case are ignored, so " Cat "
     * gives "cat", while null, "", "bird" or "狗" all give "dog". The result is therefore never
     * empty and always matches at least one article.
     */
    fun normalizeSpecies(raw: String?): String {
        /**
         * The subject is trimmed and lowercased once and bound to s, so the matching branch
         * returns that same cleaned value rather than the raw input.
         */
        return when (val s = raw?.trim()?.lowercase() ?: "") {
            "dog", "cat", "rabbit", "hamster", "other" -> s
            else -> "dog"
        }
    }

    /**
     * Returns one species' articles in catalogue order. Because the input goes through
     * normalizeSpecies, an unknown value such as "bird" returns the six dog articles, so the
     * result is never empty. Current counts are dog 6, cat 6, rabbit 3, hamster 3 and other 2.
     */
    fun articlesForSpecies(species: String): List<Article> {
        // Without this step an input like "Cat" would match nothing, because the stored species
        // values are all lowercase.
        val s = normalizeSpecies(species)
        // filter builds a fresh list on each call, so the catalogue list itself is never handed
        // out.
        return allArticles.filter { it.species == s }
    }

    /**
     * Matches the id exactly and case-sensitively, with no normalisation, unlike the species
     * lookup. "GUIDE-DOG-001" or an id with spaces returns null, so callers must handle a missing
     * article. Since the ids are unique, at most one entry can match.
     */
    fun articleOf(id: String): Article? = allArticles.firstOrNull { it.id == id }

    /**
     * This property is declared after the functions that read it. As a property of an object, it
     * is still initialised when the object is first accessed, before any of those functions can
     * run. Entries are grouped by species, and that grouping sets the order articlesForSpecies
     * returns. A new article needs a unique id and a species value from normalizeSpecies's list;
     * otherwise only articleOf can find it.
     */
    private val allArticles: List<Article> = listOf(
        Article(
            id = "guide-dog-001",
            species = "dog",
            tag = "训练",
            title = "狗狗·召回基础",
            summary = "从短距离开始，把「回来」变成高概率好事。",
            body = listOf(
                "室内或封闭院子开始：人狗相距约 2 米，叫名字 +「来」，TA 靠近立刻奖励零食或玩具。",
                "每次只练 5～8 次，结束在成功那一次，别拖到厌烦。",
                "外出先系长绳练习，切勿在公路旁或无围栏处脱绳试召回。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 4
        ),
        Article(
            id = "guide-dog-002",
            species = "dog",
            tag = "训练",
            title = "狗狗·随行不爆冲",
            summary = "让牵引绳保持松弛，用「减速+转向」替代硬拽。",
            body = listOf(
                "绳绷直时人站住或转身反方向走，绳松了再继续前进，让狗学会「松绳才有路走」。",
                "奖励出现在你身侧、绳松弛的瞬间。",
                "兴奋度高时缩短单次路程，先练冷静再拉长距离。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 4
        ),
        Article(
            id = "guide-dog-003",
            species = "dog",
            tag = "训练",
            title = "狗狗·拒食与等待",
            summary = "地面食物与餐前「等」能减少误吞风险。",
            body = listOf(
                "手掌心放零食握拳，狗焦躁时不开拳，安静坐/等一秒再打开奖励。",
                "地上扔零食说「不行」并挡住，只有经你允许才去捡（需先低阶成功再多阶）。",
                "出门勿让狗自由嗅食厨余或路边食物。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-dog-004",
            species = "dog",
            tag = "饲养",
            title = "狗狗·幼犬社会化",
            summary = "在安全前提下见不同的人、地、声，单次宜短而愉快。",
            body = listOf(
                "优先选安静街道、友好成犬、温和陌生人，每次几分钟即可。",
                "狗显示紧张（夹尾、僵住）就拉长距离或结束本次，不强迫社交。",
                "与健康犬友的温和接触胜过无效「撸陌生人」。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 4
        ),
        Article(
            id = "guide-dog-005",
            species = "dog",
            tag = "饲养",
            title = "狗狗·喂食与体重",
            summary = "定时定量、摸肋骨手感，比单纯看秤更直观。",
            body = listOf(
                "按粮袋建议量起步，结合体型与运动量微调；零食计入全天热量。",
                "理想体态：俯视有腰线，轻触能摸到肋骨但不突兀鼓出。",
                "换粮逐步过渡 5～7 天，观察粪便与精神状态。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-dog-006",
            species = "dog",
            tag = "训练",
            title = "狗狗·出门脱敏",
            summary = "对门铃、电梯、车声等刺激做「低强度+高奖励」。",
            body = listOf(
                "录音或远处弱刺激开始，狗能保持安静/看你的瞬间给奖。",
                "强度以不出现连续吠叫、扑人为上限，超过了就拉远距离或降低音量。",
                "脱敏是长期工程，与「责骂」相比，结构化奖励更有效。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 4
        ),
        Article(
            id = "guide-cat-001",
            species = "cat",
            tag = "训练",
            title = "猫咪·唤名回应",
            summary = "名字只绑定好事：喂食、逗玩前轻声叫名再互动。",
            body = listOf(
                "每次开罐/给冻干前先叫名，再递到手边高度，避免从高处吓跳。",
                "若不过来不惩罚，缩短距离或在它靠近你时强化名字。",
                "每天多次极短回合，比一次长时间更有效。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-cat-002",
            species = "cat",
            tag = "饲养",
            title = "猫咪·猫砂盆习惯",
            summary = "盆够大、够安静、砂够厚，减少乱尿概率。",
            body = listOf(
                "多猫家庭建议「猫数 +1」个盆，放在不同安静角落。",
                "突然乱尿先排除泌尿疾病，再看环境压力（新宠物、噪音、砂材质）。",
                "每日铲屎，定期整盆换砂，保持无刺鼻氨味。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-cat-003",
            species = "cat",
            tag = "训练",
            title = "猫咪·抓板引导",
            summary = "竖版、斜版都试试，撒猫薄荷或悬挂玩具吸引第一爪。",
            body = listOf(
                "抓沙发时把它抱到抓板旁完成一下抓挠再零食奖励。",
                "剪指甲配合磨爪，降低家具损伤；勿做去爪手术。",
                "抓板放在它常通过的路线或沙发旁。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-cat-004",
            species = "cat",
            tag = "训练",
            title = "猫咪·短时零食训练",
            summary = "用主食冻干控制份量，学「击掌」「进航空箱」一小步。",
            body = listOf(
                "每次训练不超过几分钟，避免饱腹无动力。",
                "行为标记要「当下」给奖，可用响片或短促口头标记。",
                "进箱练习：开门-探身-进一只脚，逐级奖励。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-cat-005",
            species = "cat",
            tag = "饲养",
            title = "猫咪·环境丰容",
            summary = "垂直空间、藏食玩具、窗边看台，减少无聊抓咬。",
            body = listOf(
                "猫爬架、跳台满足俯视安全区；轮换玩具保持新鲜感。",
                "漏食球、藏纸箱可提高觅食动脑量。",
                "长期室内注意体重与窗台防护。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-cat-006",
            species = "cat",
            tag = "饲养",
            title = "猫咪·梳毛脱敏",
            summary = "从腮帮、下巴等喜摸区开始，梳子只轻轻触一下。",
            body = listOf(
                "每梳一下给一口零食，不耐烦就停，下次更短。",
                "长毛猫防打结：顺毛分层轻梳，勿拉扯毛团。",
                "换毛季可增加频率，留意皮肤红疹或过度舔毛。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-rabbit-001",
            species = "rabbit",
            tag = "饲养",
            title = "兔兔·笼舍与活动",
            summary = "底网易脚炎，尽力提供平底+每日放风活动。",
            body = listOf(
                "笼内要有干草架、水壶、藏身处；空间大比高层叠更重要。",
                "放养区先封电线、踢脚线，兔子啃咬是探索行为需引导草本玩具。",
                "地面防滑，避免瓷砖上频繁打滑关节损伤。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 4
        ),
        Article(
            id = "guide-rabbit-002",
            species = "rabbit",
            tag = "训练",
            title = "兔兔·上手与信任",
            summary = "蹲下侧面伸手，让兔主动靠近，不搂抱强控。",
            body = listOf(
                "手伸到鼻尖下轻放零食，建立「手=好事」。",
                "兔不喜欢被抱空，必要保定用毛巾裹住贴近地面完成。",
                "每天固定轻声说话，规律喂食更易亲近。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-rabbit-003",
            species = "rabbit",
            tag = "饲养",
            title = "兔兔·牧草与饮水",
            summary = "提摩西等干草应无限量，颗粒粮只作补充。",
            body = listOf(
                "幼兔可短暂苜蓿补钙，成兔以提摩西为主防肥胖。",
                "新鲜水每日更换；草粉化粪便异常尽早就医。",
                "蔬果引入少量单一品种试耐受。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-hamster-001",
            species = "hamster",
            tag = "饲养",
            title = "仓鼠·垫材与清洁",
            summary = "厚垫料可打洞，局部清洁比频繁整笼换垫压力小。",
            body = listOf(
                "避免香尘过大垫材；留一点旧垫带气味减应激。",
                "跑轮选直径够大的实心或无缝隙网，防卡脚。",
                "浴沙仅侏儒类常用，熊类多自行理毛勿勉强水洗。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-hamster-002",
            species = "hamster",
            tag = "训练",
            title = "仓鼠·上手节奏",
            summary = "醒后轻声开笼，手心平放诱零食，不抓背拎起。",
            body = listOf(
                "先在同一房间陪伴让它熟悉气味与作息。",
                "双手捧托起身，低高度防跌落；每次几十秒为好。",
                "被咬多因惊醒或当作食物，洗手去食物味再互动。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-hamster-003",
            species = "hamster",
            tag = "饲养",
            title = "仓鼠·跑轮与作息",
            summary = "夜行动物白天勿强行叫醒游玩。",
            body = listOf(
                "晚间提供运动和挖掘机会，白天保持阴暗安静。",
                "跑轮异响可检查轴心是否歪；夜间吵可垫减震材。",
                "单笼饲养避免种内打斗；合笼风险极高不建议。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-other-001",
            species = "other",
            tag = "饲养",
            title = "小宠·新到家适应期",
            summary = "前两周少打扰，固定作息与藏身空间优先。",
            body = listOf(
                "先确认物种所需的温湿度、垫料、食物是否符合资料建议。",
                "环境布置好再慢慢增加互动时长，观察食欲与排泄。",
                "运输盒适应后再大扫除笼舍，避免同一天多重应激。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "guide-other-002",
            species = "other",
            tag = "训练",
            title = "小宠·记录习惯",
            summary = "体重、进食、粪便拍照或简短备注，方便发现问题。",
            body = listOf(
                "每周同一时间称重；突变是常见疾病早期信号。",
                "手机相册按日期存便样或精神状态，就医时可给医生看。",
                "本 App 打卡与习惯区也可辅助连续记录。",
                "以上内容仅供日常饲养与训练参考，不构成医疗诊断；如有异常请咨询专业兽医。"
            ),
            readingMinutes = 2
        ),
    )
}
