// Stand-in: Android's PdfRenderer draws with a native library that Robolectric does not have. This
// shadow of android.graphics.pdf.PdfRenderer hands the same calls on to Apache PDFBox, so that pages
// are counted, measured and drawn for real. Named in src/test/resources/robolectric.properties.
package com.dorvatro.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Read through a duplicate, so that the caller's descriptor stays open and at its place.
        val bytes = input.dup().use { FileInputStream(it.fileDescriptor).readBytes() }
        document = try { Loader.loadPDF(bytes) } catch (e: IOException) { throw IOException("not a PDF", e) }
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        // Opening a page while another is still open is allowed here. Android's PdfRenderer throws
        // IllegalStateException until the current page is closed.
        if (index < 0 || index >= document.numberOfPages) throw IllegalArgumentException("Invalid page index")
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    /** Sizes in points (1/72 inch), as Android gives them. */
    @Implementation
    protected fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    protected fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    @Implementation
    protected fun getIndex(): Int = index

    /** Draws the whole page over the whole bitmap (the clip and transform are not used by the app). */
    @Implementation
    protected fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) {
        // Scales by width only, so a bitmap of a different shape is cropped or left partly
        // unfilled, and renderMode is ignored. Android, given a null transform, fits the page to
        // the whole bitmap and rejects unknown render modes.
        val scale = destination.width / getWidth().toFloat()
        val image = PDFRenderer(document).renderImage(index, scale)
        val w = minOf(image.width, destination.width)
        val h = minOf(image.height, destination.height)
        val pixels = image.getRGB(0, 0, w, h, null, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    protected fun close() {}
}
