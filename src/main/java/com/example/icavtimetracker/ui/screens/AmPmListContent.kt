/*
 * Fills a lazy list with two rows, AM and PM, that show and edit the half-day of a shared selected
 * date. Each row reads the state to pick bold DarkBlue or normal styling. A tap writes back the
 * date moved into that half of the day.
 */
package com.example.icavtimetracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Calendar
import java.util.Date

internal class AmPmListContent(private val selectedDate: MutableState<Date>) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        scope.items(listOf("AM", "PM")) { ampm ->
            val cal = Calendar.getInstance().apply { time = selectedDate.value }
            // Calendar.AM_PM is 0 for AM and 1 for PM in the default time zone, so a time of 14:30
            // marks only the PM row as selected.
            val isSelected = cal.get(Calendar.AM_PM) == if (ampm == "AM") 0 else 1
            Text(
                text = ampm,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                color = if (isSelected) DarkBlue else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier
                    .clickable {
                        // The click reads the state again instead of reusing cal, so it works on
                        // whatever date is current when the row is tapped.
                        val cal2 = Calendar.getInstance().apply { time = selectedDate.value }
                        // Setting AM_PM keeps the 12-hour hour and minute, so tapping AM on 3:20
                        // PM gives 3:20 AM of the same day.
                        cal2.set(Calendar.AM_PM, if (ampm == "AM") 0 else 1)
                        selectedDate.value = cal2.time
                    }
                    .padding(vertical = 4.dp)
            )
        }
    }
}
