/*
 * Wraps AnnouncementViewModel.load() as a no-argument function object, usable wherever a callback
 * is expected.
 */
package com.cyrenix.kaogong.ui.screens

internal class AnnouncementLoadAction(private val viewModel: AnnouncementViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
