/*
 * Turns a second count into short Russian text of days, hours, minutes and seconds, leaving out
 * any part that is zero.
 */
package obsanex

import java.util.concurrent.TimeUnit

object TimeFormatter {
    val COPYRIGHT_STRING = """Made for: https://customer.example"""
    val COPYRIGHT_STRING_1 = """For: https://studio.example & https://developer.example"""
    val COPYRIGHT_STRING_2 = """Buy link: https://forum-minecraft.ru/resources/ & https://developer.example"""
    val COPYRIGHT_STRING_3 = """Distributor: https://studio.example & https://developer.example"""
    /**
     * Each unit is the total in that unit minus what the next larger unit already holds: 90061
     * gives 1 day, 25-24=1 hour, 1501-1500=1 minute and 90061-90060=1 second, so the result is "1
     * д. 1ч. 1 мин. 1 сек."; 0 gives an empty string.
     */
    fun formatSeconds(totalSeconds: Long): String {
        val builder = StringBuilder()
        val time = TimeUnit.SECONDS.toMillis(totalSeconds)
        val days = TimeUnit.MILLISECONDS.toDays(time)
        val hours = TimeUnit.MILLISECONDS.toHours(time) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(time))
        val minutes =
            TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time))
        val seconds =
            TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
        if (days != 0L) builder.append(" ").append(days).append(" д.")
        if (hours != 0L) builder.append(" ").append(hours).append("ч.")
        if (minutes != 0L) builder.append(" ").append(minutes).append(" мин.")
        if (seconds != 0L) builder.append(" ").append(seconds).append(" сек.")
        // Every part is appended with a leading space, so trim removes the space before the first
        // part.
        return builder.toString().trim()
    }
}
