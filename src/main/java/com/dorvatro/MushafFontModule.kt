package com.dorvatro

import android.graphics.Typeface
import android.util.Base64
import com.dorvatro.specs.NativeMushafFontSpec
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.assets.ReactFontManager
import java.io.File

/** Fonts the app downloads (the Mushaf's pages), made usable by React Native's text under a family name. */
class MushafFontModule(context: ReactApplicationContext) : NativeMushafFontSpec(context) {

    /** Keeps the font under files/fonts and registers it with React Native's font manager. */
    override fun registerFont(fontFamily: String, base64Data: String, promise: Promise) {
        val bytes = decode(base64Data)
        if (bytes == null || !isFont(bytes)) {
            promise.reject("E_FONT", "Not a font")
            return
        }
        try {
            val dir = File(reactApplicationContext.filesDir, "fonts").apply { mkdirs() }
            val file = File(dir, fontFamily.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".ttf")
            file.writeBytes(bytes)
            val typeface = Typeface.createFromFile(file)
            ReactFontManager.getInstance().addCustomFont(fontFamily, typeface)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_FONT", e.message, e)
        }
    }

    override fun isValidFont(base64Data: String, promise: Promise) =
        promise.resolve(decode(base64Data)?.let { isFont(it) } ?: false)

    companion object {
        /** The first four bytes of TrueType, OpenType, TrueType collections and WOFF (1 and 2). */
        private val SIGNATURES = listOf(
            byteArrayOf(0, 1, 0, 0), "OTTO".toByteArray(), "true".toByteArray(),
            "ttcf".toByteArray(), "wOFF".toByteArray(), "wOF2".toByteArray(),
        )

        private fun decode(base64: String): ByteArray? =
            try { Base64.decode(base64, Base64.DEFAULT) } catch (_: IllegalArgumentException) { null }

        /** Whether [bytes] start as a font file does and hold at least one table directory. */
        fun isFont(bytes: ByteArray): Boolean =
            bytes.size >= 12 && SIGNATURES.any { sig -> sig.indices.all { bytes[it] == sig[it] } }
    }
}
