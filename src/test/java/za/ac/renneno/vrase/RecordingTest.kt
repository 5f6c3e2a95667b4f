/*
 * Runs whole recordings through MainActivity and RecordingService, with TestRecording feeding
 * synthetic audio. Each test starts with the microphone permission granted and a model file in
 * place. The cases cover speech that is transcribed and saved, a refused microphone, silence, two
 * recordings in a row, and a file that is not a model.
 */
package za.ac.renneno.vrase

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.ac.renneno.vrase.TestRecording.app
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingTest {

    @Before
    fun setUp() {
        TestRecording.grantPermissions()
        TestRecording.installModel()
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun recordsTranscribesAndSavesTheMeeting() {
        val activity = TestRecording.launch()
        // Punctuation in the title shows how the folder name is derived while the title itself is
        // kept as typed.
        activity.findViewById<EditText>(R.id.title).setText("Q3 Review!")
        // The returned controller gives access to the running service through get().
        val service = TestRecording.start(activity, TestRecording.speech(20))

        assertEquals("Q3 Review!", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        assertEquals(RecState.Recording, RecordingBus.state.value)
        assertEquals(activity.getString(R.string.stop), text(activity, R.id.recordButton))
        // Speech must move the level bar above zero.
        assertTrue(activity.findViewById<ProgressBar>(R.id.levelBar).progress > 0)
        assertNotEquals("00:00:00", text(activity, R.id.timer))

        // While recording, the record button acts as Stop.
        activity.findViewById<Button>(R.id.recordButton).performClick()
        // finish returns the SavedMeeting that the recording produced.
        val saved = TestRecording.finish(service)

        val lines = RecordingBus.lines.value
        assertTrue(lines.isNotEmpty())
        // The transcript view prefixes each line with its start time and separates lines with a
        // blank line.
        assertTrue(text(activity, R.id.transcript).startsWith("[00:00:00]  ${lines[0].text}\n\n"))
        val folder = File(saved.folder)
        // The folder name is date and time, then " - " and a lowercase slug: "Q3 Review!" becomes
        // "q3-review".
        assertTrue(folder.name.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d{6} - q3-review")))
        val markdown = File(folder, "transcript.md").readText()
        assertTrue(markdown.startsWith("# Q3 Review!"))
        assertTrue(markdown.contains("**[00:00:00]** ${lines[0].text}"))
        assertEquals(File(folder, "audio-001.wav").path, saved.audioPath)
        // 20 s × 32,000 bytes/s plus the 44-byte header gives 640,044 bytes.
        assertEquals(44L + 20 * 32_000, File(saved.audioPath).length())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.resultCard).visibility)
        assertEquals(activity.getString(R.string.saved), text(activity, R.id.resultTitle))
        val body = text(activity, R.id.resultBody)
        // The body starts with the title and the length in seconds.
        assertTrue(body.startsWith("Q3 Review!  •  20 sec"))
        assertTrue(body.contains(activity.getString(R.string.not_exported)))
        assertTrue(body.contains(activity.getString(R.string.on_device_at, saved.folder)))
        assertNull(saved.warning)
        // After saving, the state is Idle again.
        assertEquals(RecState.Idle, RecordingBus.state.value)
    }

    @Test
    fun aRefusedMicrophoneStartsNothing() {
        // This overrides the grant made in setUp, so the activity has to ask.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = TestRecording.launch()
        activity.findViewById<Button>(R.id.recordButton).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the request as a refusal for every permission asked.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        assertEquals(activity.getString(R.string.needs_microphone), text(activity, R.id.status))
        // A refusal must not start the service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun silenceGivesNoLinesAndSaysWhy() {
        val activity = TestRecording.launch()
        // A zero-filled array is 10 s of silence.
        val service = TestRecording.start(activity, ShortArray(10 * RecordingService.SAMPLE_RATE))
        // The notification's Stop action, as the person would tap it.
        val stop = shadowOf(service.get()).lastForegroundNotification.actions[0].actionIntent
        // Sending the notification's PendingIntent stops the recording the same way the button
        // does.
        stop.send()
        val saved = TestRecording.finish(service)

        assertTrue(RecordingBus.lines.value.isEmpty())
        assertTrue(saved.warning!!.contains("below the silence threshold"))
        // The warning is also written into the markdown as a quoted line.
        assertTrue(File(saved.transcriptPath).readText().contains("> " + saved.warning))
        assertTrue(text(activity, R.id.resultBody).contains(saved.warning!!))
    }

    @Test
    fun aSecondRecordingInTheSameMinuteKeepsTheFirst() {
        val activity = TestRecording.launch()
        val first = TestRecording.record(activity, TestRecording.speech(20))
        val second = TestRecording.record(activity, TestRecording.speech(9))

        // The second recording gets its own folder, and the first recording's audio keeps its full
        // length.
        assertNotEquals(first.folder, second.folder)
        assertEquals(44L + 20 * 32_000, File(first.audioPath).length())
    }

    @Test
    fun aFileThatIsNotAModelStillSavesTheAudio() {
        // A text file stands in place of the model, so loading it fails.
        ModelManager.modelFile(app).writeText("not a model")
        val activity = TestRecording.launch()
        // More audio than the 30 s that the pending buffer begins with.
        val service = TestRecording.start(activity, TestRecording.speech(40))
        // Nothing takes pending audio without a model, so none may pile up in memory.
        val pendingSize = RecordingService::class.java.getDeclaredMethod("pendingSize").apply { isAccessible = true }
        // Even after 40 s were fed, fewer than 30 s of samples may be held in the pending buffer.
        assertTrue((pendingSize.invoke(service.get()) as Int) < 30 * RecordingService.SAMPLE_RATE)
        activity.findViewById<Button>(R.id.recordButton).performClick()
        val saved = TestRecording.finish(service)

        assertTrue(saved.warning!!.contains("failed to load"))
        assertTrue(File(saved.audioPath).length() > 44)
        // The audio is still saved, as a single segment.
        assertEquals(1, saved.audioSegments)
    }
}
