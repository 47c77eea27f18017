/*
 * Wraps HistoryViewModel.load() as a no-argument function object, usable wherever a callback is
 * expected.
 */
package com.cyrenix.kaogong.ui.screens

internal class HistoryLoadAction(private val viewModel: HistoryViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
