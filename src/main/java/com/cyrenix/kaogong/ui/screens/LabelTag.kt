package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.cyrenix.kaogong.ui.components.Tag
import com.cyrenix.kaogong.ui.theme.Dsx

/** 试卷权限标签：未开通的试卷标「会员」，其余标「可练习」。 */
@Composable
fun LabelTag(locked: Boolean) {
    if (locked) Tag("会员", fg = Dsx.Warn, bg = Color(0xFFFFF4E5))
    else Tag("可练习", fg = Dsx.Correct, bg = Dsx.CorrectBg)
}
