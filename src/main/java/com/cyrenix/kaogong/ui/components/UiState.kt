/*
 * Screen data load states; Loading and Error are UiState<Nothing>, so covariance lets them serve
 * any T.
 */
package com.cyrenix.kaogong.ui.components

/**
 * 屏幕数据的加载状态 —— 屏幕用 when 穷举处理。
 */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Error(val message: String) : UiState<Nothing>
    data class Ok<T>(val data: T) : UiState<T>
}
