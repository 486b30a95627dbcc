package com.example.icavtimetracker.data

/**
 * The signed-in technician as the server describes them.
 */
data class User(
    val id: Int,
    val username: String,
    val displayName: String
)
