/*
 * Speaks text through one lazily built TextToSpeech engine and settles each play's promise exactly
 * once. A play files its promise in `pending` under a fresh utterance id, then tries to speak. The
 * engine's progress callbacks settle that promise by id, and so does `stop`. A play that the
 * engine refuses while it is still starting is parked in `waiting`, and the init callback runs it.
 * All of this state is guarded by the module's own monitor, through `@Synchronized` and
 * `synchronized(this)`.
 */
package com.dorvatro

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.dorvatro.specs.NativeWordPlayerSpec
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

/** Speaks words with the device's text-to-speech; each play settles when it is done, fails or is stopped. */
class WordPlayerModule(context: ReactApplicationContext) : NativeWordPlayerSpec(context) {

    /**
     * The one engine. It is null until the first play and again after `invalidate`.
     */
    private var tts: TextToSpeech? = null
    /**
     * Set only by the init callback. It is false until that callback reports success.
     */
    private var ready = false
    /** Whether the engine failed to start: the next play starts another. */
    private var failed = false
    /** A play asked for before the engine was ready: its id, and what speaks it. */
    private var waiting: Pair<String, () -> Unit>? = null
    /**
     * Each promise waits here under its utterance id until it is settled.
     */
    private val pending = HashMap<String, Promise>()
    /**
     * Makes every id unique for this module instance, as in "word-0", "word-1" and so on.
     */
    private var next = 0

    /**
     * Returns the kept engine unless its start failed. A failed engine is shut down and a new one
     * is built in its place.
     */
    @Synchronized
    private fun engine(): TextToSpeech {
        tts?.let { if (!failed) return it else it.shutdown() }
        failed = false
        return TextToSpeech(reactApplicationContext) { status ->
            synchronized(this) {
                ready = status == TextToSpeech.SUCCESS
                // The engine may report this from its constructor, before it is kept.
                failed = !ready
                // The parked play is read before it is cleared, so it runs at most once.
                val go = waiting?.second
                waiting = null
                // The key list is copied because `settle` removes entries while the loop runs. On
                // a failed start, every pending promise is rejected, the parked one included.
                if (ready) go?.invoke() else pending.keys.toList().forEach { settle(it, error = "E_TTS_INIT") }
            }
        }.also { created ->
            created.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {}
                override fun onDone(utteranceId: String) = settle(utteranceId)
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String) = settle(utteranceId, error = "E_TTS")
                // Also reached when `stop` or a newer QUEUE_FLUSH play cuts this utterance short;
                // it resolves false.
                override fun onStop(utteranceId: String, interrupted: Boolean) = settle(utteranceId, done = false)
            })
            tts = created
        }
    }

    /**
     * The entry is removed before it is settled, so a second callback for the same id finds
     * nothing and returns.
     */
    @Synchronized
    private fun settle(id: String, done: Boolean = true, error: String? = null) {
        val promise = pending.remove(id) ?: return
        if (error != null) promise.reject(error, "The text could not be spoken") else promise.resolve(done)
    }

    /** Speaks [text] at [rate] and [pitch] (1 = normal); resolves true when spoken, false when stopped. */
    @Synchronized
    override fun play(text: String, rate: Double, pitch: Double, promise: Promise) {
        val id = "word-${next++}"
        pending[id] = promise
        val engine = engine()
        // This closure captures the text, rate, pitch and id, so the init callback can reuse it
        // once the engine is ready.
        val speak = {
            engine.setSpeechRate(rate.toFloat())
            engine.setPitch(pitch.toFloat())
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
        }
        // An engine that is still starting refuses to speak: the play then waits for it.
        if (speak() == TextToSpeech.ERROR) {
            // A ready engine that still refuses the text is a real failure.
            if (ready) settle(id, error = "E_TTS")
            else {
                // A newer play replaces the one waiting, as QUEUE_FLUSH would: that one is stopped.
                waiting?.let { settle(it.first, done = false) }
                // The retry runs later, inside the init callback and under the same lock.
                waiting = id to { if (speak() == TextToSpeech.ERROR) settle(id, error = "E_TTS") }
            }
        }
    }

    /**
     * Clearing `waiting` keeps a late init from speaking. Any onStop callbacks that follow find
     * their promises already settled.
     */
    @Synchronized
    override fun stop(promise: Promise) {
        waiting = null
        tts?.stop()
        pending.keys.toList().forEach { settle(it, done = false) }
        promise.resolve(null)
    }

    /**
     * Drops the engine, so the next play builds a fresh one.
     */
    override fun invalidate() {
        tts?.shutdown()
        tts = null
        super.invalidate()
    }
}
