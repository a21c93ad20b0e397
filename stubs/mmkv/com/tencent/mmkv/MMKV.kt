/*
 * Stand-in for com.tencent.mmkv.MMKV (Tencent's key-value store). The real artifact loads a native
 * library built for Android's ABIs, which cannot load on the JVM that Robolectric runs in, so
 * App.onCreate's MMKV.initialize(this) would fail there. This keeps only the members the app calls,
 * holding the values in a properties file under the folder that initialize() sets up, so that they
 * last across a restart of the app.
 */
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {

    private val values = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    @Synchronized
    fun decodeString(key: String, defaultValue: String?): String? = values.getProperty(key) ?: defaultValue

    fun decodeBool(key: String, defaultValue: Boolean): Boolean =
        decodeString(key, null)?.toBooleanStrictOrNull() ?: defaultValue

    fun decodeInt(key: String, defaultValue: Int): Int = decodeString(key, null)?.toIntOrNull() ?: defaultValue

    fun encode(key: String, value: String): Boolean = write { values.setProperty(key, value) }

    fun encode(key: String, value: Boolean): Boolean = encode(key, value.toString())

    fun removeValueForKey(key: String) {
        write { values.remove(key) }
    }

    @Synchronized
    private fun write(change: () -> Unit): Boolean {
        change()
        file.outputStream().use { values.store(it, null) }
        return true
    }

    companion object {
        private var rootDir: File? = null
        private var default: MMKV? = null

        /**
         * Sets up the folder under the app's files dir that holds the stores and returns its path;
         * as at a process start, the stores are read again from their files.
         */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv").apply { mkdirs() }
            default = null
            rootDir = dir
            return dir.absolutePath
        }

        @JvmStatic
        @Synchronized
        fun defaultMMKV(): MMKV {
            val dir = checkNotNull(rootDir) { "MMKV.initialize(context) must be called first" }
            return default ?: MMKV(File(dir, "mmkv.default")).also { default = it }
        }
    }
}
