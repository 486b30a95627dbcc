/*
 * Wraps the server's JSON HTTP API for the view model: a Retrofit interface describes the
 * endpoints, and TimeTrackerRepository turns local TimeEntry jobs into ServerTimeEntry bodies with
 * epoch-millisecond stamps and back. Sign-in returns Result values, while entry calls throw on
 * failure; only submitPendingEntries folds failures into per-entry results. A token set through
 * setAuthToken is used for any call handed an empty one.
 */
package com.example.icavtimetracker.repository

import com.example.icavtimetracker.data.TimeEntry
import com.example.icavtimetracker.data.User
import com.google.gson.Gson
import java.io.IOException
import java.util.Date
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * A job as the server stores it: id is the server's, stamps are epoch milliseconds. The same
 * shape is sent when a job is submitted.
 */
data class ServerTimeEntry(
    val id: Int? = null,
    val userId: Int? = null,
    val technicianName: String? = null,
    val customerName: String? = null,
    val clockInTime: Long? = null,
    val clockOutTime: Long? = null,
    val lunchStartTime: Long? = null,
    val lunchEndTime: Long? = null,
    val driveStartTime: Long? = null,
    val driveEndTime: Long? = null,
    val lastModified: Long? = null
)

data class LoginRequest(val username: String, val password: String)

/**
 * Both fields are nullable because Gson leaves a missing JSON field null; login treats a body
 * lacking either one as a failure.
 */
data class LoginResponse(val token: String?, val user: User?)

interface TimeTrackerApi {
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @GET("api/health")
    suspend fun health(): Response<ResponseBody>

    /**
     * These calls return the body type rather than Response, so Retrofit throws HttpException on a
     * non-2xx status and callers see errors as exceptions.
     */
    @GET("api/entries")
    suspend fun entries(@Header("Authorization") auth: String): List<ServerTimeEntry>

    @POST("api/entries")
    suspend fun create(@Header("Authorization") auth: String, @Body entry: ServerTimeEntry): ServerTimeEntry

    @PUT("api/entries/{id}")
    suspend fun update(@Header("Authorization") auth: String, @Path("id") id: Int, @Body entry: ServerTimeEntry): ServerTimeEntry
}

/**
 * Talks JSON over HTTP to the company's server at [baseUrl].
 */
class TimeTrackerRepository {

    companion object {
        /** The server's address; runs and tests point it at the stand-in in stubs/. */
        var baseUrl = "http://localhost:8080/"
    }

    /**
     * Reads baseUrl once, when the repository is built, so changing it later affects only
     * repositories created afterwards; Retrofit rejects a base URL that does not end in a slash.
     */
    private val api: TimeTrackerApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TimeTrackerApi::class.java)

    private var authToken = ""

    /** The token used when a call is given an empty one; empty after sign-out. */
    fun setAuthToken(token: String) {
        authToken = token
    }

    /**
     * An empty argument falls back to the stored token: bearer("") after setAuthToken("abc") gives
     * Bearer abc.
     */
    private fun bearer(token: String) = "Bearer ${token.ifEmpty { authToken }}"

    suspend fun login(username: String, password: String): Result<Pair<String, User>> {
        val response = try {
            api.login(LoginRequest(username, password))
        } catch (e: IOException) {
            return Result.failure(Exception("Cannot reach the server at $baseUrl"))
        }
        val body = response.body()
        if (response.isSuccessful && body?.token != null && body.user != null) {
            return Result.success(body.token to body.user)
        }
        // The error body is read as a JSON object and its error field is used when it is a string;
        // anything else, including a non-JSON body, falls back to the HTTP code. A 200 without
        // token or user has no error body and reports Login failed (HTTP 200).
        val error = response.errorBody()?.string()
            ?.let { runCatching { Gson().fromJson(it, Map::class.java)?.get("error") as? String }.getOrNull() }
        return Result.failure(Exception(error ?: "Login failed (HTTP ${response.code()})"))
    }

    /**
     * Success(false) for a non-2xx reply, failure for an exception such as an unreachable server.
     */
    suspend fun healthCheck(): Result<Boolean> = runCatching { api.health().isSuccessful }

    /** Creates the job on the server, or updates it when it already has a serverId. */
    suspend fun submitTimeEntry(entry: TimeEntry, token: String): ServerTimeEntry {
        // Arguments are positional and must follow ServerTimeEntry's declaration order.
        val body = ServerTimeEntry(
            entry.serverId, entry.userId, entry.technicianName, entry.customerName,
            entry.clockInTime?.time, entry.clockOutTime?.time,
            entry.lunchStartTime?.time, entry.lunchEndTime?.time,
            entry.driveStartTime?.time, entry.driveEndTime?.time,
            entry.lastModified.time
        )
        return if (entry.serverId == null) api.create(bearer(token), body)
        else api.update(bearer(token), entry.serverId, body)
    }

    /** One result per entry, in the entries' order. */
    suspend fun submitPendingEntries(entries: List<TimeEntry>, token: String): List<Result<ServerTimeEntry>> =
        entries.map { runCatching { submitTimeEntry(it, token) } }

    suspend fun fetchTimeEntries(token: String): List<ServerTimeEntry> = api.entries(bearer(token))

    /** Null when the server's record lacks its id, customer or modification time. */
    fun convertToTimeEntry(response: ServerTimeEntry): TimeEntry? {
        // The local id is a fresh random UUID on every call, so converting the same record twice
        // gives entries with different ids; a missing userId becomes 0 and a missing technician an
        // empty string.
        val id = response.id ?: return null
        val customerName = response.customerName ?: return null
        val lastModified = response.lastModified ?: return null
        return TimeEntry(
            serverId = id,
            userId = response.userId ?: 0,
            technicianName = response.technicianName ?: "",
            customerName = customerName,
            clockInTime = response.clockInTime?.let(::Date),
            clockOutTime = response.clockOutTime?.let(::Date),
            lunchStartTime = response.lunchStartTime?.let(::Date),
            lunchEndTime = response.lunchEndTime?.let(::Date),
            driveStartTime = response.driveStartTime?.let(::Date),
            driveEndTime = response.driveEndTime?.let(::Date),
            lastModified = Date(lastModified),
            isSynced = true
        )
    }
}
