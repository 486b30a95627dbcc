/*
 * Collects a username and password and hands them to the view model's login. The result comes back
 * through view model state, either as the flag MainActivity watches or as the shared alert drawn
 * below the form.
 */
package com.example.icavtimetracker.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.icavtimetracker.viewmodel.TimeTrackerViewModel

/**
 * Sign-in form; the server checks the fields, and its answer shows in the alert.
 */
@Composable
fun LoginScreen(viewModel: TimeTrackerViewModel) {
    // rememberSaveable keeps the typed values across rotation and activity recreation.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // DarkBlue comes from MainScreen.kt in the same package.
        Text("Time Tracker", style = MaterialTheme.typography.headlineMedium, color = DarkBlue)
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The transformation only masks what is drawn; the password value itself stays plain text.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        Button(onClick = { viewModel.login(username.trim(), password) }, modifier = Modifier.fillMaxWidth()) {
            Text("Sign In")
        }
    }
    // Placed outside the Column so the dialog takes no part in the form's layout.
    ViewModelAlert(viewModel)
}
