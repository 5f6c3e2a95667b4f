package za.ac.renneno.vrase

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile

/**
 * Writes the transcript into a folder the user has chosen.
 *
 * The folder is picked once and the grant to it is kept.
 */
object TranscriptExporter {

    private const val TAG = "VraseExport"
    private const val PREFS = "vrase"
    private const val KEY_TREE = "export_tree_uri"

    /** The folder we are allowed to write into, if the user has chosen one. */
    fun savedTreeUri(context: Context): Uri? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TREE, null)?.let { Uri.parse(it) }

    /** Remember the folder the user just picked and keep the permission across reboots. */
    fun rememberTree(context: Context, uri: Uri) {
        try {
            // A failure here is only logged and the URI is stored anyway. A lost grant later shows
            // up in export as an unwritable folder.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: Throwable) {
            Log.w(TAG, "could not persist permission", e)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TREE, uri.toString()).apply()
    }

    fun forgetTree(context: Context) {
        // Only the stored URI is removed; any persisted grant is left as it is.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TREE).apply()
    }

    /** A human-readable name for the chosen folder, for the settings screen. */
    fun describeTree(context: Context): String? {
        val uri = savedTreeUri(context) ?: return null
        return try {
            // Falls back to the URI's last path segment when the document has no name.
            DocumentFile.fromTreeUri(context, uri)?.name ?: uri.lastPathSegment
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Write `<meetingId>.md` into the chosen folder.
     *
     * Returns a short description of where it went, or null when no folder has
     * been chosen or the write failed. Errors are logged, not thrown.
     */
    fun export(context: Context, meetingId: String, markdown: String): String? {
        val tree = savedTreeUri(context) ?: return null
        return try {
            val root = DocumentFile.fromTreeUri(context, tree)
            // The stored choice is kept when the folder no longer resolves or accepts writes;
            // export just returns null.
            if (root == null || !root.canWrite()) {
                Log.w(TAG, "export folder is not writable any more")
                return null
            }

            val name = "$meetingId.md"
            // Writing the same meeting again replaces the file.
            root.findFile(name)?.delete()
            // If creating the file with the Markdown type fails, plain text is tried under the
            // same name.
            val file = root.createFile("text/markdown", name)
                ?: root.createFile("text/plain", name)
                ?: return null

            // A null stream counts as a failed export.
            context.contentResolver.openOutputStream(file.uri)?.use {
                it.write(markdown.toByteArray(Charsets.UTF_8))
            } ?: return null

            "${root.name ?: "chosen folder"}/$name"
        } catch (e: Throwable) {
            Log.e(TAG, "export failed", e)
            null
        }
    }
}
