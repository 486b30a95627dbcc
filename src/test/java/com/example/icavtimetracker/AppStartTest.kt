/*
 * Starts MainActivity, checks that the sign-in form shows, and saves a picture of the window as a
 * PNG.
 */
package com.example.icavtimetracker

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: MainActivity against the server stand-in, its screen written to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * The lower order is the outer rule, so the server is up before the activity launches and
     * stays up until the activity is torn down.
     */
    @get:Rule(order = 0)
    val server = StandInServer

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun `MainActivity opens on the sign-in screen`() {
        composeRule.onNodeWithText("Sign In").assertIsDisplayed()
        composeRule.onNodeWithText("Username").assertIsDisplayed()

        // NATIVE graphics mode lets Robolectric draw real pixels into the bitmap; the quality
        // value is ignored because PNG is lossless.
        val view = composeRule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png").absoluteFile
        // The target directory must already exist, since outputStream does not create it.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $file")
    }
}
