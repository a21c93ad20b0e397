package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.net.api.ApiConfig
import com.dalvaren.maoqiudaily.net.api.ApiResponse
import com.dalvaren.maoqiudaily.net.api.PetSyncApiService
import com.dalvaren.maoqiudaily.net.http.NetworkManager
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 云同步：把本地宠物、记录、照片、里程碑推到 child/v1（PetSyncApiService），再读回云端条数。
 * 本地数据只读不改；同步结果的本地写入经 PetGateway.persistNow，沿用它的同步状态。
 */
object PetSyncManager {

    /**
     * All three values are stored as strings and parsed back with toIntOrNull or toLongOrNull, so
     * a missing or unparsable entry reads as 0.
     */
    private const val KEY_PENDING = "sync_pending_changes"
    private const val KEY_CLOUD_COUNT = "sync_cloud_count"
    private const val KEY_LAST_SYNC = "sync_last_at"

    sealed class SyncResult {
        /** 推送并读回成功；cloudCount 为云端现有条数。 */
        data class Success(val pushed: Int, val cloudCount: Int) : SyncResult()

        /** 已推送，但有照片没传上去或读不回云端条数。 */
        data class Degraded(val message: String) : SyncResult()

        /** 推送失败（服务器不可达或返回错误），本地数据不变。 */
        data class Failed(val message: String) : SyncResult()

        /** 未登录，不发请求。 */
        object NeedLogin : SyncResult()
    }

    /** 本地有改动待同步。 */
    fun markDirty() {
        // Example: a stored "4" becomes "5". An empty or unparsable entry counts as 0 and becomes
        // "1".
        MMKVStore.putString(KEY_PENDING, (pendingChanges() + 1).toString())
    }

    /**
     * Adds up the same four kinds of list that sync pushes.
     */
    fun localCount(): Int =
        PetProfileStore.getProfiles().size + PetProfileStore.getRecords().size +
            PetProfileStore.getPhotos().size + PetProfileStore.getMilestones().size

    /** 上次同步读回的云端条数。 */
    fun cloudCount(): Int = MMKVStore.getString(KEY_CLOUD_COUNT).toIntOrNull() ?: 0

    fun pendingChanges(): Int = MMKVStore.getString(KEY_PENDING).toIntOrNull() ?: 0

    /** 上次成功同步的时间（ms），0 表示从未同步。 */
    fun lastSyncAt(): Long = MMKVStore.getString(KEY_LAST_SYNC).toLongOrNull() ?: 0L

    suspend fun sync(): SyncResult {
        // Checked before switching to the IO dispatcher, so without a token no service is created
        // and no request is made.
        if (UserPrefs.accessToken.isNullOrEmpty()) return SyncResult.NeedLogin
        return withContext(Dispatchers.IO) {
            val api = NetworkManager.createPetService(PetSyncApiService::class.java)
            var photosOk = true
            // Photos kept as file:// are uploaded first and pushed with the server's url; the
            // local entry keeps its file url.
            val photos = PetProfileStore.getPhotos().map { photo ->
                if (!photo.url.startsWith("file://")) return@map photo
                // URI parsing, the file reading and the upload request all sit inside runCatching.
                // Any of them failing gives null for this photo.
                val remote = runCatching { upload(api, File(URI(photo.url))) }.getOrNull()
                if (remote == null) photosOk = false
                remote?.let { photo.copy(url = it) } ?: photo
            }
            // Profiles, records and milestones are read from PetProfileStore at this point. The
            // map keys match the list names that countLists reads back from bootstrap.
            val body = mapOf(
                "babies" to PetProfileStore.getProfiles(),
                "records" to PetProfileStore.getRecords(),
                "photos" to photos,
                "milestones" to PetProfileStore.getMilestones(),
            )
            // Any thrown error makes getOrElse return Failed from the whole withContext block.
            // Nothing below runs, and no counter changes.
            val pushed = runCatching { api.push(body) }
                .getOrElse { return@withContext SyncResult.Failed(it.message ?: "sync push failed") }
            // A non-success code likewise returns before anything is persisted.
            if (!ApiConfig.isSuccessV2(pushed.code)) return@withContext SyncResult.Failed(pushed.message)
            // Any bootstrap failure, whether thrown, a non-success code or unusable data,
            // collapses to a null cloud count.
            val cloud = runCatching { api.bootstrap() }.getOrNull()
                ?.takeIf { ApiConfig.isSuccessV2(it.code) }
                ?.let { countLists(it) }
            // Runs even when cloud is null. After any accepted push the pending count resets and
            // the sync time updates, while the stored cloud count keeps its earlier value if none
            // was read.
            PetGateway.persistNow {
                MMKVStore.putString(KEY_PENDING, "0")
                MMKVStore.putString(KEY_LAST_SYNC, System.currentTimeMillis().toString())
                if (cloud != null) MMKVStore.putString(KEY_CLOUD_COUNT, cloud.toString())
            }
            when {
                // A missing cloud count takes precedence over a photo failure, so when both happen
                // the message names only the cloud state. On Success, pushed is the sum of the
                // four list sizes: for example 1 + 18 + 4 + 3 = 26.
                cloud == null -> SyncResult.Degraded("cloud state unavailable")
                !photosOk -> SyncResult.Degraded("some photos were not uploaded")
                else -> SyncResult.Success(body.values.sumOf { it.size }, cloud)
            }
        }
    }

    /** 上传图片，返回服务器给的 url；失败返回 null。 */
    private suspend fun upload(api: PetSyncApiService, file: File): String? {
        // The form field is named "file" and carries the file's name with a fixed image/jpeg type,
        // whatever the file actually holds.
        val part = MultipartBody.Part.createFormData(
            "file", file.name, file.asRequestBody("image/jpeg".toMediaType())
        )
        val resp = api.uploadImage(part)
        if (!ApiConfig.isSuccessV2(resp.code)) return null
        // Returns null when data is not a map or has no string url.
        return (resp.data as? Map<*, *>)?.get("url") as? String
    }

    /** bootstrap 返回各类列表，条数相加即云端总数。 */
    private fun countLists(resp: ApiResponse<Any?>): Int? {
        // Only data that is not a map gives null. A key that is missing or not a list counts as 0;
        // for example, lists of 1, 18, 4 and 3 sum to 26.
        val data = resp.data as? Map<*, *> ?: return null
        return listOf("babies", "records", "photos", "milestones").sumOf { (data[it] as? List<*>)?.size ?: 0 }
    }
}
