package com.cyrenix.kaogong.data.net

import java.io.IOException
import retrofit2.HttpException

/** 拆信封：网络失败 → code -1，HTTP 错误 → 带 httpStatus，code != 0 → 业务异常 */
suspend fun <T> apiCall(block: suspend () -> ApiResp<T>): T {
    val resp = try {
        block()
    } catch (e: IOException) {
        throw ApiException(-1, "网络连接失败，请检查网络")
    } catch (e: HttpException) {
        val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        val env = body?.let { runCatching { appJson.decodeFromString<ApiResp<Unit>>(it) }.getOrNull() }
        throw ApiException(env?.code ?: e.code(), env?.message?.ifBlank { null } ?: "服务器错误（${e.code()}）", e.code())
    }
    if (resp.code != 0) throw ApiException(resp.code, resp.message.ifBlank { "请求失败（${resp.code}）" })
    @Suppress("UNCHECKED_CAST")
    return resp.data ?: Unit as T
}

/** 展示给用户的错误文案 */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> message
    else -> message ?: "出错了，请稍后重试"
}
