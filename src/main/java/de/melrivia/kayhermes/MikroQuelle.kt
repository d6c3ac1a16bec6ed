package de.melrivia.kayhermes

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread
import kotlin.math.min

/**
 * Eine einzige AudioRecord-Quelle mit laufendem Ring-Puffer. Konsumenten holen
 * sich die juengsten Daten aus dem Ring ([letztePcm], [aufnahme]) oder lesen
 * ueber [leseStrom] bzw. [pipeStarten] mit, ohne das Mikrofon neu zu oeffnen.
 *
 * Quellenwahl: zuerst die Quelle aus [EchoKanal], sonst VOICE_RECOGNITION.
 * Bei VOICE_COMMUNICATION haengt [EchoKanal] einen AEC an.
 */
class MikroQuelle(private val ringSekunden: Int = 12) {

    // Ringpuffer: ringSekunden x 32000 Byte (16 kHz, 16 bit, mono).
    private val ringBytes = ringSekunden * 32000
    /**
     * Holds the newest ringBytes of PCM; ringPos is the next write offset and ringVoll marks that
     * at least one full wrap has happened.
     */
    private val ring = ByteArray(ringBytes)
    private var ringPos = 0
    private var ringVoll = false
    private val ringLock = Any()

    private var recorder: AudioRecord? = null
    // Wird bei VOICE_COMMUNICATION ueber EchoKanal.aecAnhaengen(...) angehaengt
    // (siehe start()). Freigabe in freigeben().
    private var aec: AcousticEchoCanceler? = null
    @Volatile private var aktiv = false
    // Pausiert: Aufnahme gestoppt, der Recorder bleibt erhalten.
    @Volatile private var gestoppt = false

    // PCM-Zuleitung fuer den Pipe-Modus.
    private var pipeAusgang: OutputStream? = null
    private var leser: Thread? = null

    /**
     * Oeffnet die Quelle einmal und startet die Aufnahme. AEC an, wenn die
     * Quelle VOICE_COMMUNICATION ist. Ist sie schon offen, wird nur fortgesetzt.
     */
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // A second start() on an open source must not create another AudioRecord; it only resumes
        // the existing one.
        if (aktiv && recorder != null) { weiter(); return true }  // schon offen -> nur (weiter)
        val minPuffer = AudioRecord.getMinBufferSize(
            StimmWerkzeug.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // A non-positive value means the device rejects 16 kHz mono 16-bit, so no recorder is
        // attempted.
        if (minPuffer <= 0) return false
        // Reihenfolge: zuerst die Quelle aus EchoKanal, sonst VOICE_RECOGNITION.
        val mq = EchoKanal.mikroQuelle()
        // distinct() keeps VOICE_RECOGNITION from being tried twice when EchoKanal already returns
        // it.
        val quellen = listOf(mq, MediaRecorder.AudioSource.VOICE_RECOGNITION).distinct()
        var gewaehlt: AudioRecord? = null
        for (src in quellen) {
            val ar = try {
                AudioRecord(src, StimmWerkzeug.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minPuffer * 2)
            } catch (e: Exception) {
                Log.w("GEMMA", "MikroQuelle: AudioRecord($src) verweigert: ${e.message}"); null
            }
            if (ar == null) continue
            // Gescheiterte Kandidaten werden sofort freigegeben, nur der gewaehlte bleibt offen.
            if (ar.state == AudioRecord.STATE_INITIALIZED) { gewaehlt = ar; break }
            Log.w("GEMMA", "MikroQuelle: AudioRecord($src) nicht initialisiert"); ar.release()
        }
        val ar = gewaehlt ?: return false
        recorder = ar
        // The echo canceller is only attached for VOICE_COMMUNICATION and is bound to this
        // recorder's session id.
        aec = if (ar.audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
            EchoKanal.aecAnhaengen(ar.audioSessionId)
        } else null
        Log.i("GEMMA", "MikroQuelle: Quelle=${ar.audioSource} AEC=${aec?.enabled == true}")
        gestoppt = false
        // aktiv is set before startRecording so that a failure can reset it together with
        // releasing the recorder.
        aktiv = true
        try { ar.startRecording() } catch (e: Exception) {
            Log.w("GEMMA", "MikroQuelle: startRecording: ${e.message}")
            aktiv = false; ar.release(); recorder = null; return false
        }
        return true
    }

    /** (Pause) stoppt die Erfassung, ohne den Recorder freizugeben. */
    fun stoppe() { gestoppt = true; try { recorder?.stop() } catch (_: Exception) {} }

    /** (weiter) setzt fort. Faellt auf ein Voll-start() zurueck, wenn er nie offen war. */
    fun weiter() {
        gestoppt = false
        val ar = recorder
        // With no recorder yet, resuming means a full open; start() then clears gestoppt itself.
        if (ar == null) { start(); return }
        // After freigeben() or a failed start the recorder is not restarted.
        if (!aktiv) return
        try { ar.startRecording() } catch (e: Exception) {
            Log.w("GEMMA", "MikroQuelle: weiter(): ${e.message}")
        }
    }

    fun freigeben() {
        // Order matters: the pipe, AEC and recorder are released only after capture has stopped,
        // and the AEC before the recorder whose session it uses.
        stoppe(); aktiv = false
        try { pipeAusgang?.close() } catch (_: Exception) {}
        pipeAusgang = null
        try { aec?.release() } catch (_: Exception) {}   // haendisch angehaengten AEC freigeben
        aec = null
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null; leser = null
    }

    // ---- Ring-Fuellen -----------------------------------------------------

    private fun tee(buf: ByteArray, n: Int) {
        if (n <= 0) return
        synchronized(ringLock) {
            var rest = n; var quellPos = 0
            while (rest > 0) {
                // Copies only up to the end of the ring and wraps the rest to the front, e.g. 3200
                // bytes at ringPos ringBytes-1000 give 1000 at the end and 2200 at the start.
                val stueck = minOf(rest, ringBytes - ringPos)
                System.arraycopy(buf, quellPos, ring, ringPos, stueck)
                ringPos = (ringPos + stueck) % ringBytes
                if (ringPos == 0) ringVoll = true
                quellPos += stueck; rest -= stueck
            }
        }
        // A write failure closes the pipe and clears pipeAusgang, which also ends the pipe
        // thread's loop.
        pipeAusgang?.let { out ->
            try { out.write(buf, 0, n); out.flush() }
            catch (e: Exception) {
                Log.d("GEMMA", "MikroQuelle: Pipe zu (Google fertig): ${e.message}")
                pipeAusgang = null; try { out.close() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Read errors map to -1 so that callers treat them like end of stream.
     */
    private fun lies(rec: AudioRecord, buf: ByteArray): Int =
        try { rec.read(buf, 0, buf.size) } catch (_: Exception) { -1 }

    // ---- Konsumenten ------------------------------------------------------

    /**
     * Stream ueber die laufende Quelle; jeder gelesene Block landet zugleich im
     * Ring (und in der Pipe, falls offen).
     */
    fun leseStrom(): InputStream {
        return object : InputStream() {
            private var rest: ByteArray? = null
            override fun read(): Int {
                // One byte is read; the rest of the block waits for the next call.
                val b = ByteArray(1); if (read(b, 0, 1) <= 0) return -1
                return b[0].toInt() and 0xff
            }
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (len <= 0) return 0  // read(b, off, 0) muss 0 liefern
                // Bytes left over from the previous block are served first, before the microphone
                // is read again.
                rest?.let { vorrat ->
                    val k = min(len, vorrat.size)
                    System.arraycopy(vorrat, 0, b, off, k)
                    rest = if (k < vorrat.size) vorrat.copyOfRange(k, vorrat.size) else null
                    return k
                }
                val rec = recorder ?: return -1
                if (!aktiv) return -1
                // 3200 bytes is 100 ms at 32000 bytes per second.
                val puffer = ByteArray(3200)
                val n = lies(rec, puffer); if (n <= 0) return -1
                tee(puffer, n)
                val k = min(len, n)
                System.arraycopy(puffer, 0, b, off, k)
                // Whatever does not fit into b is kept for the next call, so no captured byte is
                // lost to the caller.
                if (k < n) rest = puffer.copyOfRange(k, n)
                return k
            }
        }
    }

    /** Leitet das Mikro-PCM in einem eigenen Thread in [ausgang]. */
    fun pipeStarten(ausgang: OutputStream): Boolean {
        // Einen alten Leser-Thread erst auslaufen lassen, bevor ein neuer startet.
        leser?.let { try { it.join(250) } catch (_: Exception) {} }
        leser = null
        // start() resumes an already open source, so the pipe shares the same recorder as the
        // ring.
        if (!start()) return false
        pipeAusgang = ausgang
        val quelle = recorder ?: return false
        leser = thread(name = "mikro-pipe") {
            val buf = ByteArray(3200)
            // The loop ends on pause, release or a closed pipe; every block also goes into the
            // ring.
            while (aktiv && !gestoppt && pipeAusgang != null) {
                val n = lies(quelle, buf); if (n <= 0) break
                tee(buf, n)
            }
        }
        return true
    }

    fun pipeStoppen() {
        try { pipeAusgang?.close() } catch (_: Exception) {}
        pipeAusgang = null
        // Closing the pipe first lets the reader thread leave its loop before capture is paused.
        stoppe()
        // Kurz auf das Ende des Leser-Threads warten.
        try { leser?.join(250) } catch (_: Exception) {}
    }

    // ---- Ring-Konsumenten (kein Neuoeffnen) -------------------------------

    private var letzteMarkierung = -1L

    /** Setzt die Zeitmarke auf jetzt. */
    fun markeSetzen() { letzteMarkierung = System.nanoTime() }

    /** True, wenn der Ring lebt (nicht gestoppt/freigegeben). */
    fun ringLebt(): Boolean = aktiv && !gestoppt

    /**
     * Die letzten [ms] Millisekunden aus dem laufenden Ring-Puffer, ohne den
     * Recorder neu zu oeffnen. Null, wenn der Ring nicht lebt oder noch nichts
     * darin ist.
     */
    fun letztePcm(ms: Int): ByteArray? {
        if (!ringLebt()) return null
        synchronized(ringLock) {
            val vorhanden = if (ringVoll) ringBytes else ringPos
            if (vorhanden <= 0) return null
            // 32 bytes per millisecond, e.g. 500 ms gives 16000 bytes, capped at what the ring
            // holds.
            var n = minOf(vorhanden, ms * 32000 / 1000)
            // Rounded down to an even count so no 16-bit sample is split.
            n -= n % 2
            if (n <= 0) return null
            val out = ByteArray(n)
            // Start of the window counted back from the write position, wrapping around the ring
            // end.
            val start = (ringPos - n + ringBytes) % ringBytes
            val stueck = minOf(n, ringBytes - start)
            System.arraycopy(ring, start, out, 0, stueck)
            if (stueck < n) System.arraycopy(ring, 0, out, stueck, n - stueck)
            return out
        }
    }

    /**
     * Holt die letzten [dauerSekunden] Sekunden aus dem laufenden Ring, ohne
     * Neuoeffnen, und liefert PCM und WAV zugleich.
     * Null, wenn noch nichts im Ring ist oder StimmWerkzeug die Aufnahme als
     * unbrauchbar einstuft.
     */
    fun aufnahme(dauerSekunden: Int = 8): Pair<ByteArray, ByteArray>? {
        val pcm: ByteArray = synchronized(ringLock) {
            val vorhanden = if (ringVoll) ringBytes else ringPos
            if (vorhanden <= 0) return null
            val n = minOf(vorhanden, dauerSekunden * 32000)
            val out = ByteArray(n)
            // Before the first wrap the data is contiguous ending at ringPos, so one copy
            // suffices.
            if (!ringVoll) System.arraycopy(ring, ringPos - n, out, 0, n)
            else {
                val start = (ringPos - n + ringBytes) % ringBytes
                val stueck = minOf(n, ringBytes - start)
                System.arraycopy(ring, start, out, 0, stueck)
                if (stueck < n) System.arraycopy(ring, 0, out, stueck, n - stueck)
            }
            out
        }
        // Unlike letztePcm this does not check ringLebt(), so it also returns data after a pause.
        if (!StimmWerkzeug.audioBrauchbar(pcm)) return null
        return pcm to StimmWerkzeug.wav(pcm)
    }
}
