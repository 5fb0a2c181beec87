// Stands in for the hospital's REST backend behind AppManager.BASE_INTERFACE_URL (every path ApiService
// declares): a loopback HTTP server that keeps its state in memory. Read-only data (doctors, patients,
// reports, orders, app versions, the service agent and its robot's answers, gifts) and a circle post of an earlier year
// are seeded from seed.json beside this file.
package com.hospital.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.P2P
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.random.Random

typealias Obj = MutableMap<String, Any?>

class Fail(val code: Int, msg: String) : Exception(msg)

private fun Map<String, Any?>.i(k: String) = (this[k] as Number).toInt()
private fun Map<String, Any?>.d(k: String) = (this[k] as Number).toDouble()
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.list(k: String) = this[k] as MutableList<Obj>
private fun Map<String, Any?>.pick(vararg ks: String): Obj = ks.associateWithTo(LinkedHashMap()) { this[it] }
private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

/** One request: query and form fields, multipart files, and the bearer token. */
class Req(val path: String, val fields: Map<String, List<String>>, val files: Map<String, Triple<String, String, ByteArray>>, val token: String?) {
    fun s(k: String) = fields[k]?.firstOrNull()
    fun all(k: String) = fields[k] ?: emptyList()
    fun need(k: String) = s(k)?.takeIf { it.isNotEmpty() } ?: throw Fail(422, "$k is required")
    fun int(k: String) = need(k).toIntOrNull() ?: throw Fail(422, "$k must be a whole number")
    fun optInt(k: String) = s(k)?.let { it.toIntOrNull() ?: throw Fail(422, "$k must be a whole number") }
    fun num(k: String) = need(k).toDoubleOrNull() ?: throw Fail(422, "$k must be a number")
}

class Backend private constructor(private val base: String, seed: Obj) {
    private val doctors = seed.list("doctors").onEach { it["role"] = 2 }
    private val patients = seed.list("patients").onEach { it["role"] = 1 }
    private val records = seed.list("records")
    private val questions = seed.list("questions")
    private val orders = seed.list("orders")
    private val versions = seed.list("versions")
    private val gifts = seed.list("gifts")
    private val lives = seed.list("lives").onEach { it["gifts"] = mutableListOf<Obj>() }
    @Suppress("UNCHECKED_CAST")
    private val agent = seed["agent"] as Obj
    @Suppress("UNCHECKED_CAST")
    private val robot = (seed["robot"] as Obj).let { Robot(agent["accid"] as String, it.list("answers"), it["fallback"] as String) }
    /** The patients' report files, by name, served under files/. */
    @Suppress("UNCHECKED_CAST")
    private val files = seed["files"] as Map<String, String>

    private var seq = 1000
    private fun next() = ++seq
    private val uploads = HashMap<Int, Pair<String, ByteArray>>()
    private val messages = HashMap<String, MutableList<Obj>>()
    private val seen = HashMap<String, Int>()
    private val posts = seed.list("posts")
    private val likes = mutableListOf<Obj>()
    private val comments = mutableListOf<Obj>()
    private val certs = HashMap<String, Obj>()
    private val signatures = mutableListOf<Obj>()

    companion object {
        private val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().disableHtmlEscaping().create()
        private var url: String? = null

        /** Starts the replacement once per process on a free loopback port; answers its base URL. */
        @JvmStatic
        @Synchronized
        fun start(): String {
            url?.let { return it }
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val base = "http://127.0.0.1:${server.address.port}/"
            val text = Backend::class.java.getResourceAsStream("seed.json")!!.reader(Charsets.UTF_8).readText()
            @Suppress("UNCHECKED_CAST")
            val backend = Backend(base, gson.fromJson(text, Map::class.java) as Obj)
            server.createContext("/") { backend.handle(it) }
            server.start()
            url = base
            return base
        }

        @JvmStatic
        fun main(args: Array<String>) = println(start())
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.trimStart('/')
        var type = "application/json;charset=utf-8"
        val bytes = try {
            if (ex.requestMethod == "GET" && path.startsWith("files/")) {
                type = "application/pdf"
                (files[path.removePrefix("files/")] ?: throw Fail(404, "no such file")).toByteArray()
            } else if (ex.requestMethod == "GET" && path.startsWith("uploads/")) {
                val up = uploads[path.split('/')[1].toIntOrNull()] ?: throw Fail(404, "no such file")
                type = up.first
                up.second
            } else {
                if (ex.requestHeaders["Accept"].orEmpty().none { "application/json" in it }) throw Fail(406, "the API answers requests that accept application/json")
                val data = route(ex.requestMethod, path.removePrefix("api/"), read(ex, path.removePrefix("api/")))
                // Actions with nothing to report answer without "data".
                gson.toJson(mapOf("code" to 200, "status" to "success", "message" to "ok") + if (data == Unit) emptyMap() else mapOf("data" to data)).toByteArray()
            }
        } catch (e: Exception) {
            val code = (e as? Fail)?.code ?: 500
            gson.toJson(mapOf("code" to code, "status" to "error", "message" to (e.message ?: e.toString()))).toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun read(ex: HttpExchange, path: String): Req {
        val fields = HashMap<String, MutableList<String>>()
        val files = HashMap<String, Triple<String, String, ByteArray>>()
        fun form(s: String?) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val (k, v) = (it.split('=', limit = 2) + "").map { p -> URLDecoder.decode(p, "UTF-8") }
            fields.getOrPut(k) { mutableListOf() }.add(v)
        }
        form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (ct.startsWith("multipart/")) {
            String(body, Charsets.ISO_8859_1).split("--" + ct.substringAfter("boundary=").trim('"')).forEach { part ->
                val h = part.indexOf("\r\n\r\n")
                if (h < 0) return@forEach
                val head = part.substring(0, h)
                val content = part.substring(h + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (file == null) fields.getOrPut(name) { mutableListOf() }.add(String(content, Charsets.UTF_8))
                else files[name] = Triple(file, Regex("(?i)content-type: *([^\r\n]+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream", content)
            }
        } else form(String(body, Charsets.UTF_8))
        val auth = ex.requestHeaders.getFirst("Authorization")
        return Req(path, fields, files, auth?.removePrefix("Bearer ")?.trim())
    }

    // ---- people ----
    /** c1 paths belong to the patient app and take patient tokens, c2 paths the doctor app's. */
    private fun caller(r: Req): Obj {
        val pool = if (r.path.startsWith("c1/")) patients else if (r.path.startsWith("c2/")) doctors else doctors + patients
        return r.token?.let { t -> pool.find { it["token"] == t } } ?: throw Fail(401, "Unauthenticated")
    }
    private fun doctorCaller(r: Req) = caller(r).also { if (it.i("role") != 2) throw Fail(403, "only doctors may do this") }
    private fun patientCaller(r: Req) = caller(r).also { if (it.i("role") != 1) throw Fail(403, "only patients may do this") }
    private fun doctor(id: Int) = doctors.find { it.i("id") == id } ?: throw Fail(404, "doctor $id not found")
    private fun patient(id: Int) = patients.find { it.i("id") == id } ?: throw Fail(404, "patient $id not found")
    private fun sender(role: Int, id: Int) = (if (role == 2) doctors else patients).find { it.i("id") == id }
    private fun Obj.withFullUrl(): Obj = LinkedHashMap(this).also { it["file_url"] = full(it["file_url"] as String?) }

    private fun full(u: String?) = if (u.isNullOrEmpty() || u.startsWith("http")) u ?: "" else base + u.trimStart('/')
    private fun public(m: Map<String, Any?>) = LinkedHashMap(m).apply { remove("token"); remove("role") }

    private fun doctorInfo(d: Obj) = public(d).apply {
        remove("signatures")
        this["has_many_msg_count"] = records.filter { it.i("doctor_id") == d.i("id") }.sumOf { unread("r" + it.i("id"), d) }
    }

    // ---- conversations ----
    private fun party(rec: Map<String, Any?>, u: Obj) = if (u.i("role") == 2)
        rec.i("doctor_id") == u.i("id") || (rec["doctors"] as? List<*>)?.any { (it as Number).toInt() == u.i("id") } == true
    else rec.i("user_id") == u.i("id")

    private fun other(rec: Map<String, Any?>, u: Obj) = if (u.i("role") == 2) rec.i("user_id") else rec.i("doctor_id")

    private fun record(id: Int, u: Obj, vararg kinds: String): Obj =
        (records.find { it.i("id") == id && (kinds.isEmpty() || it["kind"] in kinds) } ?: throw Fail(404, "record $id not found"))
            .also { if (!party(it, u)) throw Fail(403, "record $id is not yours") }

    private fun question(id: Int, u: Obj): Obj = (questions.find { it.i("id") == id } ?: throw Fail(404, "question $id not found"))
        .also { if (!party(it, u)) throw Fail(403, "question $id is not yours") }

    private fun open(x: Obj) = x.also { if (x.i("status") >= 3) throw Fail(409, "already closed") }

    private fun checkTo(x: Map<String, Any?>, u: Obj, r: Req) {
        if (other(x, u) != r.int("to_id")) throw Fail(422, "to_id does not belong to this conversation")
    }

    /** A message's "class" is the role it is sent to, which the app compares with its own appType. */
    private fun save(key: String, u: Obj, type: Int, content: String, extra: Map<String, Any?> = emptyMap()): Int {
        val id = next()
        messages.getOrPut(key) { mutableListOf() }.add(
            (mutableMapOf<String, Any?>("id" to id, "class" to 3 - u.i("role"), "type" to type, "send_id" to u.i("id"), "content" to content, "created_at" to now()) + extra).toMutableMap()
        )
        return id
    }

    private fun send(key: String, u: Obj, r: Req) = save(key, u, r.int("type"), r.need("content"))

    private fun unread(key: String, u: Obj) = messages[key].orEmpty().count { it.i("class") == u.i("role") && it.i("id") > (seen["${u.i("role")}:${u.i("id")}:$key"] ?: 0) }

    /** Newest first, as the chat screens read pages; listing marks the conversation as seen. */
    private fun history(key: String, u: Obj, r: Req): Map<String, Any?> {
        val list = messages[key].orEmpty().reversed()
        list.firstOrNull()?.let { seen["${u.i("role")}:${u.i("id")}:$key"] = it.i("id") }
        return page(list.map { m ->
            val s = sender(3 - m.i("class"), m.i("send_id"))
            m.pick("id", "class", "type", "created_at").apply {
                this["content"] = if (m.i("type") == 2) full(m["content"] as String) else m["content"]
                this["belongs_to_send"] = s?.let { mapOf("id" to it["id"], "name" to it["name"], "head_pic" to full(it["head_pic"] as String?)) }
            }
        }, r)
    }

    private fun page(list: List<Any?>, r: Req): Map<String, Any?> {
        val p = maxOf(1, r.s("page")?.toIntOrNull() ?: 1)
        val n = (r.s("page_size")?.toIntOrNull() ?: 15).let { if (it < 1) 15 else it }
        val last = maxOf(1, ((list.size + n.toLong() - 1) / n).toInt())
        val from = (p - 1).toLong() * n
        val items = if (from >= list.size) emptyList() else list.subList(from.toInt(), minOf(list.size.toLong(), from + n).toInt())
        val u = base + "api/" + r.path
        return mapOf(
            "data" to items, "current_page" to p, "per_page" to n, "total" to list.size, "last_page" to last, "path" to u,
            "from" to if (items.isEmpty()) null else from + 1, "to" to if (items.isEmpty()) null else from + items.size,
            "first_page_url" to "$u?page=1", "last_page_url" to "$u?page=$last",
            "next_page_url" to if (p < last) "$u?page=${p + 1}" else null, "prev_page_url" to if (p > 1) "$u?page=${p - 1}" else null
        )
    }

    // ---- circle ----
    private fun post(id: Int) = posts.find { it.i("id") == id } ?: throw Fail(404, "post $id not found")
    private fun brief(d: Obj) = d.pick("id", "name").apply { this["head_pic"] = full(d["head_pic"] as String?); this["original_head_pic"] = d["original_head_pic"] }
    private fun likeOut(l: Obj) = l.pick("id", "c_id", "u_id").apply { this["belongs_doctor"] = brief(doctor(l.i("u_id"))) }
    private fun commentOut(c: Obj): Obj = c.pick("id", "c_id", "u_id", "p_id", "content", "created_at", "updated_at").apply {
        this["deleted_at"] = null
        this["belongs_to_doctor"] = doctor(c.i("u_id")).pick("id", "name")
        this["belongs_to_reply"] = comments.find { it.i("id") == c.i("p_id") }?.let { p ->
            mapOf("id" to p["id"], "u_id" to p["u_id"], "belongs_to_doctor" to doctor(p.i("u_id")).pick("id", "name"))
        }
    }

    private fun postOut(p: Obj, u: Obj): Obj {
        val l = likes.filter { it["c_id"] == p["id"] }
        val c = comments.filter { it["c_id"] == p["id"] }
        return p.pick("id", "doctor_id", "content", "created_at", "updated_at").apply {
            this["belongs_to_doctor"] = brief(doctor(p.i("doctor_id")))
            @Suppress("UNCHECKED_CAST")
            this["full_image"] = (p["image"] as List<String>).map { full(it) }
            this["full_trumb_image"] = full(p["trumb_image"] as String?)
            this["has_many_collect"] = l.map { likeOut(it) }
            this["has_many_comment"] = c.map { commentOut(it) }
            this["has_many_collect_count"] = l.size
            this["has_many_comment_count"] = c.size
            this["is_collect"] = if (l.any { it["u_id"] == u["id"] }) 1 else 0
        }
    }

    // ---- CA and prescriptions ----
    private fun sign(d: Obj, number: String, how: String): Obj {
        val rec = records.find { it["kind"] == "fz" && it["number"] == number } ?: throw Fail(404, "prescription $number not found")
        if (rec.i("doctor_id") != d.i("id")) throw Fail(403, "prescription $number is not yours")
        rec["d_sign"] = 1
        rec["updated_at"] = now()
        return mutableMapOf<String, Any?>("number" to number, "doctor_id" to d["id"], "by" to how, "signed_at" to rec["updated_at"]).also { signatures += it }
    }

    /** ca_openid is BJCA's openId for the certificate held under the doctor's phone, as the BJCA kit stand-in derives it. */
    private fun registerCa(d: Obj, idCard: String, extra: Map<String, Any?>): Int {
        val detail = mutableMapOf<String, Any?>(
            "id" to d.i("id"), "doctor_id" to d.i("id"), "ca_openid" to UUID.nameUUIDFromBytes(d["mobile"].toString().toByteArray()).toString(), "ca_openid_status" to 1, "can_ca" to 1,
            "license_pic" to emptyList<String>(), "license_pic_url" to emptyList<String>()
        ) + extra
        d["id_card"] = idCard
        d["has_one_detail"] = detail
        return d.i("id")
    }

    private fun report(r: Req, key: String, detail: Boolean): Any? {
        doctorCaller(r)
        val h = r.int("h_id")
        if (doctors.none { it.i("h_id") == h }) throw Fail(404, "hospital $h not found")
        val list = patient(r.int("patient_id")).list(key).filter { it.i("h_id") == h }
        if (!detail) return page(list, r)
        val no = r.need("report_no")
        return (list.find { it["report_no"] == no } ?: throw Fail(404, "report $no not found")).pick("file_type", "file_url").withFullUrl()
    }

    /** A patient's message as IM carries it to the service account: text, or the uploaded image or voice. */
    private fun toAgent(type: Int, content: String, dur: Long?): IMMessage {
        val to = agent["accid"] as String
        if (type != 2 && type != 4) return MessageBuilder.createTextMessage(to, P2P, content)
        val up = uploads[content.substringAfter("uploads/").substringBefore('/').toIntOrNull()] ?: throw Fail(404, "no such file")
        val file = File.createTempFile("upload", "-" + content.substringAfterLast('/')).apply { writeBytes(up.second) }
        return if (type == 2) MessageBuilder.createImageMessage(to, P2P, file, "图片") else MessageBuilder.createAudioMessage(to, P2P, file, dur ?: 0)
    }

    private fun live(id: Int) = lives.find { it.i("id") == id } ?: throw Fail(404, "live $id not found")

    // ---- routes ----
    private fun route(method: String, path: String, r: Req): Any? {
        val key = "$method $path"
        val rest = path.replace(Regex("^c[123]/"), "")
        return when (if (rest != path && rest in shared) "$method c*/$rest" else key) {
            "POST c*/common/uploadFile" -> {
                caller(r)
                val type = r.int("type")
                val (name, ctype, bytes) = r.files["file"] ?: throw Fail(422, "file is required")
                val id = next()
                uploads[id] = ctype to bytes
                val url = "uploads/$id/" + name.replace(Regex("[^A-Za-z0-9._-]"), "_")
                mapOf("url" to url, "full_url" to base + url, "type" to type)
            }

            // people
            "GET c1/doctor/detail" -> {
                val u = caller(r)
                val d = doctor(r.int("id"))
                public(d).apply {
                    remove("balance"); remove("signatures"); remove("has_one_detail"); remove("id_card"); remove("msspid")
                    this["has_many_record"] = records.filter { it["kind"] in listOf("text", "av") && it.i("doctor_id") == d.i("id") && u.i("role") == 1 && it.i("user_id") == u.i("id") }
                        .map { it.pick("id", "doctor_id", "type", "time") }
                }
            }
            "GET c2/user/getDoctorList" -> {
                caller(r)
                val name = r.s("name") ?: ""
                page(doctors.filter { (it["name"] as String).contains(name, true) }.map { brief(it).apply { this["accid"] = it["accid"] } }, r)
            }
            "GET c2/user/index", "GET c3/home/index" -> doctorInfo(doctorCaller(r))
            "POST c2/user/index" -> {
                val d = doctorCaller(r)
                listOf("head_pic", "name", "good_at", "intro").forEach { k -> r.s(k)?.takeIf { it.isNotEmpty() }?.let { d[k] = it } }
                r.optInt("ask_status")?.let { d["ask_status"] = it }
                d["updated_at"] = now()
                Unit
            }
            "POST c2/user/avStatus" -> doctorCaller(r).let { it["status"] = r.int("status"); Unit }
            "GET c1/user/user_info" -> patientCaller(r).let { it.pick("id", "name", "sex", "mobile", "birthday").apply { this["head_pic"] = full(it["head_pic"] as String?) } }
            "GET c1/cs/getCs" -> caller(r).let { public(agent) }
            "GET c1/user/version" -> {
                val (app, cls) = r.need("app_type") to r.need("class")
                (versions.find { it["app_type"] == app && it["class"] == cls } ?: throw Fail(404, "no version for app_type $app class $cls"))
                    .let { LinkedHashMap(it).apply { this["apk_url"] = full(it["apk_url"] as String?) } }
            }
            "GET common/hospital/index" -> mapOf("h_id" to caller(r).i("h_id").toString())

            // text, audio and video consultations
            "POST c*/message/saveMessage" -> {
                val u = caller(r)
                val to = r.int("to_id")
                val rec = records.lastOrNull { it["kind"] == "text" && party(it, u) && other(it, u) == to && it.i("status") < 3 }
                    ?: throw Fail(404, "no open consultation with $to")
                send("r" + rec.i("id"), u, r)
            }
            "GET c*/message/getValidTime" -> record(r.int("id"), caller(r)).pick("id", "time", "status")
            "GET c*/message/msgDetail" -> caller(r).let { history("r" + record(r.int("record_id"), it).i("id"), it, r) }
            "POST c2/message/finish" -> record(r.int("order_id"), doctorCaller(r), "text", "av").let { open(it)["status"] = 3; Unit }

            // customer service
            "POST c*/cs/saveMessage" -> {
                val u = patientCaller(r)
                if (r.int("to_id") != agent.i("id")) throw Fail(404, "service agent ${r.s("to_id")} not found")
                send("cs" + u.i("id"), u, r)
            }
            "POST c1/cs/sendAutoMsg" -> {
                val u = patientCaller(r)
                if (r.int("to_id") != agent.i("id")) throw Fail(404, "service agent ${r.s("to_id")} not found")
                val message = toAgent(r.int("type"), r.need("content"), r.s("dur")?.toLongOrNull())
                save("cs" + u.i("id"), u, r.int("type"), r.need("content"), mapOf("audio_text" to r.s("audio_text"), "dur" to r.s("dur")?.toLongOrNull()))
                    .also { robot.ask(u["accid"] as String, message, r.s("audio_text") ?: r.need("content")) }
            }

            // questions
            "GET c*/question/recordDetail" -> {
                val q = question(r.int("id"), caller(r))
                public(q).apply {
                    this["deleted_at"] = null
                    this["belongs_to_user"] = patient(q.i("user_id")).let { it.pick("id", "name", "sex").apply { this["head_pic"] = full(it["head_pic"] as String?) } }
                }
            }
            "POST c*/question/saveMessage" -> {
                val u = caller(r)
                val q = open(question(r.int("id"), u))
                checkTo(q, u, r)
                send("q" + q.i("id"), u, r)
            }
            "GET c1/question/msgList" -> caller(r).let { history("q" + question(r.int("id"), it).i("id"), it, r) }
            "GET c2/question/msgList" -> caller(r).let { history("q" + question(r.int("order_id"), it).i("id"), it, r) }
            "POST c1/question/finishQuestion" -> {
                val q = open(question(r.int("id"), patientCaller(r)))
                val grade = r.int("grade")
                @Suppress("UNCHECKED_CAST")
                val apply = q["has_one_apply"] as Obj?
                r.optInt("applyId")?.let {
                    if (apply == null || apply.i("id") != it) throw Fail(404, "apply $it not found")
                    apply["status"] = 1
                }
                q["grade"] = grade; q["status"] = 3; q["updated_at"] = now()
                q.i("id")
            }
            "GET c2/question/cancelQuestion" -> open(question(r.int("order_id"), doctorCaller(r))).let { it["status"] = 4; it["updated_at"] = now(); it.i("id") }
            "GET c2/question/applyFinish" -> {
                val d = doctorCaller(r)
                val q = open(question(r.int("order_id"), d))
                if (q["has_one_apply"] != null) throw Fail(409, "finish already applied")
                val id = next()
                q["has_one_apply"] = mutableMapOf("id" to id, "order_id" to q.i("id"), "doctor_id" to d.i("id"), "status" to 0, "msgid" to "apply$id",
                    "created_at" to now(), "updated_at" to now(), "deleted_at" to null)
                id
            }

            // review (fz), transfer, remote consultations
            "POST c*/medicine/saveFzMessage" -> {
                val u = caller(r)
                val rec = open(record(r.int("order_id"), u, "fz"))
                checkTo(rec, u, r)
                send("r" + rec.i("id"), u, r)
            }
            "GET c1/medicine/msgList", "GET c2/medicine/msgFzList" -> caller(r).let { history("r" + record(r.int("id"), it, "fz").i("id"), it, r) }
            "POST c2/medicine/saveMessage" -> {
                val u = doctorCaller(r)
                val to = r.int("to_id")
                val rec = records.lastOrNull { it["kind"] == "transfer" && party(it, u) && other(it, u) == to && it.i("status") < 3 }
                    ?: throw Fail(404, "no open transfer with $to")
                send("r" + rec.i("id"), u, r)
            }
            "GET c2/medicine/msgList" -> caller(r).let { history("r" + record(r.int("id"), it, "transfer").i("id"), it, r) }
            "GET c1/prescription/list" -> {
                val u = patientCaller(r)
                val type = r.int("type")
                page(records.filter { it["kind"] == "fz" && it.i("type") == type && party(it, u) }.reversed().map { rec ->
                    rec.pick("id", "doctor_id", "chat_time").apply {
                        this["belongs_to_doctor"] = doctor(rec.i("doctor_id")).pick("id", "name")
                        this["has_one_prescription"] = rec.pick("d_sign", "is_expire", "order_id", "updated_at").apply { this["id"] = rec["id"] }
                        this["msg_status_count"] = unread("r" + rec.i("id"), u)
                        this["order_count"] = orders.count { o -> order(o).let { it.i("user_id") == u.i("id") && it.i("pay_status") == 0 } }
                    }
                }, r)
            }
            "GET c1/medicine/orderDetail" -> myOrder(r.int("id"), patientCaller(r))
            "POST c1/medicine/uploadElec" -> order(myOrder(r.int("id"), caller(r))).let { it["elec_img"] = r.need("elec_img"); it.i("id") }
            "POST c1/medicine/exchangeApply" -> {
                val u = patientCaller(r)
                val type = r.int("type")
                if (type != 2 && type != 3) throw Fail(422, "type must be 2 (audio) or 3 (video)")
                val d = doctor(r.int("doctor_id"))
                // One record per patient, doctor and type: a purchase adds its minutes to it.
                val rec = records.find { it["kind"] == "av" && it.i("type") == type && it.i("doctor_id") == d.i("id") && it.i("user_id") == u.i("id") }
                    ?: mutableMapOf<String, Any?>("id" to next(), "kind" to "av", "type" to type, "doctor_id" to d.i("id"), "user_id" to u.i("id"),
                        "time" to 0).also { records += it }
                rec["time"] = rec.i("time") + d.i(if (type == 2) "audio_param" else "video_param")
                rec["status"] = 1
                rec.i("id")
            }
            "POST c2/remote/many_text_image" -> {
                val u = doctorCaller(r)
                val rec = open(record(r.int("id"), u, "remote"))
                save("r" + rec.i("id"), u, r.int("content_type"), r.need("content"), mapOf("level" to r.int("type")))
            }
            "POST c2/remote/channel_id" -> record(r.int("id"), doctorCaller(r), "remote").let {
                it["channel_type"] = r.int("type"); it["channel_id"] = r.need("channel_id"); Unit
            }
            "POST c2/remote/end_consultation" -> open(record(r.int("id"), doctorCaller(r), "remote")).let { it["status"] = 3; Unit }
            "POST c2/remote/end_patient_room" -> record(r.int("id"), doctorCaller(r), "remote").let { it["room_status"] = 3; Unit }

            // circle
            "GET c2/user/friend/circlrIndex" -> {
                val u = doctorCaller(r)
                val of = r.s("u_id")?.takeIf { it.isNotEmpty() }?.let { doctor(r.int("u_id")).i("id") }
                page(posts.filter { of == null || it.i("doctor_id") == of }.reversed().map { postOut(it, u) }, r)
            }
            "GET c2/user/friend/index" -> doctorCaller(r).let { u -> page(posts.filter { it.i("doctor_id") == u.i("id") }.reversed().map { postOut(it, u) }, r) }
            "GET c2/user/friend/circlrDetail" -> postOut(post(r.int("id")), doctorCaller(r))
            "POST c2/user/friend/index" -> {
                val u = doctorCaller(r)
                val images = r.all("image[]")
                if (images.any { it.isEmpty() }) throw Fail(422, "image[] holds an empty entry")
                val id = next()
                posts += mutableMapOf("id" to id, "doctor_id" to u.i("id"), "content" to r.need("content"), "image" to images,
                    "trumb_image" to r.s("trumb_image"), "created_at" to now(), "updated_at" to now())
                id
            }
            "POST c2/user/friend/delIndex" -> {
                val u = doctorCaller(r)
                val p = post(r.int("id"))
                if (p.i("doctor_id") != u.i("id")) throw Fail(403, "post ${p["id"]} is not yours")
                posts.remove(p); likes.removeAll { it["c_id"] == p["id"] }; comments.removeAll { it["c_id"] == p["id"] }
                p.i("id")
            }
            "GET c2/user/friend/collect" -> {
                val u = doctorCaller(r)
                val p = post(r.int("id"))
                val mine = likes.find { it["c_id"] == p["id"] && it["u_id"] == u["id"] }
                if (mine != null) likes.remove(mine) else likes += mutableMapOf("id" to next(), "c_id" to p["id"], "u_id" to u["id"])
                if (mine == null) 1 else 0
            }
            "GET c2/user/friend/collectList" -> { doctorCaller(r); post(r.int("id")).let { p -> page(likes.filter { it["c_id"] == p["id"] }.map { likeOut(it) }, r) } }
            "POST c2/user/friend/addComment" -> {
                val u = doctorCaller(r)
                val p = post(r.int("id"))
                val content = r.need("content")
                val pid = r.optInt("p_id") ?: 0
                if (pid != 0 && comments.none { it.i("id") == pid && it["c_id"] == p["id"] }) throw Fail(404, "comment $pid not found")
                val id = next()
                comments += mutableMapOf("id" to id, "c_id" to p["id"], "u_id" to u["id"], "p_id" to pid, "content" to content, "created_at" to now(), "updated_at" to now())
                id
            }
            "GET c2/user/friend/commmentList" -> { doctorCaller(r); post(r.int("id")).let { p -> page(comments.filter { it["c_id"] == p["id"] }.map { commentOut(it) }, r) } }
            "GET c2/user/friend/getFriendInfo" -> {
                doctorCaller(r)
                val d = doctor(r.int("id"))
                brief(d).apply { this["has_one_detail"] = mapOf("id" to d["id"], "doctor_id" to d["id"], "friend_image" to full(d["friend_image"] as String?)) }
            }
            "POST c2/user/friend/postFriendInfo" -> {
                val u = doctorCaller(r)
                if (r.int("id") != u.i("id")) throw Fail(403, "only your own background can be set")
                u["friend_image"] = r.need("friend_image")
                Unit
            }

            // records
            "GET c2/user/patient_case" -> { doctorCaller(r); patient(r.int("patient_id")).list("cases").map { it.withFullUrl() } }
            "GET c2/report/imaging" -> { doctorCaller(r); patient(r.int("patient_id")).list("imaging").map { it.withFullUrl() } }
            "GET c2/report/patientCheckReport" -> report(r, "checks", false)
            "GET c2/report/checkDetail" -> report(r, "checks", true)
            "GET c2/report/patientInspectionReport" -> report(r, "inspections", false)
            "GET c2/report/inspectionDetail" -> report(r, "inspections", true)

            // CA and identity
            "POST ac/addPerson" -> {
                val d = doctorCaller(r)
                val (name, idCard, mobile) = Triple(r.need("name"), r.need("id_card"), r.need("mobile"))
                d["msspid"] = "MS${next()}"; d["id_card"] = idCard; d["ca_name"] = name; d["mobile"] = mobile
                mapOf("AUTH_CODE" to Random.nextInt(100000, 1000000).toString(), "QR_CODE" to "QR${next()}-${Random.nextInt(1 shl 30)}", "USER_MSSPID" to d["msspid"])
            }
            "POST ac/getSignData" -> {
                val d = doctorCaller(r)
                val group = r.need("signGroupId")
                if (d["msspid"] == null) throw Fail(403, "no CA certificate registered")
                mutableMapOf<String, Any?>("signGroupId" to group, "doctor_id" to d["id"], "msspid" to d["msspid"], "signed_at" to now()).also { signatures += it }
            }
            "POST c2/user/registerCa" -> {
                val d = doctorCaller(r)
                val idCard = r.need("id_card")
                if (r.s("license") != null) registerCa(d, idCard, mapOf("license" to r.need("license"), "license_type" to r.need("license_type")))
                else registerCa(d, idCard, mapOf("sign_image" to r.need("sign_image")))
            }
            "POST c2/medicine/signPres" -> {
                val d = doctorCaller(r)
                val (number, face) = r.need("number") to r.need("face_image")
                @Suppress("UNCHECKED_CAST")
                if ((d["has_one_detail"] as Map<String, Any?>?)?.get("can_ca") != 1) throw Fail(403, "no CA certificate registered")
                sign(d, number, "face").apply { this["face_image_size"] = face.length }
            }
            "POST c3/prescription/changeCheckStatus" -> {
                val d = doctorCaller(r)
                when (r.need("source")) {
                    "4" -> { d["stamp"] = r.need("sign_image"); d.i("id") }
                    "1" -> {
                        val (number, face) = r.need("number") to r.need("face_image")
                        if (d["stamp"] == null) throw Fail(403, "no stamp set")
                        sign(d, number, "stamp").apply { this["face_image_size"] = face.length }
                    }
                    else -> throw Fail(422, "unknown source ${r.s("source")}")
                }
            }
            "POST c2/medicine/verifyFace" -> doctorCaller(r).let { it["face_checked_at"] = now(); r.need("face_image").length }
            "GET auth/cert_auth" -> {
                val u = caller(r)
                if (r.int("h_id") != u.i("h_id")) throw Fail(404, "hospital ${r.s("h_id")} not found")
                val id = "CERT${next()}"
                certs[id] = mutableMapOf("certify_id" to id, "role" to u["role"], "user" to u["id"], "cert_name" to r.need("cert_name"), "cert_no" to r.need("cert_no"), "passed" to 0)
                mapOf("certify_id" to id, "url" to base + "auth/verify?certify_id=$id")
            }
            "GET auth/auth_result" -> {
                val u = caller(r)
                if (r.int("h_id") != u.i("h_id")) throw Fail(404, "hospital ${r.s("h_id")} not found")
                val c = certs[r.need("certify_id")]?.takeIf { it["role"] == u["role"] && it["user"] == u["id"] } ?: throw Fail(404, "certify_id ${r.s("certify_id")} not found")
                c["passed"] = 1
                u["id_card"] = c["cert_no"]
                c.pick("certify_id", "cert_name", "passed")
            }

            // live and gifts
            "POST c2/know/liveStatus" -> {
                val d = doctorCaller(r)
                val l = live(r.int("id"))
                if (l.i("doctor_id") != d.i("id")) throw Fail(403, "live ${l["id"]} is not yours")
                l["status"] = r.int("status")
                Unit
            }
            "GET c2/know/liveStatus" -> { caller(r); live(r.int("id")) }
            "GET c1/health/knowledge/gifts", "GET c2/know/gifts" -> { caller(r); gifts }
            "POST c1/health/knowledge/payGifts", "POST c2/know/payGifts" -> {
                val u = caller(r)
                val g = gifts.find { it.i("id") == r.int("gift_id") } ?: throw Fail(404, "gift ${r.s("gift_id")} not found")
                val num = r.int("gift_num")
                val total = r.num("total_amount")
                val l = live(r.int("live_id"))
                val pay = r.int("method_pay")
                if (num < 1) throw Fail(422, "gift_num must be at least 1")
                if (Math.abs(g.d("price") * num - total) > 0.005) throw Fail(422, "total_amount does not match price x gift_num")
                if (pay == 3) {
                    if (u.d("balance") < total) throw Fail(402, "insufficient balance")
                    u["balance"] = u.d("balance") - total
                }
                val no = "G${next()}"
                l.list("gifts") += mutableMapOf("order_number" to no, "gift_id" to g["id"], "gift_num" to num, "total_amount" to total,
                    "method_pay" to pay, "paid" to (pay == 3), "role" to u["role"], "user_id" to u["id"], "created_at" to now())
                no
            }

            "POST c1/health/add_blood_sugar" -> {
                val u = patientCaller(r)
                val entry = mutableMapOf<String, Any?>("id" to next(), "date" to r.need("date"), "blood_sugar" to r.num("blood_sugar"), "measurement_time" to r.optInt("measurement_time"))
                @Suppress("UNCHECKED_CAST")
                (u.getOrPut("blood_sugar") { mutableListOf<Obj>() } as MutableList<Obj>).add(entry)
                entry["id"]
            }
            else -> throw Fail(404, "no such endpoint: $key")
        }
    }

    /** Paths the app builds as api/c{appType}/…, served alike for each app type. */
    private val shared = setOf(
        "common/uploadFile", "message/saveMessage", "message/getValidTime", "message/msgDetail", "cs/saveMessage",
        "question/recordDetail", "question/saveMessage", "medicine/saveFzMessage"
    )

    @Suppress("UNCHECKED_CAST")
    private fun order(o: Obj) = o["data"] as Obj

    private fun myOrder(id: Int, u: Obj) = (orders.find { order(it).i("id") == id } ?: throw Fail(404, "order $id not found"))
        .also { if (u.i("role") == 1 && order(it).i("user_id") != u.i("id")) throw Fail(403, "order $id is not yours") }
}
