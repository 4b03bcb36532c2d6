/*
 * Drives MainActivity under Robolectric as a wearer would: keys that Input maps, what the stand-in
 * camera sees, and words that the speech recognizer hears. Shared by the tests and the start.
 */
package com.garritec.ask

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File

class Rig(speech: Boolean = true) {
    private val app = RuntimeEnvironment.getApplication()
    private var clock = 1_000L

    init {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        if (speech) {
            val c = ComponentName("com.example.speech", "com.example.speech.Recognizer")
            shadowOf(app.packageManager).addServiceIfNotPresent(c)
            shadowOf(app.packageManager).addIntentFilterForService(c, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        private set

    fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun text(id: Int): String = controller.get().findViewById<TextView>(id).text.toString()
    val title get() = text(R.id.title)
    val body get() = text(R.id.body)
    val foot get() = text(R.id.foot)
    fun card() = listOf(R.id.head, R.id.clock, R.id.title, R.id.body, R.id.foot).joinToString("\n") { text(it) }

    /** A press and release of a key; held longer than 600 ms it repeats as a real key would. */
    fun key(code: Int, heldMs: Long = 50) {
        val down = clock
        val a = controller.get()
        a.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        if (heldMs >= 600) a.dispatchKeyEvent(KeyEvent(down, down + heldMs, KeyEvent.ACTION_DOWN, code, 1))
        a.dispatchKeyEvent(KeyEvent(down, down + heldMs, KeyEvent.ACTION_UP, code, 0))
        clock += heldMs + 1_000
        idle()
    }

    fun tap() = key(KeyEvent.KEYCODE_DPAD_CENTER)
    fun hold() = key(KeyEvent.KEYCODE_DPAD_CENTER, 700)
    fun back() = key(KeyEvent.KEYCODE_BACK)
    fun forward() = key(KeyEvent.KEYCODE_DPAD_RIGHT)

    /** The recognizer hears the words: first half of them as a partial result, then all. */
    fun say(words: String, final: Boolean = true) {
        val sr: SpeechRecognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val shadow = Shadow.extract<ShadowSpeechRecognizer>(sr)
        val w = words.split(" ")
        shadow.triggerOnPartialResults(results(w.take((w.size + 1) / 2).joinToString(" ")))
        idle()
        if (final) { shadow.triggerOnResults(results(words)); idle() }
    }

    private fun results(t: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(t))
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until ok holds, or fails after ms. */
    fun until(ms: Long = 10_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            if (ok()) return
            check(System.currentTimeMillis() < end) { "timed out; the card reads:\n${card()}" }
            Thread.sleep(20)
        }
    }

    companion object {
        /** The stand-in camera sees this file from now on. */
        fun see(f: File?) {
            if (f == null) System.clearProperty("camera.image") else System.setProperty("camera.image", f.path)
        }

        /** A PNG file of a QR code holding text. */
        fun qr(text: String, dir: File): File {
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
            val px = IntArray(240 * 240) { if (m[it % 240, it / 240]) Color.BLACK else Color.WHITE }
            return png(Bitmap.createBitmap(px, 240, 240, Bitmap.Config.ARGB_8888), File(dir, "qr${text.hashCode()}.png"))
        }

        fun png(b: Bitmap, f: File): File {
            f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return f
        }
    }
}
