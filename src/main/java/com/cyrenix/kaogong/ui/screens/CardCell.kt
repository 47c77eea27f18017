package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
 * 答题卡的一格：题号圆。bg/fg 为空时按作答状态着色（已答 → 品牌色实心，未答 → 白底描边）；
 * current 加粗品牌色描边，marked 右上角小橙点。
 */
@Composable
fun CardCell(
    num: Int, answered: Boolean, marked: Boolean, current: Boolean,
    bg: Color? = null, fg: Color? = null, onClick: () -> Unit,
) {
    val fill = bg ?: if (answered) Dsx.Brand else Color.White
    val textColor = fg ?: if (answered) Color.White else Dsx.Text
    Box(Modifier.size(44.dp)) {
        Box(
            Modifier.size(40.dp).align(Alignment.Center).clip(CircleShape).background(fill)
                .border(if (current) 2.dp else 1.dp, if (current) Dsx.Brand else if (fill == Color.White) Dsx.Divider else fill, CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text("$num", style = MaterialTheme.typography.labelLarge, color = textColor)
        }
        if (marked) {
            Box(Modifier.align(Alignment.TopEnd).padding(2.dp).size(8.dp).clip(CircleShape).background(Dsx.Warn))
        }
    }
}
