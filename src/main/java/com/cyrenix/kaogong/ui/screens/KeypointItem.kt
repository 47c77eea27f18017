/*
 * Draws a keypoint as a rounded white card: the node's own row, then one row for each direct child
 * while the node is expanded. Expansion state lives in a SnapshotStateMap keyed by node id that
 * the caller passes in, so a toggle writes to the map and recomposes this card. Every row starts
 * practice through vm.start with "KEYPOINT" and that row's id, then opens the exercise id handed
 * to the callback.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.cyrenix.kaogong.data.net.KeypointNode
import com.cyrenix.kaogong.ui.nav.openExercise
import com.cyrenix.kaogong.ui.theme.Dsx

class KeypointItem(
    private val node: KeypointNode,
    private val expanded: SnapshotStateMap<Long, Boolean>,
    private val vm: PracticeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
        ) {
            // A missing map entry counts as collapsed, so the first toggle turns null into true
            // and the next one back to false.
            KeypointRow(
                node = node,
                depth = 0,
                expanded = expanded[node.id] == true,
                onToggle = { expanded[node.id] = !(expanded[node.id] ?: false) },
                onPractice = { vm.start("KEYPOINT", node.id) { id -> nav.openExercise(id) } },
            )
            // Children are only shown while the parent node is expanded
            if (expanded[node.id] == true) {
                for (child in node.children) {
                    // A divider comes before every child, so one also separates the parent row
                    // from the first child.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 48.dp),
                        color = Dsx.Divider,
                    )
                    // Children are drawn at depth 1 with no toggle and are never expanded, so
                    // grandchildren never appear.
                    KeypointRow(
                        node = child,
                        depth = 1,
                        expanded = false,
                        onToggle = null,
                        onPractice = { vm.start("KEYPOINT", child.id) { id -> nav.openExercise(id) } },
                    )
                }
            }
        }
    }

}
