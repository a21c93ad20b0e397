/*
 * Holds one process-wide lenient Gson, one OkHttpClient and three Retrofit instances, all built
 * once by init and then used to create service proxies. init must run before any createService,
 * createBusinessService, createPetService or gson() call, since each of those checks the
 * initialized flag and throws IllegalStateException otherwise. The three Retrofit instances share
 * the same client, interceptors and Gson and differ only in base URL: the given baseUrl, and that
 * URL with petmemo/v1/ or child/v1/ appended.
 */
package com.dalvaren.maoqiudaily.net.http

import android.content.Context
import com.dalvaren.maoqiudaily.net.api.ApiConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 统一入口管理类
 */
object NetworkManager {

    private lateinit var gson: Gson

    private lateinit var retrofit: Retrofit          // 主库（baseUrl）

    /**
     * The flag is set last in init, after every lateinit field is assigned. Because it is
     * volatile, a thread that reads it as true also sees those assignments.
     */
    @Volatile
    private var initialized: Boolean = false

    /**
     * init is synchronized with resetForTest, so two threads cannot build at once. baseUrl
     * defaults to the maoqiu.api.base system property when that is set, otherwise to the built-in
     * URL.
     */
    @Synchronized
    fun init(
        context: Context,
        baseUrl: String = System.getProperty("maoqiu.api.base", "https://api.service.example/api/"),
        enableLog: Boolean = true,
    ) {
        // Repeat calls return early, so a later baseUrl or enableLog value is ignored until
        // resetForTest clears the flag.
        if (initialized) return

        // 1. Gson（lenient）
        gson = GsonBuilder()
            .setLenient()
            .create()

        // 2. Interceptors
        val interceptors = mutableListOf<Interceptor>().apply {
            // Application interceptors run in the order they are added, so the logger runs before
            // CommonHeaderInterceptor. It therefore records the request before those headers are
            // set, and it sees the response after the later interceptor returns.
            if (enableLog) add(HttpLogger())
            add(CommonHeaderInterceptor())
        }

        // 3. OkHttpClient
        okHttpClient = OkHttpClient.Builder().apply {
            connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            interceptors.forEach { addInterceptor(it) }
        }.build()

        // 4. Retrofit（默认主库）
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // 5. Retrofit（Pet 单元：/api/petmemo/v1/）
        businessRetrofit = Retrofit.Builder()
            .baseUrl("${baseUrl}petmemo/v1/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // 6. Retrofit（pet 单元：/api/child/v1/）
        petRetrofit = Retrofit.Builder()
            .baseUrl("${baseUrl}child/v1/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // The flag is published only after all three Retrofit instances exist, so a failure while
        // building any of them leaves it false.
        initialized = true
    }

    /** 创建主库业务 Service（base 为 init 传入的 baseUrl） */
    fun <T : Any> createService(serviceClass: Class<T>): T {
        // Each factory checks the flag before touching its lateinit Retrofit, which turns an
        // uninitialized access into an IllegalStateException carrying this message.
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    /** Kotlin inline 重载 */
    inline fun <reified T : Any> createService(): T = createService(T::class.java)

    /** 创建 Pet 单元 Service（base /api/petmemo/v1/） */
    fun <T : Any> createBusinessService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return businessRetrofit.create(serviceClass)
    }

    /** Pet 单元 inline 重载 */
    inline fun <reified T : Any> createBusinessService(): T = createBusinessService(T::class.java)

    /** 创建 Pet 业务 Service（base /api/child/v1/） */
    fun <T : Any> createPetService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return petRetrofit.create(serviceClass)
    }

    /** Pet 业务 inline 重载 */
    inline fun <reified T : Any> createPetService(): T = createPetService(T::class.java)

    /**
     * This client is shared by all three Retrofit instances, so timeouts, interceptors and the
     * connection pool are common to every service.
     */
    private lateinit var okHttpClient: OkHttpClient

    private lateinit var businessRetrofit: Retrofit
    private lateinit var petRetrofit: Retrofit

    /** 仅供测试重置初始化标记 */
    @Synchronized
    fun resetForTest() {
        // Only the flag is cleared; the old client, Gson and Retrofit objects stay in place until
        // the next init rebuilds and replaces all of them.
        initialized = false
    }

    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
