/*
 * Crashes a named thread so the uncaught-exception handler writes its report. The test then checks
 * that the next launch shows the report on the result card with the email button hidden, and that
 * Done clears the file and restores the email controls.
 */
package za.ac.renneno.vrase

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import za.ac.renneno.vrase.TestRecording.app
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CrashLogTest {

    @Test
    fun aCrashIsShownAtTheNextLaunchUntilDone() {
        // join waits until the thread has died, so the report is written before the activity
        // launches.
        thread(name = "vrase-capture") { throw IllegalStateException("microphone gone") }.join()

        val activity = TestRecording.launch()
        val card = activity.findViewById<View>(R.id.resultCard)
        val body = activity.findViewById<TextView>(R.id.resultBody).text.toString()
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(activity.getString(R.string.crash_title), activity.findViewById<TextView>(R.id.resultTitle).text)
        // The body is passed as the failure message so a mismatch shows what was written.
        assertTrue(body, body.contains("Thread: vrase-capture") && body.contains("IllegalStateException: microphone gone"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emailButton).visibility)

        activity.findViewById<View>(R.id.doneButton).performClick()
        assertEquals(View.GONE, card.visibility)
        // Done must delete the stored report, not just hide the card.
        assertNull(CrashLog.read(app))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emailTo).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emailButton).visibility)
    }
}
