package com.example.icavtimetracker.ui.screens

import androidx.compose.runtime.MutableState

import java.util.Calendar
import java.util.Date

/**
 * Click callback that sets the minute of the chosen time.
 */
internal class SetMinuteAction(
    private val minute: Int,
    private val selectedDate: MutableState<Date>
) : () -> Unit {
    override fun invoke() {

        val cal = Calendar.getInstance().apply {
            time = selectedDate.value
        }
        // Only the minute changes; date, hour and seconds are kept.
        cal.set(Calendar.MINUTE, minute)
        selectedDate.value = cal.time
    }
}
