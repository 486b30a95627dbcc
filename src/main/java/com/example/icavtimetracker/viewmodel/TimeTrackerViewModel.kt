/*
 * Holds the state of a time-tracking screen and the rules for changing it: a list of jobs, the
 * selected job, login data, online and sync status, and alert and sheet flags, each kept in a
 * private MutableStateFlow and exposed read-only. User actions such as clocking in, lunch and
 * driving find the selected job in the list, check its stamps, and put a changed copy into both
 * the list and the selection. The whole list is then saved as JSON in the "app_data" shared
 * preferences and, when the last health check said online, that one job is uploaded. performSync
 * uploads every job with needsSync, then downloads the server's jobs and merges them by server id
 * or by customer name and clock-in time. At creation, init restores a saved login, loads the saved
 * list and runs a health check, each in its own coroutine.
 */
package com.example.icavtimetracker.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.icavtimetracker.AuthManager
import com.example.icavtimetracker.data.TimeEntry
import com.example.icavtimetracker.data.TimestampType
import com.example.icavtimetracker.data.User
import com.example.icavtimetracker.repository.TimeTrackerRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * An AndroidViewModel so it can reach the Application for shared preferences and for AuthManager.
 * All coroutines here run in viewModelScope and are cancelled when the view model is cleared.
 */
class TimeTrackerViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * One repository per view model. Its token is set after login or a restored login and replaced
     * on logout. The upload and download calls also receive the token as an argument.
     */
    private val repository = TimeTrackerRepository()

    /**
     * Keeps the token and user across app restarts. It is written on login, read in
     * checkExistingAuth, and cleared on logout or when the saved pair is incomplete.
     */
    private val authManager = AuthManager(application)

    /**
     * Returns the current user's jobs that started today in local time. Midnight is built from the
     * current Calendar by zeroing hour, minute, second and millisecond, and a job counts when its
     * clock-in, drive start or lunch start is at or after that instant. With no user logged in the
     * result is empty. Example: a job clocked in at 23:50 yesterday with a lunch start at 00:30
     * today is included, because any one of the three times is enough.
     */
    fun getTodayJobs(): List<TimeEntry> {
        val user = _currentUser.value ?: return emptyList()
        val today = Calendar.getInstance()
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)
        today.set(Calendar.MILLISECOND, 0)
        val todayStart = today.time
        
        return _jobs.value.filter { job ->
            job.userId == user.id && (
                (job.clockInTime?.let { it >= todayStart } == true) ||
                (job.driveStartTime?.let { it >= todayStart } == true) ||
                (job.lunchStartTime?.let { it >= todayStart } == true)
            )
        }
    }

    /**
     * Filters on the entry's own hasActiveTime for every job in the list, for all users, not only
     * the current one.
     */
    fun getActiveJobs(): List<TimeEntry> {
        return _jobs.value.filter { it.hasActiveTime }
    }

    /**
     * A completed job has nothing active and was at least clocked in or started driving. A job
     * with only lunch stamps, or with no stamps at all, is not counted as completed.
     */
    fun getCompletedJobs(): List<TimeEntry> {
        return _jobs.value.filter { !it.hasActiveTime && (it.clockInTime != null || it.driveStartTime != null) }
    }

    /**
     * Runs on the IO dispatcher. On success the token and user go into the state flows, the
     * repository and storage, and then a server download starts. A failed Result and a thrown
     * exception both end in an alert, with a fallback text when the failure carries no message.
     */
    fun login(username: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = repository.login(username, password)
                if (result.isSuccess) {
                    // getOrThrow cannot throw here because isSuccess was checked just above; the
                    // pair holds the token first and the user second.
                    val (token, user) = result.getOrThrow()
                    _authToken.value = token
                    _currentUser.value = user
                    _isAuthenticated.value = true
                    repository.setAuthToken(token)
                    
                    // Save auth data to storage
                    authManager.saveAuthData(token, user)
                    Log.d("TimeTrackerViewModel", "Login successful for user: ${user.displayName}")
                    
                    // Only downloads. Jobs already pending locally are sent only by performSync or
                    // by the per-job sync after a later action.
                    loadTimeEntries()
                } else {
                    _alertMessage.value = result.exceptionOrNull()?.message ?: "Login failed"
                    _showingAlert.value = true
                    Log.e("TimeTrackerViewModel", "Login failed: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                _alertMessage.value = "Login error: ${e.message}"
                _showingAlert.value = true
                Log.e("TimeTrackerViewModel", "Login exception", e)
            }
        }
    }

    /**
     * The name is logged before the coroutine clears the user. Clearing runs on IO, so callers
     * cannot expect the flows to be reset when logout returns.
     */
    fun logout() {
        Log.d("TimeTrackerViewModel", "Logging out user: ${_currentUser.value?.displayName}")
        viewModelScope.launch(Dispatchers.IO) {
            // Clear stored authentication data
            authManager.clearAuthData()

            // Clear state
            repository.setAuthToken("")
            _authToken.value = null
            _currentUser.value = null
            _isAuthenticated.value = false
            // The selection and the pending count are reset together with the list, so the screen
            // keeps nothing of the previous user in memory.
            _jobs.value = emptyList()
            _selectedJob.value = null
            _pendingSyncCount.value = 0
        }
    }

    /**
     * Non-suspending wrapper that runs performSync in viewModelScope, for callers that are not
     * coroutines.
     */
    fun triggerSync() {
        viewModelScope.launch {
            performSync()
        }
    }

    /**
     * Counts as online only when the health call succeeded and returned true. A successful call
     * returning false, a failed Result and a thrown exception all set offline. Example:
     * Result.success(false) gives isSuccess true but getOrNull() false, so the flag becomes false.
     */
    fun checkConnectivity() {
        viewModelScope.launch {
            try {
                Log.d("TimeTrackerViewModel", "Starting connectivity check...")
                val result = repository.healthCheck()
                _isOnline.value = result.isSuccess && result.getOrNull() == true
                Log.d("TimeTrackerViewModel", "Connectivity check result: ${_isOnline.value}")
                
                if (!_isOnline.value) {
                    Log.w("TimeTrackerViewModel", "Health check failed: ${result.exceptionOrNull()}")
                }
            } catch (e: Exception) {
                _isOnline.value = false
                Log.e("TimeTrackerViewModel", "Connectivity check failed", e)
            }
        }
    }

    /**
     * Restores a saved login at start-up. Both token and user must be present. If storage reports
     * authenticated but either one is missing, the saved data is cleared, so the next start takes
     * the no-login path.
     */
    private fun checkExistingAuth() {
        viewModelScope.launch(Dispatchers.IO) {
            if (authManager.isAuthenticated()) {
                val token = authManager.getAuthToken()
                val user = authManager.getUser()
                
                if (token != null && user != null) {
                    Log.d("TimeTrackerViewModel", "Found existing authentication for user: ${user.displayName}")
                    _authToken.value = token
                    _currentUser.value = user
                    _isAuthenticated.value = true
                    repository.setAuthToken(token)
                    
                    loadTimeEntries()
                } else {
                    Log.d("TimeTrackerViewModel", "Invalid saved authentication data, clearing")
                    authManager.clearAuthData()
                }
            } else {
                Log.d("TimeTrackerViewModel", "No existing authentication found")
            }
        }
    }

    /**
     * Stores the object that was passed in, not the list copy, so the selection can be an older
     * snapshot. The actions below look the job up again by id before changing it.
     */
    fun selectJob(job: TimeEntry) {
        _selectedJob.value = job
        Log.d("TimeTrackerViewModel", "Selected job: ${job.customerName}")
        Log.d("TimeTrackerViewModel", "Job status test: ${job.testPrimaryStatus()}")
    }

    /**
     * A failed check shows an alert and returns before the sheet is closed, so the user can
     * correct the name. The name is trimmed for both the check and the stored value, so a name of
     * only spaces is rejected.
     */
    fun createNewJob(customerName: String) {
        val user = _currentUser.value
        if (user == null) {
            showAlert("Please log in to create jobs")
            return
        }

        if (customerName.trim().isEmpty()) {
            showAlert("Please enter a customer name")
            return
        }
        
        // Only user id, technician name and customer name are given; every other field keeps the
        // TimeEntry default.
        val newJob = TimeEntry(
            userId = user.id,
            technicianName = user.displayName,
            customerName = customerName.trim()
        )

        // Mark for sync if online immediately
        if (_isOnline.value) {
            newJob.markForSync()
        }

        // Appended at the end and selected at once, so the actions below apply to it without a
        // separate selectJob.
        val updatedJobs = _jobs.value + newJob
        _jobs.value = updatedJobs
        _selectedJob.value = newJob
        saveData()

        // Sync immediately if online
        if (_isOnline.value) {
            // Runs after the local save is scheduled. syncJob repeats the health check itself and
            // writes the returned server id into the list.
            viewModelScope.launch {
                syncJob(newJob)
            }
        }

        // Clearing the name and closing the sheet happen only after a job was added.
        _newCustomerName.value = ""
        _showingNewJobSheet.value = false
    }

    fun deleteJob(job: TimeEntry) {
        // Removes the job locally only. If it was selected, the selection moves to the first
        // remaining job, or to null when the list is empty. A synced job's server id is kept in
        // "deletedServerIds", so a later merge does not add the server copy back.
        _jobs.value.find { it.id == job.id }?.serverId?.let { serverId ->
            val sharedPref = getApplication<Application>().getSharedPreferences("app_data", Context.MODE_PRIVATE)
            // getStringSet returns a set that must not be changed in place, so + builds a new set.
            // The id is stored as text, matching the toString comparison in mergeServerJobs. An id
            // that is already there leaves the set unchanged.
            val deletedServerIds = sharedPref.getStringSet("deletedServerIds", emptySet())!! + serverId.toString()
            sharedPref.edit().putStringSet("deletedServerIds", deletedServerIds).apply()
        }
        val updatedJobs = _jobs.value.filterNot { it.id == job.id }
        _jobs.value = updatedJobs
        // Compared by id because the selection may be an older copy of the same job.
        if (_selectedJob.value?.id == job.id) {
            _selectedJob.value = updatedJobs.firstOrNull()
        }
        saveData()
    }

    /**
     * Starts work on the selected job. The job is read from the list by id so the checks use its
     * latest stamps. A selection whose id is no longer in the list gives "Job not found".
     */
    fun clockIn() {
        val currentJob = _selectedJob.value
        if (currentJob == null) {
            showAlert("Please select a job first")
            return
        }

        var job = _jobs.value.find { it.id == currentJob.id } ?: run {
            showAlert("Job not found")
            return
        }

        if (job.isActive()) {
            showAlert("Already clocked in to this job")
            return
        }

        // The clock-in time is set first and any running drive is closed after it. The two Date()
        // calls are separate, so the drive end can be a few milliseconds after the clock-in.
        job = job.copy(
            clockInTime = Date(),
            lastModified = Date()
        )

        // If currently driving, end the drive session
        job = if (job.isDriving()) {
            // Ending the drive here pairs with startDriving, which refuses to start while clocked
            // in.
            job.copy(
                driveEndTime = Date(),
                lastModified = Date()
            )
        } else {
            job
        }

        // Mark for sync
        job.markForSync()

        // The list is replaced rather than changed in place, so the StateFlow gets a new value.
        // The index is looked up in the current list, which holds the job because it was just
        // found there by the same id.
        val updatedJobs = _jobs.value.toMutableList()
        val index = updatedJobs.indexOfFirst { it.id == job.id }
        updatedJobs[index] = job
        _jobs.value = updatedJobs
        // The selection gets the same new object as the list entry, so both flows agree.
        _selectedJob.value = job

        Log.d("TimeTrackerViewModel", "Clock In - Status: ${job.debugStatus()}")
        Log.d("TimeTrackerViewModel", "Clock In - Test: ${job.testPrimaryStatus()}")

        // saveData runs on IO and serializes the list as it is when its coroutine runs.
        saveData()

        // Sync immediately if online
        if (_isOnline.value) {
            viewModelScope.launch {
                syncJob(job)
            }
        }
    }

    /**
     * Ends work. It is refused when not clocked in or while on lunch, so a lunch break must be
     * closed before the work it belongs to.
     */
    fun clockOut() {
        val currentJob = _selectedJob.value
        if (currentJob == null) {
            showAlert("Please select a job first")
            return
        }

        val job = _jobs.value.find { it.id == currentJob.id } ?: run {
            showAlert("Job not found")
            return
        }

        if (!job.isActive()) {
            showAlert("Cannot clock out - not currently clocked in")
            return
        }

        // Check if on lunch
        if (job.isOnLunch()) {
            showAlert("Cannot clock out while on lunch. End lunch first.")
            return
        }

        val updatedJob = job.copy(
            clockOutTime = Date(),
            lastModified = Date()
        )

        // Mark for sync
        updatedJob.markForSync()

        val updatedJobs = _jobs.value.toMutableList()
        val index = updatedJobs.indexOfFirst { it.id == updatedJob.id }
        updatedJobs[index] = updatedJob
        _jobs.value = updatedJobs
        _selectedJob.value = updatedJob

        Log.d("TimeTrackerViewModel", "Clock Out - Status: ${updatedJob.debugStatus()}")

        saveData()

        // Sync immediately if online
        if (_isOnline.value) {
            viewModelScope.launch {
                syncJob(updatedJob)
            }
        }
    }

    /**
     * Starts lunch. Only an open lunch blocks it; the job does not have to be clocked in. A
     * running drive is ended at the same time, as in clockIn.
     */
    fun startLunch() {
        val currentJob = _selectedJob.value
        if (currentJob == null) {
            showAlert("Please select a job first")
            return
        }

        val job = _jobs.value.find { it.id == currentJob.id } ?: run {
            showAlert("Job not found")
            return
        }
        
        if (job.isOnLunch()) {
            showAlert("Already on lunch break")
            return
        }

        val lunchJob = job.copy(
            lunchStartTime = Date(),
            lastModified = Date()
        )

        // If currently driving, end the drive session
        val updatedJob = if (lunchJob.isDriving()) {
            lunchJob.copy(
                driveEndTime = Date(),
                lastModified = Date()
            )
        } else {
            lunchJob
        }

        // Mark for sync
        updatedJob.markForSync()

        val updatedJobs = _jobs.value.toMutableList()
        val index = updatedJobs.indexOfFirst { it.id == updatedJob.id }
        updatedJobs[index] = updatedJob
        _jobs.value = updatedJobs
        _selectedJob.value = updatedJob

        Log.d("TimeTrackerViewModel", "Start Lunch - Status: ${updatedJob.debugStatus()}")

        saveData()

        // Sync immediately if online
        if (_isOnline.value) {
            viewModelScope.launch {
                syncJob(updatedJob)
            }
        }
    }

    /**
     * Ends lunch. The only check is that a lunch is running.
     */
    fun endLunch() {
        val currentJob = _selectedJob.value
        if (currentJob == null) {
            showAlert("Please select a job first")
            return
        }

        val job = _jobs.value.find { it.id == currentJob.id } ?: run {
            showAlert("Job not found")
            return
        }
        
        if (!job.isOnLunch()) {
            showAlert("Cannot end lunch - not currently on lunch break")
            return
        }

        val updatedJob = job.copy(
            lunchEndTime = Date(),
            lastModified = Date()
        )

        // Mark for sync
        updatedJob.markForSync()

        val updatedJobs = _jobs.value.toMutableList()
        val index = updatedJobs.indexOfFirst { it.id == updatedJob.id }
        updatedJobs[index] = updatedJob
        _jobs.value = updatedJobs
        _selectedJob.value = updatedJob

        Log.d("TimeTrackerViewModel", "End Lunch - Status: ${updatedJob.debugStatus()}")

        saveData()

        // Sync immediately if online
        if (_isOnline.value) {
            viewModelScope.launch {
                syncJob(updatedJob)
            }
        }
    }

    /**
     * Starts a drive. It is refused while a drive is running or while clocked in, so work must be
     * clocked out first.
     */
    fun startDriving() {
        val currentJob = _selectedJob.value
        if (currentJob == null) {
            showAlert("Please select a job first")
            return
        }

        val job = _jobs.value.find { it.id == currentJob.id } ?: run {
            showAlert("Job not found")
            return
        }

        if (job.isDriving()) {
            showAlert("Already driving")
            return
        }

        if (job.isActive()) {
            showAlert("Cannot start driving while clocked in to work. Clock out first.")
            return
        }

        val updatedJob = job.copy(
            driveStartTime = Date(),
            lastModified = Date()
        )

        // Mark for sync
        updatedJob.markForSync()

        val updatedJobs = _jobs.value.toMutableList()
        val index = updatedJobs.indexOfFirst { it.id == updatedJob.id }
        updatedJobs[index] = updatedJob
        _jobs.value = updatedJobs
        _selectedJob.value = updatedJob

        Log.d("TimeTrackerViewModel", "Start Driving - Status: ${updatedJob.debugStatus()}")

        saveData()

        // Sync immediately if online
        if (_isOnline.value) {
            viewModelScope.launch {
                syncJob(updatedJob)
            }
        }
    }

    /**
     * Ends a running drive and is refused when none is running.
     */
    fun endDriving() {
        val currentJob = _selectedJob.value
        if (currentJob == null) {
            showAlert("Please select a job first")
            return
        }

        val job = _jobs.value.find { it.id == currentJob.id } ?: run {
            showAlert("Job not found")
            return
        }

        if (!job.isDriving()) {
            showAlert("Cannot end driving - not currently driving")
            return
        }

        val updatedJob = job.copy(
            driveEndTime = Date(),
            lastModified = Date()
        )

        // Mark for sync
        updatedJob.markForSync()

        val updatedJobs = _jobs.value.toMutableList()
        val index = updatedJobs.indexOfFirst { it.id == updatedJob.id }
        updatedJobs[index] = updatedJob
        _jobs.value = updatedJobs
        _selectedJob.value = updatedJob

        Log.d("TimeTrackerViewModel", "End Driving - Status: ${updatedJob.debugStatus()}")

        saveData()

        // Sync immediately if online
        if (_isOnline.value) {
            viewModelScope.launch {
                syncJob(updatedJob)
            }
        }
    }

    /**
     * The toggles read the list copy of the selection, so the branch is chosen on the latest
     * stamps. With nothing selected the check is false, the start action runs, and that action
     * shows the "select a job" alert.
     */
    fun toggleClockIn() {
        if (currentListJob()?.isActive() == true) clockOut() else clockIn()
    }

    fun toggleDrive() {
        if (currentListJob()?.isDriving() == true) endDriving() else startDriving()
    }

    fun toggleLunch() {
        if (currentListJob()?.isOnLunch() == true) endLunch() else startLunch()
    }

    /**
     * Only opens the edit sheet; the change itself arrives through editTimestamp.
     */
    fun initiateStampEdit() {
        if (_selectedJob.value == null) return showAlert("Please select a job first")
        _showingTimestampEditSheet.value = true
    }

    /**
     * Ends everything that is open on the job. The conditions are read from the unchanged job,
     * while the end times are set on its copy.
     */
    fun markJobDone() {
        val job = currentListJob() ?: return showAlert("Please select a job first")
        if (!job.isOnLunch() && !job.isDriving() && !job.isActive()) {
            return showAlert("Nothing is running on this job")
        }

        // Lunch, drive and work that are still open all end at the same moment, in one change
        val now = Date()
        // copy makes a new object, so setting fields below does not touch the entry still in the
        // list. Example: on lunch and clocked in, lunchEndTime and clockOutTime both get the same
        // now, and a drive that already ended keeps its end time.
        val updatedJob = job.copy(lastModified = now)
        if (job.isOnLunch()) updatedJob.lunchEndTime = now
        if (job.isDriving()) updatedJob.driveEndTime = now
        if (job.isActive()) updatedJob.clockOutTime = now
        storeChangedJob(updatedJob)
    }

    /**
     * Clears the most recent stamp of the selected job by choosing the type with the latest time.
     * For equal times maxByOrNull keeps the first one, so a tie goes to the type listed earlier by
     * getAvailableTimestamps. Example: clock-in at 08:00 and lunch start at 12:00 clears only the
     * lunch start.
     */
    fun undoLastStamp() {
        val job = currentListJob() ?: return showAlert("Please select a job first")
        val type = getAvailableTimestamps().maxByOrNull { getCurrentTimestamp(it)?.time ?: 0L }
            ?: return showAlert("No stamps to undo")

        val updatedJob = job.copy(lastModified = Date())
        updatedJob.updateTimestamp(type, null)
        storeChangedJob(updatedJob)
    }

    /**
     * Builds a text summary with one line per set stamp, in getAvailableTimestamps order, followed
     * by any durations the entry reports. It shows the text in the alert dialog and prints
     * nothing.
     */
    fun printJobTimes() {
        val job = currentListJob() ?: return showAlert("Please select a job first")
        val lines = mutableListOf(job.customerName)
        getAvailableTimestamps().forEach { type ->
            getCurrentTimestamp(type)?.let { lines += "${type.displayName}: ${formatDate(it)}" }
        }
        job.formattedWorkDuration?.let { lines += "Work: $it" }
        job.formattedDriveDuration?.let { lines += "Drive: $it" }
        job.formattedLunchDuration?.let { lines += "Lunch: $it" }
        job.formattedTotalDuration?.let { lines += "Total: $it" }
        showAlert(lines.joinToString("\n"))
    }

    /** The selected job as it stands in the list now, or null with nothing selected. */
    private fun currentListJob(): TimeEntry? =
        _selectedJob.value?.let { selected -> _jobs.value.find { it.id == selected.id } }

    /** Marks the changed job for sync, puts it in the list and the selection, saves and sends it. */
    private fun storeChangedJob(updatedJob: TimeEntry) {
        updatedJob.markForSync()

        // Same replace-by-index step as the single actions. The job is expected in the list, which
        // callers ensure by reading it through currentListJob.
        val updatedJobs = _jobs.value.toMutableList()
        val index = updatedJobs.indexOfFirst { it.id == updatedJob.id }
        updatedJobs[index] = updatedJob
        _jobs.value = updatedJobs
        _selectedJob.value = updatedJob

        Log.d("TimeTrackerViewModel", "Job changed - Status: ${updatedJob.debugStatus()}")

        saveData()

        // Sync immediately if online
        if (_isOnline.value) {
            viewModelScope.launch {
                syncJob(updatedJob)
            }
        }
    }

    /**
     * Sets one stamp to a chosen time. lastModified is set to now, not to the new stamp time, so
     * the merge compares this edit against server copies by when it was made.
     */
    fun editTimestamp(type: TimestampType, newTime: Date) {
        val currentJob = _selectedJob.value
        if (currentJob == null) {
            showAlert("Please select a job first")
            return
        }

        val job = _jobs.value.find { it.id == currentJob.id } ?: run {
            showAlert("Job not found")
            return
        }

        val updatedJob = job.copy(lastModified = Date())
        updatedJob.updateTimestamp(type, newTime)

        // Mark for sync
        updatedJob.markForSync()

        val updatedJobs = _jobs.value.toMutableList()
        val index = updatedJobs.indexOfFirst { it.id == updatedJob.id }
        updatedJobs[index] = updatedJob
        _jobs.value = updatedJobs
        _selectedJob.value = updatedJob

        Log.d("TimeTrackerViewModel", "Updated ${type.displayName} to $newTime")

        saveData()

        // Sync immediately if online
        if (_isOnline.value) {
            viewModelScope.launch {
                syncJob(updatedJob)
            }
        }
    }

    /**
     * Lists the types whose stamps are set on the selection, in a fixed order. This order is the
     * display order in printJobTimes and the tie-break order in undoLastStamp. It reads the
     * selection snapshot, not the list copy.
     */
    fun getAvailableTimestamps(): List<TimestampType> {
        val job = _selectedJob.value ?: return emptyList()
        val timestamps = mutableListOf<TimestampType>()
        
        if (job.clockInTime != null) timestamps.add(TimestampType.CLOCK_IN)
        if (job.clockOutTime != null) timestamps.add(TimestampType.CLOCK_OUT)
        if (job.lunchStartTime != null) timestamps.add(TimestampType.LUNCH_START)
        if (job.lunchEndTime != null) timestamps.add(TimestampType.LUNCH_END)
        if (job.driveStartTime != null) timestamps.add(TimestampType.DRIVE_START)
        if (job.driveEndTime != null) timestamps.add(TimestampType.DRIVE_END)

        return timestamps
    }

    /**
     * Maps each type to its field on the selection. The when is used as an expression, so a type
     * added to TimestampType must be mapped here before this compiles.
     */
    fun getCurrentTimestamp(type: TimestampType): Date? {
        val job = _selectedJob.value ?: return null
        return when (type) {
            TimestampType.CLOCK_IN -> job.clockInTime
            TimestampType.CLOCK_OUT -> job.clockOutTime
            TimestampType.LUNCH_START -> job.lunchStartTime
            TimestampType.LUNCH_END -> job.lunchEndTime
            TimestampType.DRIVE_START -> job.driveStartTime
            TimestampType.DRIVE_END -> job.driveEndTime
        }
    }

    /**
     * Writes the whole list as JSON under "jobs" with apply(), which queues the disk write, then
     * recounts pending jobs from the list. Errors are only logged.
     */
    private fun saveData() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val jsonString = Gson().toJson(_jobs.value)
                val sharedPref = getApplication<Application>().getSharedPreferences("app_data", Context.MODE_PRIVATE)
                sharedPref.edit()
                    .putString("jobs", jsonString)
                    .apply()
                _pendingSyncCount.value = _jobs.value.count { it.needsSync }
                Log.d("TimeTrackerViewModel", "Data saved: ${_jobs.value.size} jobs, ${_pendingSyncCount.value} pending")
            } catch (e: Exception) {
                Log.e("TimeTrackerViewModel", "Failed to save data", e)
            }
        }
    }

    /**
     * Reads the saved list back. "[]" is used when nothing was saved, and an empty list when Gson
     * returns null. The in-memory list is replaced, but the first job is selected only when
     * nothing is selected yet, so an earlier selection survives.
     */
    private fun loadData() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val sharedPref = getApplication<Application>().getSharedPreferences("app_data", Context.MODE_PRIVATE)
                val jsonString = sharedPref.getString("jobs", "[]")
                // The TypeToken keeps the generic List<TimeEntry> type, which a plain class
                // literal would lose to erasure.
                val type = object : TypeToken<List<TimeEntry>>() {}.type
                val loadedJobs: List<TimeEntry> = Gson().fromJson(jsonString, type) ?: emptyList()
                _jobs.value = loadedJobs
                _pendingSyncCount.value = loadedJobs.count { it.needsSync }
                Log.d("TimeTrackerViewModel", "Data loaded: ${loadedJobs.size} jobs, ${_pendingSyncCount.value} pending")

                if (_selectedJob.value == null && loadedJobs.isNotEmpty()) {
                    _selectedJob.value = loadedJobs.first()
                }
            } catch (e: Exception) {
                Log.e("TimeTrackerViewModel", "Failed to load data", e)
            }
        }
    }

    /**
     * The message is set before the flag, so an observer reacting to showingAlert reads the new
     * text.
     */
    private fun showAlert(message: String) {
        _alertMessage.value = message
        _showingAlert.value = true
    }

    /**
     * Only the flag is reset; the last message stays until the next alert replaces it.
     */
    fun clearAlert() {
        _showingAlert.value = false
    }

    /**
     * Two-way sync. It stops early without a token or when the health check fails. Otherwise it
     * uploads pending jobs, downloads and merges the server list, then records the sync time and
     * the pending count. It suspends on the caller's coroutine; triggerSync is the non-suspending
     * entry point.
     */
    suspend fun performSync() {
        val token = _authToken.value
        if (token == null) {
            Log.e("TimeTrackerViewModel", "No auth token available for sync")
            return
        }
        
        Log.d("TimeTrackerViewModel", "Starting sync process")
        Log.d("TimeTrackerViewModel", "Token available: ${token.isNotEmpty()}")
        Log.d("TimeTrackerViewModel", "Online status: ${_isOnline.value}")
        Log.d("TimeTrackerViewModel", "Total jobs: ${_jobs.value.size}")
        Log.d("TimeTrackerViewModel", "Pending jobs: ${_jobs.value.count { it.needsSync }}")
        
        // isSyncing is reset on both the offline return and the normal end.
        _isSyncing.value = true
        _syncMessage.value = "Syncing data..."

        try {
            // Check connectivity
            val healthResult = repository.healthCheck()
            _isOnline.value = healthResult.isSuccess && healthResult.getOrNull() == true
            Log.d("TimeTrackerViewModel", "Connectivity check result: ${_isOnline.value}")
        } catch (e: Exception) {
            _isOnline.value = false
            Log.e("TimeTrackerViewModel", "Connectivity check failed", e)
        }

        if (!_isOnline.value) {
            Log.w("TimeTrackerViewModel", "Not online, aborting sync")
            _isSyncing.value = false
            _syncMessage.value = "Not online"
            return
        }

        // First, sync pending local changes TO server
        Log.d("TimeTrackerViewModel", "Syncing pending jobs to server...")
        // Uploading first means jobs sent now already carry their server ids when the downloaded
        // list is merged, so they match their server copies by id.
        syncPendingJobs(token)

        // Then, fetch latest data FROM server
        Log.d("TimeTrackerViewModel", "Fetching jobs from server...")
        fetchServerJobs(token)

        _isSyncing.value = false
        _syncMessage.value = "Sync completed"
        _lastSyncDate.value = Date()
        // Recounted after the merge, because the merge can replace pending local jobs with server
        // copies that are not pending.
        _pendingSyncCount.value = _jobs.value.count { it.needsSync }
        Log.d("TimeTrackerViewModel", "Sync completed")
    }

    /**
     * Uploads every job with needsSync in one repository call and pairs results with jobs by
     * position. It relies on one result per job, in the same order. A failed result is only logged
     * and the job is left as it was.
     */
    private suspend fun syncPendingJobs(token: String) {
        val pendingJobs = _jobs.value.filter { it.needsSync }

        if (pendingJobs.isEmpty()) {
            return
        }

        _syncMessage.value = "Uploading ${pendingJobs.size} jobs..."

        // Submit all pending entries
        val results = repository.submitPendingEntries(pendingJobs, token)

        // Update local jobs with server IDs
        results.forEachIndexed { index, result ->
            val pendingJob = pendingJobs[index]
            // Looked up again by id because the list may have changed during the upload. A job
            // deleted meanwhile gives -1 and its result is dropped.
            val localJobIndex = _jobs.value.indexOfFirst { it.id == pendingJob.id }

            if (localJobIndex != -1) {
                result.fold(
                    onSuccess = { response ->
                        if (response.id != null) {
                            // Only a success that carries an id changes the job; a success without
                            // an id leaves it untouched.
                            val updatedJob = syncedCopy(_jobs.value[localJobIndex], pendingJob, response.id)
                            val updatedJobs = _jobs.value.toMutableList()
                            updatedJobs[localJobIndex] = updatedJob
                            _jobs.value = updatedJobs
                        }
                    },
                    onFailure = { error: Throwable ->
                        Log.e("TimeTrackerViewModel", "Failed to sync job ${pendingJob.id}: ${error.message}")
                    }
                )
            }
        }

        // Save updated jobs
        saveData()
    }

    /**
     * Downloads all time entries, converts each one, drops those the repository cannot convert,
     * then merges and saves. An exception before the merge, such as a failed download, is logged
     * and leaves the local list unchanged.
     */
    private suspend fun fetchServerJobs(token: String) {
        try {
            _syncMessage.value = "Downloading server data..."
            val serverResponses = repository.fetchTimeEntries(token)
            val serverJobs = mutableListOf<TimeEntry>()

            // Convert server responses to TimeEntry objects
            for (response in serverResponses) {
                val jobResult = repository.convertToTimeEntry(response)
                if (jobResult != null) {
                    serverJobs.add(jobResult)
                }
            }

            // Merge with local jobs (resolve conflicts)
            mergeServerJobs(serverJobs)

            // Save merged data
            saveData()
        } catch (e: Exception) {
            Log.e("TimeTrackerViewModel", "Failed to fetch server jobs", e)
        }
    }

    /**
     * Without a logged-in user nothing is merged. Server jobs of other users, and jobs whose
     * server id was deleted on this device, are skipped.
     */
    private fun mergeServerJobs(serverJobs: List<TimeEntry>) {
        val currentUser = _currentUser.value ?: return

        // Only consider jobs from the current user that were not deleted here
        val deletedServerIds = getApplication<Application>().getSharedPreferences("app_data", Context.MODE_PRIVATE)
            .getStringSet("deletedServerIds", emptySet())!!
        val userServerJobs = serverJobs.filter { it.userId == currentUser.id && it.serverId?.toString() !in deletedServerIds }

        for (serverJob in userServerJobs) {
            // A local job matches when it has the same server id, or the same customer name with
            // clock-in times less than 300,000 ms (five minutes) apart, a missing clock-in
            // counting as 0. Example: a local 09:00:00 and a server 09:04:00 differ by 240,000 ms
            // and match, while 09:06:00 does not. The first match is used.
            val localJobIndex = _jobs.value.indexOfFirst {
                it.serverId == serverJob.serverId ||
                (it.customerName == serverJob.customerName &&
                 abs((it.clockInTime?.time ?: 0L) - (serverJob.clockInTime?.time ?: 0L)) < 300000)
            }

            if (localJobIndex == -1) {
                // New job from server, add it
                val updatedJob = serverJob.copy(isSynced = true, needsSync = false)
                _jobs.value = _jobs.value + updatedJob
            } else {
                // Job exists locally, use newer version
                val localJob = _jobs.value[localJobIndex]

                // The server copy replaces the local one only when its lastModified is strictly
                // later. With equal times or a newer local edit, the local job and its pending
                // state are kept.
                if (serverJob.lastModified > localJob.lastModified) {
                    // Server version is newer, use it
                    val updatedJob = serverJob.copy(isSynced = true, needsSync = false)
                    val updatedJobs = _jobs.value.toMutableList()
                    updatedJobs[localJobIndex] = updatedJob
                    _jobs.value = updatedJobs
                }
            }
        }
    }
    
    /**
     * Uploads one job right after a local change. It repeats the health check so a stale online
     * flag does not send the request. After success it writes the server id into the list copy
     * found by id and saves. Failures are only logged and leave the list as it was.
     */
    private suspend fun syncJob(job: TimeEntry) {
        val token = _authToken.value
        if (token == null) {
            Log.e("TimeTrackerViewModel", "No auth token available for sync")
            return
        }
        
        // Check if we're online first
        try {
            val healthResult = repository.healthCheck()
            _isOnline.value = healthResult.isSuccess && healthResult.getOrNull() == true
        } catch (e: Exception) {
            _isOnline.value = false
            Log.e("TimeTrackerViewModel", "Connectivity check failed", e)
        }

        if (!_isOnline.value) {
            Log.w("TimeTrackerViewModel", "Not online, skipping sync for job: ${job.id}")
            return
        }
        
        try {
            Log.d("TimeTrackerViewModel", "Syncing job: ${job.id}, serverId: ${job.serverId}")
            
            val response = repository.submitTimeEntry(job, token)
            
            // Update local job with server ID
            val index = _jobs.value.indexOfFirst { it.id == job.id }
            if (index != -1 && response.id != null) {
                Log.d("TimeTrackerViewModel", "Job synced successfully: ${job.id} -> serverId: ${response.id}")
                
                // Goes through syncedCopy because the user may have changed the job while the
                // request was in flight.
                val updatedJob = syncedCopy(_jobs.value[index], job, response.id)
                val updatedJobs = _jobs.value.toMutableList()
                updatedJobs[index] = updatedJob
                _jobs.value = updatedJobs
                saveData()
            } else {
                Log.e("TimeTrackerViewModel", "Failed to find job or get serverId for: ${job.id}")
            }
        } catch (e: Exception) {
            Log.e("TimeTrackerViewModel", "Failed to sync job", e)
        }
    }

    /** The list copy with its server id. A change made while [sent] was uploading stays pending. */
    private fun syncedCopy(localJob: TimeEntry, sent: TimeEntry, serverId: Int): TimeEntry {
        // "Unchanged" means the list copy still has the lastModified of the copy that was sent.
        // Example: sent at T1 and still T1 gives isSynced true and needsSync false. If it was
        // edited to T2 during the upload, the list copy keeps its own flags and only serverId is
        // set.
        val unchanged = localJob.lastModified == sent.lastModified
        return localJob.copy(
            serverId = serverId,
            isSynced = unchanged || localJob.isSynced,
            needsSync = !unchanged && localJob.needsSync
        )
    }

    /**
     * Download only, used after login and a restored login. Without a token it does nothing, and
     * it skips the health check that performSync makes.
     */
    private fun loadTimeEntries() {
        val token = _authToken.value ?: return
        viewModelScope.launch {
            fetchServerJobs(token)
        }
    }

    /**
     * Builds CSV for every job in the list: one header line, then one row per job with the 13
     * header columns in the same order. Text fields go through csvField, and dates use formatDate,
     * whose pattern has no comma. A missing clock-in reads "N/A"; a missing clock-out or work
     * duration reads "Active".
     */
    fun exportData(): String {
        val csvBuilder = StringBuilder()
        csvBuilder.append("Technician,Username,Customer,Clock In,Clock Out,Work Duration,Drive Start,Drive End,Drive Duration,Lunch Start,Lunch End,Lunch Duration,Total Duration\n")

        _jobs.value.forEach { job ->
            val clockIn = job.clockInTime?.let { formatDate(it) } ?: "N/A"
            val workDuration = job.formattedWorkDuration ?: "Active"
            val clockOut = job.clockOutTime?.let { formatDate(it) } ?: "Active"
            // Every row gets the logged-in user's username, not a value stored in the job.
            val username = _currentUser.value?.username ?: ""
            val driveStart = job.driveStartTime?.let { formatDate(it) } ?: ""
            val driveEnd = job.driveEndTime?.let { formatDate(it) } ?: ""
            val driveDuration = job.formattedDriveDuration ?: ""
            val lunchStart = job.lunchStartTime?.let { formatDate(it) } ?: ""
            val lunchEnd = job.lunchEndTime?.let { formatDate(it) } ?: ""
            val lunchDuration = job.formattedLunchDuration ?: ""
            val totalDuration = job.formattedTotalDuration ?: ""

            csvBuilder.append("${csvField(job.technicianName)},${csvField(username)},${csvField(job.customerName)},$clockIn,$clockOut,$workDuration,$driveStart,$driveEnd,$driveDuration,$lunchStart,$lunchEnd,$lunchDuration,$totalDuration\n")
        }

        return csvBuilder.toString()
    }

    /**
     * Example: North, "West" becomes "North, ""West""" while North stays as it is.
     */
    private fun csvField(value: String): String {
        // A field with a comma, quote or line break is quoted, with its quotes doubled.
        return if (value.any { it in ",\"\r\n" }) "\"${value.replace("\"", "\"\"")}\"" else value
    }

    /**
     * SimpleDateFormat keeps mutable state while formatting, so a fresh instance per call means
     * none is shared. The pattern puts the month first and uses the 24-hour clock.
     */
    private fun formatDate(date: Date): String {
        val formatter = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault())
        return formatter.format(date)
    }

    // State setters for UI
    fun setNewCustomerName(name: String) {
        _newCustomerName.value = name
    }

    fun setShowingNewJobSheet(show: Boolean) {
        _showingNewJobSheet.value = show
    }

    fun setShowingTimestampEditSheet(show: Boolean) {
        _showingTimestampEditSheet.value = show
    }

    /**
     * The next health check in checkConnectivity, performSync or syncJob overwrites this value.
     */
    fun updateOnlineStatus(isOnline: Boolean) {
        _isOnline.value = isOnline
    }

    // State flows
    private val _jobs = MutableStateFlow<List<TimeEntry>>(emptyList())
    val jobs: StateFlow<List<TimeEntry>> = _jobs.asStateFlow()

    /**
     * A copy of the selected job. It is the same object as its list entry after each change made
     * here, but can be older after selectJob; currentListJob resolves it against the list.
     */
    private val _selectedJob = MutableStateFlow<TimeEntry?>(null)
    val selectedJob: StateFlow<TimeEntry?> = _selectedJob.asStateFlow()

    private val _showingAlert = MutableStateFlow(false)
    val showingAlert: StateFlow<Boolean> = _showingAlert.asStateFlow()

    private val _alertMessage = MutableStateFlow("")
    val alertMessage: StateFlow<String> = _alertMessage.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _syncMessage = MutableStateFlow("")
    val syncMessage: StateFlow<String> = _syncMessage.asStateFlow()

    /**
     * Derived from the list. saveData, loadData and performSync recompute it, and logout sets it
     * to 0.
     */
    private val _pendingSyncCount = MutableStateFlow(0)
    val pendingSyncCount: StateFlow<Int> = _pendingSyncCount.asStateFlow()

    private val _lastSyncDate = MutableStateFlow<Date?>(null)
    val lastSyncDate: StateFlow<Date?> = _lastSyncDate.asStateFlow()

    private val _showingNewJobSheet = MutableStateFlow(false)
    val showingNewJobSheet: StateFlow<Boolean> = _showingNewJobSheet.asStateFlow()

    private val _showingTimestampEditSheet = MutableStateFlow(false)
    val showingTimestampEditSheet: StateFlow<Boolean> = _showingTimestampEditSheet.asStateFlow()

    private val _newCustomerName = MutableStateFlow("")
    val newCustomerName: StateFlow<String> = _newCustomerName.asStateFlow()

    private val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()

    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    /**
     * Null means logged out: performSync and syncJob return at once, and loadTimeEntries does
     * nothing.
     */
    private val _authToken = MutableStateFlow<String?>(null)
    val authToken: StateFlow<String?> = _authToken.asStateFlow()

    /**
     * Starts false until the first health check answers, so a job created or changed right after
     * start is saved but not sent at once.
     */
    private val _isOnline = MutableStateFlow(false)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    // Initialize once all state flows exist
    init {
        // The three start-up calls each launch their own coroutine and do not wait for one
        // another, so the saved list, the restored login and the online flag can arrive in any
        // order.
        checkExistingAuth()
        loadData()
        checkConnectivity()
    }
}
