/*
 * Shows a pager of answered questions with their answers and solutions for review. SolutionScreen
 * gets a SolutionViewModel for the given id and wrong-only flag, waits on its load state through
 * StateContent, then renders one SolutionPage per SolutionItem, starting at the requested index.
 * SolutionPage does not own favorites or notes: it receives the current favorite flag and note
 * text and reports taps, note saves, feedback and AI requests through callbacks, which the screen
 * routes to the view model or to navigation. The only state SolutionPage keeps is whether its note
 * or feedback dialog is open. Section builds the titled blocks for the solution, keypoints and
 * notes.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyrenix.kaogong.data.net.AnswerResult
import com.cyrenix.kaogong.data.net.Question
import com.cyrenix.kaogong.data.net.SolutionItem
import com.cyrenix.kaogong.ui.components.BackTopBar
import com.cyrenix.kaogong.ui.components.OptionRow
import com.cyrenix.kaogong.ui.components.OptionState
import com.cyrenix.kaogong.ui.components.StateContent
import com.cyrenix.kaogong.ui.components.Tag
import com.cyrenix.kaogong.ui.components.plain
import com.cyrenix.kaogong.ui.nav.Routes
import com.cyrenix.kaogong.ui.theme.Dsx
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SolutionScreen(id: Long, onlyWrong: Boolean, start: Int, nav: NavHostController) {
    // The key combines id and onlyWrong, so the all-solutions and wrong-only views of the same id
    // get separate view models with separate lists. The factory lambda runs only when no instance
    // with that key exists in the owner yet.
    val vm: SolutionViewModel = viewModel(key = "sol$id-$onlyWrong") { SolutionViewModel(id, onlyWrong) }
    val snackbar = remember { SnackbarHostState() }
    // The effect restarts whenever vm.message changes. showSnackbar suspends until the snackbar is
    // dismissed or times out, and the message is then cleared so the same text can trigger again.
    // The restart caused by setting it to null does nothing, because let skips null.
    LaunchedEffect(vm.message) {
        vm.message?.let { snackbar.showSnackbar(it); vm.message = null }
    }

    Scaffold(
        topBar = { BackTopBar(if (onlyWrong) "错题解析" else "全部解析", { nav.popBackStack() }) },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = Color.White,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // The lambda receives the loaded list, and onRetry reruns vm.load(). The pager's first
            // page is start clamped to valid indexes. For 5 items a start of 7 opens page 4. For
            // an empty list, lastIndex is -1, and coerceAtLeast(0) keeps the range at 0..0 so
            // coerceIn gets a valid range.
            StateContent(vm.state, onRetry = { vm.load() }) { list: List<SolutionItem> ->
                val pagerState = rememberPagerState(initialPage = start.coerceIn(0, list.lastIndex.coerceAtLeast(0))) { list.size }
                Column(Modifier.fillMaxSize()) {
                    // currentPage is zero-based, so 1 is added for display, giving for example "第
                    // 3 / 10 题" on page index 2.
                    Text(
                        "第 ${pagerState.currentPage + 1} / ${list.size} 题",
                        color = Dsx.TextSecondary,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        fontSize = 12.sp,
                    )
                    // Pages are built from list by index, so idx is always within list's bounds
                    // because the pager's page count is list.size.
                    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { idx ->
                        val item = list[idx]
                        val q = item.question
                        // A question with no entry in the view model's favorites or notes maps is
                        // shown as not favorited with an empty note. The AI route carries both the
                        // question id and this screen's id along with the action string.
                        SolutionPage(
                            q, "${idx + 1}/${list.size}", item.userAnswer, item.userLabel, item.result,
                            item.timeSpent,
                            vm.favorites[q.id] == true, vm.notes[q.id] ?: "",
                            onFavorite = { vm.toggleFavorite(q.id) },
                            onSaveNote = { vm.saveNote(q.id, it) },
                            onFeedback = { cat, txt -> vm.feedback(q.id, cat, txt) },
                            onAskAi = { action -> nav.navigate(Routes.aiQuestion(q.id, id, action)) },
                        )
                    }
                }
            }
        }
    }
}

/** 从答案 JSON 提取 choices 下标集合。 */
internal fun choicesOf(e: JsonElement?): Set<Int> =
    ((e as? JsonObject)?.get("choices") as? JsonArray)
        ?.mapNotNull { it.jsonPrimitive.intOrNull }?.toSet() ?: emptySet()

/**
 * Renders a single question for review. position is only display text, result is compared against
 * AnswerResult constants, and passing null for onAskAi hides the whole AI button row.
 */
@Composable
fun SolutionPage(
    q: Question, position: String, userAnswer: JsonElement?, userLabel: String?,
    result: Int?, timeSpent: Int, favorited: Boolean, note: String,
    onFavorite: () -> Unit, onSaveNote: (String) -> Unit,
    onFeedback: (category: String, content: String) -> Unit,
    onAskAi: ((action: String) -> Unit)?,
) {
    // Both are index sets from choicesOf. A missing or non-object answer gives an empty set, so
    // for an unanswered question every correct option shows as MissedCorrect and none as Wrong.
    val correct = choicesOf(q.correctAnswer)
    val mine = choicesOf(userAnswer)
    // Because these are remembered inside the page, each pager page keeps its own dialog flags.
    var noteDlg by remember { mutableStateOf(false) }
    var feedbackDlg by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        // 元信息：题型/位置 + 收藏 + 纠错
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank type name falls back to a generic "题目" tag.
            Tag(q.typeName.ifBlank { "题目" })
            Spacer(Modifier.width(8.dp))
            Text(position, color = Dsx.TextHint)
            Spacer(Modifier.weight(1f))
            // The star only reflects the favorited value passed in, so it changes only after the
            // caller recomposes with the new value.
            IconButton(onClick = onFavorite) {
                Icon(
                    if (favorited) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    "收藏", tint = if (favorited) Dsx.Warn else Dsx.TextSecondary
                )
            }
            IconButton(onClick = { feedbackDlg = true }) { Icon(Icons.Filled.Flag, "反馈纠错", tint = Dsx.TextSecondary) }
        }

        // 题干 / 资料
        q.material?.let { MaterialBlock(it.content) }
        Spacer(Modifier.height(12.dp))
        Text(plain(q.stem), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(12.dp))

        // 客观题：选项 + 按作答结果标记状态
        if (q.isObjective) {
            q.options.forEachIndexed { i, opt ->
                val st = when {
                    i in correct && i in mine -> OptionState.Correct
                    i in correct -> OptionState.MissedCorrect
                    i in mine -> OptionState.Wrong
                    else -> OptionState.Normal
                }
                // Type 5 questions are labelled √ for index 0 and × for every other index. All
                // other types use letters counted from 'A', so index 2 becomes "C". The click
                // handler is empty, so options cannot be changed here.
                val lab = if (q.type == 5) (if (i == 0) "√" else "×") else ('A' + i).toString()
                OptionRow(lab, plain(opt), st, q.isMulti, false) {}
            }
        }

        Spacer(Modifier.height(12.dp))
        // 答案回显（浅色块）
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF6F8FC)).padding(14.dp)
        ) {
            if (q.isObjective) {
                Row {
                    Text("正确答案 ", color = Dsx.TextSecondary)
                    Text(q.correctLabel ?: "", color = Dsx.Correct, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(20.dp))
                    // The user's answer is shown only when a result exists. A null or blank label
                    // reads 未作答. The colour is green for CORRECT, grey for UNANSWERED and red for
                    // any other result.
                    if (result != null) {
                        Text("你的答案 ", color = Dsx.TextSecondary)
                        Text(
                            userLabel?.ifBlank { null } ?: "未作答",
                            color = when (result) { AnswerResult.CORRECT -> Dsx.Correct; AnswerResult.UNANSWERED -> Dsx.TextSecondary; else -> Dsx.Wrong },
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // 统计行
                q.stats?.let { s ->
                    Spacer(Modifier.height(6.dp))
                    // Parts are appended only when present. With timeSpent 35, answerCount 1200,
                    // correctRate 62 and mostWrongChoice B, this gives "用时 35 秒   全站作答 1200 次，正确率
                    // 62%，易错项 B". A timeSpent of 0 or less drops the time part.
                    val stat = buildString {
                        if (timeSpent > 0) append("用时 ${timeSpent} 秒   ")
                        append("全站作答 ${s.answerCount} 次")
                        s.correctRate?.let { append("，正确率 $it%") }
                        s.mostWrongChoice?.let { append("，易错项 $it") }
                    }
                    Text(stat, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                Text("我的作答", fontWeight = FontWeight.SemiBold)
                // Subjective answers store their text under the "text" key. A non-object answer or
                // a missing key gives null, which is shown as 未作答.
                val my = (userAnswer as? JsonObject)?.get("text")?.jsonPrimitive?.content
                Text(my?.ifBlank { null } ?: "未作答", modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium)
                // The reference answer block appears only when the correct answer has non-blank
                // text.
                val ref = q.correctAnswer?.get("text")?.jsonPrimitive?.content
                if (!ref.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text("参考答案", color = Dsx.Correct, fontWeight = FontWeight.SemiBold)
                    Text(ref, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // A solution that is blank after plain() is replaced by a placeholder.
        Section("解析") { Text(plain(q.solution).ifBlank { "暂无解析" }, style = MaterialTheme.typography.bodyMedium) }
        // The keypoints section is skipped when the list is null or empty. Its tags sit in a
        // single Row.
        q.keypoints?.takeIf { it.isNotEmpty() }?.let { kp ->
            Section("考点") { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { kp.forEach { Tag(it.name) } } }
        }
        // The button reads 写笔记 for a blank note and 编辑 otherwise. Both open the same dialog.
        Section("我的笔记", action = { TextButton(onClick = { noteDlg = true }) { Text(if (note.isBlank()) "写笔记" else "编辑") } }) {
            Text(note.ifBlank { "记录解题思路或易错点，复习时更高效" },
                color = if (note.isBlank()) Dsx.TextHint else Dsx.Text,
                style = MaterialTheme.typography.bodyMedium)
        }
        if (onAskAi != null) {
            Spacer(Modifier.height(20.dp))
            // AI 入口：讲解 / 答错原因 / 考点追问
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                FilledTonalButton(onClick = { onAskAi("EXPLAIN") }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Filled.SmartToy, null); Spacer(Modifier.width(6.dp)); Text("AI 讲解")
                }
                // The wrong-reason button appears only for WRONG or PARTIAL results. The equal
                // weights split the row between two or three buttons.
                if (result == AnswerResult.WRONG || result == AnswerResult.PARTIAL) {
                    FilledTonalButton(onClick = { onAskAi("WRONG_REASON") }, modifier = Modifier.weight(1f)) {
                        Icon(Icons.Filled.Lightbulb, null); Spacer(Modifier.width(6.dp)); Text("答错原因")
                    }
                }
                FilledTonalButton(onClick = { onAskAi("KEYPOINT") }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Filled.Psychology, null); Spacer(Modifier.width(6.dp)); Text("考点追问")
                }
            }
        }
        Spacer(Modifier.height(40.dp))
    }

    // text starts from the current note each time the dialog opens, because its remembered state
    // leaves composition when noteDlg turns false. Cancel therefore discards edits. Input is
    // capped at 2000 characters, and Save closes the dialog before passing the text to onSaveNote.
    if (noteDlg) {
        var text by remember { mutableStateOf(note) }
        AlertDialog(
            onDismissRequest = { noteDlg = false },
            confirmButton = { TextButton(onClick = { noteDlg = false; onSaveNote(text) }) { Text("保存") } },
            dismissButton = { TextButton(onClick = { noteDlg = false }) { Text("取消") } },
            title = { Text("我的笔记") },
            text = {
                OutlinedTextField(value = text, onValueChange = { text = it.take(2000) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp))
            },
        )
    }

    // Category and text reset to SOLUTION and empty on every opening, for the same reason as the
    // note dialog. Submit stays disabled until the text is non-blank, and input is capped at 1000
    // characters.
    if (feedbackDlg) {
        var cat by remember { mutableStateOf("SOLUTION") }
        var text by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { feedbackDlg = false },
            confirmButton = {
                TextButton(onClick = { feedbackDlg = false; onFeedback(cat, text) }, enabled = text.isNotBlank()) { Text("提交") }
            },
            dismissButton = { TextButton(onClick = { feedbackDlg = false }) { Text("取消") } },
            title = { Text("反馈纠错") },
            text = {
                Column {
                    // Each pair holds the category key passed to onFeedback and the label shown on
                    // its chip.
                    val cats = listOf("ANSWER" to "答案", "SOLUTION" to "解析", "STEM" to "题干", "OTHER" to "其他")
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        cats.forEach { (k, label) ->
                            FilterChip(selected = cat == k, onClick = { cat = k }, label = { Text(label) })
                        }
                    }
                    OutlinedTextField(value = text, onValueChange = { text = it.take(1000) }, placeholder = { Text("请描述问题，如答案是否错误、解析是否有误…") },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp))
                }
            },
        )
    }
}

/**
 * Lays out 20dp of space, an accent bar, and the title, followed by 8dp of space and the content.
 * The title takes the remaining row width, which pushes the optional action to the right end.
 */
@Composable
private fun Section(title: String, action: (@Composable () -> Unit)? = null, content: @Composable () -> Unit) {
    Spacer(Modifier.height(20.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(3.dp).height(16.dp).background(Dsx.Brand))
        Spacer(Modifier.width(8.dp))
        Text(title, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, modifier = Modifier.weight(1f))
        action?.invoke()
    }
    Spacer(Modifier.height(8.dp))
    content()
}
