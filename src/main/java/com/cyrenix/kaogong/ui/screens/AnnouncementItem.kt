/*
 * Draws one announcement as a rounded white row in a lazy list, showing a fixed tag followed by
 * the brief's title. Tapping the row navigates to that announcement's route. Content extends
 * LazyItemScope, so it has to be called inside a lazy list item.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.cyrenix.kaogong.data.net.AnnouncementBrief
import com.cyrenix.kaogong.ui.components.Tag
import com.cyrenix.kaogong.ui.nav.Routes
import com.cyrenix.kaogong.ui.theme.Dsx

class AnnouncementItem(
    private val nav: NavHostController,
    private val brief: AnnouncementBrief,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Modifier order matters here. Clip comes before background so the white fill gets rounded
        // corners, and clickable comes before padding so the padded area also responds to taps.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .clickable { nav.navigate(Routes.announcement(brief.id)) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Tag(text = "公告", fg = Dsx.Warn, bg = Color(0xFFFFF4E5))
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the title whatever width the tag and spacer leave over, so a long
            // title is cut to one line with an ellipsis instead of pushing the tag aside.
            Text(
                brief.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
