/*
 * Error code, message and HTTP status; code -1 flags network failures.
 */
package com.cyrenix.kaogong.data.net

/** 业务异常：服务端返回错误或网络/HTTP 失败 */
class ApiException(
    val code: Int,
    override val message: String,
    val httpStatus: Int = 0,
) : Exception(message) {
    fun isNetwork() = code == -1
}
