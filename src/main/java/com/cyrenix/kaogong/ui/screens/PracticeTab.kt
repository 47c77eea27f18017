/*
 * Renders the practice tab from the state held by PracticeViewModel: subject chips in the top bar,
 * then the home stats and the keypoint tree of the selected subject once its load succeeds. Every
 * action that starts a practice goes through vm.start with a mode string and a callback, and that
 * callback navigates with nav.openExercise using the id it is given. Other entry points navigate
 * directly to Routes destinations. The ViewModel's message and busy fields drive a snackbar and a
 * blocking spinner overlay. Tree expansion and the question-count dialog are local UI state that
 * is remembered in PracticeContent.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyrenix.kaogong.data.net.HomeData
import com.cyrenix.kaogong.data.net.KeypointNode
import com.cyrenix.kaogong.ui.components.StateContent
import com.cyrenix.kaogong.ui.components.UiState
import com.cyrenix.kaogong.ui.nav.Routes
import com.cyrenix.kaogong.ui.nav.openExercise
import com.cyrenix.kaogong.ui.theme.Dsx

// 练习页
@Composable
fun PracticeTab(nav: NavHostController, vm: PracticeViewModel = viewModel()) {
    // Remembered so that the same snackbar host survives recomposition and a showing snackbar is
    // not lost.
    val snack = remember { SnackbarHostState() }
    // The effect is keyed on the message, so it restarts for each new text. showSnackbar suspends
    // until the snackbar is dismissed, and only then is the message cleared. Clearing it lets an
    // identical message trigger the effect again later. The relaunch caused by the null value does
    // nothing because of the let.
    LaunchedEffect(vm.message) { vm.message?.let { snack.showSnackbar(it); vm.message = null } }
    // Runs once when the tab enters composition. It reloads with true only if the ViewModel
    // already holds loaded data, which happens when the tab is shown again while the ViewModel is
    // still alive.
    LaunchedEffect(Unit) { if (vm.state is UiState.Ok) vm.load(true) }   // 已有数据时重新加载

    Scaffold(
        topBar = {
            Row(
                Modifier.fillMaxWidth().background(Color.White)
                    .statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("练习", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.width(16.dp))
                // Horizontally scrolling chips, one per subject. A chip is selected when its id
                // equals vm.subjectId, and tapping it hands the id to switchSubject.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(vm.subjects) { s ->
                        val sel = vm.subjectId == s.id
                        FilterChip(
                            selected = sel,
                            onClick = { vm.switchSubject(s.id) },
                            label = { Text(s.name, fontSize = 13.sp) },
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Dsx.Bg,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // The retry lambda calls load with its default arguments. The success payload is
            // destructured into home data and the keypoint tree.
            StateContent(vm.state, { vm.load() }) { (home, tree) ->
                PracticeContent(home, tree, nav, vm)
            }
            // Drawn after the content inside the same Box, so it sits on top. The 0x22 alpha only
            // dims the screen underneath.
            if (vm.busy) {      // 操作中遮罩
                Box(Modifier.fillMaxSize().background(Color(0x22000000)), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

/**
 * Builds the scrolling page body. The expanded map is keyed by node id, and a missing key counts
 * as open, so first-level nodes start expanded without the map being pre-filled.
 */
@Composable
private fun PracticeContent(home: HomeData, tree: List<KeypointNode>, nav: NavHostController, vm: PracticeViewModel) {
    // 控制树的展开/收起（一级默认展开）
    val expanded = remember { mutableStateMapOf<Long, Boolean>() }
    // 按题量加练：选题量的弹窗
    var pickCount by remember { mutableStateOf(false) }
    if (pickCount) {
        // Appears while pickCount is true. The confirm slot is empty, so the dialog closes only
        // through a count button, Cancel, or dismissal.
        AlertDialog(
            onDismissRequest = { pickCount = false },
            title = { Text("按题量加练") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Fixed count choices. Each button closes the dialog first and then starts a
                    // QUANTITY practice with that count, for example 20 questions for the second
                    // button.
                    listOf(10, 20, 30, 50).forEach { n ->
                        OutlinedButton(onClick = { pickCount = false; vm.start("QUANTITY", count = n) { nav.openExercise(it) } },
                            modifier = Modifier.fillMaxWidth()) { Text("$n 题") }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { pickCount = false }) { Text("取消") } },
        )
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 总览统计
        item { StatsCard(home) }
        // 继续未完成练习
        if (home.unfinishedExerciseId != null) {
            // This card is added to the list only when the home data carries an unfinished
            // exercise id, and tapping it reopens that exercise directly.
            item {
                Card(
                    Modifier.fillMaxWidth().clickable { nav.openExercise(home.unfinishedExerciseId) },
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFE0B2)),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The weight takes all remaining width, which pushes the arrow to the
                        // right edge.
                        Column(Modifier.weight(1f)) {
                            Text("继续未完成练习", fontWeight = FontWeight.Medium, fontSize = 14.sp, color = Color(0xFF8D6E63))
                            Text("您有练习未完成，点击继续", color = Color(0xFF8D6E63), fontSize = 12.sp)
                        }
                        Text("›", color = Color(0xFF8D6E63), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // 入口：按题量加练 / 专题练模考班 / 已做题目
        item {
            Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(10.dp)) {
                Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // This entry opens the count dialog instead of navigating. None of the three
                    // entries passes a badge, so the badge stays at 0 and is hidden.
                    Entry("按题量加练", Icons.Filled.Edit, Color(0xFF1E88E5)) { pickCount = true }
                    Entry("专题练模考班", Icons.Filled.Star, Color(0xFFE53935)) { nav.navigate(Routes.papers("MOCK")) }
                    Entry("已做题目", Icons.Filled.List, Color(0xFF43A047)) { nav.navigate(Routes.HISTORY) }
                }
            }
        }
        // 公告（无则不显示）
        home.announcements.firstOrNull()?.let { a ->
            item {
                // Only the first announcement is shown. Only the "进入" text is clickable, not the
                // whole row.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFE3F2FD)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("📢", fontSize = 18.sp)
                    Spacer(Modifier.width(8.dp))
                    // The weight lets the title fill the middle of the row on a single ellipsized
                    // line, keeping "进入" visible at the end.
                    Text(a.title, color = Color(0xFF1565C0), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text("进入", color = Dsx.Brand, fontSize = 13.sp, modifier = Modifier.clickable { nav.navigate(Routes.announcement(a.id)) })
                }
            }
        }
        // 专题练习
        item { Text("专题练习", style = MaterialTheme.typography.titleSmall) }
        // 当前科目的知识点树
        if (tree.isEmpty()) item { Text("当前科目暂无知识点", style = MaterialTheme.typography.bodySmall, color = Dsx.TextHint) }
        // Each top-level node is one lazy item keyed by its id, so its item identity follows the
        // node when the list changes. Its children are drawn inside the same item, not as separate
        // items.
        for (n in tree) {
            item(key = n.id) {
                // Uses the same default of true as the toggle below, so the first tap on a node
                // that was never toggled collapses it.
                val open = expanded[n.id] ?: true
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White)) {
                    // Child rows get a null onToggle and expanded=false. That makes them
                    // non-clickable and shows a dot instead of an icon, so only two levels are
                    // displayed.
                    KeypointRow(node = n, depth = 0, expanded = open,
                        onToggle = { expanded[n.id] = !(expanded[n.id] ?: true) },
                        onPractice = { vm.start("KEYPOINT", n.id) { nav.openExercise(it) } })
                    // When a node is collapsed, only its own row remains in the card.
                    if (open) {
                        n.children.forEach { child ->
                            KeypointRow(node = child, depth = 1, expanded = false,
                                onToggle = null,
                                onPractice = { vm.start("KEYPOINT", child.id) { nav.openExercise(it) } })
                        }
                    }
                }
            }
        }
        // This footer is added after the tree in every case, including when the tree is empty.
        item { Text("您已完成所有考点的练习", style = MaterialTheme.typography.bodySmall, color = Dsx.TextHint,
            modifier = Modifier.fillMaxWidth().padding(16.dp), textAlign = TextAlign.Center) }
    }
}

/**
 * A brand-coloured card with today's count and the streak pill on the top row, above three evenly
 * split totals.
 */
@Composable
private fun StatsCard(h: HomeData) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Dsx.Brand)
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("今日做题", color = Color.White.copy(alpha = 0.85f))
            Spacer(Modifier.width(8.dp))
            // The figures are interpolated as they are, with no formatting. The accuracy value
            // below only gets a % sign appended and is not scaled.
            Text("${h.todayQuestions}", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text(" 道", color = Color.White.copy(alpha = 0.85f), modifier = Modifier.padding(bottom = 4.dp))
            // The weighted spacer pushes the streak pill to the far end of the row.
            Spacer(Modifier.weight(1f))
            Text(
                "已连续打卡 ${h.streakDays} 天",
                color = Color.White, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.18f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth()) {
            // Each stat gets weight 1f, so the three columns share the width in equal thirds.
            Stat("累计做题", "${h.totalQuestions}", Modifier.weight(1f))
            Stat("总正确率", "${h.totalAccuracy}%", Modifier.weight(1f))
            Stat("今日用时", "${h.todayMinutes} 分", Modifier.weight(1f))
        }
    }
}

@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    // The value is placed above its smaller, translucent label.
    Column(modifier) {
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
    }
}

/**
 * A tappable icon tile with a label under it. The badge renders only for counts above zero, and
 * the icon reuses the label as its content description.
 */
@Composable
private fun Entry(label: String, icon: ImageVector, color: Color, badge: Long = 0, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BadgedBox(badge = {
            if (badge > 0) Badge { Text("$badge") }
        }) {
            // The tile background is the entry's colour at 12% alpha, and the icon is tinted with
            // the full colour.
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(color.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = label, tint = color)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Dsx.Text, fontSize = 12.sp)
    }
}

// 一行知识点：展开图标 + 名称 + 「已做 n · 共 m 题 + 能力条」+ 专题练习按钮（有题时才显示）
@Composable
fun KeypointRow(
    node: KeypointNode, depth: Int, expanded: Boolean, onToggle: (() -> Unit)?, onPractice: () -> Unit,
) {
    // Start padding grows with depth: 12 + depth*24, so depth 0 gives 12dp and depth 1 gives 36dp.
    // Clicking is disabled when there is no toggle callback.
    Row(
        Modifier.fillMaxWidth()
            .clickable(enabled = onToggle != null) { onToggle?.invoke() }
            .padding(start = (12 + depth * 24).dp, top = 14.dp, end = 12.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The plus or minus icon appears only for a toggleable node that has children. Otherwise a
        // 22dp box holding a small dot keeps the name aligned with the rows that have icons.
        if (onToggle != null && node.children.isNotEmpty()) {
            Icon(if (expanded) Icons.Filled.RemoveCircleOutline else Icons.Filled.AddCircleOutline,
                contentDescription = null, modifier = Modifier.size(22.dp), tint = Dsx.Brand)
        } else {
            Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(Dsx.TextHint))
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(node.name, style = if (depth == 0) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            // A null answer count is shown as 0 and also hides the ability bar below.
            val answered = node.answerCount ?: 0
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("已做 $answered · 共 ${node.questionCount} 题", style = MaterialTheme.typography.bodySmall)
                // The ability bar and its label appear only after at least one answer. A null
                // capacity counts as 0, and progress is capacity / 100f, so a capacity of 65 fills
                // 0.65 of the bar.
                if (answered > 0) {
                    Spacer(Modifier.width(8.dp))
                    LinearProgressIndicator(
                        progress = { (node.capacity ?: 0) / 100f },
                        modifier = Modifier.width(56.dp).height(4.dp).clip(CircleShape),
                        color = Dsx.Brand, trackColor = Dsx.Divider, drawStopIndicator = {},
                    )
                    Text(" 能力 ${node.capacity ?: 0}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The practice button is shown only when the node has questions, so pressing it always
        // starts a keypoint practice that has something to ask.
        if (node.questionCount > 0) {
            OutlinedButton(onClick = onPractice, modifier = Modifier.height(30.dp),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)) { Text("专题练习", fontSize = 12.sp) }
        }
    }
}
