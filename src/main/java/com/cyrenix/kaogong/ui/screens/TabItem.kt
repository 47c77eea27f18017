/*
 * One tab's key, label, and its normal and selected icons.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
)
