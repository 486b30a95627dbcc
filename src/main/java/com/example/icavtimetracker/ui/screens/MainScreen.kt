/*
 * Builds the signed-in UI from the view model's flows: a top bar for sync, CSV export and
 * sign-out, then a lazy list holding the status card, the selected job's action buttons and the
 * job rows, plus the alert and the two bottom sheets. User actions call into the view model, whose
 * flows then recompose the screen; these composables remember no state of their own. The alert
 * composable is shared with LoginScreen.
 */
package com.example.icavtimetracker.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.icavtimetracker.data.TimeEntry
import com.example.icavtimetracker.viewmodel.TimeTrackerViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Highlight of the selected job row and of the chosen picker values. */
val DarkBlue = Color(0xFF0D47A1)

/**
 * Signed-in screen: top bar with sync, export and sign out, the status / actions / job list, the
 * alert and the two sheets.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(viewModel: TimeTrackerViewModel) {
    // These five stay as State holders instead of delegated values because the list content
    // receives them and reads .value itself, as MainScreenStatusItem does.
    val jobsState = viewModel.jobs.collectAsState()
    val selectedJobState = viewModel.selectedJob.collectAsState()
    val isOnlineState = viewModel.isOnline.collectAsState()
    val pendingSyncCountState = viewModel.pendingSyncCount.collectAsState()
    val lastSyncDateState = viewModel.lastSyncDate.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()
    val syncMessage by viewModel.syncMessage.collectAsState()
    val showingNewJobSheet by viewModel.showingNewJobSheet.collectAsState()
    val showingTimestampEditSheet by viewModel.showingTimestampEditSheet.collectAsState()
    val context = LocalContext.current

    // Sync is disabled while isSyncing is true, so a second tap cannot start an overlapping sync;
    // Export calls exportData at the moment of the tap.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Time Tracker") },
                actions = {
                    IconButton(onClick = { viewModel.triggerSync() }, enabled = !isSyncing) {
                        Icon(Icons.Default.Refresh, contentDescription = "Sync")
                    }
                    IconButton(onClick = { shareCsv(context, viewModel.exportData()) }) {
                        Icon(Icons.Default.Share, contentDescription = "Export")
                    }
                    IconButton(onClick = { viewModel.logout() }) {
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Sign out")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // syncMessage is shown only while isSyncing is true.
            if (isSyncing) {
                Text(syncMessage, modifier = Modifier.padding(horizontal = 16.dp), color = DarkBlue)
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                content = MainScreenLazyColumnContent(
                    selectedJobState, isOnlineState, pendingSyncCountState, lastSyncDateState, viewModel, jobsState
                )
            )
        }
    }
    // The dialog and sheets sit outside the Scaffold and are composed only while their flags are
    // true; dismissing a sheet sets its flag false, which removes it and drops any state it
    // remembered.
    ViewModelAlert(viewModel)
    if (showingNewJobSheet) NewJobSheet(viewModel)
    if (showingTimestampEditSheet) TimestampEditSheet(viewModel)
}

/** The CSV leaves the app through Android's share. */
private fun shareCsv(context: Context, csv: String) {
    // The CSV travels as plain EXTRA_TEXT, not as a file; createChooser wraps this intent, and the
    // export test reads it back from the chooser's EXTRA_INTENT.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_TEXT, csv)
    }
    context.startActivity(Intent.createChooser(send, "Export time entries"))
}

/** The view model's alert, on whichever screen is showing. */
@Composable
internal fun ViewModelAlert(viewModel: TimeTrackerViewModel) {
    val showingAlert by viewModel.showingAlert.collectAsState()
    val alertMessage by viewModel.alertMessage.collectAsState()
    if (showingAlert) {
        // One action serves both the outside tap and OK, so every way of closing the dialog clears
        // it the same way.
        val dismiss = MainScreenClearAlertAction(viewModel)
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss) { Text("OK") } },
            text = { Text(alertMessage) }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NewJobSheet(viewModel: TimeTrackerViewModel) {
    val customerName by viewModel.newCustomerName.collectAsState()
    // A swipe-down or outside tap and Cancel both just clear the sheet flag; neither one creates a
    // job.
    ModalBottomSheet(onDismissRequest = { viewModel.setShowingNewJobSheet(false) }) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("New Job", style = MaterialTheme.typography.titleLarge)
            // The text lives in the view model: each keystroke goes through setNewCustomerName and
            // comes back as newCustomerName, recomposing the field.
            OutlinedTextField(
                value = customerName,
                onValueChange = viewModel::setNewCustomerName,
                label = { Text("Customer name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { viewModel.setShowingNewJobSheet(false) }) { Text("Cancel") }
                // The action captures the name as read at this composition; a blank name gets the
                // customer-name alert, as the new job test shows.
                Button(onClick = NewJobSheetCreateAction(viewModel::createNewJob, customerName)) { Text("Create") }
            }
        }
    }
}

@Composable
internal fun MainScreenStatusItem(
    selectedJobState: State<TimeEntry?>,
    isOnlineState: State<Boolean>,
    pendingSyncCountState: State<Int>,
    lastSyncDateState: State<Date?>
) {
    // Each State's .value is read here, inside this composable, not by the caller during its own
    // composition.
    Card(Modifier.fillMaxWidth().padding(8.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(
                if (isOnlineState.value) "Online" else "Offline",
                color = if (isOnlineState.value) Color(0xFF2E7D32) else Color(0xFFC62828),
                fontWeight = FontWeight.Bold
            )
            Text("Pending sync: ${pendingSyncCountState.value}")
            val lastSync = lastSyncDateState.value
            // Builds a new formatter on each composition, with month/day/year and a 24-hour clock
            // in the device locale; shows Never until lastSyncDate is set.
            Text("Last sync: " + (lastSync?.let { SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault()).format(it) } ?: "Never"))
            // Shows nothing for the job when none is selected; the tests wait on this line's exact
            // text, Job: <customer> (<status>).
            selectedJobState.value?.let { Text("Job: ${it.customerName} (${it.testPrimaryStatus()})") }
        }
    }
}

@Composable
internal fun TimeActionButtons(
    job: TimeEntry,
    viewModel: TimeTrackerViewModel,
    onClockToggle: () -> Unit,
    onDriveToggle: () -> Unit,
    onLunchToggle: () -> Unit,
    onEditStamp: () -> Unit,
    onDone: () -> Unit,
    onUndo: () -> Unit,
    onPrint: () -> Unit,
) {
    Column(Modifier.padding(horizontal = 8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Labels follow the job's state, so one button both starts and ends each pair; the
            // tests find buttons by these labels.
            ActionButton(if (job.isActive()) "Clock Out" else "Clock In", onClockToggle)
            ActionButton(if (job.isDriving()) "End Drive" else "Start Drive", onDriveToggle)
            ActionButton(if (job.isOnLunch()) "End Lunch" else "Start Lunch", onLunchToggle)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Enabled only when getAvailableTimestamps, read at composition, returns a non-empty
            // list.
            ActionButton("Edit Stamp", onEditStamp, enabled = viewModel.getAvailableTimestamps().isNotEmpty())
            ActionButton("Done", onDone)
            ActionButton("Undo", onUndo)
            ActionButton("Print", onPrint)
        }
    }
}

@Composable
private fun RowScope.ActionButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // weight(1f) splits each row evenly: three buttons in the first row and four in the second.
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
internal fun NoJobSelectedView() {
    Text(
        "No job selected. Add a job or pick one below.",
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
internal fun JobListHeader(onAddJob: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Jobs", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        // The New job description is how the tests find this button.
        IconButton(onClick = onAddJob) { Icon(Icons.Default.Add, contentDescription = "New job") }
    }
}

@Composable
internal fun JobRowView(job: TimeEntry, isSelected: Boolean, onSelect: () -> Unit, onDelete: () -> Unit) {
    val textColor = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface
    // Modifier order matters: the outer padding leaves a gap that is neither coloured nor
    // tappable, while the inner padding lies inside the background and the tap area.
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .background(if (isSelected) DarkBlue else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
            .clickable(onClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(job.customerName, color = textColor, fontWeight = FontWeight.Bold)
            Text(job.testPrimaryStatus(), color = textColor, style = MaterialTheme.typography.bodySmall)
        }
        // The tint follows the text colour so the icon stays visible on the DarkBlue selection;
        // the description includes the customer name, so each row's delete button can be told
        // apart.
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = "Delete ${job.customerName}", tint = textColor)
        }
    }
}
