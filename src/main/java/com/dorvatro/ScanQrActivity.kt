package com.dorvatro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/** The camera's preview with the caller's words; it answers the first QR code it reads in the frames. */
@Suppress("DEPRECATION") // android.hardware.Camera: the preview frames come straight as NV21 bytes.
class ScanQrActivity : Activity(), SurfaceHolder.Callback {

    private var camera: Camera? = null
    private lateinit var preview: SurfaceView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preview = SurfaceView(this)
        val words = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 96, 48, 96)
            addView(text(intent.getStringExtra(TITLE), 22f))
            addView(text(intent.getStringExtra(INSTRUCTIONS), 15f))
            addView(Button(context).apply {
                text = intent.getStringExtra(CANCEL)
                setOnClickListener { finish() }
            })
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(preview)
            addView(words)
        })
        preview.holder.addCallback(this)
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    private fun text(value: String?, sp: Float) = TextView(this).apply {
        text = value
        textSize = sp
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) open() else finish()
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) open()
    }

    override fun onPause() {
        camera?.run { setPreviewCallback(null); stopPreview(); release() }
        camera = null
        super.onPause()
    }

    private fun open() {
        if (camera != null) return
        val opened = try { Camera.open() } catch (_: RuntimeException) { null } ?: return finish()
        camera = opened
        if (preview.holder.surface?.isValid == true) opened.setPreviewDisplay(preview.holder)
        opened.setPreviewCallback { frame, cam ->
            val size = cam.parameters.previewSize
            decode(frame, size.width, size.height)?.let { found ->
                setResult(RESULT_OK, Intent().putExtra(TEXT, found))
                finish()
            }
        }
        opened.startPreview()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    companion object {
        const val TITLE = "title"
        const val INSTRUCTIONS = "instructions"
        const val CANCEL = "cancel"
        const val TEXT = "text"

        /** The QR code in an NV21 frame (its luminance comes first), or null when it holds none. */
        fun decode(nv21: ByteArray, width: Int, height: Int): String? {
            val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
            val reader = MultiFormatReader().apply { setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))) }
            return try {
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
            } catch (_: NotFoundException) {
                null
            } catch (_: RuntimeException) {
                null
            }
        }
    }
}
