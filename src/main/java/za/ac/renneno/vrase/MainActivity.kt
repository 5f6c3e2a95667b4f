/*
 * Runs the app's one screen, which starts and stops RecordingService through intents and shows
 * what the service publishes on RecordingBus. While the activity is started, it collects the bus
 * flows into the transcript, timer, level bar, status line and button states, and shows a result
 * card when a meeting is saved. Recording begins only after the permission check in
 * requestPermissionsThenRecord, and is possible only once ModelManager reports an installed model.
 * A launch carrying the auto-start extra is flagged in onCreate or onNewIntent and acted on in
 * onResume. Language, segment, retention, glossary and audio options live in the private "vrase"
 * shared preferences.
 */
package za.ac.renneno.vrase

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import za.ac.renneno.vrase.databinding.ActivityMainBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The single screen, a view over the state published by [RecordingBus].
 */
class MainActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate; every other method and the launcher callbacks assume it is already
     * set.
     */
    private lateinit var binding: ActivityMainBinding

    /** How many transcript lines are already appended to the TextView. */
    private var renderedLines = 0

    /**
     * Set by showResult and read by emailTranscript, which does nothing while it is null.
     */
    private var lastSaved: SavedMeeting? = null

    /** Set when launched with the auto-start extra; recording starts in onResume. */
    private var pendingAutoStart = false

    /**
     * Callback for requestPermissionsThenRecord: recording starts only when the returned map holds
     * true for RECORD_AUDIO; anything else leaves a status message asking for the microphone.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        // POST_NOTIFICATIONS is best-effort; only the microphone is load-bearing.
        if (granted[Manifest.permission.RECORD_AUDIO] == true) beginRecording()
        else binding.status.text = getString(R.string.needs_microphone)
    }

    /**
     * A null uri means the picker was dismissed, so the stored folder and its label stay as they
     * were.
     */
    private val folderLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            TranscriptExporter.rememberTree(this, uri)
            updateFolderLabel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Listeners are attached before observe so that state updates arriving from the bus find a
        // fully wired screen.
        binding.recordButton.setOnClickListener { onRecordPressed() }
        binding.setupButton.setOnClickListener { downloadModel() }
        binding.folderButton.setOnClickListener { folderLauncher.launch(null) }
        binding.settingsButton.setOnClickListener { openSettings() }
        binding.settingsClose.setOnClickListener { closeSettings() }
        // Each cycle call stores the next choice at once; refreshSettings then redraws the button
        // labels from the stored values.
        binding.setLanguage.setOnClickListener { cycleLanguage(); refreshSettings() }
        binding.setSegment.setOnClickListener { cycleSegment(); refreshSettings() }
        binding.setRetention.setOnClickListener { cycleRetention(); refreshSettings() }
        binding.doneButton.setOnClickListener { binding.resultCard.visibility = View.GONE }
        binding.emailButton.setOnClickListener { emailTranscript() }

        updateFolderLabel()
        updateLanguageLabel()
        observe()
        refreshSetupState()
        // Must run after the doneButton listener above is set, because it temporarily replaces
        // that listener with one that also clears the crash log.
        showCrashIfAny()
        // A recreated activity (rotation, restored process) gets its first intent again.
        if (savedInstanceState == null) handleTileIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the held intent keeps the activity's intent in step with the latest launch,
        // not the first one.
        setIntent(intent)
        handleTileIntent(intent)
    }

    private fun handleTileIntent(intent: Intent?) {
        // Removing the extra means a later read of the same intent cannot set the flag a second
        // time.
        if (intent?.getBooleanExtra("za.ac.renneno.vrase.AUTO_START", false) == true) {
            intent.removeExtra("za.ac.renneno.vrase.AUTO_START")
            pendingAutoStart = true
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before any checks, so one auto-start intent leads to at most one
        // permission request or start.
        if (!pendingAutoStart) return
        pendingAutoStart = false
        // Skips the start if a session is already starting, running or finishing.
        if (RecordingBus.state.value != RecState.Idle) return
        if (!ModelManager.isInstalled(this)) return  // user sees the setup card instead
        requestPermissionsThenRecord()
    }

    /**
     * Shows a stored crash report, if any, in the result card until the user dismisses it.
     */
    private fun showCrashIfAny() {
        val report = CrashLog.read(this) ?: return
        binding.resultCard.visibility = View.VISIBLE
        binding.resultTitle.text = getString(R.string.crash_title)
        // Long reports are cut to their first 4000 characters so the card stays readable.
        binding.resultBody.text = report.take(4000)
        // Hidden because the email action sends lastSaved's transcript, not this crash report.
        binding.emailTo.visibility = View.GONE
        binding.emailButton.visibility = View.GONE
        binding.doneButton.setOnClickListener {
            CrashLog.clear(this)
            binding.resultCard.visibility = View.GONE
            binding.emailTo.visibility = View.VISIBLE
            binding.emailButton.visibility = View.VISIBLE
            // Puts back the plain dismiss listener that onCreate installs, so later result cards
            // behave normally.
            binding.doneButton.setOnClickListener { binding.resultCard.visibility = View.GONE }
        }
    }

    private fun observe() {
        // repeatOnLifecycle cancels every collector when the activity stops and relaunches them on
        // the next start. Each flow gets its own child coroutine because collect suspends for as
        // long as its flow runs.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // Appends only lines not yet shown. For example, with 3 lines rendered and a
                    // 5-line list arriving, indices 3 and 4 are appended and renderedLines becomes
                    // 5. The field outlives collector restarts, so a list delivered again after a
                    // stop adds nothing twice.
                    RecordingBus.lines.collect { lines ->
                        // New recording: start the transcript over.
                        if (lines.size < renderedLines) {
                            binding.transcript.text = ""
                            renderedLines = 0
                        }
                        while (renderedLines < lines.size) {
                            val line = lines[renderedLines]
                            binding.transcript.append(
                                "[${TranscriptFormatter.hhmmss(line.startMs)}]  ${line.text}\n\n"
                            )
                            renderedLines++
                        }
                        if (lines.isNotEmpty()) {
                            binding.emptyState.visibility = View.GONE
                            // Posted so the scroll runs after the appended text has been laid out;
                            // scrolling right away could stop short of the new bottom.
                            binding.transcriptScroll.post {
                                binding.transcriptScroll.fullScroll(View.FOCUS_DOWN)
                            }
                        }
                    }
                }
                launch {
                    RecordingBus.elapsedMs.collect { ms ->
                        binding.timer.text = TranscriptFormatter.hhmmss(ms)
                    }
                }
                launch {
                    RecordingBus.level.collect { level ->
                        binding.levelBar.progress = (level * 100).toInt().coerceIn(0, 100)
                    }
                }
                launch {
                    RecordingBus.status.collect { status ->
                        if (status.isNotBlank()) binding.status.text = status
                    }
                }
                launch {
                    RecordingBus.state.collect { state -> applyState(state) }
                }
                launch {
                    // Only a non-null saved meeting opens the result card; null leaves whatever is
                    // on screen.
                    RecordingBus.lastSaved.collect { saved -> if (saved != null) showResult(saved) }
                }
            }
        }
    }

    private fun applyState(state: RecState) {
        val busy = state == RecState.Recording || state == RecState.Starting
        binding.recordButton.setText(if (busy) R.string.stop else R.string.start)
        // Disabled while finishing; onRecordPressed also ignores Finishing, in case a tap is
        // already queued. Without a model there is nothing to start, as refreshSetupState says.
        binding.recordButton.isEnabled =
            state != RecState.Finishing && (busy || ModelManager.isInstalled(this))
        // The title is locked while busy because it is sent only once, in the start intent from
        // beginRecording.
        binding.title.isEnabled = !busy
        binding.settingsButton.isEnabled = !busy
        binding.folderButton.isEnabled = !busy
        binding.recordingDot.visibility =
            if (state == RecState.Recording) View.VISIBLE else View.INVISIBLE
        if (state == RecState.Finishing) binding.status.text = getString(R.string.finishing)
    }

    private fun onRecordPressed() {
        when (RecordingBus.state.value) {
            // Stopping goes through a plain startService call with ACTION_STOP; Starting is
            // treated like Recording, so a start can be cancelled.
            RecState.Recording, RecState.Starting ->
                startService(Intent(this, RecordingService::class.java).setAction(RecordingService.ACTION_STOP))
            RecState.Idle -> requestPermissionsThenRecord()
            RecState.Finishing -> Unit
        }
    }

    private fun requestPermissionsThenRecord() {
        val needed = buildList {
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is not requested
            // on older versions.
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (needed.isEmpty()) beginRecording() else permissionLauncher.launch(needed.toTypedArray())
    }

    private fun beginRecording() {
        // The screen is cleared and renderedLines reset before the service starts, so the lines
        // collector rebuilds the transcript from index 0 for the new session.
        binding.resultCard.visibility = View.GONE
        binding.transcript.text = ""
        renderedLines = 0
        binding.emptyState.visibility = View.VISIBLE
        val intent = Intent(this, RecordingService::class.java)
            .setAction(RecordingService.ACTION_START)
            .putExtra(RecordingService.EXTRA_TITLE, binding.title.text.toString())
            .putExtra(RecordingService.EXTRA_LANGUAGE, currentLanguage())
        // Title and language are read from the screen and preferences at this moment; later
        // changes do not reach the running session.
        ContextCompat.startForegroundService(this, intent)
    }

    // ---- Result + email sharing (never automatic, always the user's choice) ----

    private fun emailTranscript() {
        val saved = lastSaved ?: return
        // The file may have been removed since it was saved, for example by retention, so it is
        // checked before sharing.
        val file = File(saved.transcriptPath)
        if (!file.isFile) {
            binding.resultBody.text = getString(R.string.transcript_missing)
            return
        }

        val to = binding.emailTo.text.toString().trim()
        // An empty recipient is allowed and leaves the choice of recipient to the mail app; only a
        // non-empty value must match the platform email pattern.
        if (to.isNotEmpty() && !android.util.Patterns.EMAIL_ADDRESS.matcher(to).matches()) {
            binding.resultBody.text = getString(R.string.bad_email)
            return
        }
        // Stored so showResult can pre-fill the same recipient next time.
        prefs().edit().putString("email_to", to).apply()

        // FileProvider URI so the mail app can read the file; we never send anything ourselves.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "message/rfc822"
            if (to.isNotEmpty()) putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            putExtra(Intent.EXTRA_SUBJECT, "${saved.title} — transcript")
            putExtra(
                Intent.EXTRA_TEXT,
                getString(
                    R.string.email_body,
                    saved.title,
                    TranscriptFormatter.humanDuration(saved.durationMs),
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(file.lastModified()))
                )
            )
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            startActivity(Intent.createChooser(send, getString(R.string.email_chooser)))
        } catch (e: Throwable) {  // no mail app installed
            binding.resultBody.text = getString(R.string.no_email_app)
        }
    }

    private fun showResult(saved: SavedMeeting) {
        lastSaved = saved
        // The recipient field is refilled from the value remembered by emailTranscript.
        binding.emailTo.setText(prefs().getString("email_to", "") ?: "")
        binding.resultCard.visibility = View.VISIBLE
        binding.resultTitle.text = getString(R.string.saved)
        val exportLine = saved.exportedTo?.let { getString(R.string.exported_to, it) }
            ?: getString(R.string.not_exported)
        binding.resultBody.text = buildString {
            append(saved.title).append("  •  ")
                .append(TranscriptFormatter.humanDuration(saved.durationMs)).append('\n')
            // An optional warning sits between the summary line and the export line.
            saved.warning?.let { append('\n').append(it).append('\n') }
            append('\n').append(exportLine)
            append("\n\n").append(getString(R.string.on_device_at, saved.folder))
        }
    }

    // ---- Model download ----

    private fun refreshSetupState() {
        val installed = ModelManager.isInstalled(this)
        binding.setupCard.visibility = if (installed) View.GONE else View.VISIBLE
        // With no model there is nothing to record with, so the record button stays disabled until
        // a download succeeds.
        binding.recordButton.isEnabled = installed
        if (!installed) binding.setupBody.text =
            getString(R.string.setup_body, 148)
    }

    private fun downloadModel() {
        // The button stays disabled during the download so a second tap cannot start a parallel
        // one.
        binding.setupButton.isEnabled = false
        binding.setupProgress.visibility = View.VISIBLE
        binding.setupBody.text = getString(R.string.downloading)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ModelManager.download(this@MainActivity) { percent ->
                    lifecycleScope.launch { binding.setupProgress.progress = percent }
                }
            }
            // Re-enabled on both success and failure, so a failed download can be retried.
            binding.setupButton.isEnabled = true
            binding.setupProgress.visibility = View.GONE
            result.fold(
                onSuccess = {
                    binding.status.text = getString(R.string.ready_offline)
                    refreshSetupState()
                },
                onFailure = { e ->
                    binding.setupBody.text = getString(R.string.download_failed, e.message ?: "")
                }
            )
        }
    }

    // ---- Language ----

    private val languages = listOf("auto", "en", "fr")

    private fun currentLanguage(): String =
        prefs().getString("language", "auto") ?: "auto"

    private fun cycleLanguage() {
        // An unknown stored value gives indexOf -1, which wraps to "auto". From "en" (index 1) the
        // next value is "fr"; from "fr" (index 2) it is "auto".
        val next = languages[(languages.indexOf(currentLanguage()) + 1) % languages.size]
        prefs().edit().putString("language", next).apply()
        updateLanguageLabel()
    }

    private fun updateLanguageLabel() {
        // Any value other than "en" or "fr" is shown as automatic, which matches how cycleLanguage
        // treats unknown values.
        binding.setLanguage.text = when (currentLanguage()) {
            "en" -> getString(R.string.lang_en)
            "fr" -> getString(R.string.lang_fr)
            else -> getString(R.string.lang_auto)
        }
    }

    // ---- Settings ----

    private fun prefs() = getSharedPreferences("vrase", MODE_PRIVATE)

    private fun openSettings() {
        refreshSettings()
        binding.settingsCard.visibility = View.VISIBLE
    }

    private fun closeSettings() {
        // Glossary and the two audio switches are saved only here, on closing; language, segment
        // and retention are already stored by their buttons.
        prefs().edit()
            .putString("glossary", binding.setGlossary.text.toString().trim())
            .putBoolean("compress_audio", binding.setCompress.isChecked)
            .putBoolean("keep_audio", binding.setKeepAudio.isChecked)
            .apply()
        binding.settingsCard.visibility = View.GONE
        // Refreshed on closing so the folder button shows the current folder.
        updateFolderLabel()
    }

    private fun refreshSettings() {
        val p = prefs()
        updateLanguageLabel()
        binding.setGlossary.setText(p.getString("glossary", "") ?: "")
        binding.setCompress.isChecked = p.getBoolean("compress_audio", true)
        // Both audio switches default to on when nothing is stored yet.
        binding.setKeepAudio.isChecked = p.getBoolean("keep_audio", true)

        // The default must match the one in cycleSegment, or the first tap jumps somewhere
        // other than the next listed choice. Zero or less means segmenting is off.
        val segment = p.getInt("segment_minutes", RecordingService.DEFAULT_SEGMENT_MINUTES)
        binding.setSegment.text = getString(
            R.string.segment_label,
            if (segment <= 0) getString(R.string.segment_off)
            else getString(R.string.segment_minutes, segment)
        )
        // Zero or less means audio is never deleted. The default must match the one in
        // cycleRetention.
        val retention = p.getInt(Retention.PREF_KEY, Retention.DEFAULT_DAYS)
        binding.setRetention.text = getString(
            R.string.retention_label,
            if (retention <= 0) getString(R.string.retention_never)
            else getString(R.string.retention_days, retention)
        )
    }

    // Values the segment and retention buttons cycle through.
    private val segmentChoices = listOf(0, 3, 6, 10, 15)
    private val retentionChoices = listOf(0, 7, 30, 90, 180)

    private fun cycleSegment() {
        val p = prefs()
        val cur = p.getInt("segment_minutes", RecordingService.DEFAULT_SEGMENT_MINUTES)
        // Moves to the next listed value, wrapping around: 6 gives 10, and 15 wraps to 0 (off). A
        // stored value not in the list, such as 5, counts as index 0 and so gives 3.
        val next = segmentChoices[(segmentChoices.indexOf(cur).coerceAtLeast(0) + 1) % segmentChoices.size]
        p.edit().putInt("segment_minutes", next).apply()
    }

    private fun cycleRetention() {
        val p = prefs()
        val cur = p.getInt(Retention.PREF_KEY, Retention.DEFAULT_DAYS)
        // Same wrapping as cycleSegment: 30 gives 90, 180 wraps to 0 (never), and an unlisted
        // value such as 45 gives 7.
        val next = retentionChoices[(retentionChoices.indexOf(cur).coerceAtLeast(0) + 1) % retentionChoices.size]
        p.edit().putInt(Retention.PREF_KEY, next).apply()
    }

    private fun updateFolderLabel() {
        // A null name means no folder tree is remembered, so the no-folder text is shown.
        val name = TranscriptExporter.describeTree(this)
        binding.folderButton.text =
            if (name != null) getString(R.string.folder_set, name) else getString(R.string.folder_none)
    }
}
