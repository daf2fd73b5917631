/*
 * Tells React Native how to build each native module by name, and describes the modules in advance
 * so they are created lazily as TurboModules. getModule creates the instance, while
 * getReactModuleInfoProvider publishes metadata built from MODULES. The two are matched only by
 * name string, so a module added to one but not the other is either never advertised or advertised
 * but not buildable. The package also supplies a single view manager for the PDF reader.
 */
package com.dorvatro

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

/**
 * Package that registers the app's native modules as TurboModules.
 */
class MihrabPackage : BaseReactPackage() {
    /**
     * Builds a fresh instance for each request; an unknown name yields null, meaning this package
     * has no such module.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? = when (name) {
        "WordPlayer" -> WordPlayerModule(reactContext)
        "MihrabVolumeKeys" -> VolumeKeysModule(reactContext)
        "AppVersion" -> AppVersionModule(reactContext)
        "DisplayCutout" -> DisplayCutoutModule(reactContext)
        "FullScreenAlarm" -> FullScreenAlarmModule(reactContext)
        "CustomAdhan" -> CustomAdhanModule(reactContext)
        "SystemClock" -> SystemClockModule(reactContext)
        "SystemTheme" -> SystemThemeModule(reactContext)
        "MihrabSecureStore" -> SecureStoreModule(reactContext)
        "MihrabClipboard" -> MihrabClipboardModule(reactContext)
        "MihrabFoldPosture" -> FoldPostureModule(reactContext)
        "MihrabPdf" -> MihrabPdfModule(reactContext)
        "MihrabRotationCover" -> RotationCoverModule(reactContext)
        "MihrabLaunchSnapshot" -> LaunchSnapshotModule(reactContext)
        "MushafFont" -> MushafFontModule(reactContext)
        "PrayerWidget" -> PrayerWidgetModule(reactContext)
        "PrayerBuildInfo" -> PrayerBuildInfoModule(reactContext)
        "SyncFolder" -> SyncFolderModule(reactContext)
        "BackgroundLocation" -> BackgroundLocationModule(reactContext)
        "CompassModule" -> CompassModule(reactContext)
        // Uses the module's own constant, which also backs its getName and its MODULES entry, so
        // renaming it changes all three at once.
        GarminWatchModule.NAME -> GarminWatchModule(reactContext)
        "ScanQr" -> ScanQrModule(reactContext)
        "PrayerSilence" -> PrayerSilenceModule(reactContext)
        "MihrabLiveActivity" -> MihrabLiveActivityModule(reactContext)
        "SecureRandom" -> SecureRandomModule(reactContext)
        else -> null
    }

    /** The native views the app's screens use: the PDF reader. */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(MihrabPdfViewManager())

    /**
     * The lambda runs when React asks for module infos, and it builds a new name-to-info map from
     * MODULES each time.
     */
    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        // The flags are, in order: cannot override an existing module, no eager initialisation,
        // not a C++ module, and is a TurboModule. cls.name gives the full class name, such as
        // com.dorvatro.GarminWatchModule. A duplicate name in MODULES would keep only its last
        // entry.
        MODULES.associate { (name, cls) ->
            name to ReactModuleInfo(name, cls.name, false, false, false, true)
        }
    }

    private companion object {
        /**
         * Holds the same 25 names that getModule handles, each paired with the class its branch
         * constructs; keep both in step when adding or renaming a module.
         */
        val MODULES: List<Pair<String, Class<out NativeModule>>> = listOf(
            "AppVersion" to AppVersionModule::class.java,
            "BackgroundLocation" to BackgroundLocationModule::class.java,
            "CompassModule" to CompassModule::class.java,
            "CustomAdhan" to CustomAdhanModule::class.java,
            "DisplayCutout" to DisplayCutoutModule::class.java,
            "FullScreenAlarm" to FullScreenAlarmModule::class.java,
            GarminWatchModule.NAME to GarminWatchModule::class.java,
            "MihrabClipboard" to MihrabClipboardModule::class.java,
            "MihrabFoldPosture" to FoldPostureModule::class.java,
            "MihrabLaunchSnapshot" to LaunchSnapshotModule::class.java,
            "MihrabLiveActivity" to MihrabLiveActivityModule::class.java,
            "MihrabPdf" to MihrabPdfModule::class.java,
            "MihrabRotationCover" to RotationCoverModule::class.java,
            "MihrabSecureStore" to SecureStoreModule::class.java,
            "MihrabVolumeKeys" to VolumeKeysModule::class.java,
            "MushafFont" to MushafFontModule::class.java,
            "PrayerBuildInfo" to PrayerBuildInfoModule::class.java,
            "PrayerSilence" to PrayerSilenceModule::class.java,
            "PrayerWidget" to PrayerWidgetModule::class.java,
            "ScanQr" to ScanQrModule::class.java,
            "SecureRandom" to SecureRandomModule::class.java,
            "SyncFolder" to SyncFolderModule::class.java,
            "SystemClock" to SystemClockModule::class.java,
            "SystemTheme" to SystemThemeModule::class.java,
            "WordPlayer" to WordPlayerModule::class.java,
        )
    }
}
