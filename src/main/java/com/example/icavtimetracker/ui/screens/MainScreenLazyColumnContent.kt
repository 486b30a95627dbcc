/*
 * Fills a lazy list with the main screen's rows, reading the passed State holders each time it
 * runs. In order, it emits a status item, then either the selected job's time action buttons or a
 * placeholder, then a header whose button opens the new-job sheet, then one row per job. Every
 * button and row callback forwards straight to the view model.
 */
package com.example.icavtimetracker.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import com.example.icavtimetracker.data.TimeEntry
import com.example.icavtimetracker.viewmodel.TimeTrackerViewModel
import java.util.Date

internal class MainScreenLazyColumnContent(private val selectedJobState: State<TimeEntry?>, private val isOnlineState: State<Boolean>, private val pendingSyncCountState: State<Int>, private val lastSyncDateState: State<Date?>, private val viewModel: TimeTrackerViewModel, private val jobsState: State<List<TimeEntry>>) :
    Function1<LazyListScope, Unit> {
    override fun invoke(
      listScope: LazyListScope,
  ) {
      listScope.item { MainScreenStatusItem(selectedJobState, isOnlineState, pendingSyncCountState, lastSyncDateState) }
      listScope.item {
          val selectedJob = selectedJobState.value
          // With no job selected, none of the stamp actions are offered.
          if (selectedJob != null) {
              TimeActionButtons(
                  selectedJob,
                  viewModel,
                  { viewModel.toggleClockIn() },
                  { viewModel.toggleDrive() },
                  { viewModel.toggleLunch() },
                  { viewModel.initiateStampEdit() },
                  { viewModel.markJobDone() },
                  { viewModel.undoLastStamp() },
                  { viewModel.printJobTimes() },
              )
          } else {
              NoJobSelectedView()
          }
      }
      listScope.item { JobListHeader({ viewModel.setShowingNewJobSheet(true) }) }
      // Most recently active jobs first, by the latest of their timestamps
      val sortedJobs = jobsState.value.sortedByDescending { listOfNotNull(it.clockInTime, it.driveStartTime, it.lunchStartTime, it.lastModified).maxOrNull() }
      // Rows are keyed by job id, so each row keeps its identity when re-sorting moves it.
      listScope.items(sortedJobs, { it.id }) { job ->
          JobRowView(
              job,
              selectedJobState.value?.id == job.id,
              { viewModel.selectJob(job) },
              { viewModel.deleteJob(job) },
          )
      }
  }
}
