/*
 * Serializable short announcement form holding only an id and title.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementBrief(val id: Long, val title: String)
