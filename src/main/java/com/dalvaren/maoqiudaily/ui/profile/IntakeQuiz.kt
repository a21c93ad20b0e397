/*
 * Builds the data for a step-by-step pet intake questionnaire: each of six fixed steps gets a
 * header image, a title and subtitle string resource, and a list of answer choices. The choice
 * list depends on the step and on the species string passed in, which matters for the breed and
 * weight lists. It also depends on the shared mutable lastKind, which switches the final step
 * between personality tags and weight bands. Because lastKind is one field on a singleton,
 * titleRes, subtitleRes and choices all read the same value, so it must be set before asking for
 * the PERSONALITY step's text or options. Each Choice carries an id, a label and the value its
 * step writes, if any.
 */
package com.dalvaren.maoqiudaily.ui.profile

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dalvaren.maoqiudaily.R

/** Intake 问卷的步骤、题目、选项 */
object IntakeQuiz {

    /**
     * Declaration order is the question order, because steps is built from Step.values().
     */
    enum class Step { NAME, SPECIES, BREED, GENDER, AGE, PERSONALITY }

    /** 选项的附加类型：自定义输入、跳过、多选等 */
    enum class Extra { NONE, CUSTOM_TEXT, CUSTOM_NUMBER, CUSTOM_DATE, SKIP, MULTI }

    /**
     * Only the value field matching the choice's step is set and the rest stay null; some CUSTOM_*
     * options carry no value at all (for example age_date), so readers must handle null.
     */
    data class Choice(
        val id: String,
        @StringRes val labelRes: Int,
        val extra: Extra = Extra.NONE,
        /** SPECIES：写入值 */
        val species: String? = null,
        /** GENDER：写入值 */
        val gender: Int? = null,
        /** AGE：生日相对今天的天数偏移 */
        val birthdayOffsetDays: Int? = null,
        /** PERSONALITY weight 子步骤：体重值 */
        val weightKg: Float? = null,
        /** MULTI（性格题）：性格标签 */
        val personalityTag: String? = null,
    )

    /** 全部步骤，按顺序（PERSONALITY 下用 [lastKind] 区分性格/体重子题） */
    val steps: List<Step> = Step.values().toList()

    /**
     * The PERSONALITY header image is the same whether lastKind is PERSONALITY or WEIGHT.
     */
    @DrawableRes fun headerImageRes(step: Step): Int = when (step) {
        Step.NAME -> R.drawable.img_intake_step_name
        Step.SPECIES -> R.drawable.img_intake_step_species
        Step.BREED -> R.drawable.img_intake_step_breed
        Step.GENDER -> R.drawable.img_intake_step_gender
        Step.AGE -> R.drawable.img_intake_step_age
        Step.PERSONALITY -> R.drawable.img_intake_step_personality
    }

    @StringRes fun titleRes(step: Step): Int = when (step) {
        Step.NAME -> R.string.intake_q_name_title
        Step.SPECIES -> R.string.intake_q_species_title
        Step.BREED -> R.string.intake_q_breed_title
        Step.GENDER -> R.string.intake_q_gender_title
        Step.AGE -> R.string.intake_q_age_title
        // Follows whatever lastKind was last set to; WEIGHT, the only other value, gives the
        // weight title.
        Step.PERSONALITY -> if (lastKind == LastKind.PERSONALITY)
            R.string.intake_q_personality_title else R.string.intake_q_weight_title
    }

    @StringRes fun subtitleRes(step: Step): Int = when (step) {
        Step.NAME -> R.string.intake_q_name_sub
        Step.SPECIES -> R.string.intake_q_species_sub
        Step.BREED -> R.string.intake_q_breed_sub
        Step.GENDER -> R.string.intake_q_gender_sub
        Step.AGE -> R.string.intake_q_age_sub
        Step.PERSONALITY -> if (lastKind == LastKind.PERSONALITY)
            R.string.intake_q_personality_sub else R.string.intake_q_weight_sub
    }

    /** PERSONALITY 步骤显示性格题还是体重题 */
    var lastKind: LastKind = LastKind.PERSONALITY

    enum class LastKind { PERSONALITY, WEIGHT }

    /** 输入：species 用来定制 BREED/WEIGHT 选项 */
    fun choices(step: Step, species: String): List<Choice> = when (step) {
        // Three preset names plus a free-text option; species is ignored here and for every step
        // except BREED and the WEIGHT sub-question.
        Step.NAME -> listOf(
            Choice("nm_tuan", R.string.intake_name_tuan),
            Choice("nm_kele", R.string.intake_name_kele),
            Choice("nm_mili", R.string.intake_name_mili),
            Choice("nm_custom", R.string.intake_opt_custom, Extra.CUSTOM_TEXT),
        )
        // These species strings are what breedChoices and weightChoices match on: "cat" and "dog"
        // get their own lists, and "rabbit" and "hamster" get their own breed entries.
        Step.SPECIES -> listOf(
            Choice("sp_cat", R.string.wizard_species_cat, species = "cat"),
            Choice("sp_dog", R.string.wizard_species_dog, species = "dog"),
            Choice("sp_rabbit", R.string.intake_species_rabbit, species = "rabbit"),
            Choice("sp_hamster", R.string.intake_species_hamster, species = "hamster"),
            Choice("sp_other", R.string.wizard_species_other, species = "other"),
        )
        Step.BREED -> breedChoices(species)
        // Gender codes written are male 1, female 2 and skip 0.
        Step.GENDER -> listOf(
            Choice("g_male", R.string.intake_opt_gender_male, gender = 1),
            Choice("g_female", R.string.intake_opt_gender_female, gender = 2),
            Choice("g_skip", R.string.intake_opt_gender_skip, Extra.SKIP, gender = 0),
        )
        // Offsets count days back from today, for example 1095 is 3 × 365. An offset of 0 alone
        // would mean born today, so age_unknown relies on its SKIP extra to differ. age_date has
        // no offset and needs a picked date instead.
        Step.AGE -> listOf(
            Choice("age_6m", R.string.intake_opt_age_6m, birthdayOffsetDays = 120),
            Choice("age_1y", R.string.intake_opt_age_1y, birthdayOffsetDays = 365),
            Choice("age_2_5", R.string.intake_opt_age_2_5, birthdayOffsetDays = 1095),
            Choice("age_5plus", R.string.intake_opt_age_5plus, birthdayOffsetDays = 2555),
            Choice("age_date", R.string.intake_opt_pick_date, Extra.CUSTOM_DATE),
            Choice("age_unknown", R.string.intake_opt_unknown, Extra.SKIP, birthdayOffsetDays = 0),
        )
        // Decided by lastKind, so the same step argument can return either list.
        Step.PERSONALITY -> when (lastKind) {
            LastKind.PERSONALITY -> personalityChoices()
            LastKind.WEIGHT -> weightChoices(species)
        }
    }

    private fun breedChoices(species: String): List<Choice> {
        // Any species other than cat, dog, rabbit or hamster, including "other" or an unexpected
        // string, gets the bird entry.
        val set: List<Pair<String, Int>> = when (species) {
            "cat" -> listOf(
                "br_cat_cn" to R.string.intake_breed_cat_cn,
                "br_cat_brit" to R.string.intake_breed_cat_brit,
                "br_cat_ragdoll" to R.string.intake_breed_cat_ragdoll,
                "br_cat_orange" to R.string.intake_breed_cat_orange,
            )
            "dog" -> listOf(
                "br_dog_cn" to R.string.intake_breed_dog_cn,
                "br_dog_golden" to R.string.intake_breed_dog_golden,
                "br_dog_corgi" to R.string.intake_breed_dog_corgi,
                "br_dog_poodle" to R.string.intake_breed_dog_poodle,
            )
            "rabbit" -> listOf("br_rabbit" to R.string.intake_breed_ot_rabbit)
            "hamster" -> listOf("br_hamster" to R.string.intake_breed_ot_hamster)
            else -> listOf("br_ot_bird" to R.string.intake_breed_ot_bird)
        }
        // Custom and skip are always appended after the species entries; for example, "rabbit"
        // yields three choices ending with br_custom and br_skip.
        return set.map { Choice(it.first, it.second) } +
            Choice("br_custom", R.string.intake_opt_custom, Extra.CUSTOM_TEXT) +
            Choice("br_skip", R.string.intake_opt_breed_skip, Extra.SKIP)
    }

    /**
     * Every preset is MULTI with a tag, so several can be picked; the custom option is free text
     * with no tag.
     */
    private fun personalityChoices(): List<Choice> = listOf(
        Choice("p_clingy", R.string.intake_p_clingy, Extra.MULTI, personalityTag = "粘人"),
        Choice("p_quiet", R.string.intake_p_quiet, Extra.MULTI, personalityTag = "安静"),
        Choice("p_foodie", R.string.intake_p_foodie, Extra.MULTI, personalityTag = "吃货"),
        Choice("p_play", R.string.intake_p_play, Extra.MULTI, personalityTag = "爱玩"),
        Choice("p_shy", R.string.intake_p_shy, Extra.MULTI, personalityTag = "怕生"),
        Choice("p_custom", R.string.intake_opt_custom, Extra.CUSTOM_TEXT),
    )

    private fun weightChoices(species: String): List<Choice> {
        val base = when {
            // Each band stores one number as its weight, for example w_c2 stores 3 kg.
            species == "cat" -> listOf(
                Choice("w_c1", R.string.intake_w_cat_lt2, weightKg = 1.5f),
                Choice("w_c2", R.string.intake_w_cat_2_4, weightKg = 3f),
                Choice("w_c3", R.string.intake_w_cat_4_6, weightKg = 5f),
                Choice("w_c4", R.string.intake_w_cat_6p, weightKg = 7f),
            )
            // Only cat and dog have their own bands; rabbit, hamster and all other species fall to
            // the three-entry default list.
            species == "dog" -> listOf(
                Choice("w_d1", R.string.intake_w_dog_lt5, weightKg = 3f),
                Choice("w_d2", R.string.intake_w_dog_5_10, weightKg = 7.5f),
                Choice("w_d3", R.string.intake_w_dog_10_20, weightKg = 15f),
                Choice("w_d4", R.string.intake_w_dog_20p, weightKg = 25f),
            )
            else -> listOf(
                Choice("w_o1", R.string.intake_w_ot_lt05, weightKg = 0.3f),
                Choice("w_o2", R.string.intake_w_ot_05_2, weightKg = 1f),
                Choice("w_o3", R.string.intake_w_ot_2p, weightKg = 3f),
            )
        }
        // The numeric custom entry always comes last, giving five choices for cat or dog and four
        // for any other species.
        return base + Choice("w_custom", R.string.intake_opt_weight_custom, Extra.CUSTOM_NUMBER)
    }
}
