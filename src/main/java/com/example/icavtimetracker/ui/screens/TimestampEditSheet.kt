/*
 * Edits one stamp of the selected job. The sheet remembers the chosen stamp type and a working
 * Date, and the stamp list, the hour, minute and AM/PM pickers and the ±15 buttons all receive the
 * same selectedDate holder. Save hands type and Date to editTimestamp, then closes the sheet. Both
 * remembered values are dropped when the sheet leaves composition, so each opening starts with no
 * type chosen and the current time.
 */
package com.example.icavtimetracker.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.icavtimetracker.data.TimestampType
import com.example.icavtimetracker.viewmodel.TimeTrackerViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * hh:mm a is a 12-hour clock with the locale's AM/PM marker, so 14:48 shows as 02:48 PM; a new
 * formatter is built on each call.
 */
private fun formatTime(date: Date): String = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date)

/**
 * Picks one of the selected job's stamps and sets its time with the hour, minute and AM/PM lists
 * and the 15-minute buttons; Save stores it through editTimestamp.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimestampEditSheet(viewModel: TimeTrackerViewModel) {
    // Null until a stamp row is tapped; the stamp edit test expects Save with nothing chosen to
    // leave the stamp unchanged.
    val selectedType = remember { mutableStateOf<TimestampType?>(null) }
    // Starts at the current time, not at any stamp's time.
    val selectedDate = remember { mutableStateOf(Date()) }
    // Shared by dismiss, Cancel and Save, so every exit goes through the view model's flag.
    val close = { viewModel.setShowingTimestampEditSheet(false) }

    // skipPartiallyExpanded opens the sheet fully instead of half-way.
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Edit Stamp", style = MaterialTheme.typography.titleLarge)
            // The stamp list is capped at 200 dp so a long list cannot push the pickers off the
            // sheet.
            LazyColumn(
                modifier = Modifier.heightIn(max = 200.dp),
                content = TimestampEditLazyList(
                    viewModel.getAvailableTimestamps(), viewModel::getCurrentTimestamp, selectedType, selectedDate
                )
            )
            Text(formatTime(selectedDate.value), style = MaterialTheme.typography.headlineSmall)
            // Each picker takes a third of the width and scrolls within 160 dp.
            Row(Modifier.height(160.dp)) {
                LazyColumn(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, content = HourItemsList(selectedDate))
                LazyColumn(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, content = MinuteListContent(selectedDate))
                LazyColumn(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, content = AmPmListContent(selectedDate))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each button moves the working time by 15 minutes: 3:03 PM, then +15, -15, -15,
                // ends at 2:48 PM, as the stamp edit test checks.
                OutlinedButton(onClick = SubtractFifteenMinutes(selectedDate)) { Text("-15") }
                OutlinedButton(onClick = AddFifteenMinutes(selectedDate)) { Text("+15") }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = close) { Text("Cancel") }
                // The save action is built and invoked at tap time, so it reads the type and Date
                // as they are then; the sheet closes after it returns.
                Button(onClick = {
                    TimestampEditSaveAction(selectedType, viewModel::editTimestamp, selectedDate)()
                    close()
                }) { Text("Save") }
            }
        }
    }
}

@Composable
internal fun TimestampEditRow(type: TimestampType, timestamp: Date?, isSelected: Boolean, onClick: () -> Unit) {
    val textColor = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface
    Row(
        Modifier.fillMaxWidth()
            .background(if (isSelected) DarkBlue else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(type.displayName, color = textColor, modifier = Modifier.weight(1f))
        // A stamp that is not set yet shows an empty time.
        Text(timestamp?.let(::formatTime) ?: "", color = textColor)
    }
}
