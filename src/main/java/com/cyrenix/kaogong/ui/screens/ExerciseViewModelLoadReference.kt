/*
 * Function object that calls load on the held view model when invoked.
 */
package com.cyrenix.kaogong.ui.screens

internal class ExerciseViewModelLoadReference(
    private val receiver: ExerciseViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.load()
    }
}
