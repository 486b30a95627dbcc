/*
 * Checks TimeEntry's duration and status rules and the repository's conversion of server records,
 * without any screen or server call.
 */
package com.example.icavtimetracker

import com.example.icavtimetracker.data.TimeEntry
import com.example.icavtimetracker.repository.ServerTimeEntry
import com.example.icavtimetracker.repository.TimeTrackerRepository
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class DataRulesTest {
    /**
     * Turns a minute count into a Date that many minutes after the epoch, so at(1) is 60,000 ms.
     */
    private fun at(minute: Int) = Date(minute * 60_000L)

    @Test
    fun `work leaves out a finished lunch, the total adds driving, open work has no duration`() {
        val job = TimeEntry(
            clockInTime = at(0), clockOutTime = at(300),
            lunchStartTime = at(120), lunchEndTime = at(150),
            driveStartTime = at(-45), driveEndTime = at(0)
        )
        // Work is 300 minutes less the 30-minute lunch, 270 = 4h 30m; the drive from -45 to 0 adds
        // 45 minutes, for a total of 315 = 5h 15m.
        assertEquals("4h 30m", job.formattedWorkDuration)
        assertEquals("0h 45m", job.formattedDriveDuration)
        assertEquals("5h 15m", job.formattedTotalDuration)
        assertNull(TimeEntry(clockInTime = at(0)).formattedWorkDuration)
    }

    @Test
    fun `a lunch break alone is not active time`() {
        // A started lunch with no clock-in is neither work nor driving, yet the status still reads
        // On Lunch.
        val job = TimeEntry(lunchStartTime = at(0))
        assertFalse(job.hasActiveTime)
        assertEquals("On Lunch", job.testPrimaryStatus())
    }

    @Test
    fun `a server record without id or modification time is not converted`() {
        val repository = TimeTrackerRepository()
        val record = ServerTimeEntry(id = 7, userId = 1, customerName = "Acme", clockInTime = 60_000, lastModified = 120_000)
        assertEquals(at(1), repository.convertToTimeEntry(record)!!.clockInTime)
        assertNull(repository.convertToTimeEntry(record.copy(id = null)))
        assertNull(repository.convertToTimeEntry(record.copy(lastModified = null)))
    }
}
