package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrenix.kaogong.ui.components.plain
import com.cyrenix.kaogong.ui.theme.Dsx

/** 资料题的共用材料，置于题干之上的浅色块。 */
@Composable
fun MaterialBlock(content: String) {
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF6F8FC)).padding(14.dp)
    ) {
        Text("材料", color = Dsx.TextSecondary, fontWeight = FontWeight.SemiBold)
        Text(plain(content), modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium)
    }
}
