package com.cyrenix.kaogong.data.net

import com.cyrenix.kaogong.data.session.SessionStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Retrofit + OkHttp。服务器地址每次请求时读取 session.serverOverride（设置页可改），
 * 登录后带 Bearer；40101 时用 refresh token 换新并重试一次，失败或 40100/40103 时清会话。
 */
class Network(private val session: SessionStore) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(::intercept)
        .build()

    val api: ApiService = Retrofit.Builder()
        .baseUrl(DEFAULT_BASE_URL)
        .client(client)
        .addConverterFactory(appJson.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(ApiService::class.java)

    private fun intercept(chain: Interceptor.Chain): Response {
        var req = chain.request()
        session.serverOverride?.toHttpUrlOrNull()?.let { base ->
            req = req.newBuilder().url(req.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()).build()
        }
        val sent = session.tokens
        val resp = chain.proceed(withToken(req, sent))
        if (req.url.encodedPath.endsWith("auth/refresh")) return resp
        return when (codeOf(resp)) {
            ErrorCodes.TOKEN_EXPIRED -> {
                val fresh = refreshed(sent) ?: return resp
                resp.close()
                chain.proceed(withToken(req, fresh))
            }
            ErrorCodes.UNAUTHORIZED, ErrorCodes.ACCOUNT_DISABLED -> {
                if (sent != null) runBlocking { session.clear(messageOf(resp) ?: "登录已失效，请重新登录") }
                resp
            }
            else -> resp
        }
    }

    private fun withToken(req: Request, t: SessionStore.Tokens?): Request =
        if (t == null) req else req.newBuilder().header("Authorization", "Bearer ${t.access}").build()

    /** 换新 token；并发时只换一次。失败返回 null 并清会话。 */
    @Synchronized
    private fun refreshed(sent: SessionStore.Tokens?): SessionStore.Tokens? {
        val now = session.tokens ?: return null
        if (sent != null && now.access != sent.access) return now
        return runBlocking {
            try {
                val r = apiCall { api.refresh(RefreshReq(now.refresh)) }
                SessionStore.Tokens(r.accessToken, r.refreshToken, r.userId).also { session.saveTokens(it) }
            } catch (e: ApiException) {
                if (!e.isNetwork()) session.clear("登录已过期，请重新登录")
                null
            }
        }
    }

    private fun field(resp: Response, key: String) = runCatching {
        appJson.parseToJsonElement(resp.peekBody(64 * 1024).string()).jsonObject[key]?.jsonPrimitive
    }.getOrNull()

    private fun codeOf(resp: Response) = field(resp, "code")?.intOrNull
    private fun messageOf(resp: Response) = field(resp, "message")?.content?.ifBlank { null }

    companion object {
        const val DEFAULT_BASE_URL = "http://203.0.113.10:8577/"
    }
}
