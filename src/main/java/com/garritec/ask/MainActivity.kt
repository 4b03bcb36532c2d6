/*
 * Runs a single see-and-ask screen: it takes a photo, optionally hears a spoken question, sends
 * both to a vision model and streams the answer onto a heads-up card. Every touch or key goes
 * through Input into onAct, which asks Flow for the next state and a Do instruction, then carries
 * out that instruction and redraws. Camera, speech and network results come back as callbacks that
 * fold into st through Flow functions and end with draw(). draw() renders a card chosen from st
 * and this activity's own fields. Camera permission must be granted before setup starts: with a
 * saved configuration the camera opens at once, otherwise Scan reads a QR first.
 */
package com.garritec.ask

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garritec.kit.HudWrap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * 보고 묻기의 한 화면.
 *
 * 판단은 Flow가 내리고, 이 화면은 그 결과(Do)를 실행하고 그립니다.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Body text handed to Lens.wrap in card() is broken at this width, while shorten() cuts
         * titles at the narrower 24.
         */
        const val COLS = 36    // 한 줄에 쓰는 열 수
    }

    private lateinit var vHead: TextView
    private lateinit var vClock: TextView
    private lateinit var vTitle: TextView
    private lateinit var vBody: TextView
    private lateinit var vFoot: TextView
    private lateinit var vBar: TextView
    private lateinit var vShot: ImageView

    /**
     * These four are built in onCreate, so any use before onCreate throws because they are
     * lateinit.
     */
    private lateinit var vault: Vault
    private lateinit var shot: Shot
    private lateinit var hear: Hear
    private lateinit var input: Input

    /**
     * Exists only while waiting for a setup QR, and is stopped and nulled once a configuration
     * arrives.
     */
    private var scan: Scan? = null
    /**
     * The request in flight. send() replaces it, and DropShot, Cancel and onDestroy cancel it.
     */
    private var vision: Vision? = null

    /**
     * Immutable state that is always replaced whole with the result of a Flow function, and only
     * on the main thread.
     */
    private var st = Flow.State()
    /**
     * The last captured photo. send() refuses to run without it, and DropShot and onShotFailed
     * clear it together with thumb.
     */
    private var jpeg: ByteArray? = null
    private var thumb: Bitmap? = null
    /**
     * Cleared on every capture and set only by Vision's road callback, so STREAM and DONE footers
     * name a road only for the current photo.
     */
    private var road: Setup.Conf.Road? = null            // 지금 길 (집/밖)
    /**
     * Background callbacks are posted here so st and the views change only on the main thread, and
     * the clock loop also runs on it.
     */
    private val ui = Handler(Looper.getMainLooper())

    private val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())

    // ── 생명주기 ───────────────────────────────────────

    private val askPerms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        if (granted(Manifest.permission.CAMERA)) begin()
        else { st = st.copy(stage = Flow.Stage.FAILED, reason = "카메라 권한이 없으면 아무것도 못 봅니다"); draw() }
    }

    /**
     * Views must be bound and the saved configuration loaded before the first draw, and the
     * permission check comes last so begin() sees that configuration.
     */
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // 화면이 꺼지지 않게 합니다
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.lens)
        HudWrap.attach(this)

        vHead = findViewById(R.id.head)
        vClock = findViewById(R.id.clock)
        vTitle = findViewById(R.id.title)
        vBody = findViewById(R.id.body)
        vFoot = findViewById(R.id.foot)
        vBar = findViewById(R.id.bar)
        vShot = findViewById(R.id.shot)

        vault = Vault(this)
        shot = Shot(this, this)
        hear = Hear(this)
        input = Input { a -> onAct(a) }
        input.noted = { if (learnScreen) draw() }

        // 화면 전체의 터치를 Input이 받습니다
        val root = findViewById<View>(R.id.root)
        // Returning Input's result lets unused touches fall through to the normal view handling.
        root.setOnTouchListener { _, e -> input.touch(e) }

        root.requestFocus()

        // 설정이 이미 있으면 그 설정으로 시작합니다
        vault.load()?.let { st = Flow.onConf(st, it) }
        // Drawing before permissions are settled shows the setup or idle card at once, and tick()
        // starts the self-repeating clock.
        draw()
        tick()

        // Both permissions are requested together, but the result callback checks only the camera,
        // so a refused microphone still lets begin() run.
        val missing = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            .filterNot { granted(it) }
        if (missing.isEmpty()) begin()
        else askPerms.launch(missing.toTypedArray())
    }

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * With no configuration it scans for a QR, otherwise it opens the camera, and any open failure
     * becomes a FAILED state through onShotFailed.
     */
    private fun begin() {
        if (st.conf == null) startScan() else shot.open { onShotFailed(it) }
        draw()
    }

    /**
     * Clearing the handler ends the clock loop and drops any Vision callbacks still queued for a
     * destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        shot.close()
        scan?.stop()
        hear.stop()
        vision?.cancel()
        ui.removeCallbacksAndMessages(null)
    }

    /**
     * The previous scanner is stopped first, so only one runs at a time.
     */
    private fun startScan() {
        scan?.stop()
        scan = Scan(this, this).apply {
            start(
                { c ->
                    vault.save(c)
                    // Saving first means later launches load this configuration in onCreate and
                    // skip the scan.
                    st = Flow.onConf(st, c)
                    scan?.stop(); scan = null
                    shot.open { onShotFailed(it) }
                    draw()
                },
                { why -> st = st.copy(reason = why); draw() }
            )
        }
    }

    // ── 입력 → 판단 → 실행 ───────────────────────────────

    private var learnScreen = false           // 입력 배우기 화면이 열려 있는지

    /**
     * The returned state is stored before its Do runs, so capture(), listen() and send() all read
     * the new state.
     */
    private fun onAct(a: Flow.Act) {
        if (learnScreen) {
            if (a == Flow.Act.SWIPE_B) { learnScreen = false; input.learning = false; draw() }
            return                            // 이 화면에서는 뒤로 쓸기만 받습니다
        }
        if (a !in st.accepts()) return        // 지금 받을 수 없는 입력은 없는 일입니다
        val out = Flow.act(st, a)
        st = out.state
        when (out.todo) {
            Flow.Do.Capture   -> capture()
            Flow.Do.Listen    -> listen()
            Flow.Do.Send      -> send()
            // Dropping the photo also cancels any request that was sending it.
            Flow.Do.DropShot  -> { jpeg = null; thumb = null; vision?.cancel() }
            Flow.Do.Cancel    -> { hear.stop(); vision?.cancel() }
            Flow.Do.LearnInput -> { learnScreen = true; input.learning = true }
            Flow.Do.Nothing   -> {}
        }
        draw()
    }

    // 키는 Input이 먼저 받고, 쓰지 않은 것만 넘깁니다.
    override fun dispatchKeyEvent(e: KeyEvent): Boolean =
        input.key(e) || super.dispatchKeyEvent(e)

    // 터치도 Input이 먼저 받습니다.
    override fun onTouchEvent(e: MotionEvent): Boolean =
        input.touch(e) || super.onTouchEvent(e)

    /**
     * On success, Flow.onShot advances the stage, and the SHOT card can then show the stored
     * thumbnail.
     */
    private fun capture() {
        road = null                                // 새 사진 — 어느 길을 탈지 아직 모릅니다

        shot.take(
            { j, t -> jpeg = j; thumb = t; st = Flow.onShot(st); draw() },
            { why -> onShotFailed(why) }
        )
    }

    internal fun onShotFailed(why: String) {
        st = Flow.onShotFailed(st, why); jpeg = null; thumb = null; draw()
    }

    private fun listen() {
        // With no recognizer, it continues as if an empty phrase was heard, passing Flow the
        // default question for the current language, and sends at once if Flow asks.
        if (!hear.available) {
            val out = Flow.onHeard(st, "", Vision.defaultQuestion(vault.lang))
            st = out.state
            if (out.todo == Flow.Do.Send) send()
            draw()
            return
        }

        hear.start(vault.lang, object : Hear.Ears {
            // Each partial transcript is stored as the question, so the LISTEN card shows the
            // words as they arrive.
            override fun hearing(partial: String) { st = Flow.onHearing(st, partial); draw() }
            override fun heard(text: String) {
                val out = Flow.onHeard(st, text, Vision.defaultQuestion(vault.lang))
                st = out.state
                if (out.todo == Flow.Do.Send) send()
                draw()
            }
            override fun failed(reason: String) { st = Flow.onFailed(st, reason); draw() }
        })
    }

    // ── 보냄 ──────────────────────────────────────────

    private fun send() {
        // Without a configuration nothing happens, and a missing photo is reported as a shot
        // failure instead of sending.
        val c = st.conf ?: return
        val j = jpeg ?: return onShotFailed("보낼 사진이 없습니다")
        // The microphone is stopped before the upload, whether or not listening had finished.
        hear.stop()

        // A blank question becomes the default one for vault.lang, so the request and the title
        // always carry text.
        if (st.question.isBlank()) st = st.copy(question = Vision.defaultQuestion(vault.lang))
        st = Flow.onSending(st)
        draw()

        // Any earlier request is cancelled first, so only one answer streams at a time.
        vision?.cancel()
        val v = Vision(c)
        vision = v
        // ask runs off the main thread, and each watcher method posts its work back to ui before
        // touching st or views.
        thread(name = "glim-ask") {
            v.ask(j, st.question, vault.lang, object : Vision.Watcher {
                override fun road(r: Setup.Conf.Road) {
                    ui.post { road = r; draw() }
                }
                override fun piece(whole: String) {
                    // Each piece carries the accumulated text, passed to Flow unchanged, so the
                    // card is redrawn from the full answer.
                    ui.post { st = Flow.onPiece(st, whole); draw() }
                }
                override fun done(whole: String) {
                    ui.post { st = Flow.onFinished(st, whole); draw() }
                }
                override fun failed(reason: String) {
                    ui.post { st = Flow.onFailed(st, reason); draw() }
                }
            })
        }
    }

    // ── 시계 ──────────────────────────────────────────

    private fun tick() {
        // Refreshing every 20 seconds keeps the HH:mm display at most 20 seconds behind.
        vClock.text = hhmm.format(Date())
        ui.postDelayed({ tick() }, 20_000)
    }

    // ── 그림 ──────────────────────────────────────────
    //
    // 지금 상태에 맞는 카드 한 장을 고릅니다.

    private fun card(): Lens.Card {
        // The learn screen shows only the last inputs Input has seen, with a placeholder line when
        // there are none.
        if (learnScreen) {
            val seen = input.seen()
            val lines = if (seen.isEmpty()) listOf("아직 받은 입력이 없습니다.")
                        else Lens.tail(seen)
            return Lens.Card(
                head = "입력 배우기",
                title = "무엇이든 눌러 보세요",
                lines = lines,
                foot = "뒤로 쓸기 또는 뒤로 가기로 나감",
                hot = true
            )
        }

        val c = st.conf
        val label = c?.label() ?: ""
        // A configuration with both roads shows both, a local-only one shows home, and anything
        // else shows outside.
        val way = when {
            c == null -> ""
            c.has(Setup.Conf.Road.AWAY) && c.has(Setup.Conf.Road.HOME) -> "집·밖"
            c.isLocal() -> "집 안"
            else -> "바깥"
        }
        // Stays empty until Vision reports which road it took for the current photo.
        val where = road?.let { c?.roadName(it) }.orEmpty()
        val model = c?.model ?: ""

        return when (st.stage) {

            Flow.Stage.NEED_SETUP -> Lens.Card(
                head = "보고 묻기",
                title = "설정 QR을 보세요",
                lines = Lens.wrap("휴대폰이나 PC로 app.example/setup 을 열어 만든 QR을 보면 모델 주소가 들어갑니다.", COLS),
                foot = if (st.reason.isNotBlank()) st.reason else "길게: 입력 배우기",
                hot = st.reason.isNotBlank()
            )

            Flow.Stage.IDLE -> Lens.Card(
                head = "보고 묻기",
                title = "무엇을 볼까요",
                lines = Lens.wrap("관자놀이를 한 번 탭하면 앞을 찍습니다. 보낼지는 찍은 뒤에 고릅니다.", COLS),
                foot = "$model · $label · $way"
            )

            Flow.Stage.BUSY -> Lens.Card(
                head = "보고 묻기",
                title = "잠시만요",
                lines = listOf("…"),
                foot = model
            )

            // Integer division rounds down, so a 150,000-byte photo shows 146 KB and a missing one
            // shows 0.
            Flow.Stage.SHOT -> Lens.Card(
                head = "보고 묻기",
                title = "이 그림을 보낼까요",
                lines = listOf("탭: 묻기 · 뒤로 쓸기: 다시 찍기"),
                foot = "${(jpeg?.size ?: 0) / 1024} KB · $label 으로만 나갑니다",
                showShot = true
            )

            Flow.Stage.LISTEN -> Lens.Card(
                head = "보고 묻기",
                title = "듣고 있습니다",
                lines = Lens.wrap(st.question.ifBlank { "말해 보세요…" }, COLS),
                foot = if (vault.lang == "en")
                            "English · 안경 마이크" else "한국어 · 안경 마이크",
                hot = true,
                caret = true
            )

            // Only the last 5 wrapped lines are kept, so the newest streamed text stays on screen.
            Flow.Stage.STREAM -> Lens.Card(
                head = "보고 묻기",
                title = shorten(st.question),
                lines = Lens.tail(Lens.wrap(st.answer.ifBlank { "…" }, COLS), 5),
                foot = (if (where.isNotEmpty()) "$model · $where" else model) + " · 받는 중",
                caret = true
            )

            // The footer names the road when one is known and otherwise shows the turn count.
            Flow.Stage.DONE -> Lens.Card(
                head = "보고 묻기",
                title = shorten(st.question),
                lines = Lens.tail(Lens.wrap(st.answer, COLS), 5),
                foot = "$model " + (if (where.any()) "· $where" else "· ${st.turn}번째 답") + " · 탭: 이어 묻기"
            )

            // Retrying is offered only while a photo is still held.
            Flow.Stage.FAILED -> Lens.Card(
                head = "보고 묻기",
                title = "되지 않았습니다",
                lines = Lens.wrap(st.reason, COLS),
                foot = if (st.hasShot) "탭: 다시 묻기 · 뒤로 쓸기: 처음으로" else "뒤로 쓸기: 처음으로",
                hot = true
            )
        }
    }

    /**
     * Example: a question wider than 24 columns keeps its first 24-wide wrapped line followed by
     * an ellipsis, and shorter ones pass unchanged.
     */
    private fun shorten(q: String) =
        if (Lens.width(q) > 24) Lens.wrap(q, 24).first() + "…" else q

    private fun draw() {
        val v = card()

        // A hot card gets a triangle marker and the hot color, and other cards get a diamond and
        // the dim color.
        vHead.text = (if (v.hot) "▲ " else "◆ ") + v.head
        vHead.setTextColor(ContextCompat.getColor(this,
            if (v.hot) R.color.lens_hot else R.color.lens_dim))

        vTitle.text = v.title
        vBody.text = v.lines.joinToString("\n") + if (v.caret) " ▌" else ""
        vBody.visibility = if (v.lines.isEmpty()) View.GONE else View.VISIBLE
        vFoot.text = v.foot

        // A negative bar value hides the progress line entirely.
        vBar.visibility = if (v.bar >= 0f) View.VISIBLE else View.GONE
        if (v.bar >= 0f) vBar.text = Lens.bar(v.bar)

        val t = thumb
        // The thumbnail appears only when the card asks for it and a photo exists, so a cleared
        // photo hides it.
        if (v.showShot && t != null) { vShot.setImageBitmap(t); vShot.visibility = View.VISIBLE }
        else vShot.visibility = View.GONE
    }
}
