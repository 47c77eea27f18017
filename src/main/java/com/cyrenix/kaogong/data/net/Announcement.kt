/*
 * Serializable announcement; content, isTop and publishedAt take defaults when absent.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class Announcement(val id: Long, val title: String, val content: String = "", val isTop: Boolean = false, val publishedAt: String? = null)
