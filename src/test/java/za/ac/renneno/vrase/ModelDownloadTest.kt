/*
 * Serves a fake model from a local HTTP server and drives the setup card's download. The server
 * answers the model path with seeded random bytes and every other path with 500, and
 * ModelManager.url is pointed at it before each test. On success, the file must hold the exact
 * bytes, progress must reach 100 and Start must be enabled. On failure, the reason must be shown,
 * no ggml file may be left, and Start must stay disabled.
 */
package za.ac.renneno.vrase

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import za.ac.renneno.vrase.TestRecording.app
import java.net.InetSocketAddress
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {

    /**
     * A fixed seed makes the bytes the same on every run; 300,000 bytes take several 64 KiB reads.
     */
    private val model = Random(5).nextBytes(300_000)
    /**
     * Port 0 lets the system choose a free port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestURI.path == "/ggml-base.bin") {
                // The length is announced, so the download can compute percentages and check that
                // it is complete.
                exchange.sendResponseHeaders(200, model.size.toLong())
                exchange.responseBody.use { it.write(model) }
            } else {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(500, -1)
                exchange.close()
            }
        }
        start()
    }

    @Before
    fun setUp() {
        // Set before each test, since every test instance starts its own server on its own port.
        ModelManager.url = "http://127.0.0.1:${server.address.port}/ggml-base.bin"
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun downloadsTheModelAndEnablesStart() {
        val activity = TestRecording.launch()
        activity.findViewById<View>(R.id.setupButton).performClick()
        // waitFor keeps checking until the setup card is hidden.
        TestRecording.waitFor { activity.findViewById<View>(R.id.setupCard).visibility == View.GONE }

        assertArrayEquals(model, ModelManager.modelFile(app).readBytes())
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.setupProgress).progress)
        assertEquals(activity.getString(R.string.ready_offline), activity.findViewById<TextView>(R.id.status).text)
        assertTrue(activity.findViewById<View>(R.id.recordButton).isEnabled)
    }

    @Test
    fun aFailedDownloadSaysWhyAndCanBeRetried() {
        // The added suffix turns the path into one the server answers with 500.
        ModelManager.url += ".gone"
        val activity = TestRecording.launch()
        val button = activity.findViewById<View>(R.id.setupButton)
        button.performClick()
        // The button coming back enabled marks the end of the failed attempt.
        TestRecording.waitFor { button.isEnabled }

        val body = activity.findViewById<TextView>(R.id.setupBody).text.toString()
        assertTrue(body, body.startsWith("Download failed: HTTP 500"))
        assertFalse(ModelManager.isInstalled(app))
        // Neither the model nor its .part file may be left behind.
        assertEquals(listOf<String>(), app.filesDir.list()!!.filter { it.startsWith("ggml") })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setupCard).visibility)
        assertFalse(activity.findViewById<View>(R.id.recordButton).isEnabled)
    }
}
