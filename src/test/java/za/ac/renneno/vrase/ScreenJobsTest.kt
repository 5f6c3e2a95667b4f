/*
 * Tests four jobs of MainActivity, each driven through its buttons under Robolectric: exporting
 * transcripts to a folder picked in the document-tree picker, emailing a transcript through a
 * chooser, saving settings, and pruning old audio. Each test launches the activity through
 * TestRecording, records synthetic speech from the shadowed microphone, and waits for the saved
 * meeting. Then it checks the files on disk, the "vrase" preferences and the text that the
 * activity shows in resultBody. FolderProvider, rooted at a temporary folder, serves the tree that
 * the picker returns.
 */
package za.ac.renneno.vrase

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.ac.renneno.vrase.TestRecording.app
import java.io.File

/** Export folder, email, settings and retention, each from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {

    /**
     * A fresh temporary folder for each test, removed after it, so exported files never carry over
     * between tests.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Runs before every test because each one records, and recording needs the microphone and
     * notification permissions and a model file for the transcriber.
     */
    @Before
    fun setUp() {
        TestRecording.grantPermissions()
        TestRecording.installModel()
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The same preference file the app writes, read back to check what a screen action stored.
     */
    private val prefs get() = app.getSharedPreferences("vrase", 0)

    @Test
    fun transcriptsAreAlsoWrittenToTheChosenFolder() {
        // The root is set before the provider is created, so the tree with document id "Meetings"
        // maps to this folder.
        FolderProvider.root = temp.newFolder("Meetings")
        Robolectric.buildContentProvider(FolderProvider::class.java).create(FolderProvider.AUTHORITY)
        val activity = TestRecording.launch()
        activity.click(R.id.folderButton)
        // Robolectric records the picker request instead of showing it, so the test answers it
        // itself with a tree URI.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "Meetings")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        // The button label shows the folder's name once the picked tree is accepted.
        assertEquals("Folder: Meetings", activity.text(R.id.folderButton))

        val saved = TestRecording.record(activity, TestRecording.speech(2))

        // The export is named after the meeting folder, e.g. folder ".../X" exports as
        // "Meetings/X.md", and its contents must equal the transcript byte for byte.
        val meeting = File(saved.folder).name
        assertEquals("Meetings/$meeting.md", saved.exportedTo)
        assertEquals(File(saved.transcriptPath).readText(), File(FolderProvider.root, "$meeting.md").readText())
        assertTrue(activity.text(R.id.resultBody).contains("Exported to Meetings/$meeting.md"))
    }

    @Test
    fun emailsTheTranscriptThroughAChooser() {
        val activity = TestRecording.launch()
        activity.findViewById<EditText>(R.id.title).setText("Budget")
        val saved = TestRecording.record(activity, TestRecording.speech(2))
        // The spaces around the address are there to check that both the EXTRA_EMAIL entry and the
        // stored preference are trimmed.
        activity.findViewById<EditText>(R.id.emailTo).setText(" ann@example.com ")
        activity.click(R.id.emailButton)

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra overload is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", send.type)
        assertEquals(listOf("ann@example.com"), send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Budget — transcript", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("The transcript of Budget (2 sec, recorded "))
        // The read grant lets the chosen mail app open the FileProvider URI attached as the
        // stream.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("za.ac.renneno.vrase.fileprovider", stream.authority)
        // Reading through the content resolver proves the shared URI resolves to the transcript
        // file itself.
        val shared = app.contentResolver.openInputStream(stream)!!.use { it.readBytes().decodeToString() }
        assertEquals(File(saved.transcriptPath).readText(), shared)
        assertEquals("ann@example.com", prefs.getString("email_to", null))

        // With activity checking on, a started intent that nothing resolves fails, so the second
        // click must report no_email_app instead.
        shadowOf(app).checkActivities(true) // a phone with no mail app
        activity.click(R.id.emailButton)
        assertEquals(activity.getString(R.string.no_email_app), activity.text(R.id.resultBody))
    }

    @Test
    fun aMalformedAddressSendsNothing() {
        val activity = TestRecording.launch()
        TestRecording.record(activity, TestRecording.speech(2))
        activity.findViewById<EditText>(R.id.emailTo).setText("ann at example")
        activity.click(R.id.emailButton)

        assertEquals(activity.getString(R.string.bad_email), activity.text(R.id.resultBody))
        // A bad address starts no activity and is not remembered.
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(prefs.getString("email_to", null))
    }

    @Test
    fun settingsAreSavedAndUsedByTheNextRecording() {
        val activity = TestRecording.launch()
        activity.click(R.id.settingsButton)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settingsCard).visibility)
        // Six minutes is the segment length before any setting is changed.
        assertEquals("Audio segments: 6 min", activity.text(R.id.setSegment))
        // One click on each row moves it to its next option, giving the values asserted below.
        activity.click(R.id.setLanguage)
        activity.click(R.id.setSegment)
        activity.click(R.id.setRetention)
        assertEquals(
            listOf("Language: English", "Audio segments: 10 min", "Delete audio after: 7 days"),
            listOf(R.id.setLanguage, R.id.setSegment, R.id.setRetention).map { activity.text(it) },
        )
        // The trailing space is trimmed when saving, while the inner newline is kept.
        activity.findViewById<EditText>(R.id.setGlossary).setText("Renneno\nVrase ")
        activity.findViewById<CheckBox>(R.id.setKeepAudio).isChecked = false
        activity.click(R.id.settingsClose)

        assertEquals(View.GONE, activity.findViewById<View>(R.id.settingsCard).visibility)
        assertEquals("Renneno\nVrase", prefs.getString("glossary", null))
        // Both flags are stored explicitly, so the defaults passed here never decide the result.
        assertEquals(listOf(false, true), listOf(prefs.getBoolean("keep_audio", true), prefs.getBoolean("compress_audio", false)))
        assertEquals(listOf("en", 10, 7), listOf(prefs.getString("language", null), prefs.getInt("segment_minutes", 0), prefs.getInt("retention_days", 0)))

        // With keep_audio off, the 9 s meeting keeps its transcript, which names the chosen
        // language, but no audio file.
        val saved = TestRecording.record(activity, TestRecording.speech(9))
        assertTrue(File(saved.transcriptPath).readText().contains("- **Language:** en\n"))
        assertFalse(File(saved.audioPath).exists())
    }

    @Test
    fun startingARecordingDeletesOldAudioAndKeepsTranscripts() {
        val recordings = File(app.getExternalFilesDir(null), "recordings")
        val old = File(recordings, "2020-01-01 0900 - old").apply { mkdirs() }
        val recent = File(recordings, "2026-12-01 0900 - recent").apply { mkdirs() }
        for (folder in listOf(old, recent)) {
            listOf("audio-001.wav", "audio-002.m4a", "transcript.md").forEach { File(folder, it).writeText("x") }
        }
        // 8 × 24 × 3,600,000 = 691,200,000 ms, one day past the 7-day retention chosen below, so
        // only the old folder qualifies.
        old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600_000L)
        val activity = TestRecording.launch()
        activity.click(R.id.settingsButton)
        activity.click(R.id.setRetention)
        // Closing the card saves the settings, and the pruning happens when the next recording
        // starts.
        activity.click(R.id.settingsClose)

        TestRecording.record(activity, TestRecording.speech(2))

        // Both audio files in the old folder are deleted and its transcript stays, while the
        // recent folder keeps all three files.
        assertEquals(listOf("transcript.md"), old.list()!!.toList())
        assertEquals(3, recent.list()!!.size)
    }
}
