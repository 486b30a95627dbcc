/*
 * Advances the shared selected date by fifteen minutes with Calendar arithmetic, so 23:50 rolls
 * over to 00:05 the next day.
 */
package com.example.icavtimetracker.ui.screens

import androidx.compose.runtime.MutableState
import java.util.Calendar
import java.util.Date

internal class AddFifteenMinutes(private val selectedDate: MutableState<Date>) : () -> Unit {
    override operator fun invoke() {
        val cal = Calendar.getInstance().apply { time = selectedDate.value }
        cal.add(Calendar.MINUTE, 15)
        selectedDate.value = cal.time
    }
}
