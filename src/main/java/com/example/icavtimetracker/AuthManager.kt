/*
 * Persists the session in private SharedPreferences so it survives a restart: saveAuthData writes
 * the token and the user as JSON, the getters read them back, and clearAuthData wipes the whole
 * file.
 */
package com.example.icavtimetracker

import android.content.Context
import com.example.icavtimetracker.data.User
import com.google.gson.Gson

/**
 * Keeps the sign-in (token and user, the user as Gson JSON) in the "auth" preferences, so a
 * restart can restore it.
 */
class AuthManager(context: Context) {

    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    fun saveAuthData(token: String, user: User) {
        prefs.edit()
            .putString("token", token)
            .putString("user", Gson().toJson(user))
            .apply()
    }

    fun clearAuthData() {
        prefs.edit().clear().apply()
    }

    /**
     * Checks only the token key, so a stored token with no user still counts as signed in, and
     * getUser then returns null.
     */
    fun isAuthenticated(): Boolean = prefs.contains("token")

    fun getAuthToken(): String? = prefs.getString("token", null)

    fun getUser(): User? = prefs.getString("user", null)?.let { Gson().fromJson(it, User::class.java) }
}
