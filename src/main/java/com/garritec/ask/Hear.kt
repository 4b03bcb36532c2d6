/*
 * Wraps Android's SpeechRecognizer for one listening session at a time. start replaces any earlier
 * recognizer and registers a listener that forwards the top partial and final transcripts to Ears.
 * The listener maps recognizer errors either to an empty transcript or to a failure message. stop
 * cancels and destroys the current recognizer.
 */
package com.garritec.ask

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * 음성 인식 — OS의 SpeechRecognizer.
 *
 * 부분 전사는 Ears.hearing 으로, 최종 전사는 Ears.heard 로 전한다.
 */
class Hear(private val ctx: Context) {

    /**
     * hearing may fire many times during a session, and heard or failed marks its end.
     */
    interface Ears {
        fun hearing(partial: String)   // 들리는 중인 부분 전사
        fun heard(text: String)        // 최종. 빈 문자열 = 아무 말도 듣지 못했다
        fun failed(reason: String)
    }

    /**
     * This is re-queried from the OS on every read.
     */
    val available: Boolean get() = SpeechRecognizer.isRecognitionAvailable(ctx)

    private var sr: SpeechRecognizer? = null

    fun start(lang: String, ears: Ears) {
        // A failure here is reported synchronously and no recognizer is created.
        if (!available) return ears.failed("이 안경에는 음성 인식이 없습니다")
        // The earlier recognizer is cancelled and destroyed before sr is replaced, so two sessions
        // never feed callbacks at once.
        stop()
        val r = SpeechRecognizer.createSpeechRecognizer(ctx)
        sr = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(p: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(v: Float) {}
            override fun onBufferReceived(b: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(t: Int, b: Bundle?) {}

            override fun onPartialResults(b: Bundle) {
                // Only the first candidate is read, matching EXTRA_MAX_RESULTS of 1.
                val t = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (t != null) ears.hearing(t)
            }

            override fun onResults(b: Bundle) {
                val t = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                // A missing result list becomes an empty transcript, which Flow.onHeard replaces
                // with its fallback question.
                ears.heard(t ?: "")
            }

            override fun onError(code: Int) = when (code) {
                // 침묵·불일치는 실패가 아니라 빈 전사로 넘긴다.
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_NO_MATCH -> ears.heard("")
                // Both network errors share one message.
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                SpeechRecognizer.ERROR_NETWORK ->
                    ears.failed("음성 인식이 네트워크를 쓰지 못했습니다")
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    ears.failed("마이크 권한이 없습니다")
                else -> ears.failed("말을 받아 적지 못했습니다 ($code)")
            }
        })
        r.startListening(intent(lang))
    }

    fun stop() {
        // Exceptions are swallowed so stop can run repeatedly, and sr is cleared either way.
        try { sr?.cancel(); sr?.destroy() } catch (_: Exception) {}
        sr = null
    }

    private fun intent(lang: String) = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Any lang other than exactly "en", such as "EN" or "ja", falls back to Korean.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (lang == "en") "en-US" else "ko-KR")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        // 0.9초 침묵에서 끊는다.
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 900L)
    }
}
