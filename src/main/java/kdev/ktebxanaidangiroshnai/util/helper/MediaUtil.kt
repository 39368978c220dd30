package kdev.ktebxanaidangiroshnai.util.helper

object MediaUtil {

        /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     */
    fun milliSecondToTimer(milliSeconds: Long): String {

        // Convert total duration into time
        val hours = (milliSeconds / (1000 * 60 * 60)).toInt()
        // Remainder after whole hours, e.g. 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds,
        // shown as "1:2:05".
        val minutes = (milliSeconds % (1000 * 60 * 60) / (1000 * 60)).toInt()
        val seconds = (milliSeconds % (1000 * 60 * 60) % (1000 * 60) / 1000).toInt()

        var timerString = ""

        if (hours > 0)
            timerString +=  "$hours:"

        timerString += "$minutes:"

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) timerString += "0$seconds"
        else timerString += "" + seconds

        // A string of eight or more characters, only reachable with a large hour count, is
        // replaced by "00:00".
        if (timerString.length >= 8)
            timerString = "00:00"

        return timerString
    }


    fun getProgressPercentage(currentDuration: Long, totalDuration: Long): Int {
        // Works in whole seconds; a totalDuration under 1000 ms gives a divisor of zero, which
        // becomes NaN or infinity before the Int conversion.
        val currSec = (currentDuration / 1000).toInt()
        val totalSec = (totalDuration / 1000).toInt()

        // calculating percentage
        val percentage = currSec / totalSec.toDouble() * 100

        return percentage.toInt()
    }


    /** Function to change progress to timer,
     * @param progress - progressBar's progress
     * @param duration total duration in milliseconds
     * returns current duration in milliseconds
     */
    fun progressToTimer(progress: Int, duration: Int): Int {
        var duration = duration
        // Seconds are used so that progress 50 of 200,000 ms gives 100 seconds, returned as
        // 100,000 ms.
        duration /= 1000

        val currentDuration = (progress.toDouble() / 100 * duration).toInt()

        // return current duration in milliseconds
        return currentDuration * 1000
    }
}
