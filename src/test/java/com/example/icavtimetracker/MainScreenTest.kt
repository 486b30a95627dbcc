/*
 * Drives the signed-in screen through the compose rule the way a user would, then checks both the
 * shown text and the view model's state. Each test starts signed in, and helpers create jobs,
 * click by visible text, and confirm and dismiss alerts. Because lookups go by text, every test
 * uses customer names and labels that are unique on the screen.
 */
package com.example.icavtimetracker

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.icavtimetracker.viewmodel.TimeTrackerViewModel
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The signed-in jobs, run from MainActivity's screens as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule(order = 0)
    val server = StandInServer

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * ViewModelProvider on the activity returns the instance its viewModels() delegate created, so
     * the test reads the same state the screen shows.
     */
    private val viewModel get() = ViewModelProvider(composeRule.activity)[TimeTrackerViewModel::class.java]

    /**
     * single throws when no job or more than one job carries the name.
     */
    private fun job(name: String) = viewModel.jobs.value.single { it.customerName == name }

    private fun click(text: String) = composeRule.onNodeWithText(text).performClick()

    /**
     * Waits for the message, closes it with OK and checks that it is gone, so the next click does
     * not land on a dialog.
     */
    private fun assertAlert(message: String) {
        composeRule.waitForText(message, substring = true)
        click("OK")
        composeRule.onNodeWithText(message, substring = true).assertDoesNotExist()
    }

    private fun newJob(name: String) {
        composeRule.onNodeWithContentDescription("New job").performClick()
        composeRule.onNodeWithText("Customer name").performTextInput(name)
        click("Create")
        // Waiting for the status line confirms the new job exists and is selected before the test
        // goes on.
        composeRule.waitForText("Job: $name (Not Started)")
    }

    @Before
    fun signIn() {
        composeRule.signIn("alice", "alice123")
        // Online appears only in the main screen's status card, so this wait also confirms that
        // sign-in switched screens.
        composeRule.waitForText("Online")
    }

    @Test
    fun `new job sheet refuses a blank name and creates and selects a named job`() {
        composeRule.onNodeWithContentDescription("New job").performClick()
        click("Create")
        assertAlert("Please enter a customer name")
        composeRule.onNodeWithText("Customer name").performTextInput("Acme Plumbing")
        click("Create")
        composeRule.waitForText("Job: Acme Plumbing (Not Started)")
        composeRule.onNodeWithText("Clock In").assertIsDisplayed()
    }

    @Test
    fun `job rows come newest first, a tap selects and delete moves the selection on`() {
        newJob("Older Co")
        newJob("Newer Co")
        val top = { name: String -> composeRule.onNodeWithText(name).getUnclippedBoundsInRoot().top }
        // A smaller top is higher on screen, so the job created later is listed first.
        assertTrue(top("Newer Co") < top("Older Co"))

        click("Older Co")
        composeRule.waitForText("Job: Older Co (Not Started)")
        // Waiting for a serverId makes sure the job reached the server, so the later sync really
        // has a copy it could bring back.
        waitFor { job("Older Co").serverId != null }
        composeRule.onNodeWithContentDescription("Delete Older Co").performClick()
        composeRule.onNodeWithText("Older Co").assertDoesNotExist()
        assertNotNull(viewModel.selectedJob.value)
        assertNotEquals("Older Co", viewModel.selectedJob.value?.customerName)

        // The server still holds the deleted job; a sync must not bring it back
        composeRule.onNodeWithContentDescription("Sync").performClick()
        waitFor { viewModel.lastSyncDate.value != null }
        composeRule.onNodeWithText("Older Co").assertDoesNotExist()
    }

    @Test
    fun `clock, drive and lunch toggles switch by state and keep their rules`() {
        newJob("Toggle Co")
        click("Clock In")
        click("Start Drive")
        // Driving is refused while clocked in, and clocking out is refused while on lunch; each
        // refusal leaves the buttons' state as it was.
        assertAlert("Cannot start driving while clocked in to work. Clock out first.")
        click("Start Lunch")
        click("Clock Out")
        assertAlert("Cannot clock out while on lunch. End lunch first.")
        click("End Lunch")
        click("Clock Out")
        click("Start Drive")
        click("End Drive")

        val job = job("Toggle Co")
        assertNotNull(job.clockOutTime)
        assertNotNull(job.lunchEndTime)
        assertNotNull(job.driveEndTime)
        // Clocked out with a finished drive, the job reads Completed.
        composeRule.onNodeWithText("Job: Toggle Co (Completed)").assertIsDisplayed()
    }

    @Test
    fun `done ends what is open, undo clears the latest stamp, print lists the times`() {
        newJob("Done Co")
        click("Done")
        assertAlert("Nothing is running on this job")
        click("Clock In")
        click("Start Lunch")
        // Done with work and lunch both open stamps both ends; Undo then clears only the
        // clock-out, the later of the two, so the status falls back to Clocked In.
        click("Done")
        composeRule.waitForText("Job: Done Co (Completed)")

        click("Undo")
        composeRule.waitForText("Job: Done Co (Clocked In)")
        assertEquals(null, job("Done Co").clockOutTime)
        assertNotNull(job("Done Co").lunchEndTime)

        click("Print")
        // The printed summary starts with the customer name, followed by the stamp lines.
        assertAlert("Done Co\nClock In: ")
    }

    @Test
    fun `export shares the jobs as CSV text`() {
        newJob("Export, \"Co\"")
        composeRule.onNodeWithContentDescription("Export").performClick()
        val chooser = shadowOf(composeRule.activity).nextStartedActivity
        // The started activity is the chooser; the share intent itself is its EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        // A name with a comma and quotes is written CSV-style, wrapped in quotes with each inner
        // quote doubled.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\nAlice Moreno,alice,\"Export, \"\"Co\"\"\",N/A,Active,Active,"))
    }

    @Test
    fun `stamp edit sheet sets the chosen stamp with the pickers and the 15-minute buttons`() {
        newJob("Edit Co")
        click("Clock In")
        val clockIn = job("Edit Co").clockInTime
        click("Edit Stamp")
        click("Save")
        composeRule.waitUntil { !viewModel.showingTimestampEditSheet.value }
        assertEquals(clockIn, job("Edit Co").clockInTime)

        click("Edit Stamp")
        // After clocking in, the action button reads Clock Out, so this text matches only the
        // sheet's Clock In row.
        click("Clock In")
        click("3")
        click("03")
        click("PM")
        click("+15")
        click("-15")
        // 3:03 PM plus 15 minus 30 gives 2:48 PM, which is hour 14, minute 48 below.
        click("-15")
        click("Save")
        composeRule.waitUntil { !viewModel.showingTimestampEditSheet.value }
        val edited = Calendar.getInstance().apply { time = job("Edit Co").clockInTime!! }
        assertEquals(14, edited.get(Calendar.HOUR_OF_DAY))
        assertEquals(48, edited.get(Calendar.MINUTE))
    }

    @Test
    fun `status shows online, pending count and last sync after Sync`() {
        composeRule.onNodeWithText("Pending sync: 0").assertIsDisplayed()
        composeRule.onNodeWithText("Last sync: Never").assertIsDisplayed()
        composeRule.onNodeWithContentDescription("Sync").performClick()
        // Allows up to 10 seconds for the sync to finish and replace the Never text.
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodesWithText("Last sync: Never").fetchSemanticsNodes().isEmpty()
        }
        composeRule.onNodeWithText("Last sync: ", substring = true).assertIsDisplayed()
    }
}
