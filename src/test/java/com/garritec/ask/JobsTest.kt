package com.garritec.ask

import android.graphics.Bitmap
import android.graphics.Color
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.garritec.stubs.ModelServer
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.net.ServerSocket

/** Each job as a wearer runs it, through MainActivity with the stand-in camera and model server. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule val dir = TemporaryFolder()
    private lateinit var server: HttpServer
    private val chat get() = "http://127.0.0.1:${server.address.port}/v1/chat/completions"

    @Before fun start() {
        server = ModelServer.start(0, 5)
        Rig.see(Rig.png(Bitmap.createBitmap(IntArray(400 * 300) { Color.DKGRAY }, 400, 300, Bitmap.Config.ARGB_8888), dir.newFile("photo.png")))
    }

    @After fun stop() = server.stop(0)

    private fun saved(url: String = chat, away: String = "") =
        Vault(RuntimeEnvironment.getApplication()).save(Setup.Conf(url, "stand-in", "", "box", away, "", ""))

    private fun Rig.shoot() { tap(); until { title == "이 그림을 보낼까요" } }
    private fun Rig.ask(words: String) { tap(); say(words); until { title == words && foot.endsWith("탭: 이어 묻기") } }

    @Test fun job1And2SetUpFromAQrThenStartFromSavedSettings() {
        val rig = Rig()
        assertEquals("설정 QR을 보세요", rig.title)
        Rig.see(Rig.qr("""{"url":"ftp://x/v1","model":"m"}""", dir.root))
        rig.until { rig.foot == "모델 주소는 http 나 https 여야 합니다" }
        Rig.see(Rig.qr("""{"url":"$chat","model":"stand-in","name":"box"}""", dir.root))
        rig.until { rig.title == "무엇을 볼까요" }
        assertEquals("stand-in · box · 집 안", rig.foot)
        rig.restart()
        assertEquals("무엇을 볼까요", rig.title)
        assertEquals("stand-in · box · 집 안", rig.foot)
    }

    @Test fun job3TakeAPhotoAndDropIt() {
        saved()
        val rig = Rig()
        rig.shoot()
        val shot = rig.controller.get().findViewById<ImageView>(R.id.shot)
        assertEquals(View.VISIBLE, shot.visibility)
        assertTrue(rig.foot, rig.foot.matches(Regex("\\d+ KB · box 으로만 나갑니다")))
        rig.back()
        assertEquals("무엇을 볼까요", rig.title)
        assertEquals(View.GONE, shot.visibility)
        Rig.see(null)
        rig.tap()
        rig.until { rig.title == "되지 않았습니다" }
        assertEquals("찍지 못했습니다 (2)", rig.body)
    }

    @Test fun job4And5AskByVoiceAndGetTheAnswerStreamed() {
        saved()
        val rig = Rig()
        rig.shoot()
        rig.tap()
        assertEquals("듣고 있습니다", rig.title)
        rig.say("what is on the table", final = false)
        assertEquals("what is on ▌", rig.body)
        rig.say("what is on the table")
        rig.until { rig.foot.endsWith("탭: 이어 묻기") }
        assertEquals("what is on the table", rig.title)
        assertTrue(rig.body, rig.body.replace("\n", " ").startsWith("You asked: what is on the table I see a 400x300 photo"))
        assertEquals("stand-in · 집 · 탭: 이어 묻기", rig.foot)
        rig.ask("and now")   // a tap on DONE asks again about the same photo
        assertTrue(rig.body, rig.body.contains("400x300"))
    }

    @Test fun job4NoRecognizerOrSilenceAsksTheDefaultQuestion() {
        saved()
        val quiet = Rig(speech = false)
        quiet.shoot(); quiet.tap()
        quiet.until { quiet.title == "이게 뭐예요?" && quiet.foot.endsWith("탭: 이어 묻기") }
        val rig = Rig()
        rig.shoot(); rig.tap()
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        rig.until { rig.title == "이게 뭐예요?" && rig.foot.endsWith("탭: 이어 묻기") }
    }

    @Test fun job5TapSendsEarlyAndSwipeBackStopsTheStream() {
        server.stop(0); server = ModelServer.start(0, 400)
        saved()
        val rig = Rig()
        rig.shoot(); rig.tap()
        rig.say("what is on the table", final = false)
        rig.tap()
        rig.until { rig.foot.endsWith("받는 중") && rig.body.startsWith("You") }
        assertEquals("what is on", rig.title)
        rig.back()
        assertEquals("이 그림을 보낼까요", rig.title)
        Thread.sleep(600); rig.idle()
        assertEquals("이 그림을 보낼까요", rig.title)
    }

    @Test fun job5RoadsAndErrors() {
        val closed = ServerSocket(0).use { it.localPort }
        saved(url = "http://127.0.0.1:$closed/v1/chat/completions", away = chat)
        val rig = Rig()
        rig.shoot(); rig.ask("where")
        assertEquals("stand-in · 밖 · 탭: 이어 묻기", rig.foot)
        saved(url = chat.replace("chat", "nope"))
        val refused = Rig()
        refused.shoot(); refused.tap(); refused.say("why")
        refused.until { refused.title == "되지 않았습니다" }
        assertEquals("모델 서버가 거절했습니다 (404)", refused.body)
        assertEquals("탭: 다시 묻기 · 뒤로 쓸기: 처음으로", refused.foot)
    }

    @Test fun job7TouchesAnywhereAreGestures() {
        saved()
        val rig = Rig()
        val root = rig.controller.get().findViewById<View>(R.id.root)
        fun touch(dx: Float, ms: Long) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 100f, 0))
            root.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 300f + dx, 100f, 0))
            rig.idle()
        }
        touch(0f, 100)
        rig.until { rig.title == "이 그림을 보낼까요" }
        touch(-200f, 200)
        assertEquals("무엇을 볼까요", rig.title)
        touch(10f, 900)
        assertEquals("▲ 입력 배우기", rig.text(R.id.head))
    }

    @Test fun job6LearnTheInputDevice() {
        val rig = Rig()
        rig.hold()
        assertEquals("▲ 입력 배우기", rig.text(R.id.head))
        rig.forward()
        rig.key(KeyEvent.KEYCODE_A)
        rig.forward()
        val lines = rig.body.split("\n")
        assertEquals(3, lines.size)
        assertTrue(lines[0], lines[0].startsWith("키 29"))
        assertTrue(lines[1], lines[1].startsWith("키 22") && lines[1].endsWith("× 2"))
        assertTrue(lines[2], lines[2].startsWith("길게"))
        rig.back()
        assertEquals("설정 QR을 보세요", rig.title)
    }
}
