/*
 * Runs the Python server script as one child process shared by every test. It also supplies
 * helpers that pump the Robolectric main looper or the Compose clock until a condition holds. The
 * lazy url starts the process on the first before() call. Every later before() only re-points
 * TimeTrackerRepository and resets the view model factory.
 */
package com.example.icavtimetracker

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.icavtimetracker.repository.TimeTrackerRepository
import java.io.File
import java.net.ServerSocket
import java.net.URL
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the server stand-in (stubs/server.py) once per test run on a free port, and points
 * the app's repository at it before each test.
 */
object StandInServer : ExternalResource() {
    private val url: String by lazy {
        // Port 0 asks the OS for a free port, and the socket is closed at once so the script can
        // bind that port.
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server.py", "$port")
            .redirectErrorStream(true)
            .redirectOutput(File("target/stand-in-server.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val url = "http://localhost:$port/"
        // Blocks until the health endpoint answers, so no test sends a request before the server
        // listens; it gives up after waitFor's ten seconds.
        waitFor { runCatching { URL(url + "api/health").openStream().close() }.isSuccess }
        url
    }

    override fun before() {
        TimeTrackerRepository.baseUrl = url
        // AndroidViewModelFactory keeps the first Application it saw in a static; each Robolectric
        // test has its own, so the view model would get the earlier test's preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

/** Runs the main looper until [condition] holds, for at most ten seconds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in 10 s")
        // Only the main thread may idle the main looper; on any other thread the loop just sleeps
        // and checks again.
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * onAllNodesWithText does not throw when zero or several nodes match while waiting, and substring
 * allows partial matches.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.signIn(username: String, password: String) {
    onNodeWithText("Username").performTextInput(username)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Sign In").performClick()
}
