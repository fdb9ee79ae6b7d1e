package com.dalvitro.evovoice

import androidx.test.core.app.ApplicationProvider
import com.dalvitro.evovoice.auth.SharedPreferencesStore
import com.dalvitro.evovoice.session.RecordingStatusApi
import com.dalvitro.evovoice.stubs.StubAuth
import com.dalvitro.evovoice.stubs.StubServer
import com.dalvitro.evovoice.stubs.StubVoiceApi
import com.dalvitro.evovoice.upload.AbandonableUploads
import com.dalvitro.evovoice.upload.FileUploadSource
import com.dalvitro.evovoice.upload.HttpsVoiceHttp
import com.dalvitro.evovoice.upload.UploadOutcome
import com.dalvitro.evovoice.upload.UploadRequest
import com.dalvitro.evovoice.upload.UploadResumeStore
import com.dalvitro.evovoice.upload.VoiceCaller
import com.dalvitro.evovoice.upload.VoiceHttp
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.sin

/** The voice jobs' wiring as MainActivity builds it, against StubVoiceApi (tests only). */
object VoiceKit {
    private val accounts = AtomicInteger()
    private val names = HashMap<VoiceCaller, String>()

    /** The stand-in account a [caller] signs in as. */
    fun account(caller: VoiceCaller): String = names.getValue(caller)

    fun prefs() = SharedPreferencesStore(ApplicationProvider.getApplicationContext<android.content.Context>())

    /** A caller for a fresh account on the stand-in, which transcribes at once; backoff waits are skipped. */
    fun caller(http: VoiceHttp = HttpsVoiceHttp(), base: String = "https://api.example"): VoiceCaller {
        StubVoiceApi.register()
        StubVoiceApi.stepMillis = 0
        StubServer.start()
        StubAuth.accountOf = { t -> t.removePrefix("token-").takeIf { t.startsWith("token-") } }
        val account = "voice${accounts.incrementAndGet()}"
        return VoiceCaller(http, base, { "token-$account" }, { false }, sleeper = {}).also { names[it] = account }
    }

    /** A caller whose token the stand-in no longer knows (401). */
    fun expired() = VoiceCaller(HttpsVoiceHttp(), "https://api.example", { "expired" }, { false }, sleeper = {})

    /** A host that does not resolve: every call ends OFFLINE. */
    fun offline() = caller(base = "https://offline.example")

    /** A real WAV file of a tone. */
    fun wav(file: File, seconds: Double = 1.0): File {
        val format = AudioFormat(8000f, 16, 1, true, false)
        val frames = (8000 * seconds).toInt()
        val pcm = ByteArray(frames * 2)
        for (i in 0 until frames) {
            val v = (sin(i * 2 * Math.PI * 440 / 8000) * 8000).toInt()
            pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
        }
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), format, frames.toLong()), AudioFileFormat.Type.WAVE, file)
        return file
    }

    /** Uploads [file] and reads its status, as the record job does: with no step time it has ended, done or failed. */
    fun finished(caller: VoiceCaller, file: File): String {
        val q = AbandonableUploads(UploadResumeStore(prefs()))
            .upload(caller, UploadRequest(file.path, file.name, FileUploadSource(file))) as UploadOutcome.Queued
        RecordingStatusApi(caller).fetch(q.recordingId)
        return q.recordingId
    }
}
