/*
 * Two Compose screens for the AI teacher: a tab that lists past conversations and a chat page for
 * one conversation. AiTab calls its view model's load on entry, shows a header with the daily
 * quota and a button to the advice route, then renders vm.state through StateContent as rows that
 * open a conversation. AiChatScreen gets a view model keyed by its four arguments and draws
 * vm.messages as bubbles, with rating buttons under teacher replies. One trailing list item shows
 * the loading, quota or error state, and the input bar is gated on vm.convId, vm.quotaExceeded and
 * vm.loading.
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyrenix.kaogong.data.net.AiConversation
import com.cyrenix.kaogong.data.net.AiMsg
import com.cyrenix.kaogong.ui.components.BackTopBar
import com.cyrenix.kaogong.ui.components.EmptyView
import com.cyrenix.kaogong.ui.components.StateContent
import com.cyrenix.kaogong.ui.components.Tag
import com.cyrenix.kaogong.ui.nav.Routes
import com.cyrenix.kaogong.ui.theme.Dsx

/** 对话模式 → 展示名称 */
private val MODE_NAMES = mapOf(
    "EXPLAIN" to "题目讲解",
    "WRONG_REASON" to "错因分析",
    "KEYPOINT" to "知识点",
    "STUDY_ADVICE" to "学习建议",
    "FREE" to "追问",
)

/** AI 老师首页 · 历史对话列表 */
@Composable
fun AiTab(nav: NavHostController, vm: AiTabViewModel = viewModel()) {
    // Keyed on Unit, so load runs once each time AiTab enters composition, which refreshes the
    // quota and the list whenever the tab is shown again.
    LaunchedEffect(Unit) { vm.load() }
    Column(Modifier.fillMaxSize().background(Dsx.Bg)) {
        // Hero
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xFF2F6BFF), Color(0xFF5B8CFF))))
                .statusBarsPadding().padding(20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.AutoAwesome, null, tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Text("AI 老师 · 大师兄", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Text("讲题、分析错因、讲知识点、定制学习计划",
                color = Color.White.copy(alpha = 0.85f), modifier = Modifier.padding(top = 6.dp))
            // The quota line appears only once vm.quota is non-null; with remaining 3 and
            // dailyLimit 5 it reads "3/5".
            vm.quota?.let {
                Text(
                    "今日免费次数 剩余 ${it.remaining}/${it.dailyLimit}",
                    color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp)
                )
            }
            Spacer(Modifier.height(14.dp))
            // Opens the advice route with no question or conversation attached, unlike the rows
            // below, which pass a conversation id.
            Button(
                onClick = { nav.navigate(Routes.aiAdvice()) },
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Dsx.Brand)
            ) { Icon(Icons.Default.AutoAwesome, null); Spacer(Modifier.width(8.dp)); Text("生成个性化学习建议") }
            Text(
                "在题目解析页点击“AI 讲解”，即可针对具体题目提问",
                color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp),
            )
        }

        Text("历史对话", style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp))
        // The same load call is passed as StateContent's second argument, and an empty list gets
        // EmptyView instead of a blank LazyColumn.
        StateContent(vm.state, { vm.load() }) { list ->
            if (list.isEmpty()) EmptyView("还没有和 AI 老师的对话")
            else LazyColumn(
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying rows by conversation id keeps each row's state attached to its
                // conversation when the list changes; LazyColumn throws if two conversations share
                // an id.
                items(list, key = { it.id }) { c ->
                    ConversationItem(c, nav)
                }
            }
        }
    }
}

/** 历史对话一行：模式标签 + 标题 + 时间，点击打开该会话 */
@Composable
private fun ConversationItem(c: AiConversation, nav: NavHostController) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable { nav.navigate(Routes.aiConversation(c.id)) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A mode missing from MODE_NAMES falls back to the raw mode string, so "FREE" shows as 追问
        // but an unlisted "OTHER" shows as "OTHER".
        Tag(MODE_NAMES[c.mode] ?: c.mode)
        Spacer(Modifier.width(8.dp))
        Text(c.title, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // take(10) keeps only the first ten characters, which for a year-month-day timestamp is
        // the date part; a null updatedAt leaves the row without a time.
        c.updatedAt?.let { Text(it.take(10), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 8.dp)) }
    }
}

/** “我”的原始输入常是整段题 prompt；首条过长时，含【题目】行则显示简短提示，否则截断 */
private fun displayUserText(m: AiMsg, isFirst: Boolean): String {
    // Only the first message is shortened, and only above 120 characters; a 120-character first
    // message or any later message is shown unchanged.
    if (!isFirst || m.content.length <= 120) return m.content
    val line = m.content.lines().firstOrNull { it.startsWith("【题目】") }
    // A 300-character first message with no line starting with 【题目】 becomes its first 100
    // characters plus "…", 101 in all; with such a line it is replaced by a fixed placeholder.
    return if (line != null) "（已发送题目信息）" else m.content.take(100) + "…"
}

/** AI 聊天页 */
@Composable
fun AiChatScreen(
    conversationId: Long?,
    questionId: Long?,
    exerciseId: Long?,
    mode: String?,
    nav: NavHostController,
) {
    // The key joins all four arguments, so each combination gets its own view model; nulls print
    // as "null", e.g. "ainull-12-null-EXPLAIN", and the factory runs only when no instance exists
    // for that key.
    val vm: AiChatViewModel = viewModel(key = "ai$conversationId-$questionId-$exerciseId-$mode") {
        AiChatViewModel(conversationId, questionId, exerciseId, mode)
    }
    val listState = rememberLazyListState()
    var input by remember { mutableStateOf("") }

    // Re-runs when the message count or loading flag changes, and scrolls to index messages.size,
    // the trailing status item, so the thinking indicator or error stays visible below the last
    // message.
    LaunchedEffect(vm.messages.size, vm.loading) {
        if (vm.messages.isNotEmpty()) listState.animateScrollToItem(vm.messages.size)
    }

    Scaffold(
        topBar = { BackTopBar("AI 老师", { nav.popBackStack() }) },
        bottomBar = {
            Row(
                Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().imePadding().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Pasted text longer than 500 characters is cut to its first 500, and the field
                // stays disabled until a conversation id exists and while the quota is exhausted.
                OutlinedTextField(
                    value = input, onValueChange = { input = it.take(500) },
                    modifier = Modifier.weight(1f),
                    enabled = vm.convId != null && !vm.quotaExceeded,
                    placeholder = { Text("输入你的问题") },
                    maxLines = 4,
                    shape = RoundedCornerShape(22.dp),
                )
                // The field is cleared right after send is called, whatever the outcome; the
                // button needs non-blank input, no request in flight and a conversation id.
                IconButton(
                    onClick = { vm.send(input); input = "" },
                    enabled = input.isNotBlank() && !vm.loading && vm.convId != null,
                ) { Icon(Icons.Default.Send, "发送", tint = if (input.isNotBlank()) Dsx.Brand else Color.Gray) }
            }
        },
        containerColor = Dsx.Bg,
    ) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), state = listState,
            contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Rows are addressed by index with no key, so each row is identified by its position
            // in vm.messages.
            items(vm.messages.size) { i ->
                val m = vm.messages[i]
                // Any role other than the exact string "USER" is drawn as a teacher reply on the
                // left, with rating buttons.
                val isUser = m.role == "USER"
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
                ) {
                    // Each bubble column takes 85% of the row width and hugs the right edge for
                    // the user and the left edge for the teacher.
                    Column(
                        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
                        modifier = Modifier.fillMaxWidth(0.85f),
                    ) {
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = if (isUser) Dsx.Brand else Color.White,
                            shadowElevation = if (isUser) 0.dp else 1.dp,
                        ) {
                            // Only user text goes through displayUserText, with i == 0 marking the
                            // conversation's first message.
                            Text(
                                if (isUser) displayUserText(m, i == 0) else m.content,
                                modifier = Modifier.padding(12.dp), lineHeight = 20.sp,
                                color = if (isUser) Color.White else Color.Black,
                            )
                        }
                        // 老师的回复可评价：赞 1 / 踩 -1
                        if (!isUser) Row {
                            // Sends 1 for helpful; the icon turns filled and brand-coloured only
                            // when m.rating equals 1, so the display follows whatever rating the
                            // view model stores.
                            IconButton(onClick = { vm.rate(m, 1) }, modifier = Modifier.size(32.dp)) {
                                Icon(if (m.rating == 1) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp, "有帮助",
                                    tint = if (m.rating == 1) Dsx.Brand else Dsx.TextHint, modifier = Modifier.size(16.dp))
                            }
                            // Sends -1 for not helpful; shown filled only when m.rating is -1,
                            // otherwise outlined in the hint colour.
                            IconButton(onClick = { vm.rate(m, -1) }, modifier = Modifier.size(32.dp)) {
                                Icon(if (m.rating == -1) Icons.Filled.ThumbDown else Icons.Outlined.ThumbDown, "没帮助",
                                    tint = if (m.rating == -1) Dsx.Brand else Dsx.TextHint, modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                }
            }
            // This single item always follows the messages; the when picks loading first, then
            // quota exhaustion, then error, and draws nothing if none holds.
            item {
                when {
                    vm.loading -> Row(Modifier.fillMaxWidth(), Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        Dot(); Spacer(Modifier.width(4.dp)); Dot(); Spacer(Modifier.width(4.dp)); Dot()
                        Spacer(Modifier.width(8.dp)); Text("大师兄正在思考…", color = Color.Gray, fontSize = 13.sp)
                    }
                    vm.quotaExceeded -> Column(
                        Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("今日免费次数已用完", fontWeight = FontWeight.Bold)
                        Text("开通会员可继续提问", fontSize = 12.sp, color = Color.Gray)
                    }
                    vm.error != null -> Column(
                        Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Reached only when error is non-null, as the branch condition checks; the
                        // retry button below appears only while there are no messages, and it
                        // calls start rather than send.
                        Text(vm.error!!, color = Dsx.Wrong, fontSize = 13.sp)
                        // 会话还没开起来（无消息）时可重试
                        if (vm.messages.isEmpty()) TextButton(onClick = { vm.start() }) { Text("重试") }
                    }
                }
            }
        }
    }
}

/** 加载中的小圆点 */
@Composable
private fun Dot() {
    // clip comes before background so the fill is drawn inside the circle; in the other order the
    // 6 dp box would be painted as a square.
    Box(Modifier.size(6.dp).clip(CircleShape).background(Dsx.Brand))
}
