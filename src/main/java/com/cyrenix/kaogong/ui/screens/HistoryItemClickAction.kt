package com.cyrenix.kaogong.ui.screens

import androidx.navigation.NavHostController
import com.cyrenix.kaogong.data.net.HistoryItem
import com.cyrenix.kaogong.ui.nav.Routes

// Finished records (status 1) open the report, others resume the exercise.
internal class HistoryItemClickAction(
    private val nav: NavHostController,
    private val h: HistoryItem,
) : () -> Unit {
    override fun invoke() {
        // Any status other than 1, including unknown values, resumes the exercise; both routes
        // take the record id.
        nav.navigate(if (h.status == 1) Routes.report(h.id) else Routes.exercise(h.id))
    }
}
