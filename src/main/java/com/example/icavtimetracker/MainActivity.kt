/*
 * Hosts the Compose UI and picks one of two screens from a single observed flag; both screens get
 * the same view model, so signing in or out on either one switches the screen without any
 * navigation code.
 */
package com.example.icavtimetracker

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.example.icavtimetracker.ui.screens.LoginScreen
import com.example.icavtimetracker.ui.screens.MainScreen
import com.example.icavtimetracker.viewmodel.TimeTrackerViewModel

/**
 * Shows the sign-in screen until the view model is signed in, then the main screen.
 */
class MainActivity : ComponentActivity() {

    /**
     * Activity-scoped, so it outlives rotation; the tests reach this same instance through
     * ViewModelProvider on the activity.
     */
    private val viewModel: TimeTrackerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Each new value of isAuthenticated recomposes this block and swaps the
                    // screen.
                    val isAuthenticated by viewModel.isAuthenticated.collectAsState()
                    if (isAuthenticated) MainScreen(viewModel) else LoginScreen(viewModel)
                }
            }
        }
    }
}
