/*
 * A plain stand-in for the app's own server (the BackendApi.kt paths the app calls), not the product.
 * State lives in memory and every answer is computed from the request, in ApiResponse's shape
 * {code, message, data} (code 0 = success, 1004 = not signed in or unknown phone).
 * Sign-in is a plain stand-in: auth/sms/send hands the code back as devCode.
 * Billing answers unpaid: orders/{id}/pay never completes a payment; only a test's markPaid(id) does.
 * Device activation is a licence check and always refuses; no API key is ever granted.
 * The agent catalogue holds one free agent, which every new user owns without an order.
 */
package com.ixvono.device.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.time.Instant
import kotlin.random.Random

class BackendStandIn private constructor() : Dispatcher() {
    private val server = MockWebServer()

    /** Base URL for System property ixvono.backend, e.g. "http://127.0.0.1:PORT/api". */
    val url: String get() = "http://127.0.0.1:${server.port}/api"

    /** Every request as "METHOD path" (path after /api/), so a test can see what the app asked. */
    val asked = java.util.concurrent.CopyOnWriteArrayList<String>()

    private class User(val id: Long, val phone: String, var nickname: String?) {
        var username: String? = null
        var points = 0
        var lastLoginAt: String? = null
        var qrRefreshes = 0
        val persons = LinkedHashMap<Long, JsonObject>()
        /** Product or agent code → expiry (epoch ms), from paid orders only. */
        val subs = LinkedHashMap<String, Long>()
        val agents = LinkedHashMap<String, Long>()
        val pointLog = mutableListOf<JsonObject>()
    }

    private class Order(
        val id: Long, val user: User, val products: List<JsonObject>, val agent: JsonObject?,
        val months: Int, val periodDays: Int, val amountCents: Int,
    ) {
        val createdAt: String = Instant.now().toString()
        var pointsUsed = 0
        var paidAt: Long? = null
    }

    private var nextId = 1L
    private val smsCodes = HashMap<String, String>()
    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, User>()
    private val orders = LinkedHashMap<Long, Order>()
    private val reviews = HashMap<String, LinkedHashMap<Long, JsonObject>>()

    private val products = listOf(
        product("model_qwen_5m_free", "千问 5M Token 赠送", "model_plan", 0, 365, "basic", "5M"),
        product("model_qwen_10m", "千问 10M Token", "model_plan", 990, 30, "basic", "10M"),
        product("model_qwen_plus_30m", "千问 Plus 30M Token", "model_plan", 4900, 30, "pro", "30M"),
        product("model_qwen_max_100m", "千问 Max 100M Token", "model_plan", 12900, 30, "pro", "100M"),
        product("model_deepseek_v4_flash", "DeepSeek V4 Flash 20M Token", "token_plan", 1990, 30, "pro", "20M"),
        product("model_qwen_36_flash", "千问 3.6 Flash 20M Token", "token_plan", 1590, 30, "pro", "20M"),
        product("host_standard", "智能体云主机 标准版 2核4G", "cloud_host", 3900, 30),
        product("host_plus", "智能体云主机 增强版 4核8G", "cloud_host", 7900, 30),
        product("disk_50g", "云盘 50G", "cloud_disk", 500, 30),
        product("disk_200g_year", "云盘 200G", "cloud_disk", 12000, 365),
    )

    private val agentCatalogue = listOf(
        agent("writer", "写作助手", "根据录音整理文章、周报与纪要", 990),
        agent("translator", "同声翻译", "会议与对话的中英互译", 1990),
        agent("coach", "沟通教练", "回顾对话并给出表达建议", 1490),
        agent("notes", "随身笔记", "把录音整理成要点与待办", 0),
    )

    private fun product(code: String, name: String, type: String, cents: Int, days: Int, tier: String? = null, tokens: String? = null) =
        buildJsonObject {
            put("id", nextId); put("code", code); put("name", name); put("type", type); put("priceYuan", yuan(cents))
            put("periodDays", days); put("sort", nextId++)
            put("attrs", buildJsonObject { put("tier", tier); put("tokens", tokens) })
        }

    private fun agent(code: String, name: String, description: String, cents: Int) = buildJsonObject {
        put("id", nextId++); put("code", code); put("name", name); put("description", description)
        put("icon", JsonNull); put("priceYuan", yuan(cents)); put("pricingLabel", "月")
    }

    fun stop() = server.shutdown()

    /** Test hook: the only way an order becomes paid (as a completed payment would). */
    @Synchronized
    fun markPaid(orderId: Long) {
        val o = orders.getValue(orderId)
        if (o.paidAt != null) return
        val now = System.currentTimeMillis()
        o.paidAt = now
        val days = o.periodDays * DAY
        o.products.forEach { p -> o.user.subs.merge(p.str("code")!!, now + days) { old, _ -> maxOf(old, now) + days } }
        o.agent?.let { a -> o.user.agents.merge(a.str("code")!!, now + days) { old, _ -> maxOf(old, now) + days } }
        if (o.pointsUsed > 0) addPoints(o.user.phone, -o.pointsUsed, "order", o.id)
    }

    /** Test hook: credits (or debits) the points balance of a registered phone. */
    @Synchronized
    fun addPoints(phone: String, amount: Int, type: String = "grant", refId: Long? = null) {
        val u = users.getValue(phone)
        u.points += amount
        u.pointLog += buildJsonObject {
            put("id", nextId++); put("amount", amount); put("type", type); put("refId", refId); put("createdAt", Instant.now().toString())
        }
    }

    /** Test hook: while true every request answers HTTP 503, as a server in trouble would. */
    @Volatile
    var down = false

    /** Test hook: each answer comes this much later, as over a slow network. */
    @Volatile
    var latencyMs = 0L

    /** Test hook: while true every request answers code 500 with a message, as a refusing server would. */
    @Volatile
    var refusing = false

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (down) return MockResponse().setResponseCode(503)
        if (refusing) return fail(500, "服务繁忙，请稍后再试")
        Thread.sleep(latencyMs)
        val seg = request.requestUrl!!.pathSegments.drop(1)
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        asked += "${request.method} ${seg.joinToString("/")}"
        return route(request.method!!, seg.joinToString("/"), seg, body, token, request.requestUrl!!.queryParameter("refresh"))
            ?: MockResponse().setResponseCode(404)
    }

    private fun route(m: String, path: String, seg: List<String>, body: JsonObject, token: String?, refresh: String?): MockResponse? {
        val u = token?.let { tokens[it] }
        when ("$m $path") {
            "POST auth/sms/send" -> {
                val phone = body.str("phone") ?: ""
                if (!phone.matches(Regex("1\\d{10}"))) return fail(1002, "手机号格式不正确")
                val code = "%06d".format(Random.nextInt(1_000_000))
                smsCodes[phone] = code
                return ok(buildJsonObject { put("devCode", code) })
            }
            "POST auth/login", "POST auth/register" -> {
                val phone = body.str("phone") ?: ""
                if (smsCodes[phone] == null || smsCodes[phone] != body.str("code")) return fail(1001, "验证码错误或已过期")
                val known = users[phone]
                if (path == "auth/login" && known == null) return fail(1004, "用户不存在")
                if (path == "auth/register" && known != null) return fail(1005, "用户已存在")
                smsCodes.remove(phone)
                val user = known ?: User(nextId++, phone, body.str("nickname") ?: "用户${phone.takeLast(4)}").also { users[phone] = it }
                // A free agent (price 0) is every new user's for a year; others only through a paid order.
                if (known == null) agentCatalogue.filter { cents(it) == 0 }.forEach { user.agents[it.str("code")!!] = System.currentTimeMillis() + 365 * DAY }
                user.lastLoginAt = Instant.now().toString()
                val issued = "t" + Random.nextLong().toULong().toString(16) + user.id
                tokens[issued] = user
                return ok(buildJsonObject { put("token", issued); put("user", user.json()) })
            }
            "GET products" -> return ok(buildJsonObject { put("products", JsonArray(products)) })
            "GET agents" -> return ok(buildJsonObject { put("agents", JsonArray(agentCatalogue.map { agentJson(it, u) })) })
        }
        if (u == null) return fail(1004, "未登录或登录已过期")
        val id = seg.getOrNull(1)
        return when {
            path == "auth/me" -> ok(buildJsonObject { put("user", u.json()) })
            path == "auth/logout" -> { tokens.remove(token); ok() }
            path == "auth/profile" -> {
                body.str("username")?.let { u.username = it }
                body.str("nickname")?.let { u.nickname = it }
                ok(buildJsonObject { put("user", u.json()) })
            }
            m == "GET" && path == "persons" -> ok(JsonArray(u.persons.values.toList()))
            m == "POST" && path == "persons" -> ok(savePerson(u, nextId++, body))
            seg.size == 2 && seg[0] == "persons" -> {
                val pid = id!!.toLongOrNull()
                if (pid == null || pid !in u.persons) fail(404, "联系人不存在")
                else if (m == "DELETE") { u.persons.remove(pid); ok() } else ok(savePerson(u, pid, body))
            }
            path == "agents/my" -> ok(buildJsonObject { put("ownerships", JsonArray(u.agents.keys.map { ownership(agentCatalogue.first { a -> a.str("code") == it }, u) })) })
            seg.size == 3 && seg[0] == "agents" && seg[2].startsWith("review") -> {
                val agent = agentCatalogue.firstOrNull { it.str("code") == id } ?: return fail(404, "智能体不存在")
                val list = reviews.getOrPut(id!!) { LinkedHashMap() }
                if (seg[2] == "reviews") return ok(buildJsonObject {
                    put("averageRating", rating(id)); put("ratingCount", list.size)
                    put("reviews", JsonArray(list.values.toList())); put("myReview", list[u.id] ?: JsonNull)
                })
                val stars = body["rating"]?.jsonPrimitive?.intOrNull
                if (stars == null || stars !in 1..5) return fail(400, "评分需在 1-5 之间")
                val review = buildJsonObject {
                    put("id", list[u.id]?.get("id")?.jsonPrimitive?.long ?: nextId++); put("agentCode", agent.str("code"))
                    put("userId", u.id); put("nickname", u.nickname); put("rating", stars); put("content", body.str("content"))
                    put("createdAt", Instant.now().toString())
                }
                list[u.id] = review
                ok(buildJsonObject { put("review", review) })
            }
            m == "POST" && path == "orders" -> {
                val months = body["months"]?.jsonPrimitive?.intOrNull ?: 1
                if (months < 1) return fail(400, "购买时长无效")
                val agentCode = body.str("agentCode")
                val agent = agentCode?.let { c -> agentCatalogue.firstOrNull { it.str("code") == c } ?: return fail(404, "智能体不存在") }
                val product = if (agent == null) products.firstOrNull { it.str("code") == body.str("productCode") } ?: return fail(404, "商品不存在") else null
                val item = agent ?: product!!
                val days = (item["periodDays"]?.jsonPrimitive?.int ?: 30) * months
                newOrder(u, listOfNotNull(product), agent, months, days, cents(item) * months, null)
            }
            path == "orders/bundle" -> {
                val model = products.firstOrNull { it.str("code") == body.str("modelProductCode") && it.str("type") == "model_plan" }
                val host = products.firstOrNull { it.str("code") == body.str("hostProductCode") && it.str("type") == "cloud_host" }
                if (model == null || host == null) return fail(404, "商品不存在")
                val (months, rate) = when (body.str("period")) { "monthly" -> 1 to 1.0; "quarterly" -> 3 to 0.9; "yearly" -> 12 to 0.8; else -> return fail(400, "周期无效") }
                val amount = ((cents(model) + cents(host)) * months * rate).toInt()
                newOrder(u, listOf(model, host), null, months, if (months == 12) 365 else months * 30, amount, body["pointsToUse"]?.jsonPrimitive?.intOrNull)
            }
            m == "GET" && path == "orders" -> ok(buildJsonObject { put("orders", JsonArray(orders.values.filter { it.user === u }.reversed().map { it.json() })) })
            seg.size >= 2 && seg[0] == "orders" -> {
                val o = id!!.toLongOrNull()?.let { orders[it] }?.takeIf { it.user === u } ?: return fail(404, "订单不存在")
                when (seg.getOrNull(2)) {
                    null -> ok(buildJsonObject { put("order", o.json()) })
                    "progress" -> ok(progress(o))
                    "pay" -> {
                        if (o.paidAt != null) return fail(409, "订单已支付")
                        o.pointsUsed = usablePoints(o, body["pointsToUse"]?.jsonPrimitive?.intOrNull)
                        fail(402, "支付未完成", buildJsonObject { put("order", o.json()) })
                    }
                    else -> null
                }
            }
            path == "subscriptions" -> ok(buildJsonObject {
                put("subscriptions", JsonArray(u.subs.map { (code, exp) ->
                    val p = products.first { it.str("code") == code }
                    buildJsonObject {
                        put("id", p["id"]!!); put("productId", p["id"]!!); put("product", p); put("expiresAt", Instant.ofEpochMilli(exp).toString())
                        put("status", if (daysLeft(exp) > 0) "active" else "expired"); put("remainingDays", daysLeft(exp))
                    }
                }))
            })
            path == "users/me/points" -> ok(buildJsonObject { put("balance", u.points); put("transactions", JsonArray(u.pointLog.reversed())) })
            path == "users/me/hermes/wechat-qrcode" -> {
                if (refresh == "1") u.qrRefreshes++
                val hosted = u.subs.any { (c, exp) -> daysLeft(exp) > 0 && products.any { it.str("code") == c && it.str("type") == "cloud_host" } }
                ok(buildJsonObject {
                    put("wechatBound", false); put("wechatQrUrl", "$url/hermes/qr/${u.id}-${u.qrRefreshes}")
                    put("hostStatus", if (hosted) "running" else "none")
                })
            }
            path == "devices/activate" -> fail(1101, "激活码无效或已被使用")
            seg.size == 3 && seg[0] == "devices" && seg[1] == "activation" ->
                ok(buildJsonObject { put("activated", false); put("deviceId", seg[2]) })
            path == "users/me/activate-device" -> ok(buildJsonObject { put("apiKey", JsonNull); put("keyAssigned", false); put("granted", false) })
            else -> null
        }
    }

    private fun savePerson(u: User, pid: Long, body: JsonObject): JsonObject =
        JsonObject(body + ("id" to JsonPrimitive(pid))).also { u.persons[pid] = it }

    private fun newOrder(u: User, items: List<JsonObject>, agent: JsonObject?, months: Int, days: Int, amount: Int, points: Int?): MockResponse {
        val o = Order(nextId++, u, items, agent, months, days, amount)
        o.pointsUsed = usablePoints(o, points)
        orders[o.id] = o
        return ok(buildJsonObject { put("order", o.json()) })
    }

    /** 10 points = ¥1 (10 cents a point), at most 20% of the amount and never above the balance. */
    private fun usablePoints(o: Order, wanted: Int?) = minOf(wanted ?: 0, o.user.points, o.amountCents / 50).coerceAtLeast(0)

    private fun progress(o: Order): JsonObject {
        val paid = o.paidAt != null
        val steps = listOf("created" to "订单创建" to true, "paid" to "支付完成" to paid, "deployed" to "服务开通" to paid)
        return buildJsonObject {
            put("status", if (paid) "deployed" else "pending")
            put("message", if (paid) "已开通" else "等待支付")
            put("steps", JsonArray(steps.map { (k, done) ->
                buildJsonObject { put("key", k.first); put("label", k.second); put("status", if (done) "done" else "pending") }
            }))
        }
    }

    private fun Order.json() = buildJsonObject {
        val days = periodDays * DAY
        put("id", id); put("orderNo", "IX%010d".format(id))
        put("orderName", (products.map { it.str("name") } + listOfNotNull(agent?.str("name"))).joinToString(" + "))
        put("productId", products.firstOrNull()?.get("id") ?: JsonNull); put("product", products.firstOrNull() ?: JsonNull)
        put("agentId", agent?.get("id") ?: JsonNull)
        put("amountCents", amountCents); put("amountYuan", yuan(amountCents))
        put("pointsUsed", pointsUsed); put("pointsDiscountCents", pointsUsed * 10); put("pointsDiscountYuan", yuan(pointsUsed * 10))
        put("periodDays", periodDays); put("calendarMonths", months); put("status", if (paidAt == null) "pending" else "paid")
        put("paidAt", paidAt?.let { Instant.ofEpochMilli(it).toString() }); put("expiresAt", paidAt?.let { Instant.ofEpochMilli(it + days).toString() })
        put("createdAt", createdAt)
    }

    private fun User.json() = buildJsonObject {
        put("id", id); put("phone", phone); put("nickname", nickname); put("username", username); put("avatar", JsonNull)
        put("status", 1); put("lastLoginAt", lastLoginAt); put("points", points)
    }

    private fun agentJson(a: JsonObject, u: User?): JsonObject = JsonObject(a + buildJsonObject {
        val code = a.str("code")!!
        put("rating", rating(code)); put("ratingCount", reviews[code]?.size ?: 0)
        put("owned", u?.agents?.get(code)?.let { daysLeft(it) > 0 } ?: false)
        put("ownership", if (u != null && code in u.agents) ownership(a, u) else JsonNull)
    })

    private fun ownership(a: JsonObject, u: User) = buildJsonObject {
        val left = daysLeft(u.agents.getValue(a.str("code")!!))
        put("id", a["id"]!!); put("agentCode", a.str("code")); put("agent", agentJson(a, null))
        put("deployStatus", if (left > 0) "deployed" else "expired"); put("remainingDays", left)
    }

    private fun rating(code: String): Double? =
        reviews[code]?.values?.map { it["rating"]!!.jsonPrimitive.int }?.takeIf { it.isNotEmpty() }?.average()

    private fun ok(data: JsonElement = JsonNull) = fail(0, "ok", data)

    private fun fail(code: Int, message: String, data: JsonElement = JsonNull) = MockResponse()
        .setHeader("Content-Type", "application/json")
        .setBody(buildJsonObject { put("code", code); put("message", message); put("data", data) }.toString())

    companion object {
        private const val DAY = 86_400_000L

        fun start(): BackendStandIn = BackendStandIn().apply {
            server.dispatcher = this
            server.start(InetAddress.getByName("127.0.0.1"), 0)
        }

        private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
        private fun cents(p: JsonObject) = (p.str("priceYuan")!!.toDouble() * 100).toInt()
        private fun yuan(cents: Int) = "%d.%02d".format(cents / 100, cents % 100)
        private fun daysLeft(expiry: Long) = ((expiry - System.currentTimeMillis() + DAY - 1) / DAY).toInt().coerceAtLeast(0)
    }
}
