package com.cyrenix.kaogong.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.cyrenix.kaogong.ui.theme.Dsx

/**
 * 一个选项：字母圈（多选为圆角方块）+ 选项文字，按 OptionState 着色。
 * enabled = false 时不响应点击（如解析页）。
 */
@Composable
fun OptionRow(label: String, text: String, state: OptionState, multi: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // 边框/字母底色、整行底色
    val (accent, rowBg) = when (state) {
        OptionState.Normal -> Dsx.Divider to Color.White
        OptionState.Selected -> Dsx.Brand to Dsx.BrandLight
        OptionState.Correct -> Dsx.Correct to Dsx.CorrectBg
        OptionState.Wrong -> Dsx.Wrong to Dsx.WrongBg
        OptionState.MissedCorrect -> Dsx.Correct to Color.White
    }
    // 漏选只描边，不填充字母
    val filled = state != OptionState.Normal && state != OptionState.MissedCorrect
    val markShape = if (multi) RoundedCornerShape(6.dp) else CircleShape
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(rowBg)
            .border(1.dp, accent, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(28.dp).clip(markShape)
                .background(if (filled) accent else Color.White)
                .border(1.dp, if (state == OptionState.Normal) Dsx.TextHint else accent, markShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label, style = MaterialTheme.typography.labelMedium,
                color = when {
                    filled -> Color.White
                    state == OptionState.MissedCorrect -> Dsx.Correct
                    else -> Dsx.Text
                },
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    }
}
