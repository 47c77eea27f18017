/*
 * Renders one question as a white card whose look and actions come entirely from the caller's
 * flags and callbacks; it keeps no state of its own. Objective questions list their options and
 * mark the ones whose indices choicesOf returns for correctAnswer, but only when showResult is
 * set. Subjective questions instead get self-judge chips once revealed. Every tap is reported
 * upward through one callback: option taps pass the option index, and the bottom button passes -1,
 * so callers must read -1 as the open action rather than as an option.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.cyrenix.kaogong.data.net.Question
import com.cyrenix.kaogong.ui.components.OptionRow
import com.cyrenix.kaogong.ui.components.OptionState
import com.cyrenix.kaogong.ui.components.Tag
import com.cyrenix.kaogong.ui.components.plain
import com.cyrenix.kaogong.ui.theme.Dsx

/**
 * 题目卡片（白色圆角卡）。
 *  - index > 0 时题干前加序号；selected 时卡片描边高亮
 *  - showResult：选项标出正确答案；revealed：显示正确答案，主观题显示自评（selfJudge：null 未评）
 *  - 点选项 → onSelectOption(下标)；点 openLabel → onSelectOption(-1)，opening 时该按钮不可点
 *  - embedded：嵌在列表里，不加阴影；titleHeader 置于题干区顶部，suffix 在题型行右端
 */
@Composable
fun QuestionCard(
    q: Question,
    index: Int,
    selected: Boolean,
    showResult: Boolean,
    revealed: Boolean,
    selfJudge: Boolean?,
    onSelectOption: (Int) -> Unit,
    onSelfJudge: (Boolean) -> Unit,
    opening: Boolean,
    openLabel: String,
    embedded: Boolean,
    titleHeader: (@Composable () -> Unit)?,
    suffix: @Composable () -> Unit,
) {
    // These are the correct option indices from the answer key; each option's index is tested
    // against them below with `in`.
    val correct = choicesOf(q.correctAnswer)
    // The 10dp bottom padding spaces stacked cards. The 1dp brand border is the only selection
    // indicator; without selected there is no border at all.
    Card(
        Modifier.fillMaxWidth().padding(bottom = 10.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = if (embedded) 0.dp else 1.dp),
        border = if (selected) BorderStroke(1.dp, Dsx.Brand) else null,
    ) {
        Column(Modifier.padding(14.dp)) {
            // The optional header sits inside the card padding, above the type row.
            titleHeader?.invoke()
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank typeName falls back to the generic 题目 label, so the tag is never empty.
                Tag(q.typeName.ifBlank { "题目" })
                // The weighted spacer pushes suffix to the right edge of the row.
                Spacer(Modifier.weight(1f))
                suffix()
            }
            Spacer(Modifier.height(8.dp))
            // Index 3 gives "3. " before the stem; an index of 0 or below gives the bare stem.
            Text((if (index > 0) "$index. " else "") + plain(q.stem), style = MaterialTheme.typography.bodyLarge)
            if (q.isObjective) {
                Spacer(Modifier.height(8.dp))
                // Outside type 5, letters count from 'A' by index, so options 0..3 read A..D. The
                // state is only Correct or Normal because the card is given no user answer to mark
                // wrong.
                q.options.forEachIndexed { i, opt ->
                    val st = if (showResult && i in correct) OptionState.Correct else OptionState.Normal
                    // Type 5 labels index 0 as √ and every other index as ×, as on the solution page.
                    val lab = if (q.type == 5) (if (i == 0) "√" else "×") else ('A' + i).toString()
                    // The row's tap reports this option's index i.
                    OptionRow(lab, plain(opt), st, q.isMulti, true) { onSelectOption(i) }
                }
            }
            if (revealed) {
                Spacer(Modifier.height(8.dp))
                if (q.isObjective) {
                    // A null correctLabel prints the prefix with nothing after it.
                    Text("正确答案 ${q.correctLabel ?: ""}", color = Dsx.Correct)
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A null selfJudge leaves both chips unselected. Each chip only reports
                        // its verdict through onSelfJudge; the caller must store it and pass it
                        // back for the chip to show selected.
                        FilterChip(selected = selfJudge == true, onClick = { onSelfJudge(true) }, label = { Text("答对了") })
                        FilterChip(selected = selfJudge == false, onClick = { onSelfJudge(false) }, label = { Text("答错了") })
                    }
                }
            }
            // Disabled while opening is true, so a second -1 cannot be sent while one open is
            // still in progress.
            TextButton(onClick = { onSelectOption(-1) }, enabled = !opening, modifier = Modifier.align(Alignment.End)) {
                Text(openLabel)
            }
        }
    }
}
