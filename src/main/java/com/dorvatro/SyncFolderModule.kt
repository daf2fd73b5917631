package com.dorvatro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import com.dorvatro.specs.NativeSyncFolderSpec
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File

// Whether a child's name is the exact name or a copy of it: with any " (n)" counters removed,
// it equals the exact name or starts with the exact name followed by a dot.
internal fun isCopyOf(childName: String, exact: String): Boolean {
  if (childName == exact) return true
  // For example, "report (2).pdf" with exact "report" becomes "report.pdf", which is a copy;
  // "reports.pdf" is not.
  val stripped = childName.replace(Regex(" \\(\\d+\\)"), "")
  return stripped == exact || stripped.startsWith("$exact.")
}

/**
 * The folder the app syncs its backups through: one the user picks (a documents tree that a sync
 * app keeps) or the default one in the app's own storage. Folders are a tree's content uri or a path.
 */
class SyncFolderModule(context: ReactApplicationContext) : NativeSyncFolderSpec(context) {

    private val ctx get() = reactApplicationContext

    private fun folder(path: String): DocumentFile? =
        if (path.startsWith("content://")) DocumentFile.fromTreeUri(ctx, Uri.parse(path))
        else File(path.removePrefix("file://")).takeIf { it.isDirectory }?.let { DocumentFile.fromFile(it) }

    /** The folder, or null after rejecting [promise] when it cannot be read. */
    private fun readable(path: String, promise: Promise): DocumentFile? =
        folder(path)?.takeIf { it.canRead() } ?: null.also { promise.reject("E_NO_ACCESS", "No access to $path") }

    private fun text(uri: Uri): String =
        ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }

    private fun write(uri: Uri, contents: String) =
        ctx.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(contents.toByteArray()) }

    override fun defaultFolder(promise: Promise) {
        val dir = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "sync").apply { mkdirs() }
        promise.resolve(dir.absolutePath)
    }

    /** Lets the user pick a folder, and keeps access to it; resolves its uri, or null when cancelled. */
    override fun pick(promise: Promise) {
        ctx.startForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), promise) { code, data ->
            val uri = data?.data
            if (code != Activity.RESULT_OK || uri == null) return@startForResult promise.resolve(null)
            ctx.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            promise.resolve(uri.toString())
        }
    }

    override fun hasAccess(path: String, promise: Promise) {
        if (!path.startsWith("content://")) return promise.resolve(File(path.removePrefix("file://")).let { it.isDirectory && it.canWrite() })
        val uri = Uri.parse(path)
        promise.resolve(ctx.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission && it.isWritePermission })
    }

    override fun forget(path: String, promise: Promise) {
        if (path.startsWith("content://")) {
            runCatching {
                ctx.contentResolver.releasePersistableUriPermission(
                    Uri.parse(path), Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }
        }
        promise.resolve(true)
    }

    override fun list(folder: String, promise: Promise) {
        val dir = readable(folder, promise) ?: return
        val out = Arguments.createArray()
        for (f in dir.listFiles()) if (f.isFile) out.pushMap(Arguments.createMap().apply {
            putString("name", f.name)
            putDouble("size", f.length().toDouble())
            putDouble("modified", f.lastModified().toDouble())
        })
        promise.resolve(out)
    }

    /** The newest of [name] and the copies a sync app made of it ("name (2).json"). */
    override fun read(folder: String, name: String, promise: Promise) {
        val dir = readable(folder, promise) ?: return
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "")
        val newest = dir.listFiles()
            .filter { f -> f.isFile && f.name?.let { isCopyOf(it, base) && it.endsWith(".$ext") || it == name } == true }
            .maxByOrNull { it.lastModified() }
            ?: return promise.reject("E_NOT_FOUND", "No $name in $folder")
        promise.resolve(text(newest.uri))
    }

    override fun write(folder: String, name: String, contents: String, promise: Promise) {
        val dir = readable(folder, promise) ?: return
        // A folder adds the extension of the type it is given to the name.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', ""))
        val file = dir.findFile(name)
            ?: (if (mime != null) dir.createFile(mime, name.substringBeforeLast('.')) else dir.createFile("application/octet-stream", name))
            ?: return promise.reject("E_WRITE", "Could not make $name in $folder")
        write(file.uri, contents)
        promise.resolve(true)
    }

    override fun remove(folder: String, name: String, promise: Promise) {
        val dir = readable(folder, promise) ?: return
        promise.resolve(dir.findFile(name)?.delete() ?: false)
    }

    /** Lets the user pick one file; resolves its name and text, or null when cancelled. */
    override fun pickFile(promise: Promise) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        ctx.startForResult(intent, promise) { code, data ->
            val uri = data?.data
            if (code != Activity.RESULT_OK || uri == null) return@startForResult promise.resolve(null)
            promise.resolve(Arguments.createMap().apply {
                putString("name", ctx.displayName(uri))
                putString("contents", text(uri))
            })
        }
    }

    /** Lets the user choose where to save [fileName] (starting in [folder]); resolves its uri, or null. */
    override fun saveFile(folder: String, fileName: String, contents: String, promise: Promise) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/json").putExtra(Intent.EXTRA_TITLE, fileName)
        if (folder.startsWith("content://")) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(folder))
        ctx.startForResult(intent, promise) { code, data ->
            val uri = data?.data
            if (code != Activity.RESULT_OK || uri == null) return@startForResult promise.resolve(null)
            write(uri, contents)
            promise.resolve(uri.toString())
        }
    }
}
