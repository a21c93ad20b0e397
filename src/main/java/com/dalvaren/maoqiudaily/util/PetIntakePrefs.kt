/*
 * Stores two per-baby boolean flags for the intake guide in MMKVStore, under keys that embed the
 * babyId. A blank id reads as false for both flags, and writes for it are ignored.
 */
package com.dalvaren.maoqiudaily.util

/**
 * 初养档案引导完成/延后标记（按 babyId 持久化）。
 */
object PetIntakePrefs {
    private fun completeKey(babyId: String) = "pet_intake_complete_$babyId"
    private fun deferKey(babyId: String) = "pet_intake_deferred_$babyId"

    fun isComplete(babyId: String): Boolean =
        babyId.isNotBlank() && MMKVStore.getBoolean(completeKey(babyId), false)

    fun isDeferred(babyId: String): Boolean =
        babyId.isNotBlank() && MMKVStore.getBoolean(deferKey(babyId), false)

    fun markComplete(babyId: String) {
        if (babyId.isBlank()) return
        MMKVStore.putBoolean(completeKey(babyId), true)
        // Completing also clears the defer flag, so a baby that was deferred and then completed
        // reports isDeferred as false.
        MMKVStore.putBoolean(deferKey(babyId), false)
    }

    fun markDeferred(babyId: String) {
        if (babyId.isBlank()) return
        MMKVStore.putBoolean(deferKey(babyId), true)
    }

    /**
     * True only for a non-blank id with neither flag set; once deferred, the prompt stays off
     * until markComplete clears the defer flag.
     */
    fun shouldPrompt(babyId: String): Boolean =
        babyId.isNotBlank() && !isComplete(babyId) && !isDeferred(babyId)
}
