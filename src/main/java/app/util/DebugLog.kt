package app.util

object DebugLog
{
    private var timeout = 3000

    // Logging is disabled; calls have no effect.
    fun log(tag:String, msg:String) {
    }
}
