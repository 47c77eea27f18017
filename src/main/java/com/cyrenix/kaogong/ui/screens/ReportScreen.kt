/*
 * Renders a practice report: ReportScreen gets a ViewModel for the report id and passes its state,
 * a reload callback and ReportContent to StateContent. ReportContent builds a lazy list from the
 * Report: an accuracy summary worked out from the answer card, a legend with one cell per
 * question, optional keypoint scores, and buttons that open the solutions or pop back.
 * AccuracyRing draws a 270-degree progress arc around caller-supplied content. FlowRowCells picks
 * a colour for each answer result and opens the solution screen at the tapped question.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.cyrenix.kaogong.data.net.AnswerResult
import com.cyrenix.kaogong.data.net.Report
import com.cyrenix.kaogong.ui.components.BackTopBar
import com.cyrenix.kaogong.ui.components.StateContent
import com.cyrenix.kaogong.ui.nav.Routes
import com.cyrenix.kaogong.ui.theme.Dsx

@Composable
fun ReportScreen(id: Long, nav: NavHostController) {
    // The key "report$id" gives each report id its own ViewModel in the store, so opening a
    // different report does not reuse a cached one; the factory runs only when no ViewModel exists
    // for that key.
    val vm: ReportViewModel = viewModel(key = "report$id", factory = viewModelFactory { initializer { ReportViewModel(id) } })
    Scaffold(topBar = { BackTopBar("练习报告", { nav.popBackStack() }) }, containerColor = Dsx.Bg) { pad ->
        Box(Modifier.padding(pad)) {
            // vm.load is handed over as the callback StateContent receives, and ReportContent is
            // the content lambda that takes the Report.
            StateContent(vm.state, { vm.load() }) { r -> ReportContent(r, nav) }
        }
    }
}

@Composable
fun ReportContent(r: Report, nav: NavHostController) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 概览：正确率圆环 + 题数统计
        item {
            val total = r.answerCard.size
            // Only CORRECT counts toward accuracy; PARTIAL answers add nothing here even though
            // they get their own colour.
            val correct = r.answerCard.count { it.result == AnswerResult.CORRECT }
            val percent = if (total == 0) 0.0 else correct * 100.0 / total
            Row(verticalAlignment = Alignment.CenterVertically) {
                AccuracyRing(percent, Modifier.size(120.dp)) {
                    Text("${percent.toInt()}%", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text("正确率", style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.width(16.dp))
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Line("题数", "$total", Dsx.Text)
                    Line("答对", "$correct", Dsx.Correct)
                }
            }
        }
        // 答题卡：图例 + 各题入口
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Legend(Dsx.Correct, "对"); Legend(Dsx.Partial, "半对"); Legend(Dsx.Wrong, "错")
                }
                FlowRowCells(r, nav)
            }
        }
        // 知识点得分（仅有数据才渲染）
        if (r.keypoints.isNotEmpty()) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    r.keypoints.forEach { kp -> Line(kp.name, "${kp.correct}/${kp.total}", Dsx.Brand) }
                }
            }
        }
        // 查看该套题的解析
        item {
            // No start index is passed, unlike the per-question cells, which add start = c.index.
            Button(onClick = { nav.navigate(Routes.solution(r.exerciseId)) }, modifier = Modifier.fillMaxWidth()) {
                Text("查看解析")
            }
        }
        // 返回
        item {
            OutlinedButton(onClick = { nav.popBackStack() }, modifier = Modifier.fillMaxWidth()) {
                Text("返回")
            }
        }
    }
}

@Composable
private fun Line(label: String, value: String, color: Color) {
    Row(verticalAlignment = Alignment.Top) {
        // The fixed 40dp label width lines the values up in a column, and longer labels such as
        // keypoint names wrap inside that width.
        Text(label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(40.dp))
        Text(value, color = color, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun Legend(c: Color, t: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(c))
        Spacer(Modifier.width(4.dp)); Text(t, style = MaterialTheme.typography.bodySmall)
    }
}

/** 数字答题卡：按 对/半对/错 着色，结果 5 用主色，其余不着色；点击跳转该题解析。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowCells(r: Report, nav: NavHostController) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        r.answerCard.forEach { c ->
            val bg = when (c.result) {
                AnswerResult.CORRECT -> Dsx.Correct; AnswerResult.PARTIAL -> Dsx.Partial
                AnswerResult.WRONG -> Dsx.Wrong; AnswerResult.NO_STANDARD -> Dsx.Brand; else -> null
            }
            // The cell shows a 1-based number (index 0 displays as 1), while navigation uses the
            // 0-based index. A null bg, from the else branch, passes false and Dsx.Text; any
            // colour passes true and white.
            CardCell(c.index + 1, bg != null, c.marked, false, bg, if (bg != null) Color.White else Dsx.Text)
            { nav.navigate(Routes.solution(r.exerciseId, start = c.index)) }
        }
    }
}

/** 正确率圆环：底弧 + 按比例绘制的主色弧；中心内容由 center 自定义。 */
@Composable
fun AccuracyRing(percent: Double, modifier: Modifier, center: @Composable ColumnScope.() -> Unit) {
    // 270° 圆环、开口在下方；起点在左下(135°)、顺时针扫满(270°)到右下(405°)，开口对称居底。
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val sw = 10.dp.toPx()
            // The stroke is centred on the arc path, so removing one stroke width from the
            // diameter keeps half a stroke on each side inside the canvas. For a 120dp box, d is
            // 110dp and topLeft is (5dp, 5dp).
            val d = size.minDimension - sw
            val topLeft = Offset((size.width - d) / 2, (size.height - d) / 2)
            val arcSize = Size(d, d)
            drawArc(Dsx.Divider, 135f, 270f, false, topLeft, arcSize, style = Stroke(sw, cap = StrokeCap.Round))
            // The sweep scales 270° by percent. At 50% it sweeps 135° from 135°, ending at 270°,
            // which is straight up because Compose measures angles clockwise from 3 o'clock.
            drawArc(Dsx.Brand, 135f, (270f * percent / 100.0).toFloat(), false, topLeft, arcSize, style = Stroke(sw, cap = StrokeCap.Round))
        }
        // The Column sits centred over the Canvas, and because center runs in ColumnScope, the
        // percentage and label texts stack vertically.
        Column(horizontalAlignment = Alignment.CenterHorizontally, content = center)
    }
}
