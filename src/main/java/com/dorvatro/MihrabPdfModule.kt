/*
 * Renders PDF pages into JPEG files under the app cache and reports page counts and sizes to React
 * Native. Every exported call is queued on one worker thread, so the open renderer, its descriptor
 * and its key are only touched there, and calls run in arrival order. info and renderPage share
 * one PdfRenderer, reused while the file's path, size and modification time stay the same.
 * renderPage serves a cached image when its size file exists. Only info trims the cache, and
 * clearCache closes the renderer before deleting it.
 */
package com.dorvatro

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.dorvatro.specs.NativeMihrabPdfSpec
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

class MihrabPdfModule(reactContext: ReactApplicationContext) : NativeMihrabPdfSpec(reactContext) {

    /**
     * The single thread is what lets the three fields below go unsynchronized.
     */
    private val worker = Executors.newSingleThreadExecutor()

    private var openFd: ParcelFileDescriptor? = null
    private var open: PdfRenderer? = null
    private var openPath: String? = null

    override fun getName(): String = NAME

    override fun invalidate() {
        // Queued rather than called directly, so the close runs after pending jobs instead of
        // alongside them.
        worker.execute { closeOpen() }
        // Queued jobs still run; the thread then ends instead of lingering past the module.
        worker.shutdown()
        super.invalidate()
    }

    private fun cacheRoot(): File = File(reactApplicationContext.cacheDir, "pdf-pages")

    private fun closeOpen() {
        try { open?.close() } catch (ignored: Exception) {}
        try { openFd?.close() } catch (ignored: Exception) {}
        open = null
        openFd = null
        openPath = null
    }

    // Reuses the open renderer while the same file (path, size and modification time) is asked for.
    private fun renderer(path: String): PdfRenderer {
        val file = File(path.removePrefix("file://"))
        // A file rewritten at the same path changes length or time, gets a new key and so a fresh
        // renderer.
        val key = "${file.absolutePath}:${file.length()}:${file.lastModified()}"
        val existing = open
        if (existing != null && openPath == key) return existing
        closeOpen()
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        try {
            val renderer = PdfRenderer(fd)
            openFd = fd
            open = renderer
            openPath = key
            return renderer
        } catch (error: Exception) {
            // closeOpen already cleared the fields, so a failed open leaves nothing half set and
            // the next call tries again.
            try { fd.close() } catch (ignored: Exception) {}
            throw error
        }
    }

    private fun pagesDir(path: String): File {
        val file = File(path.removePrefix("file://"))
        val identity = "${file.nameWithoutExtension}-${file.length()}-${file.lastModified()}"
        // Only the bare name is used, so "my report.pdf" of 5000 bytes gives "my report-5000-…",
        // then "my_report-5000-…" after the replace.
        return File(cacheRoot(), identity.replace(Regex("[^A-Za-z0-9._-]"), "_"))
    }

    // Once the cache is over its limit, deletes the oldest pages until it is 30 MB below it,
    // sparing pages of the kept document written within the last minute.
    private fun prune(keep: File) {
        try {
            val files = cacheRoot().walkTopDown().filter { it.isFile }.toList()
            var total = files.sumOf { it.length() }
            // For example 130 MB cached exceeds 120 MB, and files are deleted oldest first until
            // at most 90 MB remain. Skipped protected files can leave it above that.
            if (total <= CACHE_BYTES) return
            for (file in files.sortedBy { it.lastModified() }) {
                if (total <= CACHE_BYTES - 30L * 1024 * 1024) break
                val protectedNow = file.parentFile == keep &&
                    System.currentTimeMillis() - file.lastModified() < 60_000L
                if (protectedNow) continue
                total -= file.length()
                file.delete()
            }
        } catch (ignored: Exception) {
        }
    }

    private fun drawn(file: File, w: Int, h: Int): WritableMap {
        val map = Arguments.createMap()
        map.putString("uri", "file://" + file.absolutePath)
        map.putInt("width", w)
        map.putInt("height", h)
        return map
    }

    override fun info(path: String, promise: Promise) {
        worker.execute {
            try {
                val renderer = renderer(path)
                // A file with no pages is rejected.
                if (renderer.pageCount < 1) throw IllegalStateException("no pages")
                val map = Arguments.createMap()
                renderer.openPage(0).use { first ->
                    map.putInt("pages", renderer.pageCount)
                    map.putInt("width", first.width)
                    map.putInt("height", first.height)
                }
                prune(pagesDir(path))
                promise.resolve(map)
            } catch (error: Throwable) {
                // Dropping the renderer on failure makes the next call reopen the file.
                closeOpen()
                promise.reject("pdf_unreadable", error.message ?: "not a PDF that can be read", error)
            }
        }
    }

    override fun renderPage(path: String, page: Double, width: Double, promise: Promise) {
        worker.execute {
            try {
                val index = page.toInt()
                // A width of 100 becomes 200, and 5000 becomes 3000.
                val w = width.toInt().coerceIn(MIN_WIDTH, MAX_WIDTH)
                val dir = pagesDir(path)
                val jpg = File(dir, "$index@$w.jpg")
                // Holds the drawn size as "WIDTHxHEIGHT" next to the cached image.
                val size = File(dir, "$index@$w.txt")
                // The size file is written only after the image is renamed into place, so an image
                // without it is drawn again.
                if (jpg.exists() && jpg.length() > 0L && size.exists()) {
                    val (cachedW, cachedH) = size.readText().trim().split("x").map { it.toInt() }
                    // Touching the time moves a reused page to the back of prune's oldest-first
                    // order.
                    jpg.setLastModified(System.currentTimeMillis())
                    promise.resolve(drawn(jpg, cachedW, cachedH))
                    return@execute
                }
                val renderer = renderer(path)
                if (index < 0 || index >= renderer.pageCount) {
                    throw IllegalArgumentException("no page $index")
                }
                renderer.openPage(index).use { pdfPage ->
                    var h = Math.round(pdfPage.height * w.toDouble() / pdfPage.width).toInt().coerceAtLeast(1)
                    val outW: Int
                    val pixels = w.toLong() * h
                    // 3000 by 5000 is 15,000,000 pixels, so scale = sqrt(13/15) ≈ 0.931, giving
                    // 2792 by 4654. The file name still uses the requested w.
                    if (pixels > MAX_PIXELS) {
                        val scale = Math.sqrt(MAX_PIXELS.toDouble() / pixels)
                        outW = (w.toDouble() * scale).toInt().coerceAtLeast(1)
                        h = (h * scale).toInt().coerceAtLeast(1)
                    } else {
                        outW = w
                    }
                    val bitmap = Bitmap.createBitmap(outW, h, Bitmap.Config.ARGB_8888)
                    try {
                        // JPEG holds no alpha, so untouched areas are filled white first.
                        bitmap.eraseColor(Color.WHITE)
                        pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        dir.mkdirs()
                        // Writing to a side file and renaming means a half-written image never
                        // passes the cache check.
                        val part = File(dir, "$index@$w.jpg.part")
                        FileOutputStream(part).use { stream ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream)
                        }
                        if (!part.renameTo(jpg)) throw IllegalStateException("could not keep the page")
                        size.writeText("${outW}x$h")
                    } finally {
                        // Frees the pixel memory whether or not the write succeeded.
                        bitmap.recycle()
                    }
                    promise.resolve(drawn(jpg, outW, h))
                }
            } catch (error: Throwable) {
                promise.reject("pdf_page", error.message ?: "the page could not be drawn", error)
            }
        }
    }

    override fun clearCache(promise: Promise) {
        worker.execute {
            closeOpen()
            // Resolves with whether everything was deleted.
            promise.resolve(cacheRoot().deleteRecursively())
        }
    }

    companion object {
        const val NAME = "MihrabPdf"

        private const val MAX_WIDTH = 3000

        private const val MIN_WIDTH = 200

        /**
         * Cache size above which prune starts deleting.
         */
        private const val CACHE_BYTES = 120L * 1024 * 1024

        /**
         * At 4 bytes per ARGB_8888 pixel this caps one bitmap near 52 MB.
         */
        private const val MAX_PIXELS = 13_000_000L
    }
}
