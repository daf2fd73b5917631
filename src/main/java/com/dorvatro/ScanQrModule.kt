package com.dorvatro

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.dorvatro.specs.NativeScanQrSpec
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

/** Scans a QR code with the camera, on [ScanQrActivity]. */
class ScanQrModule(context: ReactApplicationContext) : NativeScanQrSpec(context) {

    override fun isAvailable(promise: Promise) =
        promise.resolve(reactApplicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))

    /** Resolves the code's text, or null when the user cancels. */
    override fun scan(title: String, instructions: String, cancelLabel: String, promise: Promise) {
        val intent = Intent(reactApplicationContext, ScanQrActivity::class.java)
            .putExtra(ScanQrActivity.TITLE, title)
            .putExtra(ScanQrActivity.INSTRUCTIONS, instructions)
            .putExtra(ScanQrActivity.CANCEL, cancelLabel)
        reactApplicationContext.startForResult(intent, promise) { code, data ->
            promise.resolve(if (code == Activity.RESULT_OK) data?.getStringExtra(ScanQrActivity.TEXT) else null)
        }
    }
}
