/*
 * Fills a lazy list with one TimestampEditRow per entry of availableTimestamps, sharing the
 * selectedType and selectedDate state with the caller; tapping a row marks its type as selected
 * and copies that type's current stamp into selectedDate.
 */
package com.example.icavtimetracker.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.icavtimetracker.data.TimestampType

import java.util.Date

/**
 * Rows of the stamp list; a tap selects the stamp type and loads its time.
 */
internal class TimestampEditLazyList(
    private val availableTimestamps: List<TimestampType>,
    private val getCurrentTimestamp: (TimestampType) -> Date?,
    private val selectedType: MutableState<TimestampType?>,
    private val selectedDate: MutableState<Date>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {

        scope.items( availableTimestamps.size) { index ->
            val type = availableTimestamps[index]
            // Passed to the row as is, including null.
            val timestamp = getCurrentTimestamp(type)

            // remember keeps one selection callback for each stamp type
            val selectionCallback: () -> Unit = remember(type, getCurrentTimestamp) {
                {
                    selectedType.value = type
                    // Looked up again at tap time; when it is null, selectedDate keeps its
                    // previous value while the type still becomes selected.
                    getCurrentTimestamp(type)?.let { 
                        selectedDate.value = it
                    }
                }
            }

            TimestampEditRow(
                type,
                timestamp,
                selectedType.value == type,
                selectionCallback
            )
        }
    }
}
