/*
 * Renders twelve clickable hour rows that read and write one shared MutableState<Date>; a row is
 * bold when the date's 12-hour HOUR field equals its index, and a click rewrites only that field.
 */
package com.example.icavtimetracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Calendar
import java.util.Date

/**
 * Rows of the hour list, one for each hour of the 12-hour clock.
 */
internal class HourItemsList(
    private val selectedDate: MutableState<Date>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {

        // Index 0..11 is the Calendar.HOUR value, and 0 is labeled 12.
        scope.items(12) { index ->
            val hour = if (index == 0) 12 else index
            // Recomputed on each recomposition: for 15:30, HOUR is 3, so row "3" is highlighted.
            val isSelected = Calendar.getInstance().apply {
                time = selectedDate.value
            }.get(Calendar.HOUR) == index

            // remember keeps one click callback for each row
            val onHourClick = remember(index) {
                {
                    // Reads the date at click time, so the remembered lambda still sees later
                    // changes to selectedDate.
                    val cal = Calendar.getInstance().apply {
                        time = selectedDate.value
                    }
                    // AM/PM is kept: from 15:30, tapping "12" (index 0) gives 12:30.
                    cal.set(Calendar.HOUR, index)
                    selectedDate.value = cal.time
                }
            }

            Text(
                text = hour.toString(),
                modifier = Modifier
                    .clickable(onClick = onHourClick)
                    .padding(vertical = 4.dp),
                color = if (isSelected) DarkBlue else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
