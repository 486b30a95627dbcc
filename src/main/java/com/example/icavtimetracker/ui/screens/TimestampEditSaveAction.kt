/*
 * Reads the chosen timestamp type and date from Compose state at click time and passes them to
 * onSave.
 */
package com.example.icavtimetracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.icavtimetracker.data.TimestampType
import java.util.Date

internal class TimestampEditSaveAction(private val selectedType: MutableState<TimestampType?>, private val onSave: (TimestampType, Date) -> Unit, private val selectedDate: MutableState<Date>) :
    Function0<Unit> {
    /**
     * If no type is chosen yet, the click does nothing.
     */
    override fun invoke() { selectedType.value?.let { onSave(it, selectedDate.value) } }
}
