/*
 * Four Compose screens: the wrong-question and favorite lists, the paper list, practice history
 * and a single announcement, plus a helper that formats server timestamps. Each screen gets a view
 * model keyed by its argument, passes that model's state to StateContent together with a reload
 * action, and draws the loaded data as cards. Taps either navigate or call the view model, which
 * reports results back through callbacks or by setting `message`. The question list also keeps a
 * local `opened` item that drives a bottom sheet showing the solution.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyrenix.kaogong.data.net.QuestionListItem
import com.cyrenix.kaogong.ui.components.BackTopBar
import com.cyrenix.kaogong.ui.components.EmptyView
import com.cyrenix.kaogong.ui.components.StateContent
import com.cyrenix.kaogong.ui.components.UiState
import com.cyrenix.kaogong.ui.nav.Routes
import com.cyrenix.kaogong.ui.nav.openExercise
import com.cyrenix.kaogong.ui.theme.Dsx
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

// 服务端时间按 UTC 解析并转为本地时区；解析失败时退回原串前 16 位
fun fmtTime(s: String?): String {
    // Null, empty and whitespace-only input all give an empty string, so callers can test the
    // result with isNotEmpty.
    if (s.isNullOrBlank()) return ""
    return runCatching {
        // take(19) keeps only the "yyyy-MM-ddTHH:mm:ss" part, dropping fractional seconds and any
        // zone suffix so LocalDateTime.parse accepts it. The value is then read as UTC and shifted
        // to the device zone; on a UTC+8 device, 16:30 becomes 00:30 of the next day.
        LocalDateTime.parse(s.take(19)).atOffset(ZoneOffset.UTC)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }.getOrElse { s.take(16).replace('T', ' ') }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuestionListScreen(kind: String, nav: NavHostController) {
    // The key includes `kind`, so the wrong-question list and the favorite list each keep their
    // own view model in the same store instead of sharing one.
    val vm: QuestionListViewModel = viewModel(key = "ql$kind") { QuestionListViewModel(kind) }
    val snack = remember { SnackbarHostState() }
    // The effect restarts whenever `message` changes. showSnackbar suspends until the snackbar
    // closes, and only then is the message cleared, which lets the same text be shown again later.
    LaunchedEffect(vm.message) {
        vm.message?.let { snack.showSnackbar(it); vm.message = null }
    }
    // Holds the item whose solution sheet is open; null means no sheet is shown.
    var opened by remember { mutableStateOf<QuestionListItem?>(null) }
    val title = if (kind == "wrong") "错题本" else "我的收藏"

    Scaffold(
        topBar = { BackTopBar(title) { nav.popBackStack() } },
        bottomBar = {
            // 列表为空或尚未加载时不显示底部操作栏
            val hasItems = !(vm.state as? UiState.Ok)?.data.isNullOrEmpty()
            if (hasItems) Box(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .navigationBarsPadding()
                    .padding(12.dp)
            ) {
                // redo calls back with the new exercise id and navigates only then. The button is
                // disabled while busy, so a second tap can't start another redo.
                Button(
                    onClick = { vm.redo { id -> nav.navigate(Routes.exercise(id)) } },
                    enabled = !vm.busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                ) {
                    Text(if (kind == "wrong") "选中的错题重做" else "全部开始重做")
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Dsx.Bg,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // The content lambda ignores the loaded data and reads vm.items instead, so items
            // added by later pages appear without a new Ok state.
            StateContent(vm.state, { vm.load() }) {
                // 收藏列表继续加载更多
                if (kind == "favorite") vm.loadMoreIfNeed()
                // The empty view depends on vm.items, not on the state data, so it stays correct
                // after items are removed.
                if (vm.items.isEmpty()) {
                    EmptyView(if (kind == "wrong") "暂无错题" else "暂无收藏")
                } else {
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
                        // The select-all row appears only in the wrong-question list, which is
                        // also the only list with per-card checkboxes.
                        if (kind == "wrong") item {
                            Row(Modifier.fillMaxWidth().padding(bottom = 6.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                // Sizes are compared, not contents. With 5 items and 5 selected
                                // ids the box shows checked; with 0 items it never does.
                                val allChecked = vm.items.isNotEmpty() && vm.selected.size == vm.items.size
                                Checkbox(checked = allChecked, onCheckedChange = { vm.toggleSelectAll() })
                                Text("全选", color = Dsx.TextSecondary, fontSize = 13.sp)
                            }
                        }
                        // Question ids serve as lazy-list keys, so each id may appear only once in
                        // vm.items; a duplicate key makes LazyColumn fail.
                        items(vm.items, key = { it.question.id }) { item ->
                            // 收藏卡片在题干区加一层标签头（展示专业/知识点/收藏时间），错题本无
                            val tagHeader: (@Composable () -> Unit)? = if (kind == "wrong") null else {
                                {
                                    val knowledgeName = item.question.keypoints?.firstOrNull()?.name.orEmpty()
                                    // The subject and the first keypoint's name are joined with "
                                    // · "; without a keypoint the subject alone is used.
                                    val tags = item.question.subjectName + if (knowledgeName.isNotEmpty()) " · " + knowledgeName else ""
                                    val time = fmtTime(item.time)
                                    // With tags "A · B" and time "T", the line is "A · B · T". If
                                    // either part is empty, the other part is shown alone, and
                                    // when both are empty no Text is drawn.
                                    val line = if (tags.isNotEmpty() && time.isNotEmpty()) "$tags · $time" else tags.ifEmpty { time }
                                    if (line.isNotEmpty()) Text(line, color = Dsx.TextSecondary, fontSize = 13.sp,
                                        modifier = Modifier.padding(bottom = 8.dp))
                                }
                            }
                            // The card is used read-only: it has no answer state, and tapping an
                            // option opens the solution sheet for this item instead of recording
                            // an answer. `opening` marks the card whose sheet is currently open.
                            QuestionCard(
                                q = item.question, index = 0, selected = false,
                                showResult = false, revealed = false, selfJudge = null,
                                onSelectOption = { opened = item }, onSelfJudge = {},
                                opening = opened == item,
                                openLabel = "查看解析",
                                embedded = kind == "wrong",
                                titleHeader = tagHeader,
                                suffix = {
                                    // 仅错题本展示选择框
                                    if (kind == "wrong") {
                                        // Selection is tracked by question id, so it follows the
                                        // item rather than its position in the list.
                                        val picked = vm.selected.contains(item.question.id)
                                        Checkbox(checked = picked, onCheckedChange = { vm.toggle(item.question.id) })
                                    }
                                },
                            )
                        }
                        // 收藏列表分页末尾加载中提示
                        if (kind == "favorite" && !vm.allLoaded) {
                            // This footer stays while more pages remain. It pairs with the
                            // loadMoreIfNeed call made on each composition of the content.
                            item { Text("加载中…", color = Dsx.TextSecondary, fontSize = 12.sp, modifier = Modifier.padding(12.dp)) }
                        }
                        // Adds extra space after the last card so it does not touch the list's
                        // bottom edge.
                        item { Spacer(Modifier.height(8.dp)) }
                    }
                }
            }
        }
    }

    // The sheet exists only while `opened` is set. Dismissing it clears `opened`, and the next
    // item tapped gets a fresh sheet state.
    opened?.let { item ->
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { opened = null },
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            // The sheet is capped at 92% of the available height.
            Box(Modifier.fillMaxHeight(0.92f)) {
                // Favorite and note values are looked up by question id and fall back to false and
                // "" when absent. Asking the AI first closes the sheet, then navigates; the mode
                // "WRONG_REASON" is sent as "EXPLAIN", and any other mode is passed through
                // unchanged.
                SolutionPage(
                    item.question, "", null, null, null, 0,
                    favorited = vm.favorites[item.question.id] == true,
                    note = vm.notes[item.question.id] ?: "",
                    onFavorite = { vm.toggleFavorite(item.question.id) },
                    onSaveNote = { t -> vm.saveNote(item.question.id, t) },
                    onFeedback = { c, t -> vm.feedback(item.question.id, c, t) },
                    onAskAi = { mode -> opened = null
                        nav.navigate(Routes.aiQuestion(item.question.id, null, if (mode == "WRONG_REASON") "EXPLAIN" else mode)) },
                )
            }
        }
    }
}

@Composable
fun PapersScreen(type: String, nav: NavHostController) {
    // Keyed by `type`, so the REAL list and the other list keep separate view models and separate
    // loaded data.
    val vm: PapersViewModel = viewModel(key = "papers$type") { PapersViewModel(type) }
    val snack = remember { SnackbarHostState() }
    // Same pattern as the question list: the message is shown once, then cleared.
    LaunchedEffect(vm.message) { vm.message?.let { snack.showSnackbar(it); vm.message = null } }
    Scaffold(
        topBar = { BackTopBar(if (type == "REAL") "历年真题" else "模拟考试") { nav.popBackStack() } },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Dsx.Bg,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // The method reference serves as the retry action for error states.
            StateContent(vm.state, vm::load) { papers ->
                if (papers.isEmpty()) EmptyView("暂无试卷") else LazyColumn(
                    Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Only an explicit false locks a paper. A null hasPermission counts as
                    // unlocked, so tapping it starts the paper.
                    items(papers, key = { it.id }) { p ->
                        val locked = p.hasPermission == false
                        Card(Modifier.fillMaxWidth().clickable {
                            // Locked papers do not open; there is no upgrade page in the app, so the
                            // user is told instead.
                            if (locked) vm.message = "该试卷需开通会员后作答" else vm.start(p.id) { nav.openExercise(it) }
                        }) {
                            Column(Modifier.padding(12.dp)) {
                                Text(p.name, color = Dsx.Text, fontWeight = FontWeight.SemiBold,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The tag's look depends only on the lock flag computed above.
                                    LabelTag(locked)
                                    Spacer(Modifier.width(8.dp))
                                    // Duration and total score are printed as received, with no
                                    // rounding or unit conversion.
                                    Text(
                                        "${p.durationMinutes}分钟 · ${p.totalScore}分",
                                        color = Dsx.TextHint, fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun HistoryScreen(nav: NavHostController, vm: HistoryViewModel = viewModel()) {
    // 重新进入页面时，已有数据则刷新
    LaunchedEffect(Unit) { if (vm.state is UiState.Ok<*>) vm.load() }
    // The reload above runs only when earlier data exists. A first visit with no Ok state leaves
    // loading to the view model.
    Scaffold(
        topBar = { BackTopBar("练习历史") { nav.popBackStack() } },
        containerColor = Dsx.Bg,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // The load action object is passed as StateContent's retry callback.
            StateContent(vm.state, HistoryLoadAction(vm)) { records ->
                if (records.isEmpty()) EmptyView("暂无练习记录") else LazyColumn(
                    Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(records, key = { it.id }) { rec ->
                        Card(Modifier.fillMaxWidth().clickable(onClick = HistoryItemClickAction(nav, rec))) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                                    Text(rec.name, color = Dsx.Text, fontWeight = FontWeight.SemiBold,
                                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    // The submission time is preferred and the creation time used
                                    // as the fallback. Unlike fmtTime, no zone conversion happens
                                    // here: the raw string just has 'T' replaced and is cut to 16
                                    // characters. The score suffix is added only when a score
                                    // exists.
                                    Text(
                                        (rec.submittedAt ?: rec.createdAt).orEmpty().replace('T', ' ').take(16) +
                                            if (rec.score != null) " · ${rec.score}分" else "",
                                        color = Dsx.TextHint, fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun AnnouncementScreen(id: Long, nav: NavHostController) {
    // The key includes the id, so opening a different announcement creates a new view model rather
    // than reusing the previous one's content.
    val vm: AnnouncementViewModel = viewModel(key = "ann$id") { AnnouncementViewModel(id) }
    Scaffold(
        topBar = { BackTopBar("公告") { nav.popBackStack() } },
        containerColor = Color.White,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            StateContent(vm.state, AnnouncementLoadAction(vm)) { a ->
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    // Only pinned announcements get the badge, placed above the title.
                    if (a.isTop) Badge(containerColor = Dsx.Brand, contentColor = Color.White) { Text("置顶") }
                    Text(a.title, color = Dsx.Text, style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold)
                    // A null publish time gives an empty line, and the Text keeps its vertical
                    // padding.
                    Text((a.publishedAt ?: "").replace('T', ' ').take(16), color = Dsx.TextHint,
                        fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp))
                    Text(a.content, color = Dsx.Text, fontSize = 15.sp)
                }
            }
        }
    }
}
