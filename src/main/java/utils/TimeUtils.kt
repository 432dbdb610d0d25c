package utils

import java.util.Calendar

object TimeUtils {
    /** Milliseconds from now to the next hh:mm: today while it is still ahead, else tomorrow. */
    fun millisUntil(
        desiredHours: Int,
        desiredMinutes: Int = 0,
    ): Long {
        val now = Calendar.getInstance()
        val next = now.clone() as Calendar
        next.set(Calendar.HOUR_OF_DAY, desiredHours)
        next.set(Calendar.MINUTE, desiredMinutes)
        next.set(Calendar.SECOND, 0)
        next.set(Calendar.MILLISECOND, 0)
        // A time equal to now counts as passed, so the result is never zero; at 11:00:00.5, asking
        // for 11 gives tomorrow.
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_MONTH, 1)
        }
        return next.timeInMillis - now.timeInMillis
    }
}
