/*
 * Models one job's six stamps and derives from them its running states, durations and status
 * label. The is* checks count a stamp pair as running when only its start is set, while the
 * duration getters need both ends of a pair and go through span and formatMillis. updateTimestamp
 * and markForSync change the stamps and sync flags in place on the instance they are called on.
 */
package com.example.icavtimetracker.data

import java.util.Date
import java.util.UUID

/**
 * One customer job of a technician with its work, lunch and drive stamps. The stamps and the
 * sync flags are vars because the view model sets them on a fresh copy() before storing it.
 * Every parameter has a default, so Gson builds it through the no-argument constructor.
 */
data class TimeEntry(
    val id: String = UUID.randomUUID().toString(),
    val serverId: Int? = null,
    val userId: Int = 0,
    val technicianName: String = "",
    val customerName: String = "",
    var clockInTime: Date? = null,
    var clockOutTime: Date? = null,
    var lunchStartTime: Date? = null,
    var lunchEndTime: Date? = null,
    var driveStartTime: Date? = null,
    var driveEndTime: Date? = null,
    val lastModified: Date = Date(),
    var isSynced: Boolean = false,
    var needsSync: Boolean = false
) {
    fun isActive(): Boolean = clockInTime != null && clockOutTime == null

    fun isDriving(): Boolean = driveStartTime != null && driveEndTime == null

    fun isOnLunch(): Boolean = lunchStartTime != null && lunchEndTime == null

    /** Work or driving still running; a lunch break alone is not active time. */
    val hasActiveTime: Boolean
        get() = isActive() || isDriving()

    /**
     * Sets the two flags to opposite values: waiting to be sent and not synced.
     */
    fun markForSync() {
        needsSync = true
        isSynced = false
    }

    /**
     * A null time clears the stamp; clearing an end stamp makes that pair count as running again
     * in isActive, isDriving or isOnLunch.
     */
    fun updateTimestamp(type: TimestampType, time: Date?) {
        when (type) {
            TimestampType.CLOCK_IN -> clockInTime = time
            TimestampType.CLOCK_OUT -> clockOutTime = time
            TimestampType.LUNCH_START -> lunchStartTime = time
            TimestampType.LUNCH_END -> lunchEndTime = time
            TimestampType.DRIVE_START -> driveStartTime = time
            TimestampType.DRIVE_END -> driveEndTime = time
        }
    }

    /**
     * Null while lunch is open, so an unfinished break is not subtracted from work.
     */
    private val lunchMillis: Long?
        get() = span(lunchStartTime, lunchEndTime)

    /** Clocked-in time less a finished lunch; null until clocked out. */
    private val workMillis: Long?
        get() = span(clockInTime, clockOutTime)?.let { maxOf(0L, it - (lunchMillis ?: 0L)) }

    private val driveMillis: Long?
        get() = span(driveStartTime, driveEndTime)

    val formattedWorkDuration: String?
        get() = workMillis?.let(::formatMillis)

    val formattedDriveDuration: String?
        get() = driveMillis?.let(::formatMillis)

    val formattedLunchDuration: String?
        get() = lunchMillis?.let(::formatMillis)

    /** Work plus drive, from whichever of the two is finished; null when neither is. */
    val formattedTotalDuration: String?
        get() = if (workMillis == null && driveMillis == null) null
        else formatMillis((workMillis ?: 0L) + (driveMillis ?: 0L))

    /** The one state the job is in now, most specific first. */
    fun testPrimaryStatus(): String = when {
        // Lunch is checked first, so a job that is clocked in and on lunch reads On Lunch.
        isOnLunch() -> "On Lunch"
        isDriving() -> "Driving"
        isActive() -> "Clocked In"
        // A finished drive alone, with no clock-in, also counts as Completed.
        clockOutTime != null || driveEndTime != null -> "Completed"
        else -> "Not Started"
    }

    fun debugStatus(): String =
        "active=${isActive()} driving=${isDriving()} lunch=${isOnLunch()} needsSync=$needsSync serverId=$serverId"

    private fun span(start: Date?, end: Date?): Long? =
        if (start != null && end != null) end.time - start.time else null

    /**
     * Integer division drops partial minutes and hours are not capped at 24: 89,999 ms is 1
     * minute, giving 0h 1m, and 1,500 minutes gives 25h 0m.
     */
    private fun formatMillis(millis: Long): String {
        val minutes = millis / 60000
        return "${minutes / 60}h ${minutes % 60}m"
    }
}
