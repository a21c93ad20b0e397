package com.dalvaren.maoqiudaily.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * 宠物照片本地存证。
 *
 * 所选图片拷进 filesDir/photos，以 file:// 字符串长期引用，不直接复用来源 Uri。
 */
object PetPhotoStorage {

    private fun photosDir(context: Context): File {
        return File(context.filesDir, "photos").apply { if (!exists()) mkdirs() }
    }

    /** 拍照前预置的 JPG 输出文件与其 FileProvider Uri。 */
    fun newCameraOutput(context: Context): Pair<File, Uri> {
        val dir = photosDir(context)
        val file = File(dir, "cam_${UUID.randomUUID()}.jpg")
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider". Otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        return file to uri
    }

    /** 把所选图片拷进 files/photos，返回 file:// 字符串；失败返回 null。 */
    fun persistFromUri(context: Context, source: Uri): String? {
        return try {
            val dir = photosDir(context)
            val dest = File(dir, "${UUID.randomUUID()}.jpg")
            // A null stream returns null before anything is written.
            val input = context.contentResolver.openInputStream(source) ?: return null
            // The nested use calls close both streams even if the copy throws.
            input.use { inp -> FileOutputStream(dest).use { out -> inp.copyTo(out) } }
            Uri.fromFile(dest).toString()
        } catch (e: Throwable) {
            null
        }
    }
}
