// Stands in for the app's own backend behind RescueApi (src/main/java/com/tornevel/rescue/network/rescue/
// RescueApi.kt) and for WeChat's sign-in web API: state kept in memory, computed from the requests and
// the seed. Answers use the JSON keys the app's DTOs parse (network/rescue, network/dto,
// module/rescue/dto, module/battery/Voltage).
package com.tornevel.gateway

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

/** A failure answered in the envelope: msg is what the app toasts. */
internal class Fail(message: String, val errorCode: Int = 400, val code: String = "E$errorCode") : Exception(message)

internal class Part(val filename: String?, val bytes: ByteArray)

internal class Upload(val url: String, val name: String, val bytes: ByteArray, val kind: String, val userId: String)

/** One request: path segments, query, form fields, multipart parts and the Access-Token header. */
internal class Call(
    val method: String, private val segs: List<String>, val query: Map<String, String>,
    val form: Map<String, String>, val parts: Map<String, Part>, val token: String?
) {
    var args: List<String> = emptyList()

    /** Matches a pattern of path segments; each "*" segment is captured into args. */
    fun on(m: String, pattern: String): Boolean {
        val p = pattern.split("/")
        if (m != method || p.size != segs.size) return false
        val a = ArrayList<String>()
        for (i in p.indices) when (p[i]) {
            "*" -> a += segs[i]
            segs[i] -> Unit
            else -> return false
        }
        args = a
        return true
    }

    fun field(name: String): String = form[name] ?: throw Fail("缺少参数$name")
    fun number(name: String): Int = field(name).toIntOrNull() ?: throw Fail("参数${name}无效")
}

internal class Backend(private val seed: Seed) {
    var base = ""
    /** Sent to every user: the seed's, unless a test replaces them. */
    @Volatile var messages = seed.messages
    private var seq = 1000L
    private val random = SecureRandom()
    private val loaded = now().text()
    private class Entry(val b: SeedBrand, val f: SeedFactory, val s: SeedSeries, val m: SeedModel)
    private val models = seed.brands.flatMap { b ->
        b.factories.flatMap { f -> f.series.flatMap { s -> s.models.map { it.modelId to Entry(b, f, s, it) } } }
    }.toMap()

    private class User(val id: String, var mobile: String, val created: String) {
        var password: String? = null
        var unionId: String? = null
        var nickName = "用户" + mobile.takeLast(4)
        var logoUrl = ""
        var realName = ""
        var sex = "UNKNOWN"
        var birthday = ""
        var idCard = ""
        var updated = created
    }

    private class Token(val userId: String, val expires: LocalDateTime)
    private class Vehicle(val id: String, val userId: String, val created: String) {
        var plate = ""
        var modelId = ""
        var vin = ""
        var engine = ""
        var regDate = ""
        var verified = 0
        var isDefault = 0
        var updated = created
    }

    private class Device(val id: String, val sn: String, val hwId: String, val vehicleId: String, val userId: String, val bound: String)
    private class Ecall(val id: String, val sn: String, val plate: String, val begin: LocalDateTime, val end: LocalDateTime) {
        var name = ""
        var mobile = ""
        var contactPerson = ""
        var contactPhone = ""
        var contact = ""
    }

    private class FenceSetting(val created: String) {
        var auto = 0
        var radius = 100
    }

    private class Fence(val id: String, val vehicleId: String, val lat: Double, val lng: Double, val opened: LocalDateTime) {
        var radius = 100
        var status = 1
        var since = opened
        var updated = opened
    }

    private class Case(val id: String, val plate: String?, val vehicleId: String?, val gps: String?, val service: String,
                       val statuses: List<Pair<LocalDateTime, SeedStatus>>)

    private class Policy(val id: String, val userId: String, val created: String) {
        var channel = 0
        var company = ""
        var expire = ""
        var sms = true
        var updated = created
    }

    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, Token>()
    private val codes = HashMap<String, Pair<String, LocalDateTime>>()
    private val lastCodes = HashMap<String, String>()
    private val vehicles = LinkedHashMap<String, Vehicle>()
    private val devices = ArrayList<Device>()
    private val ecalls = HashMap<String, Ecall>()
    private val fenceSettings = HashMap<String, FenceSetting>()
    private val fences = HashMap<String, Fence>()
    private val cases = ArrayList<Case>()
    private val policies = HashMap<String, Policy>()
    private val uploads = HashMap<String, Upload>()
    private val orders = ArrayList<Map<String, Any?>>()
    private val pushes = ArrayList<Map<String, String?>>()
    private val wxTokens = HashMap<String, SeedWechat>()

    private fun now() = LocalDateTime.now().withNano(0)
    private fun nextId() = (++seq).toString()
    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun LocalDateTime.millis() = atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun String.isMobile() = length == 11 && startsWith("1") && all { it.isDigit() }
    private fun resolve(url: String) = if (url.isEmpty() || url.contains("://")) url else base + url
    private fun query(vararg pairs: Pair<String, String?>) =
        pairs.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v ?: "", "UTF-8") }

    @Synchronized
    fun smsCode(mobile: String): String? = lastCodes[mobile]

    @Synchronized
    fun pushBindings(): Int = pushes.size

    @Synchronized
    fun pushIdsOf(userId: String): List<String?> = pushes.filter { it["user_id"] == userId }.map { it["push_id"] }

    @Synchronized
    fun upload(id: String?): Upload? = uploads[id]

    /** Pictures under img/: brand/KEY.png, avatar/KEY.png, speedbar/TRIPID.png. */
    fun picture(kind: String?, name: String?): ByteArray? {
        val key = name?.removeSuffix(".png") ?: return null
        return when (kind) {
            "brand", "avatar" -> Pictures.badge(key)
            "speedbar" -> seed.trips.firstOrNull { it.id == key }?.let { t -> Pictures.speedBar(t.points.map { it[3].roundToInt() }) }
            else -> null
        }
    }

    /** WeChat's sign-in web API: code -> access_token/openid/unionid, then the user's profile. */
    @Synchronized
    fun wechat(path: String, q: Map<String, String>): Map<String, Any?> = when (path) {
        "sns/oauth2/access_token" -> {
            // Any seeded code is accepted as often as it is asked for, with any non-empty appid
            // and no secret; WeChat's sns/oauth2/access_token needs the app secret and accepts
            // each code only once.
            val account = seed.wechat.firstOrNull { it.code == q["code"] }
            if (account == null || q["grant_type"] != "authorization_code" || q["appid"].isNullOrEmpty()) {
                mapOf("errcode" to 40029, "errmsg" to "invalid code")
            } else {
                // Tokens stored here never lapse, and the refresh_token is neither kept nor
                // usable, since sns/oauth2/refresh_token falls to the invalid url branch; WeChat's
                // access token lasts the expires_in seconds and can be refreshed.
                val token = hex(16)
                wxTokens[token] = account
                mapOf("access_token" to token, "expires_in" to 7200, "refresh_token" to hex(16),
                    "openid" to account.openid, "scope" to "snsapi_userinfo", "unionid" to account.unionid)
            }
        }
        "sns/userinfo" -> {
            val account = wxTokens[q["access_token"]]
            if (account == null || account.openid != q["openid"]) {
                mapOf("errcode" to 40001, "errmsg" to "invalid credential, access_token is invalid or not latest")
            } else {
                // WeChat's sns/userinfo also returns sex, province, city, country and privilege;
                // this answer carries only these four fields.
                mapOf("openid" to account.openid, "nickname" to account.nickname,
                    "headimgurl" to resolve(account.headimgurl), "unionid" to account.unionid)
            }
        }
        else -> mapOf("errcode" to 40066, "errmsg" to "invalid url")
    }

    /** Every RescueApi endpoint; the answer becomes the envelope's data. */
    @Synchronized
    fun api(c: Call): Any? {
        when {
            c.on("POST", "1/pin_code/*") -> return sendCode(c.args[0], c.field("mobile"), c)
            c.on("POST", "1/user/signin") -> {
                val u = byMobile(c.field("mobile")) ?: throw Fail("用户不存在")
                if (u.password == null || u.password != sha(u.id + c.field("password"))) throw Fail("密码错误")
                return issue(u)
            }
            c.on("POST", "1/user/signin/quick") -> {
                val u = byMobile(c.field("mobile")) ?: throw Fail("用户不存在")
                check("signin", u.mobile, c.field("pin_code"))
                return issue(u)
            }
            c.on("POST", "1/user/sign_in/xcx") -> {
                val u = users.values.firstOrNull { it.unionId != null && it.unionId == c.field("union_id") }
                    ?: throw Fail("该微信尚未绑定手机号", 404, "AU003404")
                return issue(u)
            }
            c.on("POST", "1/user/bind_weixin") -> return bindPhone(c)
            c.on("POST", "1/user/signup") -> {
                val mobile = c.field("mobile")
                if (!mobile.isMobile()) throw Fail("手机号格式错误")
                if (byMobile(mobile) != null) throw Fail("该手机号已注册")
                if (c.field("password").length < 6) throw Fail("密码至少6位")
                check("signup", mobile, c.field("pin_code"))
                val u = User(nextId(), mobile, now().text())
                u.password = sha(u.id + c.field("password"))
                users[u.id] = u
                return issue(u)
            }
            c.on("PUT", "1/user/forget_password") -> {
                val u = byMobile(c.field("mobile")) ?: throw Fail("用户不存在")
                if (c.field("password").length < 6) throw Fail("密码至少6位")
                check("forget_password", u.mobile, c.field("pin_code"))
                u.password = sha(u.id + c.field("password"))
                tokens.values.removeIf { it.userId == u.id }
                return null
            }
        }
        val u = user(c.token)
        return when {
            c.on("GET", "1/rescue/user_info") -> userJson(u)
            c.on("PUT", "1/user/update") -> updateUser(u, c)
            c.on("PUT", "1/user/reset_password") -> {
                if (c.field("password").length < 6) throw Fail("密码至少6位")
                check("reset_password", u.mobile, c.field("pin_code"))
                u.password = sha(u.id + c.field("password"))
                tokens.values.removeIf { it.userId == u.id }
                issue(u)
            }
            c.on("DELETE", "1/user") -> deleteUser(u)
            c.on("POST", "1/user/xcx/bind") -> {
                val union = c.field("union_id").ifEmpty { throw Fail("微信信息无效") }
                if (users.values.any { it !== u && it.unionId == union }) throw Fail("该微信已绑定其他账号")
                if (u.unionId != null && u.unionId != union) throw Fail("已绑定其他微信，请先解绑")
                u.unionId = union
                c.form["nick_name"]?.takeIf { it.isNotEmpty() }?.let { u.nickName = it }
                c.form["avatar"]?.takeIf { it.isNotEmpty() }?.let { u.logoUrl = it }
                null
            }
            c.on("POST", "1/user/xcx/unbind") -> {
                if (u.unionId == null || u.unionId != c.field("union_id")) throw Fail("未绑定该微信")
                u.unionId = null
                null
            }
            c.on("POST", "1/user/images") -> uploadFile(u, c)
            c.on("POST", "1/images/face/match") -> {
                val a = c.parts["image1"] ?: throw Fail("请上传两张图片")
                val b = c.parts["image2"] ?: throw Fail("请上传两张图片")
                mapOf("result" to Pictures.alike(a.bytes, b.bytes))
            }
            c.on("GET", "1/model/brands") -> seed.brands.map {
                mapOf("brand_name" to it.brandName, "brand_py" to it.brandPy, "brand_img" to brandImg(it))
            }
            c.on("GET", "1/model/brands/factories/series") -> models(c)
            c.on("GET", "1/model/brands/*/brand_name") -> {
                val brand = seed.brands.firstOrNull { it.brandName == c.args[0] } ?: throw Fail("品牌不存在")
                brand.factories.map { f -> mapOf(f.factoryName to f.series.map { it.seriesName }) }
            }
            c.on("GET", "1/user/bindings") -> bindings(u, c.query["single_vehicle"] == "true")
            c.on("POST", "1/vehicles") -> {
                val v = Vehicle(nextId(), u.id, now().text())
                val first = vehicles.values.none { it.userId == u.id }
                editVehicle(u, v, c, isNew = true)
                vehicles[v.id] = v
                if (first || c.query["is_default"] == "1") makeDefault(v)
                vehicleJson(v)
            }
            c.on("PUT", "1/vehicles/*") || c.on("PUT", "1/vehicles/*/verification") -> {
                val v = vehicle(u, c.args[0])
                editVehicle(u, v, c, isNew = false)
                if (c.query["is_default"] == "1" || c.form["is_default"] == "1") makeDefault(v)
                vehicleJson(v)
            }
            c.on("POST", "1/devices/vehicle") -> bindDevice(u, c)
            c.on("DELETE", "1/devices/vehicle") -> {
                val sn = c.query["sn"] ?: throw Fail("缺少参数sn")
                if (!devices.removeIf { it.sn == sn && it.userId == u.id }) throw Fail("设备不存在")
                null
            }
            c.on("GET", "1/rescue/index") -> home(u)
            c.on("GET", "1/trip/list/*") -> {
                val v = vehicle(u, c.args[0])
                val from = date(c.query["start_date"])
                val to = date(c.query["end_date"])
                trips(v).filter { it.begin.toLocalDate() in from..to }.map(::tripJson)
            }
            c.on("GET", "1/students/tripsRecent/*") -> {
                val since = now().minusDays(c.query["day"]?.toLongOrNull() ?: 3)
                trips(vehicle(u, c.args[0])).filter { it.begin.isAfter(since) }.map(::tripJson)
            }
            c.on("GET", "1/trips/*/track") -> tripDetail(u, c.args[0])
            c.on("GET", "1/fence/*/info") -> fenceInfo(vehicle(u, c.args[0]))
            c.on("GET", "1/fence/setting/*") -> vehicle(u, c.args[0]).let { v ->
                val s = fenceSettings.getOrPut(v.id) { FenceSetting(now().text()) }
                mapOf("auto_type" to s.auto, "create_time" to s.created, "radius" to s.radius, "vehicle_id" to v.id)
            }
            c.on("POST", "1/fence/setting/*") -> updateFence(vehicle(u, c.args[0]), c.number("radius"), c.number("auto"))
            c.on("PUT", "1/fence/close/*") -> fence(u, c.args[0]).let { it.status = 3; it.since = now(); it.updated = now(); null }
            c.on("PUT", "1/fence/no_send/*") -> fence(u, c.args[0]).let { it.status = 4; it.since = now(); it.updated = now(); null }
            c.on("GET", "1/healthlink/vehicles/*") -> rescueInfo(vehicle(u, c.args[0]))
            c.on("POST", "1/healthlink/vehicles/*") -> activeEcall(vehicle(u, c.args[0]), c)
            c.on("PUT", "1/healthlink/vehicles/*") -> {
                val e = ecalls[vehicle(u, c.args[0]).id] ?: throw Fail("E-Call服务未激活")
                contacts(e, c)
                null
            }
            c.on("GET", "1/healthlink/vehicles/*/cases") -> casesOf(vehicle(u, c.args[0])).map(::caseJson)
            c.on("POST", "1/healthlink/vehicles/*/cases") -> startEcall(vehicle(u, c.args[0]), c)
            c.on("GET", "1/healthlink/cases/*/status") -> {
                val case = vehicles.values.filter { it.userId == u.id }.flatMap { casesOf(it) }
                    .firstOrNull { it.id == c.args[0] || "HL" + it.id == c.args[0] } ?: throw Fail("救援记录不存在")
                visible(case).mapIndexed { i, (t, s) ->
                    mapOf("canceled_reason" to s.canceledReason, "car_code" to s.carCode, "disposed_at" to t.text(),
                        "disposed_no" to (i + 1).toString(), "external_case_id" to "HL" + case.id, "id" to "${case.id}-${i + 1}",
                        "receipt_status" to s.receiptStatus, "remark" to s.remark, "service_content" to s.serviceContent.ifEmpty { case.service })
                }
            }
            c.on("GET", "1/ecall/products") -> seed.products.map {
                mapOf("createTime" to loaded, "updateTime" to loaded, "name" to it.name, "price" to it.price,
                    "productId" to it.productId, "year" to it.year)
            }
            c.on("POST", "1/ecall/orders") -> order(u, c)
            c.on("POST", "1/user_policy") -> {
                if (policies[u.id] != null) throw Fail("保单已存在")
                Policy(nextId(), u.id, now().text()).also { editPolicy(it, c); policies[u.id] = it }.let { policyJson(u, it) }
            }
            c.on("GET", "1/user_policy") -> policyJson(u, policies[u.id] ?: throw Fail("暂无保单信息"))
            c.on("PUT", "1/user_policy/sms") -> {
                val p = policies[u.id] ?: throw Fail("请先设置保单")
                p.sms = c.number("status") == 1
                p.updated = now().text()
                null
            }
            c.on("PUT", "1/user_policy/*") -> {
                val p = policies[u.id]?.takeIf { it.id == c.args[0] } ?: throw Fail("保单不存在")
                editPolicy(p, c)
                policyJson(u, p)
            }
            c.on("GET", "1/greentraveler/url") -> {
                val v = defaultVehicle(u)
                val d = v?.let { devices.firstOrNull { d -> d.vehicleId == it.id } }
                if (v == null || v.verified != 1 || d == null) throw Fail("认证车辆、激活设备后，才可以使用绿行者服务")
                mapOf("url" to base + "web/greentraveler?" +
                        query("user_id" to u.id, "vehicle_id" to v.id, "plate_num" to v.plate, "sn" to d.sn))
            }
            c.on("GET", "1/insurances/entry") -> {
                if (c.query["kind"] != "0" && c.query["kind"] != "1") throw Fail("不支持的保险产品")
                mapOf("url" to base + "web/insurance?" + query(*c.query.toList().toTypedArray()))
            }
            c.on("POST", "1/messages/config") -> {
                if (c.field("user_id") != u.id) throw Fail("用户不匹配")
                if (c.field("push_id").isEmpty()) throw Fail("推送ID无效")
                pushes += mapOf("user_id" to u.id, "push_id" to c.field("push_id"), "local_app_id" to c.form["local_app_id"],
                    "app_type" to c.query["app_type"], "device_os" to c.query["device_os"], "proxy_type" to c.query["proxy_type"])
                null
            }
            c.on("GET", "1/messages/page") -> messages(c)
            else -> throw Fail("接口不存在", 404)
        }
    }

    // ---- users, tokens, codes

    private fun byMobile(mobile: String) = users.values.firstOrNull { it.mobile == mobile }

    private fun user(token: String?): User {
        val t = token?.let { tokens[it] }
        if (t == null || t.expires.isBefore(now())) throw Fail("登录已过期，请重新登录", 401)
        return users[t.userId] ?: throw Fail("用户不存在", 401)
    }

    private fun issue(u: User): Map<String, Any> {
        val access = hex(16)
        val t = Token(u.id, now().plusDays(30))
        tokens[access] = t
        return mapOf("user_id" to u.id, "access_token" to access, "refresh_token" to hex(16), "expires_at" to t.expires.text())
    }

    private fun sendCode(kind: String, mobile: String, c: Call): Any? {
        if (!mobile.isMobile()) throw Fail("手机号格式错误")
        when (kind) {
            "signup" -> if (byMobile(mobile) != null) throw Fail("该手机号已注册")
            "signin", "forget_password" -> if (byMobile(mobile) == null) throw Fail("用户不存在")
            "reset_password" -> if (user(c.token).mobile != mobile) throw Fail("手机号与当前账号不一致")
            "bind_wx" -> Unit
            else -> throw Fail("接口不存在", 404)
        }
        val code = (100000 + random.nextInt(900000)).toString()
        codes["$kind $mobile"] = code to now()
        lastCodes[mobile] = code
        println("SMS $mobile $code")
        System.out.flush()
        return null
    }

    private fun check(kind: String, mobile: String, code: String) {
        val sent = codes["$kind $mobile"]
        if (sent == null || sent.second.plusMinutes(10).isBefore(now())) throw Fail("验证码已失效，请重新获取")
        if (sent.first != code) throw Fail("验证码错误")
        codes.remove("$kind $mobile")
    }

    private fun bindPhone(c: Call): Any {
        val mobile = c.field("mobile")
        val union = c.field("union_id").ifEmpty { throw Fail("微信信息无效") }
        if (!mobile.isMobile()) throw Fail("手机号格式错误")
        check("bind_wx", mobile, c.field("pin_code"))
        val u = byMobile(mobile) ?: User(nextId(), mobile, now().text()).also { users[it.id] = it }
        if (users.values.any { it !== u && it.unionId == union }) throw Fail("该微信已绑定其他账号")
        if (u.unionId != null && u.unionId != union) throw Fail("该手机号已绑定其他微信")
        u.unionId = union
        if (u.password == null) {
            c.form["nick_name"]?.takeIf { it.isNotEmpty() }?.let { u.nickName = it }
            c.form["avatar"]?.takeIf { it.isNotEmpty() }?.let { u.logoUrl = it }
        }
        return issue(u)
    }

    private fun userJson(u: User) = mapOf(
        "logo_url" to u.logoUrl, "birthday" to u.birthday, "dl_id" to "", "id_card" to u.idCard, "id_card_img" to "",
        "real_name" to u.realName, "sex" to u.sex, "mobile" to u.mobile, "nick_name" to u.nickName, "user_id" to u.id,
        "is_verified" to if (u.idCard.isEmpty()) 0 else 1, "union_id" to u.unionId
    )

    private fun updateUser(u: User, c: Call): Any {
        val sex = c.field("sex")
        if (sex !in listOf("MALE", "FEMALE", "UNKNOWN")) throw Fail("性别无效")
        val idCard = c.field("id_card")
        if (idCard.isNotEmpty() && idCard.length != 15 && idCard.length != 18) throw Fail("身份证号格式错误")
        if (c.field("nick_name").isBlank()) throw Fail("昵称不能为空")
        u.realName = c.field("real_name")
        u.nickName = c.field("nick_name")
        u.sex = sex
        u.birthday = c.field("birthday")
        u.logoUrl = c.field("logo_url")
        u.idCard = idCard
        u.updated = now().text()
        return userJson(u)
    }

    private fun deleteUser(u: User): Any? {
        val mine = vehicles.values.filter { it.userId == u.id }.map { it.id }.toSet()
        users.remove(u.id)
        tokens.values.removeIf { it.userId == u.id }
        vehicles.keys.removeAll(mine)
        devices.removeIf { it.userId == u.id }
        mine.forEach { ecalls.remove(it); fences.remove(it); fenceSettings.remove(it) }
        cases.removeIf { it.vehicleId in mine }
        policies.remove(u.id)
        return null
    }

    private fun uploadFile(u: User, c: Call): Any {
        val kind = c.query["type"]
        if (kind != "LOGO" && kind != "DRIVECARD") throw Fail("上传类型错误")
        val part = c.parts["file"] ?: throw Fail("缺少文件")
        if (part.bytes.isEmpty()) throw Fail("文件为空")
        val id = nextId()
        val name = part.filename.orEmpty().substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" }
        val url = base + "files/$id/$name"
        uploads[id] = Upload(url, name, part.bytes, kind, u.id)
        return mapOf("url" to url, "url_preview" to url)
    }

    // ---- catalogue, vehicles, devices

    private fun brandImg(b: SeedBrand) = base + "img/brand/" + URLEncoder.encode(b.brandPy, "UTF-8") + ".png"

    private fun modelJson(id: String): Map<String, String>? {
        val e = models[id] ?: return null
        val m = e.m
        return mapOf(
            "id_kyx" to "", "id_ly" to "", "factory_name" to e.f.factoryName, "brand_name" to e.b.brandName,
            "series_name" to e.s.seriesName, "model_name" to m.modelName, "sale_name" to m.saleName, "year_type" to m.year + "款",
            "market_year" to m.year, "fuel_type" to "", "fuel_label" to "", "fuel_cost" to "", "max_house_power" to "",
            "displacement" to m.displacement, "onflow_type" to "", "fuel_box_cap" to "", "brand_img" to brandImg(e.b), "model_id" to m.modelId
        )
    }

    private fun models(c: Call): Any {
        val brand = seed.brands.firstOrNull { it.brandName == c.query["brand_name"] }
        val series = brand?.factories?.firstOrNull { it.factoryName == c.query["factory_name"] }
            ?.series?.firstOrNull { it.seriesName == c.query["series_name"] } ?: throw Fail("车系不存在")
        return series.models.sortedByDescending { it.year }.groupBy { it.year + "款" }.mapValues { (_, list) ->
            list.map {
                mapOf("model_name" to it.modelName, "sale_name" to it.saleName, "displacement" to it.displacement,
                    "market_year" to mapOf(it.year to it.modelId), "year" to it.year, "modelId" to it.modelId,
                    "brand" to brand.brandName, "series" to series.seriesName, "brandUrl" to brandImg(brand))
            }
        }
    }

    private fun vehicle(u: User, id: String) = vehicles[id]?.takeIf { it.userId == u.id } ?: throw Fail("车辆不存在")
    private fun defaultVehicle(u: User) = vehicles.values.filter { it.userId == u.id }.let { l -> l.firstOrNull { it.isDefault == 1 } ?: l.firstOrNull() }
    private fun makeDefault(v: Vehicle) = vehicles.values.filter { it.userId == v.userId }.forEach { it.isDefault = if (it === v) 1 else 0 }

    private fun editVehicle(u: User, v: Vehicle, c: Call, isNew: Boolean) {
        val plate = c.form["plate_num"] ?: if (isNew) throw Fail("缺少参数plate_num") else v.plate
        if (plate.length !in 7..8) throw Fail("车牌号格式错误")
        if (vehicles.values.any { it !== v && it.plate == plate }) throw Fail("该车牌已被绑定")
        val model = c.form["model_id"]?.takeIf { it.isNotEmpty() }
        if (model != null && model !in models) throw Fail("车型不存在")
        val vin = c.form["vin"] ?: v.vin
        if (vin.isNotEmpty() && vin.length != 17) throw Fail("车架号格式错误")
        val url = c.form["url"]
        if (url != null && uploads.values.none { it.url == url && it.kind == "DRIVECARD" && it.userId == u.id }) throw Fail("请上传行驶证照片")
        val verify = c.form["is_verify"]?.toIntOrNull()
        if (verify == 1 && url == null && v.verified != 1) throw Fail("请上传行驶证照片")
        v.plate = plate
        model?.let { v.modelId = it }
        v.vin = vin
        c.form["engine_num"]?.let { v.engine = it }
        c.form["reg_date"]?.let { v.regDate = it }
        verify?.let { v.verified = if (it == 1) 1 else 0 }
        v.updated = now().text()
    }

    private fun vehicleJson(v: Vehicle): Map<String, Any?> {
        val dist = trips(v).sumOf { it.mileage }.toString()
        return mapOf(
            "plate_num" to v.plate, "car_model" to modelJson(v.modelId), "vehicle_id" to v.id, "model_id" to v.modelId,
            "vin" to v.vin, "engine_num" to v.engine, "reg_num" to "", "trip_dist_sum" to dist, "custom_dist_sum" to "0",
            "user_id" to v.userId, "first_bind_user_time" to v.created, "last_bind_user_time" to v.created,
            "parking_fee_monthly" to 0, "purchase_date" to "", "insurance_purchase_date" to "", "reg_date" to v.regDate,
            "create_time" to v.created, "update_time" to v.updated, "qood_mileage" to "", "maintain_month" to 0,
            "maintain_mile" to 0, "vin_detected" to "", "total_dist_sum" to dist, "is_verify" to v.verified, "is_default" to v.isDefault
        )
    }

    private fun deviceJson(d: Device) = mapOf(
        "index" to devices.filter { it.vehicleId == d.vehicleId }.indexOf(d), "device_id" to d.id, "device_type" to seed.deviceType,
        "sn" to d.sn, "hw_id" to d.hwId, "major_minor" to 0, "user_id" to d.userId, "first_bind_user_time" to d.bound,
        "last_bind_user_time" to d.bound, "vehicle_id" to d.vehicleId, "first_bind_vehicle_time" to d.bound,
        "last_bind_vehicle_time" to d.bound, "batch_id" to 0, "create_time" to d.bound
    )

    private fun bindings(u: User, single: Boolean): Any {
        val list = if (single) listOfNotNull(defaultVehicle(u)) else vehicles.values.filter { it.userId == u.id }
        val ids = list.map { it.id }
        return mapOf(
            "user" to mapOf("user_id" to u.id, "nick_name" to u.nickName, "userLogo" to u.logoUrl, "create_time" to u.created, "update_time" to u.updated),
            "vehicles" to list.map(::vehicleJson),
            "devices" to devices.filter { it.vehicleId in ids }.map(::deviceJson)
        )
    }

    private fun bindDevice(u: User, c: Call): Any {
        val sn = c.field("sn")
        val hw = c.field("hw_id").trim()
        if (sn.isEmpty() || hw.isEmpty()) throw Fail("设备号无效")
        val v = vehicle(u, c.field("vehicle_id"))
        devices.firstOrNull { it.sn == sn }?.let {
            throw Fail(if (it.vehicleId == v.id) "设备已绑定该车辆" else "设备已被其他车辆绑定")
        }
        return Device(nextId(), sn, hw, v.id, u.id, now().text()).also { devices += it }.let(::deviceJson)
    }

    // ---- trips, home, fence

    /** Seed trips for this plate (or for any vehicle) once it has a device to record them, ended before now, newest first. */
    private fun trips(v: Vehicle): List<Trip> = placed(v).filter { !it.end.isAfter(now()) }.sortedByDescending { it.begin }
    private fun placed(v: Vehicle) = seed.trips.filter { (it.plate == null || it.plate == v.plate) && it.points.isNotEmpty() }
        .filter { devices.any { d -> d.vehicleId == v.id } }
        .map { Trip(it, now().toLocalDate()) }

    /** The last position the device reported, at or before now. */
    private fun position(v: Vehicle): Point? =
        placed(v).flatMap { it.points }.filter { !it.time.isAfter(now()) }.maxByOrNull { it.time }

    private fun date(text: String?): LocalDate = try {
        LocalDate.parse(text)
    } catch (e: Exception) {
        throw Fail("日期格式错误")
    }

    private fun pointJson(p: Point) = mapOf(
        "lat" to p.lat, "lng" to p.lng, "altitude" to p.altitude, "speed" to p.speed, "direction" to p.direction, "sample_time" to p.time.text()
    )

    private fun tripJson(t: Trip) = mapOf(
        "mileage" to t.mileage.toString(), "isPending" to false, "trip_id" to t.id, "trafficfines_count" to 0,
        "sudden_acceleration_count" to t.count(2), "sudden_brake_count" to t.count(4), "sudden_turning_count" to t.count(8),
        "trip_score" to t.score, "time_added" to t.end.text(), "time_trip_begin" to t.begin.text(),
        "time_trip_end" to t.end.text(), "begin_time" to t.begin.millis(), "end_time" to t.end.millis()
    )

    private fun tripDetail(u: User, id: String): Any {
        val t = vehicles.values.filter { it.userId == u.id }.flatMap { trips(it) }.firstOrNull { it.id == id } ?: throw Fail("行程不存在")
        val events = listOf(Triple(101, 0, t.seed.from)) + t.seed.events.map { Triple(it.type, it.point, it.address) } +
                Triple(102, t.points.size - 1, t.seed.to)
        val names = mapOf(1 to "碰撞", 2 to "急加速", 4 to "急减速", 8 to "急转弯", 101 to "行程开始", 102 to "行程结束")
        return mapOf(
            "driving_resps" to events.sortedBy { it.second }.mapIndexed { i, (type, index, address) ->
                val p = t.points[index.coerceIn(t.points.indices)]
                mapOf("event_id" to "${t.id}-$i", "type_str" to (names[type] ?: "驾驶事件"), "triggered_at" to p.time.text(),
                    "address" to address, "type" to type, "gps" to pointJson(p))
            },
            "points_detail" to t.points.map(::pointJson),
            "trip_data" to mapOf("sudden_acceleration_count" to t.count(2), "sudden_brake_count" to t.count(4), "sudden_turning_count" to t.count(8)),
            "trip_score" to t.score.toString(),
            "mileage" to t.mileage
        )
    }

    private fun status(e: Ecall?) = when {
        e == null -> "NO_REGISTER"
        now().isBefore(e.begin) -> "NO_START"
        !now().isBefore(e.end) -> "EXPIRATION"
        else -> "NORMAL"
    }

    private fun home(u: User): Any {
        val v = defaultVehicle(u)
        val e = v?.let { ecalls[it.id] }
        val trips = v?.let { trips(it) }.orEmpty()
        val latest = trips.maxByOrNull { it.end }
        val hasDevice = v != null && devices.any { it.vehicleId == v.id }
        val video = v != null && v.modelId in seed.videoModels
        val active = v?.let { casesOf(it) }?.firstOrNull { c -> c.statuses.isNotEmpty() && now().isBefore(c.statuses.last().first) }
        val status = status(e)
        val meters = trips.sumOf { it.mileage }.toLong()
        return mapOf(
            "laster_trip_details" to latest?.let {
                mapOf("pending" to false, "trip_id" to it.id, "time_trip_begin" to it.begin.text(), "time_trip_end" to it.end.text(),
                    "speed_bar_url" to base + "img/speedbar/" + URLEncoder.encode(it.id, "UTF-8") + ".png",
                    "track_detail" to it.points.map(::pointJson))
            },
            "message_count" to messages.count { !atDay(now().toLocalDate(), it.day, it.time).isAfter(now()) },
            "ecall_res" to mapOf(
                "status" to status,
                "accident_gps" to active?.gps,
                "protect_days" to if (status == "NORMAL") ChronoUnit.DAYS.between(e!!.begin.toLocalDate(), now().toLocalDate()) else 0,
                "case_statuses" to active?.let { c ->
                    visible(c).map { (t, s) ->
                        mapOf("canceled_reason" to s.canceledReason, "disposed_at" to t.text(), "receipt_status" to s.receiptStatus,
                            "service_content" to s.serviceContent.ifEmpty { c.service })
                    }
                }
            ),
            "support_model" to listOfNotNull("support_video".takeIf { video }, "support_fence".takeIf { v != null && v.modelId in seed.fenceModels }),
            "vehicle_voltage" to if (hasDevice && latest != null) voltage(latest.seed.voltageMv) else null,
            "bindings" to v?.let {
                mapOf("brand_img_url" to (modelJson(it.modelId)?.get("brand_img") ?: ""), "has_device" to hasDevice,
                    "plate_num" to it.plate, "vehicle_id" to it.id, "is_support_video" to video)
            },
            "account" to mapOf("all_pollutant" to meters * 4 / 1000, "co2" to meters * 120 / 1000, "mung" to meters / 1000)
        )
    }

    /** Battery voltage of the last trip's report, in millivolts, with the app's codes -3..1. */
    private fun voltage(mv: Int): Map<String, Any> {
        val (code, state, tip) = when {
            mv <= 0 -> Triple(-3, "设备断开", "设备与车辆电池断开，请注意防盗")
            mv < 11500 -> Triple(-2, "电量耗尽", "电瓶电压过低，请尽快充电或更换电瓶")
            mv < 12200 -> Triple(-1, "电压偏低", "电瓶电压偏低，建议及时骑行充电")
            mv > 14800 -> Triple(1, "电压过高", "充电电压过高，请检查整流器")
            else -> Triple(0, "电压正常", "电瓶状态良好")
        }
        return mapOf("code" to code, "voltage" to mv, "state" to state, "tip" to tip)
    }

    private fun fenceInfo(v: Vehicle): Any {
        val f = fences[v.id]
        val pos = position(v)
        val out = f?.let { placed(v).flatMap { t -> t.points }.sortedBy { it.time }.firstOrNull {
            it.time.isAfter(f.since) && !it.time.isAfter(now()) && distance(it.lat, it.lng, f.lat, f.lng) > f.radius
        } }
        return mapOf(
            "fence" to f?.let {
                mapOf("create_time" to it.opened.text(), "id" to it.id, "out_lat" to out?.lat, "out_lng" to out?.lng,
                    "out_time" to (out?.time?.text() ?: ""), "point_lat" to it.lat, "point_lng" to it.lng, "radius" to it.radius,
                    "status" to if (out != null) 2 else it.status, "update_time" to it.updated.text(), "vehicle_id" to v.id)
            },
            "now_gps" to pos?.let {
                mapOf("plate_num" to v.plate, "vehicle_id" to v.id, "raw_gps" to mapOf("altitude" to it.altitude.roundToInt(),
                    "direction" to it.direction, "lat" to it.lat, "lng" to it.lng, "sample_time" to it.time.text(), "speed" to it.speed))
            }
        )
    }

    private fun updateFence(v: Vehicle, radius: Int, auto: Int): Any? {
        if (radius !in 1..5000) throw Fail("围栏半径无效")
        if (auto != 0 && auto != 1) throw Fail("参数auto无效")
        val s = fenceSettings.getOrPut(v.id) { FenceSetting(now().text()) }
        if (auto == 1 && fences[v.id] == null) {
            val p = position(v) ?: throw Fail("暂无车辆位置，无法开启围栏")
            fences[v.id] = Fence(nextId(), v.id, p.lat, p.lng, now())
        }
        if (auto == 0) fences.remove(v.id)
        fences[v.id]?.let { it.radius = radius; it.updated = now() }
        s.auto = auto
        s.radius = radius
        return null
    }

    private fun fence(u: User, id: String) =
        fences.values.firstOrNull { it.id == id && vehicles[it.vehicleId]?.userId == u.id } ?: throw Fail("围栏不存在")

    // ---- E-Call, rescue cases

    private fun contacts(e: Ecall, c: Call) {
        if (c.field("name").isBlank()) throw Fail("请输入姓名")
        if (!c.field("mobile").isMobile()) throw Fail("手机号格式错误")
        if (c.field("emergency_contact_person").isBlank()) throw Fail("请输入紧急联系人姓名")
        if (!c.field("emergencyContact_phone").isMobile()) throw Fail("紧急联系人电话格式错误")
        e.name = c.field("name")
        e.mobile = c.field("mobile")
        e.contactPerson = c.field("emergency_contact_person")
        e.contactPhone = c.field("emergencyContact_phone")
        e.contact = c.form["emergency_contact"].orEmpty()
    }

    private fun activeEcall(v: Vehicle, c: Call): Any? {
        ecalls[v.id]?.let { if (now().isBefore(it.end)) throw Fail("E-Call服务已激活") }
        val sn = c.field("sn")
        if (devices.none { it.sn == sn && it.vehicleId == v.id }) throw Fail("设备未绑定该车辆")
        val begin = now().toLocalDate().plusDays(1).atStartOfDay()
        val e = Ecall(nextId(), sn, c.form["plateNum"] ?: v.plate, begin, begin.plusDays(seed.ecallServiceDays))
        contacts(e, c)
        ecalls[v.id] = e
        return null
    }

    private fun rescueInfo(v: Vehicle): Any {
        val e = ecalls[v.id]
        val d = devices.firstOrNull { it.vehicleId == v.id }
        return mapOf(
            "name" to e?.name, "mobile" to e?.mobile, "id" to e?.id, "emergency_contact_person" to e?.contactPerson,
            "emergency_contact_phone" to e?.contactPhone, "emergency_contact" to e?.contact,
            "services" to e?.let { mapOf("120" to mapOf("begin_at" to it.begin.text(), "end_at" to it.end.text(), "status" to if (status(it) == "NORMAL") 1 else 0)) },
            "device" to (e?.sn ?: d?.sn)?.let { mapOf("sn" to it) },
            "vehicle" to mapOf("plate_num" to v.plate, "id" to v.id)
        )
    }

    /** Seed cases for this plate (or any vehicle) and the vehicle's own E-Calls, newest first. */
    private fun casesOf(v: Vehicle): List<Case> {
        val today = now().toLocalDate()
        val fromSeed = seed.cases.filter { it.plate == null || it.plate == v.plate }.map { s ->
            val at = atDay(today, s.day, s.time)
            Case(s.id, s.plate, null, s.gps, s.serviceContent, s.statuses.map { at.plusMinutes(it.min) to it })
        }
        return (fromSeed + cases.filter { it.vehicleId == v.id }).filter { visible(it).isNotEmpty() }
            .sortedByDescending { it.statuses.first().first }
    }

    private fun visible(c: Case) = c.statuses.filter { !it.first.isAfter(now()) }

    private fun caseJson(c: Case): Map<String, Any?> {
        val (t, s) = visible(c).last()
        return mapOf("id" to c.id, "external_case_id" to "HL" + c.id, "disposed_at" to t.text(),
            "service_content" to s.serviceContent.ifEmpty { c.service }, "receipt_status" to s.receiptStatus,
            "canceled_reason" to s.canceledReason.ifEmpty { null }, "remark" to s.remark.ifEmpty { null })
    }

    private fun startEcall(v: Vehicle, c: Call): Any? {
        if (ecalls[v.id] == null) throw Fail("E-Call服务未激活")
        val gps = c.field("accident_gps")
        if (gps.split(",").let { it.size != 2 || it.any { n -> n.trim().toDoubleOrNull() == null } }) throw Fail("位置无效")
        if (casesOf(v).any { now().isBefore(it.statuses.last().first) }) throw Fail("当前已有救援进行中")
        val at = now()
        cases += Case(nextId(), null, v.id, gps, "E-Call救援",
            seed.ecallFlow.map { at.plusMinutes(it.min) to it })
        return null
    }

    // ---- orders, insurance, messages

    private fun order(u: User, c: Call): Any {
        val payType = c.query["pay_type"]
        val product = seed.products.firstOrNull { it.productId == c.field("product_id") } ?: throw Fail("商品不存在")
        if (c.field("userId") != u.id) throw Fail("用户信息不一致")
        if (payType != "alipay" && payType != "wxpay") throw Fail("不支持的支付方式")
        val at = now().text()
        val id = System.currentTimeMillis() * 10 + (++seq % 10)
        val order = mapOf("createTime" to at, "orderId" to id, "payType" to payType, "productId" to (product.productId.toLongOrNull() ?: 0L),
            "state" to 0, "totalAmount" to product.price, "updateTime" to at, "userId" to u.id)
        orders += order
        val info: Any = if (payType == "alipay") {
            val content = query("app_id" to seed.pay["alipay_app_id"], "biz_content" to
                    """{"out_trade_no":"$id","total_amount":"${"%.2f".format(product.price)}","subject":"${product.name}","product_code":"QUICK_MSECURITY_PAY"}""",
                "charset" to "utf-8", "method" to "alipay.trade.app.pay", "sign_type" to "RSA2", "timestamp" to at, "version" to "1.0")
            // sign is a SHA-256 hex digest of the encoded string, not the RSA2 signature over the
            // sorted parameters that sign_type names, so Alipay would not accept this order
            // string.
            content + "&sign=" + sha(content)
        } else {
            val fields = mapOf("appId" to seed.pay["wechat_app_id"].orEmpty(), "nonceStr" to hex(16), "package_" to "Sign=WXPay",
                "partnerId" to seed.pay["wechat_partner_id"].orEmpty(), "prepayId" to "wx$id", "timeStamp" to (System.currentTimeMillis() / 1000).toString())
            // paySign is a SHA-256 of the sorted map's toString, without any merchant key; WeChat
            // Pay signs a key=value& string joined with the API key, so a real WeChat client would
            // refuse this payment.
            fields + ("paySign" to sha(fields.toSortedMap().toString()).uppercase())
        }
        return mapOf("order" to order, "orderInfo" to info)
    }

    private fun editPolicy(p: Policy, c: Call) {
        val company = c.field("company").ifBlank { throw Fail("请选择保险公司") }
        val expire = try {
            LocalDate.parse(c.field("expire_date")).toString()
        } catch (e: Fail) {
            throw e
        } catch (e: Exception) {
            throw Fail("到期日期格式错误")
        }
        p.channel = c.number("buy_channel")
        p.company = company
        p.expire = expire
        p.updated = now().text()
    }

    private fun policyJson(u: User, p: Policy): Any {
        val days = ChronoUnit.DAYS.between(now().toLocalDate(), LocalDate.parse(p.expire))
        return mapOf(
            "isEdit" to true, "buy_channel" to p.channel, "company" to p.company, "create_time" to p.created, "expire_date" to p.expire,
            "remaining_days" to days.coerceAtLeast(0).toString(), "sms_on_off" to p.sms, "status" to if (days >= 0) 0 else 1,
            "plate_no" to defaultVehicle(u)?.plate.orEmpty(), "policy_fee" to "", "policy_holder_name" to u.realName, "policy_no" to "",
            "update_time" to p.updated, "user_id" to u.id, "id" to p.id
        )
    }

    private fun messages(c: Call): Any {
        val today = now().toLocalDate()
        val list = messages.mapIndexed { i, m -> Triple("M${i + 1}", atDay(today, m.day, m.time), m) }
            .filter { !it.second.isAfter(now()) }.sortedByDescending { it.second }
        val no = c.query["page_no"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val size = c.query["page_size"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
        return mapOf(
            "page_no" to no, "total_count" to list.size, "page_size" to size, "total_pages" to (list.size + size - 1) / size,
            "list" to list.drop(no * size).take(size).map { (id, at, m) ->
                mapOf("creat_time" to at.text(), "id" to id, "content" to m.content, "title" to m.title)
            }
        )
    }
}
