/*
 * Launches the activity with no model installed and checks the first screen: a zeroed timer, the
 * ready and empty-state texts, a visible setup card, a disabled record button, and hidden result
 * and settings cards. It also uses reflection to check that every id in R points to a resource of
 * the same type and name.
 */
package za.ac.renneno.vrase

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import za.ac.renneno.vrase.TestRecording.app

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun opensOnTheMainScreenWithTheSetupCard() {
        val activity = TestRecording.launch()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

        assertEquals("00:00:00", text(R.id.timer))
        assertEquals(activity.getString(R.string.ready), text(R.id.status))
        assertEquals(activity.getString(R.string.empty_state), text(R.id.emptyState))
        // With no folder chosen, the folder button reads "none".
        assertEquals(listOf("Start", "Settings", "Folder: none"), listOf(R.id.recordButton, R.id.settingsButton, R.id.folderButton).map { text(it) })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setupCard).visibility)
        assertEquals(activity.getString(R.string.setup_body, 148), text(R.id.setupBody))
        // The record button stays disabled while the setup card is shown.
        assertFalse(activity.findViewById<View>(R.id.recordButton).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resultCard).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.settingsCard).visibility)
    }

    @Test
    fun everyIdOfRJavaNamesItsOwnResource() {
        // Each nested class of R, such as string or id, is walked by reflection.
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                assertEquals(type.simpleName, app.resources.getResourceTypeName(id))
                // Resource names containing dots appear with underscores in R's fields, so the
                // dots are replaced before comparing.
                assertEquals(field.name, app.resources.getResourceEntryName(id).replace('.', '_'))
            }
        }
    }
}
