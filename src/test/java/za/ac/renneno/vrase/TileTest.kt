/*
 * Tests the quick settings tile end to end: a proxy for the system tile host replaces the service
 * field mService and captures the PendingIntent the tile asks it to start. The first tap must open
 * MainActivity with AUTO_START, which starts recording without a further tap. The second tap must
 * stop the recording, and the tile's label and subtitle must follow RecordingBus's state.
 */
package za.ac.renneno.vrase

import android.app.PendingIntent
import android.os.Looper
import android.service.quicksettings.IQSService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class TileTest {

    @Test
    fun aTapStartsARecordingAndAnotherStopsIt() {
        TestRecording.grantPermissions()
        TestRecording.installModel()
        RecordingBus.reset()
        val tile = Robolectric.buildService(RecordTileService::class.java).create().get()
        // The system UI that hosts the tile: it runs the PendingIntent that the tile hands it.
        var launched: PendingIntent? = null
        // The proxy answers every host call with null and keeps only the second argument of
        // startActivity, the PendingIntent.
        ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(IQSService::class.java),
        ) { _, method, args -> if (method.name == "startActivity") launched = args[1] as PendingIntent; null })
        tile.onStartListening()
        // Idling the main looper applies tile updates that were posted rather than made at once.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(tile.getString(R.string.tile_start), tile.qsTile.label)

        tile.onClick()
        val intent = shadowOf(launched!!).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("za.ac.renneno.vrase.AUTO_START", false))
        // The microphone source is installed before the activity is built, since AUTO_START begins
        // recording during setup.
        val through = TestRecording.microphoneHears(TestRecording.speech(2))
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val service = TestRecording.deliver()
        TestRecording.waitFor { through.get() }
        assertEquals(RecState.Recording, RecordingBus.state.value)
        assertEquals(tile.getString(R.string.tile_sub_recording), tile.qsTile.subtitle)

        // This tap sends STOP, and finish delivers it to the running service and waits until the
        // meeting is saved.
        tile.onClick()
        TestRecording.finish(service)
        assertEquals(RecState.Idle, RecordingBus.state.value)
        assertEquals(tile.getString(R.string.tile_sub_idle), tile.qsTile.subtitle)
    }
}
