/*
 * Fills a lazy list with sixty rows, 00 to 59, that show and edit the minute of a shared selected
 * date. Each row compares its index with the state's minute to choose its styling. A tap writes
 * back the date with only the minute replaced.
 */
package com.example.icavtimetracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Calendar
import java.util.Date

internal class MinuteListContent(private val selectedDate: MutableState<Date>) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        // items(60) passes the indices 0 through 59, and each index is used directly as the minute
        // value.
        scope.items(60) { minute ->
            val cal = Calendar.getInstance().apply { time = selectedDate.value }
            val isSelected = cal.get(Calendar.MINUTE) == minute
            Text(
                text = String.format("%02d", minute),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                color = if (isSelected) DarkBlue else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier
                    .clickable {
                        // The click reads the state again at tap time rather than using cal from
                        // composition.
                        val cal2 = Calendar.getInstance().apply { time = selectedDate.value }
                        // Only MINUTE changes, with no carry into the hour, so tapping 45 on 10:07
                        // gives 10:45.
                        cal2.set(Calendar.MINUTE, minute)
                        selectedDate.value = cal2.time
                    }
                    .padding(vertical = 4.dp)
            )
        }
    }
}
