package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.cyrenix.kaogong.data.net.ExerciseDetail
import com.cyrenix.kaogong.data.net.Question
import com.cyrenix.kaogong.ui.components.BackTopBar
import com.cyrenix.kaogong.ui.components.OptionRow
import com.cyrenix.kaogong.ui.components.OptionState
import com.cyrenix.kaogong.ui.components.StateContent
import com.cyrenix.kaogong.ui.components.Tag
import com.cyrenix.kaogong.ui.components.UiState
import com.cyrenix.kaogong.ui.components.plain
import com.cyrenix.kaogong.ui.nav.Routes
import com.cyrenix.kaogong.ui.theme.Dsx

/** 答题页 */
@Composable
fun ExerciseScreen(id: Long, nav: NavHostController) {
    // Keyed by id, so each exercise gets its own ViewModel.
    val vm: ExerciseViewModel = viewModel(key = "exercise$id", factory = viewModelFactory { initializer { ExerciseViewModel(id) } })
    val snack = remember { SnackbarHostState() }
    LaunchedEffect(vm.error) { vm.error?.let { snack.showSnackbar(it); vm.error = null } }
    // 交卷成功或已结束 → 报告页（答题页出栈）
    LaunchedEffect(vm.finishedReportFor) {
        vm.finishedReportFor?.let { rid ->
            nav.navigate(Routes.report(rid)) { popUpTo(Routes.EXERCISE) { inclusive = true } }
        }
    }
    // 仅可见时计时
    LifecycleResumeEffect(vm) {
        vm.resumeTimer()
        onPauseOrDispose { vm.pauseTimer() }
    }
    Scaffold(
        topBar = { BackTopBar((vm.state as? UiState.Ok)?.data?.name ?: "练习", { nav.popBackStack() }) },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Dsx.Bg,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            StateContent(vm.state, ExerciseViewModelLoadReference(vm)) { d -> ExerciseContent(d, vm) }
        }
    }
}

private fun fmtSeconds(s: Int) = "%02d:%02d".format(s / 60, s % 60)

@Composable
private fun ExerciseContent(d: ExerciseDetail, vm: ExerciseViewModel) {
    val qs = d.questions
    val pager = rememberPagerState { qs.size }
    val scope = rememberCoroutineScope()
    val showCard = remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // 切题时把用时记到上一题
    LaunchedEffect(pager.currentPage) { qs.getOrNull(pager.currentPage)?.let { vm.onPageShown(it) } }
    val current = qs.getOrNull(pager.currentPage)
    val pagerPage = ExercisePagerPage(qs, vm, scope, pager)

    Column(Modifier.fillMaxSize()) {
        // 计时：已用 / 限时
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Timer, null, tint = Dsx.TextSecondary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                "用时 ${fmtSeconds(vm.elapsed)}" + (d.timeLimitSeconds?.let { " / 限时 ${fmtSeconds(it)}" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (vm.offline) {
            Text(
                "答案在本机，可稍后同步",
                style = MaterialTheme.typography.bodySmall, color = Dsx.Warn,
                modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF4E5)).padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
        HorizontalPager(pager, Modifier.weight(1f)) { page -> pagerPage(this, page) }
        // 底栏：标记 / 答题卡 / 交卷
        Row(
            Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val marked = current?.let { vm.answers[it.id]?.marked } ?: false
            TextButton(onClick = { current?.let { vm.toggleMark(it) } }) {
                Icon(if (marked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, null,
                    tint = if (marked) Dsx.Warn else Dsx.TextSecondary)
                Spacer(Modifier.width(4.dp))
                Text(if (marked) "已标记" else "标记", color = if (marked) Dsx.Warn else Dsx.TextSecondary)
            }
            TextButton(onClick = { showCard.value = true }) {
                Icon(Icons.Filled.GridView, null, tint = Dsx.TextSecondary)
                Spacer(Modifier.width(4.dp))
                Text("答题卡", color = Dsx.TextSecondary)
            }
            Spacer(Modifier.weight(1f))
            Button(onClick = { confirm = true }, enabled = !vm.submitting) { Text(if (vm.submitting) "交卷中…" else "交卷") }
        }
    }

    if (showCard.value) {
        val cell = ItemsIndexedItemContent(qs, vm, pager, scope, showCard)
        AlertDialog(
            onDismissRequest = { showCard.value = false },
            confirmButton = { TextButton(onClick = { showCard.value = false }) { Text("关闭") } },
            title = { Text("答题卡") },
            text = {
                LazyVerticalGrid(GridCells.Fixed(5), Modifier.heightIn(max = 360.dp)) {
                    items(
                        count = qs.size,
                        key = ItemsIndexedKey({ _, q -> q.id }, qs),
                        span = ItemsIndexedSpan({ _, _, _ -> GridItemSpan(1) }, qs),
                        contentType = ItemsIndexedContentType(qs),
                    ) { i -> cell(this, i) }
                }
            },
        )
    }

    if (confirm) {
        val left = qs.count { !(vm.answers[it.id] ?: AnswerState()).answered(it) }
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { TextButton(onClick = { confirm = false; vm.submit() }) { Text("交卷") } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("继续作答") } },
            title = { Text("确认交卷") },
            text = { Text(if (left > 0) "还有 $left 题未作答，确定交卷吗？" else "已全部作答，确定交卷吗？") },
        )
    }
}

/** 一道题：资料 + 题干 + 选项（客观题）或作答框（主观题） */
@Composable
fun QuestionPage(
    q: Question, index: Int, total: Int, state: AnswerState,
    onChoose: (Int) -> Unit, onTextChange: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Tag(q.typeName.ifBlank { "题目" })
                Spacer(Modifier.width(8.dp))
                Text("${index + 1}/$total", color = Dsx.TextHint)
            }
            q.material?.let { Spacer(Modifier.height(12.dp)); MaterialBlock(it.content) }
            Spacer(Modifier.height(12.dp))
            Text(plain(q.stem), style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(12.dp))
            if (q.isObjective) {
                q.options.forEachIndexed { i, opt ->
                    // 判断题 √/×，其余 A/B/C…
                    val lab = if (q.type == 5) (if (i == 0) "√" else "×") else ('A' + i).toString()
                    OptionRow(lab, plain(opt), if (i in state.choices) OptionState.Selected else OptionState.Normal, q.isMulti, true) { onChoose(i) }
                }
            } else {
                OutlinedTextField(
                    value = state.text, onValueChange = onTextChange,
                    placeholder = { Text("请输入你的答案") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp),
                )
            }
        }
    }
}
