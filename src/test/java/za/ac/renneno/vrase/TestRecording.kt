package za.ac.renneno.vrase

import android.Manifest
import android.os.Looper
import android.widget.Button
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sin

/** Drives the app as Android and a person would: the microphone, MainActivity, its service. */
object TestRecording {
    val app get() = RuntimeEnvironment.getApplication()

    fun installModel() = TinyModel.write(ModelManager.modelFile(app))

    fun grantPermissions() =
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

    fun launch(): MainActivity {
        RecordingBus.reset()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A tone with noise, loud enough to count as sound. */
    fun speech(seconds: Int): ShortArray {
        val random = Random(3)
        return ShortArray(seconds * RecordingService.SAMPLE_RATE) {
            (sin(it * 0.06) * 5000 + random.nextGaussian() * 800).toInt().toShort()
        }
    }

    /** The microphone hears [samples], at most 1 s a read, then nothing; the flag says it is through. */
    fun microphoneHears(samples: ShortArray): AtomicBoolean {
        val through = AtomicBoolean()
        var position = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(60) // lets the clock move while the audio comes
                val n = minOf(size, samples.size - position, RecordingService.SAMPLE_RATE)
                if (n <= 0) through.set(true) else System.arraycopy(samples, position, data, offset, n)
                position += maxOf(n, 0)
                return maxOf(n, 0)
            }
        })
        return through
    }

    /** Hands the service intent that the app just started to the service, as Android would. */
    fun deliver(service: ServiceController<RecordingService>? = null): ServiceController<RecordingService> {
        val intent = shadowOf(app).nextStartedService!!
        return (service?.withIntent(intent) ?: Robolectric.buildService(RecordingService::class.java, intent).create())
            .startCommand(0, 1)
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Start, the microphone's audio, then Stop, each through MainActivity's button. */
    fun record(activity: MainActivity, samples: ShortArray): SavedMeeting {
        val service = start(activity, samples)
        activity.findViewById<Button>(R.id.recordButton).performClick()
        return finish(service)
    }

    fun start(activity: MainActivity, samples: ShortArray): ServiceController<RecordingService> {
        val through = microphoneHears(samples)
        activity.findViewById<Button>(R.id.recordButton).performClick()
        return deliver().also { waitFor { through.get() } }
    }

    /** Delivers the STOP just sent and waits for the saved meeting. */
    fun finish(service: ServiceController<RecordingService>): SavedMeeting {
        deliver(service)
        waitFor { RecordingBus.lastSaved.value != null }
        return RecordingBus.lastSaved.value!!
    }
}
