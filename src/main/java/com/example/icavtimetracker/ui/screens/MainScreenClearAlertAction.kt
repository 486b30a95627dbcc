/*
 * Adapts the view model's clearAlert call into a no-argument callback object.
 */
package com.example.icavtimetracker.ui.screens

import com.example.icavtimetracker.viewmodel.TimeTrackerViewModel

internal class MainScreenClearAlertAction(private val viewModel: TimeTrackerViewModel) : Function0<Unit> {
    override fun invoke() { viewModel.clearAlert() }
}
