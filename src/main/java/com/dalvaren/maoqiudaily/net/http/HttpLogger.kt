/*
 * Logs each HTTP exchange to logcat. Before the call it logs the request line, the headers (with
 * Authorization masked) and the body. After the response arrives it logs the status, elapsed time,
 * headers and body. intercept fixes the order as logRequest, then proceed, then logResponse, and
 * it logs an IO failure before rethrowing it. Both body formatters skip any body whose declared
 * length exceeds maxBodyLogSize, and they decode with the content type's charset or fall back to
 * UTF-8. All output goes through logChunked, which splits long messages into INFO-level pieces.
 */
package com.dalvaren.maoqiudaily.net.http

import android.util.Log
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

/**
* ==========================================
* OkHttp 日志拦截器
* ==========================================
*
* 输出示例：
*
* ┌──────── HTTP ────────
* → GET https://api.example.com/api/user?id=123
* Headers (5):
* User-Agent: PetMemo/1.0
* X-OS: android
* Authorization: ***
* Accept: application/json
* Content-Length: 0
*
* ← 200 OK https://api.example.com/api/user?id=123 (耗时 320 ms)
* Headers (3):
* Content-Type: application/json
* Content-Length: 87
* └──────── HTTP END ────
*
* 说明：
* - 使用 okio.Buffer 读取请求体
* - 响应体读取缓冲区副本，不消费原始响应
* - 超过 max 阈值自动跳过 body 日志
* - enabled 为 false 时不输出日志
*/
 class HttpLogger(
 private val tag: String = DEFAULT_TAG,
 private val enabled: Boolean = true,
 private val maxBodyLogSize: Long = DEFAULT_MAX_BODY_LOG_SIZE,
 ) : Interceptor {   override fun intercept(chain: Interceptor.Chain): Response {
// When disabled, the request passes through unchanged, with no timing and no body reads.
if (!enabled) return chain.proceed(chain.request())

         val request = chain.request()
         val startNs = System.nanoTime()

         // 请求前输出日志
         logRequest(request)

         // 执行请求
         return try {
             val response = chain.proceed(request)
             // Elapsed time is taken before logResponse runs, so the time spent buffering the
             // response body for the log is not counted.
             val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
             logResponse(response, tookMs)
             response
         } catch (e: IOException) {
             // Only IOException is caught here: it is logged with its elapsed time and request
             // URL, then rethrown unchanged, while other exception types propagate without this
             // log line.
             logChunked("→→→ IO 异常（耗时 ${TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)} ms） ${request.url}\n异常信息: ${e.javaClass.simpleName} - ${e.message}")
             throw e
         }
     }

     /* -------------------- 请求日志 -------------------- */
     private fun logRequest(request: Request) {
         val sb = buildString {
             appendLine("→ ${request.method} ${request.url}")
             appendLine("Headers (${request.headers.size}):")
             for (i in 0 until request.headers.size) {
                 val name = request.headers.name(i)
                 // 不输出令牌明文
                 val value = if (name.equals("Authorization", ignoreCase = true)) "***" else request.headers.value(i)
                 appendLine("$name: $value")
             }
             request.body?.let {
                 appendLine("")
                 appendLine("请求体:")
                 appendLine(formatRequestBody(it))
             }
         }
         // trimEnd drops the trailing newline left by the last appendLine, so the message ends
         // with exactly one newline.
         logChunked(HEADER_DIVIDER + "\n" + sb.trimEnd() + "\n")
     }

     /* -------------------- 响应日志 -------------------- */
     private fun logResponse(response: Response, costMs: Long) {
         val sb = buildString {
             // A null or blank status message prints as "OK" whatever the code, so a 404 with an
             // empty message logs as "404 OK".
             append("← ${response.code} ${if (response.message.isNullOrBlank()) "OK" else response.message} ")
             append("${response.request.url} (耗时 $costMs ms)\n")
             appendLine("Headers (${response.headers.size}):")
             for (i in 0 until response.headers.size) {
                 appendLine("${response.headers.name(i)}: ${response.headers.value(i)}")
             }
             response.body?.let {
                 appendLine("")
                 appendLine("响应体:")
                 appendLine(formatResponseBody(it))
             }
         }
         // The closing divider is only written on the response path, so a request that ends in an
         // IOException has no footer.
         logChunked(sb.trimEnd() + "\n" + FOOTER_DIVIDER)
     }

     /* -------------------- body 格式化 -------------------- */
     private fun formatRequestBody(body: RequestBody): String {
         // contentLength() is -1 when the length is unknown, which passes this check, so such a
         // body is read in full. For example, with the default limit a 3,000,000-byte body logs
         // only its length and type.
         if (body.contentLength() > maxBodyLogSize) {
             return "[Body 过大跳过] length=${body.contentLength()} bytes, type=${body.contentType()}"
         }
         return try {
             val buffer = Buffer()
             // writeTo serializes the body into an in-memory buffer used only for the log; the
             // network layer writes the body again when it sends the request.
             body.writeTo(buffer)
             buffer.readString(pickCharset(body.contentType()))
         } catch (t: Throwable) {
             "[无法读取 Body] ${t.javaClass.simpleName}: ${t.message}"
         }
     }

     private fun formatResponseBody(body: ResponseBody): String {
         if (body.contentLength() > maxBodyLogSize) {
             return "[Body 过大跳过] length=${body.contentLength()} bytes, type=${body.contentType()}"
         }
         return try {
             val source = body.source()
             // Requesting Long.MAX_VALUE pulls the whole remaining body into the source's buffer.
             // Reading a clone of that buffer leaves the original bytes in place for whoever
             // consumes the response later.
             source.request(Long.MAX_VALUE)
             val buffer: Buffer = source.buffer
             val snapshot = buffer.clone()
             snapshot.readString(pickCharset(body.contentType()))
         } catch (t: Throwable) {
             "[无法读取 Body] ${t.javaClass.simpleName}: ${t.message}"
         }
     }

     /**
      * UTF-8 is used when there is no content type or when the content type has no charset
      * parameter.
      */
     private fun pickCharset(contentType: MediaType?): Charset =
         contentType?.charset() ?: Charsets.UTF_8

     /* -------------------- 长日志分块输出 -------------------- */
     private fun logChunked(msg: String) {
         // A message that fits in one chunk is written with a single call and no splitting.
         if (msg.length <= CHUNK_LOG_SIZE) {
             Log.println(Log.INFO, tag, msg)
             return
         }
         var i = 0
         while (i < msg.length) {
             // coerceAtMost keeps the last chunk in bounds. For example, an 8000-char message is
             // written as pieces of 3800, 3800 and 400 chars, and a split may fall in the middle
             // of a line.
             val chunk = msg.substring(i, (i + CHUNK_LOG_SIZE).coerceAtMost(msg.length))
             Log.println(Log.INFO, tag, chunk)
             i += CHUNK_LOG_SIZE
         }
     }

     companion object {
         const val DEFAULT_TAG = "HttpLogger"
         /**
          * This limit is compared against the declared contentLength in bytes, and it equals
          * 2,097,152.
          */
         private const val DEFAULT_MAX_BODY_LOG_SIZE = 2 * 1024 * 1024L  // 2MB
         /**
          * The chunk size counts UTF-16 chars, not bytes.
          */
         private const val CHUNK_LOG_SIZE = 3800
         private const val HEADER_DIVIDER = "┌──────── HTTP ────────"
         private const val FOOTER_DIVIDER = "└──────── HTTP END ────"
     }
 }
