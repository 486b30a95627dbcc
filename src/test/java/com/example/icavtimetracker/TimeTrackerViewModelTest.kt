/*
 * Tests TimeTrackerViewModel without UI against the shared server. It covers state kept across a
 * new instance, the alert when the server is unreachable, two instances syncing one job, and the
 * job list queries. All view models here use the one Robolectric Application. So they share the
 * app_data and auth preference files, which the restart and sync tests rely on.
 */
package com.example.icavtimetracker

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.icavtimetracker.data.TimeEntry
import com.example.icavtimetracker.repository.TimeTrackerRepository
import com.example.icavtimetracker.viewmodel.TimeTrackerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's jobs that outlive one screen: restart, sync between devices, job lists. */
@RunWith(RobolectricTestRunner::class)
class TimeTrackerViewModelTest {
    @get:Rule
    val server = StandInServer

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Waits for online as well as signed in, so a test that then goes offline starts from a
     * connected view model.
     */
    private fun signedIn(username: String, password: String) = TimeTrackerViewModel(app).apply {
        login(username, password)
        waitFor { isAuthenticated.value && isOnline.value }
    }

    /**
     * single throws if no job, or more than one, has this name.
     */
    private fun TimeTrackerViewModel.job(name: String) = jobs.value.single { it.customerName == name }

    @Test
    fun `after a restart a new view model is still signed in and has the saved jobs`() {
        val vm = signedIn("alice", "alice123")
        // Going offline leaves the new job unsynced, so one sync is still pending after the
        // restart.
        vm.updateOnlineStatus(false)
        vm.createNewJob("Restart Co")
        vm.clockIn()
        // Waits until the job is written to preferences, since a second view model built earlier
        // would load the old list.
        waitFor { app.getSharedPreferences("app_data", 0).getString("jobs", "")!!.contains("Restart Co") }

        val restarted = TimeTrackerViewModel(app)
        waitFor { restarted.isAuthenticated.value && restarted.jobs.value.any { it.customerName == "Restart Co" } }
        assertEquals("alice", restarted.currentUser.value?.username)
        assertEquals(1, restarted.pendingSyncCount.value)
    }

    @Test
    fun `signing in with the server unreachable shows its alert`() {
        // Nothing listens on port 1, and StandInServer.before restores the real URL for the next
        // test.
        TimeTrackerRepository.baseUrl = "http://localhost:1/"
        val vm = TimeTrackerViewModel(app)
        vm.login("alice", "alice123")
        waitFor { vm.showingAlert.value }
        assertEquals("Cannot reach the server at http://localhost:1/", vm.alertMessage.value)
        assertFalse(vm.isAuthenticated.value)
    }

    @Test
    fun `sync uploads pending jobs and takes the newer server copy from another device`() {
        val phone = signedIn("bob", "bob123")
        phone.updateOnlineStatus(false)
        phone.createNewJob("Sync Co")
        phone.clockIn()
        waitFor { phone.pendingSyncCount.value == 1 }
        phone.triggerSync()
        waitFor { phone.lastSyncDate.value != null }
        val serverId = phone.job("Sync Co").serverId!!
        assertEquals(0, phone.pendingSyncCount.value)

        // A fresh install signs in, gets the job from the server and clocks out of it
        listOf("app_data", "auth").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        val tablet = signedIn("bob", "bob123")
        waitFor { tablet.jobs.value.any { it.serverId == serverId } }
        tablet.selectJob(tablet.job("Sync Co"))
        tablet.clockOut()
        // needsSync false means the tablet's clock-out reached the server.
        waitFor { tablet.job("Sync Co").let { it.clockOutTime != null && !it.needsSync } }

        phone.triggerSync()
        waitFor { phone.job("Sync Co").clockOutTime != null }
        // The serverId is unchanged, so the phone updated its job rather than adding a second
        // copy.
        assertEquals(serverId, phone.job("Sync Co").serverId)
    }

    @Test
    fun `today, active and completed jobs answer from the jobs list`() {
        val vm = signedIn("alice", "alice123")
        vm.createNewJob("Lunch Only")
        vm.startLunch()
        vm.endLunch()
        vm.createNewJob("Working")
        vm.clockIn()
        vm.createNewJob("Finished")
        vm.startDriving()
        vm.endDriving()
        vm.createNewJob("Untouched")

        val mine = setOf("Lunch Only", "Working", "Finished", "Untouched")
        // Only this test's names are kept, since the signed-in user may have other jobs on the
        // server.
        val names = { jobs: List<TimeEntry> -> jobs.map { it.customerName }.filter { it in mine }.toSet() }
        // Untouched appears in none of the lists, and Lunch Only counts for today without being
        // active or completed.
        assertEquals(setOf("Lunch Only", "Working", "Finished"), names(vm.getTodayJobs()))
        assertEquals(setOf("Working"), names(vm.getActiveJobs()))
        assertEquals(setOf("Finished"), names(vm.getCompletedJobs()))
    }
}
