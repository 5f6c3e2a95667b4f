/*
 * Acts as a minimal documents provider over one folder, for code that goes through DocumentFile. A
 * document id is a path relative to the parent of root, so root's own name is the top id and a
 * child is "<id>/<name>". query returns a row for the document itself, or one row per child for a
 * children URI. call creates or deletes, and openFile opens the underlying file directly. root
 * must be set before any request arrives.
 */
package za.ac.renneno.vrase

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

/**
 * Android's documents provider, as the folder picker hands it to the app: one folder, [root],
 * whose document ids are paths below its parent. It answers what DocumentFile asks of it.
 */
class FolderProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "za.ac.renneno.vrase.test.documents"
        lateinit var root: File
    }

    /**
     * If root is /tmp/x/out, the id "out/notes.md" maps to /tmp/x/out/notes.md.
     */
    private fun file(id: String) = File(root.parentFile, id)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            val id = DocumentsContract.getDocumentId(uri)
            // A children URI ends in "children". The File.list() listing is turned into ids by
            // appending each name to the parent id.
            val ids = if (uri.lastPathSegment == "children") file(id).list()!!.map { "$id/$it" } else listOf(id)
            for (each in ids) {
                val directory = file(each).isDirectory
                newRow().add(Document.COLUMN_DOCUMENT_ID, each).add(Document.COLUMN_DISPLAY_NAME, file(each).name)
                    .add(Document.COLUMN_MIME_TYPE, if (directory) Document.MIME_TYPE_DIR else "text/markdown")
                    .add(Document.COLUMN_FLAGS, if (directory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE)
            }
        }

    /** DocumentsContract's createDocument and deleteDocument. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // getParcelable(String) is deprecated from API 33.
        @Suppress("DEPRECATION")
        val uri = extras!!.getParcelable<Uri>("uri")!!
        val id = DocumentsContract.getDocumentId(uri)
        // Deletion answers with an empty bundle whatever delete returned.
        if (method == "android:deleteDocument") return Bundle().also { file(id).delete() }
        // Any method other than delete is treated as create: it makes an empty file named after
        // the display name.
        val child = "$id/${extras.getString(Document.COLUMN_DISPLAY_NAME)}".also { file(it).createNewFile() }
        // The new document's URI is built in tree form from the caller's URI.
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, child)) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /**
     * The remaining operations are not served; they return null or 0.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
