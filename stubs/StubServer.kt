// Stand-in for the app's backend, which cannot be had: the HTTP side. It serves every path of
// data/net/ApiService.kt (but deleteExercise and daily, which nothing calls) on 127.0.0.1 only,
// in the ApiResp envelope (code 0 = success), using the JDK's built-in HttpServer.
// Run alone: see main() at the end of this file.
package com.cyrenix.kaogong.stub

import com.cyrenix.kaogong.data.net.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.*

/**
 * One instance = one fresh world (accounts, exercises, …) over the catalogue.
 * [tokenLifetimeSeconds] is the access tokens' lifetime (expiresIn); it may be changed at any time
 * and applies to tokens issued afterwards, so a test can set it to 1 and wait for 40101.
 */
class StubServer(
    tokenLifetimeSeconds: Long = 7200,
    catalogFile: File = File(System.getProperty("stub.catalog") ?: "stubs/catalog.json"),
) {
    private val world = World(Catalog.load(catalogFile), tokenLifetimeSeconds)
    private val ai = StubAi(world)
    private var server: HttpServer? = null

    var tokenLifetimeSeconds: Long
        get() = world.tokenLifetimeSeconds
        set(v) { world.tokenLifetimeSeconds = v }

    /** Starts on 127.0.0.1; port 0 picks a free one. Returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // Requests are handled one at a time on the server's own thread, so the state needs no locks.
    private fun handle(ex: HttpExchange) {
        val out = try {
            buildJsonObject { put("code", 0); put("message", "ok"); route(Call(ex))?.let { put("data", it) } }
        } catch (e: Fail) {
            envelope(e.code, e.message)
        } catch (e: SerializationException) {
            envelope(40000, "请求格式错误")
        } catch (e: Exception) {
            e.printStackTrace()
            envelope(50000, "服务器内部错误")
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun envelope(code: Int, message: String) = buildJsonObject { put("code", code); put("message", message) }

    private class Call(ex: HttpExchange) {
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val idemKey: String? = ex.requestHeaders.getFirst("Idempotency-Key")
        val text = ex.requestBody.readBytes().decodeToString()
        private val parts = ex.requestURI.path.removePrefix("/api/app/").trim('/').split('/')
        /** e.g. "PUT exercises/{}/answers" with the numbers in [ids] */
        val key = ex.requestMethod + " " + parts.joinToString("/") { if (it.toLongOrNull() != null) "{}" else it }
        val ids = parts.mapNotNull { it.toLongOrNull() }
        private val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        fun q(name: String) = query[name]
        fun long(name: String) = q(name)?.toLongOrNull() ?: throw Fail(40000, "缺少参数 $name")
        fun page() = q("page")?.toIntOrNull() ?: 1
        fun size(default: Int) = q("size")?.toIntOrNull() ?: default
        inline fun <reified T> body(): T = appJson.decodeFromString<T>(text)
    }

    private inline fun <reified T> j(v: T): JsonElement = appJson.encodeToJsonElement(v)

    private fun listItem(qid: Long, wrongCount: Int, time: java.time.Instant) =
        QuestionListItem(world.question(qid, true), wrongCount, iso(time))

    private fun route(c: Call): JsonElement? {
        val cat = world.cat
        when (c.key) {
            "GET public/config" -> return j(cat.config)
            "GET public/version" -> {
                val v = cat.version
                val code = c.long("versionCode").toInt()
                return if (v.versionCode <= code) j(VersionInfo(false))
                else j(VersionInfo(true, code < v.minVersionCode, v.versionCode, v.versionName, v.downloadUrl, v.changelog))
            }
            "GET public/announcements/{}" -> {
                val a = cat.announcements.find { it.id == c.ids[0] } ?: throw Fail(40400, "公告不存在")
                return j(Announcement(a.id, a.title, a.content, a.isTop, a.publishedAt))
            }
            "POST auth/register" -> return j(world.register(c.body<RegisterReq>()))
            "POST auth/login" -> return j(world.login(c.body<LoginReq>()))
            "POST auth/refresh" -> return j(world.refresh(c.body<RefreshReq>().refreshToken))
            "POST auth/logout" -> return world.logout(c.body<Map<String, String>>()["refreshToken"], c.bearer).let { null }
        }
        val u = world.auth(c.bearer)
        val id = c.ids.firstOrNull() ?: 0L
        when (c.key) {
            "GET subjects" -> return j(cat.subjects.filter { it.enabled }.sortedBy { it.sort })
            "GET home" -> return j(world.home(u, c.long("subjectId")))
            "GET subjects/{}/keypoints" -> return j(world.keypoints(u, id))
            "POST exercises" -> return j(CreateExerciseResp(world.create(u, c.body<CreateExerciseReq>(), c.idemKey)))
            "GET exercises" -> return j(world.history(u, c.page(), c.size(30)))
            "GET exercises/{}" -> return j(world.detail(world.ex(u, id)))
            "PUT exercises/{}/answers" -> world.save(world.ex(u, id), c.body<SaveAnswersReq>())
            "POST exercises/{}/submit" -> return j(world.submit(world.ex(u, id), c.body<SaveAnswersReq>()))
            "GET exercises/{}/report" -> return j(world.report(world.ex(u, id)))
            "GET exercises/{}/solutions" -> return j(world.solutions(u, world.ex(u, id), c.q("onlyWrong") == "true"))
            "GET favorites" -> return j(world.favsOf(u.id, c.long("subjectId")).page(c.page(), c.size(50))
                .map { listItem(it.key, world.wrongCount(u, it.key), it.value) })
            "GET wrong-questions" -> return j(world.wrongOf(u.id, c.long("subjectId")).page(c.page(), c.size(50))
                .map { listItem(it.key, it.value.first, it.value.second) })
            "PUT favorites/{}" -> world.favorite(u, id, true)
            "DELETE favorites/{}" -> world.favorite(u, id, false)
            "DELETE wrong-questions/{}" -> world.removeWrong(u, id)
            "PUT notes/{}" -> world.note(u, id, c.body<NoteReq>().content)
            "DELETE notes/{}" -> world.note(u, id, null)
            "POST questions/{}/feedback" -> world.feedback(u, id, c.body<FeedbackReq>())
            "GET papers" -> {
                val sid = c.long("subjectId")
                val type = c.q("type")
                return j(cat.papers.filter { it.subjectId == sid && it.paperType == type }.page(c.page(), c.size(50)).map { p ->
                    val last = world.lastPaperExercise(u, p.id)
                    PaperItem(p.id, p.name, p.paperType, p.year, p.region, p.durationMinutes, p.totalScore,
                        p.questionIds.size, last?.id, last?.status, last?.score, hasPermission = !p.membersOnly)
                })
            }
            "GET me" -> return j(world.profile(u))
            "PATCH me" -> world.updateProfile(u, c.body<UpdateProfileReq>())
            "POST me/password" -> world.changePassword(u, c.body<ChangePasswordReq>())
            "GET ai/quota" -> return j(ai.quota(u))
            "POST ai/question" -> return j(ai.question(u, c.body<AiQuestionReq>()))
            "POST ai/study-advice" -> return j(ai.advice(u, c.body<AiAdviceReq>().subjectId))
            "GET ai/conversations" -> return j(ai.list(u, c.page(), c.size(50)))
            "GET ai/conversations/{}/messages" -> return j(ai.conv(u, id).msgs.toList())
            "POST ai/conversations/{}/messages" -> return j(ai.follow(u, id, c.body<AiFollowReq>().content))
            "POST ai/messages/{}/rating" -> ai.rate(u, id, c.body<AiRateReq>().rating)
            else -> throw Fail(40400, "接口不存在：${c.key}")
        }
        return null
    }
}

/**
 * Starts the stand-in alone: first argument (or -Dstub.port) is the port, default 8577;
 * -Dstub.tokenSeconds sets the access tokens' lifetime.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("stub.port")?.toIntOrNull() ?: 8577
    val p = StubServer(System.getProperty("stub.tokenSeconds")?.toLongOrNull() ?: 7200).start(port)
    println("Backend stand-in listening on http://127.0.0.1:$p/ (Ctrl-C stops it)")
    Thread.currentThread().join()
}
