/*
 * A kotlinx.serialization data class pairing a Long id with a name.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable data class IdName(val id: Long, val name: String)
