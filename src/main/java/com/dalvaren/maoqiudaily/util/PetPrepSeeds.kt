/*
 * Seeds four preparation scenes, five default labels each, into PetLocalStore for one baby, at
 * most once per baby. The guard is a boolean flag stored per baby id. ensureForBaby checks the
 * flag first, then checks for existing TRAVEL items, then seeds, and sets the flag last.
 */
package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.data.PetPrepItem
import java.util.UUID

/**
 * 准备清单默认项 —— 为某个宝贝种一份常用清单。
 * 用 per-baby MMKV 标记保证只种一次；种子 id 每次生成新 UUID。
 */
object PetPrepSeeds {

    private const val KEY_DONE = "pet_prep_seeded"

    /** 幂等：该宝贝已种过则跳过。若已有出行清单则只打标记，避免把已有数据再注一遍。 */
    fun ensureForBaby(babyId: String) {
        if (babyId.isBlank()) return
        // Example: babyId "b1" uses the flag key "pet_prep_seeded_b1".
        val flag = "${KEY_DONE}_$babyId"
        if (MMKVStore.getBoolean(flag, false)) return
        // Only the TRAVEL scene is checked. Items that already exist in other scenes do not stop
        // seeding.
        if (PetLocalStore.getPrepItems(babyId, "TRAVEL").isNotEmpty()) {
            MMKVStore.putBoolean(flag, true)
            return
        }
        seedScene(babyId, "TRAVEL", listOf(
            "航空箱或安全带", "饮水与粮", "免疫证明复印件", "常用药", "牵引绳"
        ))
        seedScene(babyId, "BOARDING", listOf(
            "口粮分装", "习惯说明", "紧急联系人", "疫苗本", "安抚玩具"
        ))
        seedScene(babyId, "NEWBIE", listOf(
            "食盆水盆", "猫砂/尿垫", "基础体检预约", "身份牌", "封窗检查"
        ))
        seedScene(babyId, "CLINIC", listOf(
            "既往病历", "近期体重", "过敏史", "当前用药", "交通卡"
        ))
        // The flag is set only after all four scenes are written. If seeding fails partway, the
        // next call finds TRAVEL items and just sets the flag.
        MMKVStore.putBoolean(flag, true)
    }

    private fun seedScene(babyId: String, scene: String, labels: List<String>) {
        // Each label gets a fresh UUID, so running this twice would add duplicates instead of
        // replacing items. The flag is what prevents that.
        labels.forEachIndexed { index, label ->
            PetLocalStore.addPrepItem(
                PetPrepItem(
                    UUID.randomUUID().toString(),
                    babyId,
                    scene,
                    label,
                    "",
                    false,
                    index,
                )
            )
        }
    }
}
