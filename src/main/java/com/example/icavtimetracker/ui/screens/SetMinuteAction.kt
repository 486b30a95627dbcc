package com.example.icavtimetracker.ui.screens

import androidx.compose.runtime.MutableState

import java.util.Calendar
import java.util.Date

/**
 * 分钟选项点击回调类
 */
internal class SetMinuteAction(
    private val minute: Int,
    private val selectedDate: MutableState<Date>
) : () -> Unit {
    override fun invoke() {

        val cal = Calendar.getInstance().apply {
            this.time = selectedDate.value
        }
        // Only the minute changes; date, hour and seconds are kept.
        cal.set(Calendar.MINUTE, minute)
        selectedDate.value = cal.time
    }
}
