package za.ac.renneno.vrase

import android.content.Context
import java.io.File
import java.util.Date

/**
 * Keeps the report of an uncaught crash in the app's files, for the next launch to show.
 */
object CrashLog {

    private fun file(context: Context) = File(context.filesDir, "crash.txt")

    /** Stores a report of any uncaught exception, then hands on to the handler that was there. */
    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                file(app).writeText("${Date()}\nThread: ${thread.name}\n\n${e.stackTraceToString()}")
            }
            previous?.uncaughtException(thread, e)
        }
    }

    fun read(context: Context): String? = file(context).takeIf { it.isFile }?.readText()

    fun clear(context: Context) {
        file(context).delete()
    }
}
