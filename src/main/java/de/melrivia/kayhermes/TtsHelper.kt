/*
 * Wraps an Android TextToSpeech engine set to German. Construction starts the asynchronous engine
 * init. onInit sets the language and the audio attributes from EchoKanal, marks the helper ready
 * and calls onReady. speak drops any queued speech and, when given onDone, installs a listener
 * that posts onDone to the main thread once the utterance with the fixed id "station" ends or
 * fails. shutdown releases the engine, and the instance cannot speak again after it.
 */
package de.melrivia.kayhermes

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** Deutsche Sprachausgabe; meldet das Ende einer Äußerung optional über onDone. */
class TtsHelper(ctx: Context, private val onReady: () -> Unit = {}) :
    TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = TextToSpeech(ctx.applicationContext, this)
    private var ready = false

    override fun onInit(status: Int) {
        // On failure ready stays false and onReady is never called, so every speak just runs
        // onDone at once.
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.GERMANY
            // Audio-Attribute der Sprachausgabe vom EchoKanal uebernehmen
            try { tts?.setAudioAttributes(EchoKanal.sprachAttribute()) } catch (_: Exception) {}
            ready = true
            onReady()
        }
    }

    val isReady: Boolean get() = ready

    private val mainHandler = Handler(Looper.getMainLooper())

    fun speak(text: String, onDone: (() -> Unit)? = null) {
        // In this early exit onDone runs synchronously on the caller's thread, not posted, so
        // chained steps continue without speech.
        if (!ready || text.isBlank()) { onDone?.invoke(); return }
        if (onDone != null) {
            // Only one listener is kept; a later speak replaces the earlier onDone, and a speak
            // without one clears it.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    // Progress callbacks arrive on a TextToSpeech thread, and posting moves onDone
                    // onto the main thread.
                    if (utteranceId == "station") mainHandler.post { onDone() }
                }
                override fun onError(utteranceId: String?) {
                    if (utteranceId == "station") mainHandler.post { onDone() }
                }
            })
        } else tts?.setOnUtteranceProgressListener(null)
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "station")
    }

    fun cancel() { try { tts?.stop() } catch (_: Exception) {} }

    fun shutdown() {
        // After this, the safe calls make speak and cancel do nothing, and speak only runs onDone.
        tts?.stop(); tts?.shutdown(); tts = null; ready = false
    }
}
