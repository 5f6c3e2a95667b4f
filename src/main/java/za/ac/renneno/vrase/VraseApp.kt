package za.ac.renneno.vrase

import android.app.Application

/** The app's process start: installs the crash log's handler before anything else runs. */
class VraseApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
    }
}
