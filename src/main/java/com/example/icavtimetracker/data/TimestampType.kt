/*
 * Lists the six stamps updateTimestamp can set; displayName is the label the stamp edit rows show.
 */
package com.example.icavtimetracker.data

/**
 * The six stamps a job can hold, with the label the screens show for each.
 */
enum class TimestampType(val displayName: String) {
    CLOCK_IN("Clock In"),
    CLOCK_OUT("Clock Out"),
    LUNCH_START("Lunch Start"),
    LUNCH_END("Lunch End"),
    DRIVE_START("Drive Start"),
    DRIVE_END("Drive End")
}
