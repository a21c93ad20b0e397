// Stands in for the app's backend server (NetworkManager's base URL, which no test or run can
// reach): the main base /api/ (auth, pethome breeds, wallpapers, common/submit), /api/petmemo/v1/
// (content, feedback) and /api/child/v1/ (cloud sync). It runs in memory on 127.0.0.1 for the tests
// and the Robolectric start; point the app at it with -Dmaoqiu.api.base=<baseUrl>.
package stub.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID

/**
 * 后端替身：按各 Repository 期望的信封作答（主库与 child/v1 为 ApiResponse code 0，
 * petmemo/v1 为 code 1，pethome 为 MagResponse），收到的数据存在内存里。
 */
class BackendStub private constructor(private val server: HttpServer) {

    val baseUrl: String = server.address.let { a ->
        val host = a.address.hostAddress.let { if (a.address is Inet6Address) "[$it]" else it }
        "http://$host:${a.port}/api/"
    }

    private val gson = Gson()
    private val data: JsonObject = javaClass.getResourceAsStream("/backend-data.json")!!
        .reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }

    /** 用户：手机号 → 资料；令牌 → 手机号。 */
    private val users = LinkedHashMap<String, JsonObject>()
    private val tokens = HashMap<String, String>()
    private val feedbackById = LinkedHashMap<String, JsonObject>()
    private val submissionList = mutableListOf<JsonObject>()
    private val pushList = mutableListOf<JsonObject>()
    private val imageStore = LinkedHashMap<String, ByteArray>()
    /** 每个用户的云端数据：手机号 → 类别（babies/records/photos/milestones）→ id → 条目。 */
    private val spaces = HashMap<String, Map<String, LinkedHashMap<String, JsonObject>>>()
    private val currentBaby = HashMap<String, String>()

    init {
        data.getAsJsonObject("images").entrySet().forEach { (path, b64) ->
            imageStore["images/$path"] = Base64.getDecoder().decode(b64.asString)
        }
        server.createContext("/") { ex -> handle(ex) }
    }

    // ---------- read access for tests ----------

    /** 业务通道收到的反馈，各带回执的 id、status、created_at。 */
    val feedback: List<JsonObject> @Synchronized get() = feedbackById.values.map { it.deepCopy() }

    /** common/submit 收到的请求体（通用反馈通道与 ApiService.submit）。 */
    val submissions: List<JsonObject> @Synchronized get() = submissionList.map { it.deepCopy() }

    /** sync/push 收到的请求体，按到达顺序。 */
    val pushes: List<JsonObject> @Synchronized get() = pushList.map { it.deepCopy() }

    /** 上传的图片：路径（相对 baseUrl）→ 字节。 */
    val uploads: Map<String, ByteArray>
        @Synchronized get() = imageStore.filterKeys { it.startsWith("images/upload/") }

    /** 某用户云端的某类数据（kind：babies、records、photos、milestones）。 */
    @Synchronized
    fun held(phone: String, kind: String): List<JsonObject> =
        spaces[phone]?.get(kind)?.values?.map { it.deepCopy() }.orEmpty()

    /** 为手机号登记用户并发一个令牌（login 端点同样走这里）。 */
    @Synchronized
    fun signIn(phone: String): String {
        users.getOrPut(phone) {
            JsonObject().apply {
                addProperty("id", "u_$phone")
                addProperty("phone", phone)
                addProperty("nickname", "毛球用户${phone.takeLast(4)}")
                addProperty("avatar", "")
                addProperty("user_id", 10000L + users.size + 1)
            }
        }
        return UUID.randomUUID().toString().replace("-", "").also { tokens[it] = phone }
    }

    fun stop() = server.stop(0)

    // ---------- dispatch ----------

    private class Call(val method: String, val path: String, val query: Map<String, String>,
                       val body: ByteArray, val contentType: String, val phone: String?)

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val call = synchronized(this) {
                Call(
                    ex.requestMethod.uppercase(),
                    ex.requestURI.path.removePrefix("/api/"),
                    parseQuery(ex.requestURI.rawQuery),
                    ex.requestBody.readBytes(),
                    ex.requestHeaders.getFirst("Content-Type").orEmpty(),
                    token?.let { tokens[it] },
                )
            }
            synchronized(this) { route(call) }
        } catch (e: Exception) {
            json(500, api(500, "服务器错误：${e.message}", null))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { if (reply.body.isNotEmpty()) it.write(reply.body) }
    }

    private fun route(c: Call): Reply {
        val p = c.path
        return when {
            c.method == "POST" && p == "auth/send_code/v2" -> sendCode(c)
            c.method == "POST" && p == "auth/login/v2" -> login(c)
            c.method == "GET" && (p == "auth/me/v2" || p == "user/profile") ->
                c.phone?.let { ok(users[it]) } ?: unauthorized()
            c.method == "POST" && p == "common/submit" -> submit(c)
            c.method == "GET" && p.startsWith("pethome/community/v1/") -> pethome(c)
            c.method == "GET" && p.startsWith("wallpaper/") -> wallpaper(c)
            c.method == "GET" && p.startsWith("petmemo/v1/content/") -> content(c)
            c.method == "POST" && p == "petmemo/v1/feedback" -> feedback(c)
            p.startsWith("child/v1/") -> c.phone?.let { sync(c, it) } ?: unauthorized()
            c.method == "GET" && p in imageStore -> Reply(200, imageStore.getValue(p), "image/png")
            else -> json(404, api(404, "not found: ${c.method} /api/$p", null))
        }
    }

    // ---------- auth ----------

    private fun sendCode(c: Call): Reply {
        val phone = body(c).str("phone")
        if (phone.isBlank()) return json(200, api(400, "手机号不能为空", null))
        return ok(JsonObject().apply { addProperty("success", true) })
    }

    private fun login(c: Call): Reply {
        val req = body(c)
        val phone = req.str("phone")
        if (phone.isBlank()) return json(200, api(400, "手机号不能为空", null))
        if (!Regex("\\d{6}").matches(req.str("code"))) return json(200, api(400, "验证码错误", null))
        val token = signIn(phone)
        return ok(JsonObject().apply {
            addProperty("access_token", token)
            addProperty("token_type", "bearer")
            add("user", users.getValue(phone).deepCopy())
        })
    }

    // ---------- feedback ----------

    private fun feedback(c: Call): Reply {
        val req = body(c)
        val app = data.getAsJsonArray("apps").map { it.asJsonObject }
            .firstOrNull { it.str("package_name") == req.str("package_name") }
        val problem = when {
            req.str("client_request_id").isBlank() -> "client_request_id is required"
            req.str("content").isBlank() -> "content is required"
            req.str("content").length > 2000 -> "content is longer than 2000"
            app == null -> "package_name is not registered"
            app.str("app_name") != req.str("app_name") -> "app_name does not match package_name"
            else -> null
        }
        if (problem != null) {
            return json(422, api(422, "VALIDATION_ERROR: $problem", null).apply {
                addProperty("error_code", "VALIDATION_ERROR")
            })
        }
        // The same client_request_id is the same feedback: its first receipt is answered again.
        val stored = feedbackById.getOrPut(req.str("client_request_id")) {
            req.deepCopy().apply {
                addProperty("id", "fb_${feedbackById.size + 1}")
                addProperty("status", "received")
                addProperty("created_at", Instant.now().toString())
            }
        }
        return ok(JsonObject().apply {
            listOf("id", "status", "created_at").forEach { add(it, stored[it]) }
        }, 1)
    }

    private fun submit(c: Call): Reply {
        val req = body(c)
        if (req.entrySet().isEmpty()) return json(200, api(400, "请求体为空", null))
        submissionList += req
        return ok(JsonObject().apply { addProperty("id", "sub_${submissionList.size}") }, 1)
    }

    // ---------- catalogue (backend-data.json) ----------

    private fun pethome(c: Call): Reply {
        val groups = data.getAsJsonArray("breed_groups").map { it.asJsonObject }
        val list: List<JsonElement> = when (c.path.substringAfterLast('/')) {
            "circleGroup" -> groups.map { g -> JsonObject().apply { add("id", g["id"]); add("name", g["name"]) } }
            "circleClassifyList" -> groups.map { it.deepCopy() }
            "circleListByGroup" -> {
                val group = groups.firstOrNull { it["id"].asString == c.query["group_id"] }
                page(group?.getAsJsonArray("circles")?.toList().orEmpty(), c.int("p", 1), c.int("step", 30))
            }
            else -> return json(404, mag(emptyList()))
        }
        return json(200, mag(list))
    }

    private fun wallpaper(c: Call): Reply {
        val all = data.getAsJsonArray("wallpapers").map { it.asJsonObject }
        return when (c.path) {
            "wallpaper/getType" -> ok(JsonArray().apply {
                data.getAsJsonArray("wallpaper_types").forEach { t ->
                    val type = t.asJsonObject.deepCopy()
                    type.addProperty("photosCount", all.count { it.str("type") == type.str("typename") })
                    add(type)
                }
            })
            "wallpaper/getList" -> ok(array(page(all.filter { it.str("type") == c.query["type"] }, c.int("p", 1), c.int("n", 20))))
            else -> json(404, api(404, "not found", null))
        }
    }

    private fun content(c: Call): Reply {
        val kind = c.query["kind"]
        val items = data.getAsJsonArray("content_items").map { it.asJsonObject }
        val rest = c.path.removePrefix("petmemo/v1/content/")
        return when {
            rest == "categories" -> ok(array(data.getAsJsonArray("content_categories").map { it.asJsonObject }
                .filter { kind == null || it.str("kind") == kind }
                .sortedBy { it["sort_order"].asInt }), 1)
            rest == "items" -> {
                val species = c.query["species"]
                val found = items.filter { item ->
                    (kind == null || item.str("kind") == kind) &&
                        (c.query["category_id"] == null || item.str("category_id") == c.query["category_id"]) &&
                        (species == null || species == "all" || item.str("species") in listOf(species, "all"))
                }
                val pageNo = c.int("page", 1)
                val size = c.int("page_size", 20)
                ok(JsonObject().apply {
                    add("items", array(page(found, pageNo, size).map { it.deepCopy().apply { remove("blocks") } }))
                    addProperty("total", found.size)
                    addProperty("page", pageNo)
                    addProperty("page_size", size)
                }, 1)
            }
            rest.startsWith("items/") -> items.firstOrNull { it.str("id") == rest.removePrefix("items/") }
                ?.let { ok(it.deepCopy(), 1) }
                ?: json(404, api(404, "内容不存在", null))
            else -> json(404, api(404, "not found", null))
        }
    }

    // ---------- cloud sync (child/v1, per signed-in user) ----------

    private fun sync(c: Call, phone: String): Reply {
        val space = spaces.getOrPut(phone) { KINDS.associateWith { LinkedHashMap<String, JsonObject>() } }
        val parts = c.path.removePrefix("child/v1/").split('/')
        val store = space[parts[0]]
        return when {
            c.method == "POST" && parts == listOf("uploads", "image") -> upload(c)
            c.method == "GET" && parts == listOf("sync", "bootstrap") -> ok(JsonObject().apply {
                KINDS.forEach { add(it, array(space.getValue(it).values.toList())) }
                addProperty("current_baby_id", currentBaby[phone])
                addProperty("server_time", System.currentTimeMillis())
            })
            c.method == "POST" && parts == listOf("sync", "push") -> {
                val req = body(c)
                pushList += req.deepCopy()
                val accepted = JsonObject()
                KINDS.forEach { kind ->
                    val list = req.get(kind)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
                    list.forEach { put(space.getValue(kind), it) }
                    accepted.addProperty(kind, list.size)
                }
                ok(JsonObject().apply { add("accepted", accepted); addProperty("server_time", System.currentTimeMillis()) })
            }
            store == null -> json(404, api(404, "not found", null))
            parts.size == 1 && c.method == "GET" -> {
                val babyId = c.query["baby_id"]
                ok(array(page(store.values.filter { babyId == null || it.str("baby_id") == babyId },
                    c.int("page", 1), c.int("page_size", 50))))
            }
            parts.size == 1 && c.method == "POST" -> ok(put(store, body(c)))
            parts.size == 3 && parts[0] == "babies" && parts[2] == "current" && c.method == "POST" ->
                if (parts[1] in store) { currentBaby[phone] = parts[1]; ok(store.getValue(parts[1])) } else missing()
            parts.size == 2 && c.method == "PUT" -> store[parts[1]]?.let { old ->
                val merged = old.deepCopy().apply { body(c).entrySet().forEach { (k, v) -> add(k, v) } }
                merged.addProperty("id", parts[1])
                store[parts[1]] = merged
                ok(merged)
            } ?: missing()
            parts.size == 2 && c.method == "DELETE" -> store.remove(parts[1])?.let {
                // Deleting a baby takes its records, photos and milestones with it.
                if (parts[0] == "babies") KINDS.drop(1).forEach { k -> space.getValue(k).values.removeIf { e -> e.str("baby_id") == parts[1] } }
                ok(JsonObject().apply { addProperty("id", parts[1]); addProperty("deleted", true) })
            } ?: missing()
            else -> json(405, api(405, "method not allowed", null))
        }
    }

    /** 按 id 写入（没有 id 则分配一个），返回存下的条目。 */
    private fun put(store: LinkedHashMap<String, JsonObject>, item: JsonObject): JsonObject {
        val id = item.str("id").ifBlank { UUID.randomUUID().toString() }
        return item.deepCopy().apply { addProperty("id", id) }.also { store[id] = it }
    }

    private fun upload(c: Call): Reply {
        val (name, bytes) = filePart(c.contentType, c.body)
            ?: return json(400, api(400, "缺少文件", null))
        val path = "images/upload/${UUID.randomUUID()}.${name.substringAfterLast('.', "jpg")}"
        imageStore[path] = bytes
        return ok(JsonObject().apply {
            addProperty("url", baseUrl + path)
            addProperty("size", bytes.size)
        })
    }

    /** multipart/form-data 的第一个文件部分：文件名与字节。 */
    private fun filePart(contentType: String, body: ByteArray): Pair<String, ByteArray>? {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return null
        // ISO-8859-1 maps each byte to one char, so string indices are byte offsets.
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("--$boundary").takeIf { it >= 0 } ?: return null
        val headEnd = text.indexOf("\r\n\r\n", start).takeIf { it >= 0 } ?: return null
        val end = text.indexOf("\r\n--$boundary", headEnd).takeIf { it >= 0 } ?: return null
        val name = Regex("filename=\"([^\"]*)\"").find(text.substring(start, headEnd))?.groupValues?.get(1) ?: "upload.jpg"
        return name to body.copyOfRange(headEnd + 4, end)
    }

    // ---------- envelopes and helpers ----------

    private fun api(code: Int, message: String, data: JsonElement?) = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", message)
        add("data", data)
    }

    private fun mag(list: List<JsonElement>) = JsonObject().apply { add("list", array(list)) }

    /** Success envelope: code 0 for the main and child bases, 1 for petmemo/v1. */
    private fun ok(data: JsonElement?, code: Int = 0): Reply = json(200, api(code, "ok", data))

    private fun unauthorized() = json(401, api(401, "未登录或登录已失效", null))

    private fun missing() = json(404, api(404, "不存在", null))

    private fun json(status: Int, body: JsonObject) =
        Reply(status, gson.toJson(absolute(body.deepCopy())).toByteArray(Charsets.UTF_8))

    /** Image paths of the data file are answered as URLs under baseUrl. */
    private fun absolute(e: JsonElement): JsonElement {
        if (e is JsonObject) e.entrySet().forEach { (k, v) ->
            if (k in IMAGE_KEYS && v.isJsonPrimitive && v.asString.startsWith("images/")) e.addProperty(k, baseUrl + v.asString)
            else absolute(v)
        }
        if (e is JsonArray) e.forEach { absolute(it) }
        return e
    }

    private fun body(c: Call): JsonObject =
        runCatching { JsonParser.parseString(String(c.body, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()

    private fun array(list: List<JsonElement>) = JsonArray().apply { list.forEach { add(it) } }

    private fun <T> page(list: List<T>, page: Int, size: Int): List<T> =
        list.drop((page - 1).coerceAtLeast(0) * size.coerceAtLeast(1)).take(size.coerceAtLeast(1))

    private fun Call.int(name: String, default: Int) = query[name]?.toIntOrNull() ?: default

    private fun JsonObject.str(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        private val KINDS = listOf("babies", "records", "photos", "milestones")
        private val IMAGE_KEYS = setOf("img", "backimg", "cover_url", "image_url")

        /** 在 127.0.0.1 的空闲端口上启动。 */
        fun start(): BackendStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            return BackendStub(server).also { server.start() }
        }
    }
}
