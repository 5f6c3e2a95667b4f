package za.ac.renneno.vrase

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Records the microphone and transcribes it live, entirely on this device.
 *
 * The capture -> transcribe pipeline is split onto two threads:
 *
 *   capture thread : reads PCM, writes the audio file, computes the level meter,
 *                    and appends samples to a pending buffer.
 *   worker thread  : periodically hands a chunk of pending audio to the speech
 *                    model and publishes the transcribed lines.
 *
 * A wake lock is held for the duration of a recording.
 */
class RecordingService : Service() {

    companion object {
        const val ACTION_START = "za.ac.renneno.vrase.START"
        const val ACTION_STOP = "za.ac.renneno.vrase.STOP"
        const val EXTRA_TITLE = "title"
        const val EXTRA_LANGUAGE = "language"

        const val SAMPLE_RATE = 16_000
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "vrase_recording"
        private const val TAG = "VraseRecording"

        /** Seconds of pending audio needed before a chunk is taken while recording. */
        private const val CHUNK_SEC = 8

        /** Chunks longer than this are cut at a quiet point rather than taken whole. */
        private const val MIN_CHUNK_SEC = 4

        /** Search window at a chunk's end for a quiet point to cut on, so a word
         *  is never sliced in half. */
        private const val SEARCH_SEC = 2

        /** Audio below this mean signal (of ~32767 full scale) is treated as
         *  silence and not sent to Whisper. */
        private const val SILENCE_MEAN = 120

        /** Energy window used when searching for a cut point: 100 ms. */
        private const val FRAME = SAMPLE_RATE * 100 / 1000

        /** Default segment length, in minutes. */
        const val DEFAULT_SEGMENT_MINUTES = 6
    }

    private lateinit var folder: File
    private var title = "Meeting"
    private var startedAt = 0L

    private var recorder: AudioRecord? = null
    private var wav: SegmentedWavWriter? = null
    private var whisper: WhisperBridge? = null
    private var captureThread: Thread? = null
    private var transcribeThread: Thread? = null
    private var wake: PowerManager.WakeLock? = null

    @Volatile
    private var running = false

    /** Set if the model cannot be loaded, so the stop path can explain it. */
    @Volatile
    private var modelError: String? = null

    /** Diagnostics for a recording that produced no words. */
    @Volatile private var chunksTried = 0
    @Volatile private var chunksSilent = 0
    @Volatile private var chunksEmpty = 0

    // guarded by pendingLock
    private var pending = ShortArray(SAMPLE_RATE * 30)
    private var pendingCount = 0
    private val pendingLock = Any()
    /** Number of samples handed to the transcriber in this recording, used to
     *  compute each chunk's timestamp. */
    private var consumedSamples = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> if (!running) {
                title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() }
                    ?: "Meeting"
                language = intent.getStringExtra(EXTRA_LANGUAGE) ?: "auto"
                start()
            }
            ACTION_STOP -> stop()
            else -> stopSelf()
        }
        // After a sticky restart the intent is null, which falls to the else branch and stops the
        // service.
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun start() {
        // A second start while recording is ignored.
        if (running) return
        RecordingBus.reset()
        RecordingBus.state.value = RecState.Starting

        createChannel()
        // Android may refuse startForeground when Vrase is started from the
        // background; report it instead of crashing.
        if (!startForegroundCompat()) {
            fail(
                "Android would not allow recording to begin — this happens when " +
                    "Vrase is started from the background. Open Vrase and press Start."
            )
            return
        }

        val bufferBytes = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        if (bufferBytes <= 0) {
            fail("This device rejected 16 kHz mono recording.")
            return
        }
        // bufferSize is in bytes. 32,000 bytes is 1 s of 16-bit mono at 16 kHz.
        val bufferSize = maxOf(bufferBytes * 4, SAMPLE_RATE * 2) // >= 1 s of headroom

        // Record with the VOICE_RECOGNITION source.
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
            )
        } catch (e: Throwable) {
            fail("Microphone permission was refused.")
            return
        }
        // The constructor can return without throwing even when the microphone could not be
        // opened.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            fail("The microphone is busy - another app may be using it.")
            return
        }

        // A failed sweep must not stop a recording from starting.
        runCatching { Retention.sweep(this) }

        val prefs = getSharedPreferences("vrase", MODE_PRIVATE)
        folder = File(getExternalFilesDir(null), "recordings/${meetingId()}").apply { mkdirs() }
        val segmentSeconds = prefs.getInt(
            "segment_minutes", DEFAULT_SEGMENT_MINUTES,
        ) * 60
        val compressAudio = prefs.getBoolean("compress_audio", true)
        wav = SegmentedWavWriter(
            folder, SAMPLE_RATE, 1,
            targetSeconds = segmentSeconds, compress = compressAudio,
        )

        // Hold a wake lock that survives the screen turning off.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vrase::recording").apply {
            // The wake lock is released in stop or onDestroy. Otherwise it lapses after 12 hours.
            acquire(12 * 60 * 60 * 1000L) // hard cap: 12 hours
        }

        recorder = rec
        running = true
        startedAt = System.currentTimeMillis()
        consumedSamples = 0L
        pendingCount = 0

        prompt = ""
        // Line breaks become ", " and runs of spaces collapse. For example, "Alpha\nBeta" becomes
        // "Alpha, Beta", capped at 400 characters.
        glossary = (prefs.getString("glossary", "") ?: "")
            .replace(Regex("[\\r\\n]+"), ", ").replace(Regex("\\s+"), " ")
            .trim().take(400)
        modelError = null
        chunksTried = 0; chunksSilent = 0; chunksEmpty = 0
        rec.startRecording()
        RecordingBus.state.value = RecState.Recording
        RecordingBus.status.value = "Recording."

        captureThread = thread(name = "vrase-capture") { captureLoop(rec, bufferSize) }
        transcribeThread = thread(name = "vrase-transcribe") { transcribeLoop() }
    }

    /** Writes 16-bit PCM to disk, buffers it for the transcriber and updates the level meter. */
    private fun captureLoop(rec: AudioRecord, bufferSize: Int) {
        // bufferSize is in bytes and frame is in shorts, so one read can take the whole record
        // buffer.
        val frame = ShortArray(bufferSize / 2)
        val bytes = ByteArray(frame.size * 2)
        var lastNotify = 0L

        while (running) {
            val read = rec.read(frame, 0, frame.size)
            // Negative values are AudioRecord error codes. They are skipped, like empty reads.
            if (read <= 0) continue

            // Persist the raw audio first - the recording must not depend on the
            // speech model.
            for (i in 0 until read) {
                val s = frame[i].toInt()
                // WAV PCM is little-endian, so the low byte comes first. For example, -2 (0xFFFE)
                // is written as FE, FF.
                bytes[i * 2] = (s and 0xFF).toByte()
                bytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
            }
            wav?.write(bytes, read * 2)

            // Once the model has failed to load nothing takes pending audio, so it is no longer
            // buffered; the audio file above still gets it.
            if (modelError == null) synchronized(pendingLock) {
                if (pendingCount + read > pending.size) {
                    // The buffer grows to at least pendingCount + read, doubling whenever the
                    // transcriber has not kept up.
                    pending = pending.copyOf(maxOf(pending.size * 2, pendingCount + read))
                }
                System.arraycopy(frame, 0, pending, pendingCount, read)
                pendingCount += read
            }

            // Level meter: mean absolute amplitude, scaled to 0..1.
            var sum = 0L
            for (i in 0 until read) sum += abs(frame[i].toInt())
            // This is the sum of absolute values divided by read, which is a mean. A mean of 4,000
            // or more shows as full scale.
            RecordingBus.level.value = (sum.toFloat() / read / 4000f).coerceAtMost(1f)

            val now = System.currentTimeMillis()
            RecordingBus.elapsedMs.value = now - startedAt
            // The notification is rebuilt at most once a second. Elapsed time on the bus still
            // updates on every read.
            if (now - lastNotify > 1_000) {
                updateNotification()
                lastNotify = now
            }
        }
    }

    /** Loads the model, then turns buffered audio into transcript lines. */
    private fun transcribeLoop() {
        val modelFile = ModelManager.modelFile(this)
        RecordingBus.status.value = "Recording. Loading the speech model…"
        val model = WhisperBridge.open(modelFile)
        if (model == null) {
            modelError = if (!modelFile.isFile)
                "the speech model file is missing (${modelFile.absolutePath})"
            else "the speech model at ${modelFile.absolutePath} " +
                "(${modelFile.length() / (1024 * 1024)} MB) failed to load"
            RecordingBus.status.value =
                "Recording. Live transcript unavailable - $modelError"
            return
        }
        whisper = model
        RecordingBus.modelReady.value = true
        RecordingBus.status.value = "Recording."

        // The thread count is the CPU count clamped to 2..6.
        val threads = Runtime.getRuntime().availableProcessors().coerceIn(2, 6)

        while (running) {
            val chunk = takeChunk(waitForFull = true)
            if (chunk == null) {
                Thread.sleep(200)
                continue
            }
            emit(chunk, model, threads)
        }
        // Drain whatever audio remains once recording stops.
        while (true) {
            // Drain chunks are also cut at a quiet point, so this repeats until less than half a
            // second (8,000 samples) remains. That tail is never transcribed, but it is in the
            // audio file.
            val chunk = takeChunk(waitForFull = false) ?: break
            emit(chunk, model, threads)
        }
    }

    /**
     * Removes the pending audio, cutting at a low-energy moment near the end of a
     * long buffer so that a word is never sliced in half. Returns null if there is
     * not enough audio yet: CHUNK_SEC while waiting for a full chunk, half a second
     * otherwise.
     */
    private fun takeChunk(waitForFull: Boolean): Chunk? {
        val samples: ShortArray
        val startMs: Long
        synchronized(pendingLock) {
            if (waitForFull && pendingCount < CHUNK_SEC * SAMPLE_RATE) return null
            if (!waitForFull && pendingCount < SAMPLE_RATE / 2) return null

            var take = pendingCount

            if (take > MIN_CHUNK_SEC * SAMPLE_RATE) {
                // Pick the quietest short window in the last SEARCH_SEC so we do not
                // split a word.
                var i = maxOf(MIN_CHUNK_SEC * SAMPLE_RATE, pendingCount - SEARCH_SEC * SAMPLE_RATE)
                // If no full window fits, for example with 4 s plus 500 samples pending, the loop
                // never runs and the whole buffer is taken.
                var bestCut = pendingCount
                var bestEnergy = Long.MAX_VALUE
                while (i + FRAME <= pendingCount) {
                    var e = 0L
                    for (j in i until i + FRAME) e += abs(pending[j].toInt())
                    if (e < bestEnergy) {
                        bestEnergy = e
                        // The cut falls mid-window, so with the example above, take is between
                        // 96,800 and 127,200. The samples after the cut stay pending and begin the
                        // next chunk.
                        bestCut = i + FRAME / 2
                    }
                    i += FRAME
                }
                take = bestCut
            }

            samples = pending.copyOfRange(0, take)
            // This moves the uncut remainder to the front of the buffer. System.arraycopy handles
            // the overlapping ranges.
            System.arraycopy(pending, take, pending, 0, pendingCount - take)
            pendingCount -= take

            // This must be computed before consumedSamples grows, so it is the chunk's start time.
            // For example, 100,000 samples already consumed gives 6,250 ms.
            startMs = consumedSamples * 1000 / SAMPLE_RATE
            consumedSamples += take
        }
        return Chunk(startMs, samples)
    }

    private class Chunk(val startMs: Long, val samples: ShortArray)

    /** Language handed to Whisper: a specific tag or auto-detect. */
    private var language = "auto"

    /** Rolling context fed to Whisper so word choice sticks across chunks. */
    private var prompt = ""

    /** Vocabulary from the settings, sent ahead of the rolling context. */
    private var glossary = ""

    private fun emit(chunk: Chunk, model: WhisperBridge, threads: Int) {
        if (chunk.samples.isEmpty()) return
        chunksTried++

        // Skip chunks below the silence threshold.
        var sum = 0L
        for (s in chunk.samples) sum += abs(s.toInt())
        // A mean absolute amplitude under 120 counts as silent. Silent chunks are counted but
        // never sent to the model.
        if (sum / chunk.samples.size < SILENCE_MEAN) { chunksSilent++; return }

        // This scales samples to -1..1. For example, -32768 becomes exactly -1.0.
        val floats = FloatArray(chunk.samples.size) { chunk.samples[it] / 32768f }

        // The glossary and the recent transcript are given as the prompt.
        val vocabulary = if (glossary.isEmpty()) prompt else "$glossary $prompt".trim()
        val text = model.transcribe(floats, threads, language, vocabulary)
        // Whisper sometimes emits a lone full stop between utterances.
        val spoken = text.replace(Regex("\\s+"), " ").trim()
        if (spoken.isEmpty() || spoken == ".") { chunksEmpty++; return }
        // A reply wholly in brackets or parentheses is a stage direction, not speech.
        val direction = Regex("^[\\[(][^\\])]*[\\])][.!?]?$")
        if (spoken.matches(direction)) { chunksEmpty++; return }

        // Only the last 400 characters of recent text are kept as context.
        prompt = (prompt + " " + spoken).takeLast(400)

        // A new list is assigned rather than mutated, so observers of the value see each change.
        RecordingBus.lines.value =
            RecordingBus.lines.value + TranscriptLine(chunk.startMs, spoken)
    }

    private fun stop() {
        if (!running) { stopSelf(); return }
        RecordingBus.state.value = RecState.Finishing
        RecordingBus.status.value = "Finishing the transcript…"
        // This is cleared first so both loops end. The transcriber then drains what is still
        // pending.
        running = false

        runCatching { recorder?.stop() }
        recorder?.release(); recorder = null

        // Off the main thread: join the workers, finalise the audio, write the
        // transcript.
        thread(name = "vrase-finish") {
            // Capture ends within one read. The transcriber may still be draining chunks through
            // the model, so it is waited for to the end: the model is closed below.
            runCatching { captureThread?.join(5_000) }
            runCatching { transcribeThread?.join() }
            captureThread = null; transcribeThread = null

            // The writer is closed before its length and file list are read, so the last segment
            // is finalised.
            wav?.close()
            val durationMs = ((wav?.seconds ?: 0.0) * 1000).toLong()
            val audioFiles = wav?.files?.toList().orEmpty()
            wav = null

            // The model is closed only after the transcriber has been joined.
            whisper?.close(); whisper = null
            runCatching { wake?.release() }; wake = null

            saveMeeting(durationMs, audioFiles)

            RecordingBus.state.value = RecState.Idle
            RecordingBus.modelReady.value = false
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun pendingSize(): Int = synchronized(pendingLock) { pendingCount }

    private fun saveMeeting(durationMs: Long, audioFiles: List<File>) {
        val lines = RecordingBus.lines.value
        val diagnostic = if (lines.isEmpty()) diagnosticWarning() else null
        val markdown = TranscriptFormatter.build(
            title = title,
            startedAt = startedAt,
            durationMs = durationMs,
            language = language,
            lines = lines,
            note = diagnostic,
        )
        val transcriptFile = File(folder, "transcript.md").apply { writeText(markdown) }

        // Also export a copy of the transcript.
        val exportPath = TranscriptExporter.export(this, folder.name, markdown)
        // Audio is deleted only after the transcript has been written and exported. keep_audio
        // defaults to true.
        if (!getSharedPreferences("vrase", MODE_PRIVATE).getBoolean("keep_audio", true)) {
            audioFiles.forEach { it.delete() }
        }
        RecordingBus.lastSaved.value = SavedMeeting(
            title = title,
            folder = folder.absolutePath,
            transcriptPath = transcriptFile.absolutePath,
            audioPath = audioFiles.firstOrNull()?.absolutePath ?: folder.absolutePath,
            audioSegments = audioFiles.size,
            durationMs = durationMs,
            lineCount = lines.size,
            exportedTo = exportPath,
            warning = diagnostic,
        )
        RecordingBus.status.value = "Saved."
    }

    /** Names the one cause that explains why no transcript could be produced. */
    private fun diagnosticWarning(): String {
        // Causes are checked in order: model failure, no chunk processed, every chunk silent, then
        // mixed results.
        val model = modelError
        if (model != null)
            return "No speech was recognised because $model. The audio was " +
                "saved, so you can still transcribe it on the PC. Try reinstalling " +
                "the model from the setup screen."
        // This happens, for example, when less than half a second was recorded.
        if (chunksTried == 0)
            return "No speech was recognised: the recording ended before any " +
                "audio could be processed. Try a recording of at least a few seconds. " +
                "The audio was saved."
        if (chunksSilent == chunksTried)
            return "No speech was recognised: all $chunksTried section(s) of audio " +
                "were below the silence threshold. Check the microphone is not " +
                "covered or muted, and that the level meter moves while you speak. " +
                "The audio was saved."
        return "No speech was recognised, though $chunksTried section(s) were " +
            "processed ($chunksSilent silent, $chunksEmpty produced no words). " +
            "The audio was saved, so you can transcribe it on the PC."
    }

    private fun fail(message: String) {
        Log.e(TAG, message)
        RecordingBus.status.value = message
        RecordingBus.state.value = RecState.Idle
        // fail can run before startForeground has succeeded, so a failure here is ignored.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    override fun onDestroy() {
        running = false
        runCatching { recorder?.stop() }
        recorder?.release()
        wav?.close()
        whisper?.close()
        runCatching { wake?.release() }
        super.onDestroy()
    }

    // ----- foreground notification -----

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // An existing channel is kept as it is.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, "Recording",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { description = "Shown while Vrase is recording a meeting" }
            )
        }
    }

    private fun buildNotification(): Notification {
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // This uses a different request code from openApp, so the two PendingIntents stay
        // distinct.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, RecordingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val elapsed = TranscriptFormatter.hhmmss(RecordingBus.elapsedMs.value)
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("Recording — $elapsed")
            .setSmallIcon(android.R.drawable.presence_audio_online)
            .setOngoing(true)
            .setUsesChronometer(false)
            .setContentIntent(openApp)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .build()
    }

    /** Starts the foreground service, or reports that Android refused. */
    private fun startForegroundCompat(): Boolean = try {
        startForeground(
            NOTIFICATION_ID, buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
        true
    } catch (e: Throwable) {
        Log.e(TAG, "startForeground refused", e)
        false
    }

    private fun updateNotification() {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification())
    }

    private fun meetingId(): String {
        val date = SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.US).format(Date())
        // For example, the title "Q3 Review!" becomes "q3-review". A title with no letters or
        // digits becomes "meeting".
        val slug = title.lowercase(Locale.US).replace(Regex("[^a-z0-9]+"), "-")
            .trim('-').take(40).ifEmpty { "meeting" }
        return "$date - $slug"
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
