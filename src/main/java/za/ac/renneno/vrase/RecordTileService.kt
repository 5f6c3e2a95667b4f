/*
 * Shows the recording state on a Quick Settings tile and acts on taps. Between onStartListening
 * and onStopListening a main-thread coroutine collects RecordingBus.state and repaints the tile.
 * onClick reads the current value directly. When idle, a tap opens the activity with an auto-start
 * extra. When starting or recording, a tap sends the stop action to the service. While finishing,
 * a tap is ignored.
 */
package za.ac.renneno.vrase

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The Quick Settings tile: a tap while idle opens MainActivity, which starts a recording; a tap
 * while recording stops it. Its label and subtitle follow [RecordingBus.state].
 */
class RecordTileService : TileService() {

    private var listening: Job? = null

    override fun onStartListening() {
        super.onStartListening()
        // A StateFlow delivers its current value at once, so the tile is painted as soon as
        // listening begins.
        listening = CoroutineScope(Dispatchers.Main).launch {
            RecordingBus.state.collect { state -> show(state) }
        }
    }

    override fun onStopListening() {
        // Cancelling here ensures no collector keeps running while the tile is not shown.
        listening?.cancel()
        listening = null
        super.onStopListening()
    }

    override fun onClick() {
        when (RecordingBus.state.value) {
            RecState.Idle -> {
                val intent = Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("za.ac.renneno.vrase.AUTO_START", true)
                // From API 34 startActivityAndCollapse takes a PendingIntent; the Intent overload
                // is deprecated.
                if (Build.VERSION.SDK_INT >= 34) {
                    startActivityAndCollapse(
                        PendingIntent.getActivity(
                            this, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        )
                    )
                } else {
                    @Suppress("DEPRECATION")
                    startActivityAndCollapse(intent)
                }
            }
            // Starting counts as recording, so a tap during start-up also stops.
            RecState.Recording, RecState.Starting ->
                startService(Intent(this, RecordingService::class.java).setAction(RecordingService.ACTION_STOP))
            // Taps are ignored while the recording is being saved.
            RecState.Finishing -> Unit
        }
    }

    private fun show(state: RecState) {
        // Nothing is drawn when the system has no tile object to update.
        val tile = qsTile ?: return
        val busy = state == RecState.Recording || state == RecState.Starting
        tile.state = when {
            busy -> Tile.STATE_ACTIVE
            // Finishing shows as unavailable, which matches onClick ignoring taps in that state.
            state == RecState.Finishing -> Tile.STATE_UNAVAILABLE
            else -> Tile.STATE_INACTIVE
        }
        tile.label = getString(if (busy) R.string.tile_stop else R.string.tile_start)
        tile.subtitle = getString(if (busy) R.string.tile_sub_recording else R.string.tile_sub_idle)
        tile.updateTile()
    }
}
