/*
 * Turns key events and single-finger touches into Flow.Act values passed to onAct, and records
 * each recognised or unmapped input in learn so seen() can show what a device actually sends.
 * key() and touch() share longFired, so a hold detected while the key or finger is still down
 * swallows the release action. While learning is true, inputs are only recorded and only SWIPE_B,
 * which leaves the learn screen, reaches onAct.
 */
package com.garritec.ask

import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs

/** 키 코드·터치 → 의미(TAP/SWIPE_F/SWIPE_B/HOLD). 기기마다 달라서 전부 'seen'에 기록. */
class Input(private val onAct: (Flow.Act) -> Unit) {

    companion object {
        val TAP = setOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK)
        val FWD = setOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PAGE_DOWN,
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)
        val BACK = setOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_UP,
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_BACK)
        private const val LONG_MS = 600L
        private const val SWIPE_PX = 60f
        private const val SWIPE_MS = 700L

        /**
         * The sets are checked in order TAP, FWD, BACK, so a code in none of them returns null.
         */
        fun meaning(code: Int): Flow.Act? = when (code) {
            in TAP -> Flow.Act.TAP
            in FWD -> Flow.Act.SWIPE_F
            in BACK -> Flow.Act.SWIPE_B
            else -> null
        }
    }

    /**
     * Counts keyed by description, in first-insertion order; note() keeps at most 24 and seen()
     * lists them newest first.
     */
    val learn = linkedMapOf<String, Int>()
    var learning = false
    /** Runs after each input is recorded, so a screen that lists seen() can redraw. */
    var noted: () -> Unit = {}

    private var downAt = 0L
    private var longFired = false
    private var touchX = 0f; private var touchT = 0L

    /** true면 소비. */
    fun key(e: KeyEvent): Boolean {
        val act = meaning(e.keyCode)
        if (act == null) {
            if (e.action == KeyEvent.ACTION_DOWN) note("키 ${e.keyCode} ${KeyEvent.keyCodeToString(e.keyCode)}")
            return false
        }
        when (e.action) {
            KeyEvent.ACTION_DOWN -> {
                // Only the first down (repeatCount 0) resets the timer, and auto-repeat downs keep
                // arriving while held. For example, a TAP key held 650 ms fires HOLD on the repeat
                // that crosses 600 ms, and the later up is swallowed.
                if (e.repeatCount == 0) { downAt = e.eventTime; longFired = false }
                if (act == Flow.Act.TAP && !longFired && e.eventTime - downAt >= LONG_MS) {
                    longFired = true
                    fire(Flow.Act.HOLD, "길게 (키 ${e.keyCode})")
                }
            }
            KeyEvent.ACTION_UP -> {
                if (!longFired) fire(act, "키 ${e.keyCode} ${KeyEvent.keyCodeToString(e.keyCode)}")
                longFired = false
            }
        }
        // Mapped codes are consumed on both down and up.
        return true
    }

    /** 누름·이동·뗌만 처리하고 true, 나머지는 false. */
    fun touch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { touchX = e.x; touchT = e.eventTime; longFired = false }
            MotionEvent.ACTION_MOVE -> {
                // The mid-gesture hold fires only if the finger stayed within 60 px horizontally;
                // vertical drift is not checked.
                if (!longFired && e.eventTime - touchT >= LONG_MS && abs(e.x - touchX) < SWIPE_PX) {
                    longFired = true; fire(Flow.Act.HOLD, "손가락 길게")
                }
            }
            MotionEvent.ACTION_UP -> {
                if (longFired) { longFired = false; return true }
                val dx = e.x - touchX; val dt = e.eventTime - touchT
                // Swipes are tested before hold, so a 100 px move in 650 ms is a swipe. A 30 px
                // move over 800 ms becomes HOLD here if no move event already fired it.
                when {
                    dx > SWIPE_PX && dt < SWIPE_MS -> fire(Flow.Act.SWIPE_F, "앞으로 쓸기 ${dx.toInt()}px")
                    dx < -SWIPE_PX && dt < SWIPE_MS -> fire(Flow.Act.SWIPE_B, "뒤로 쓸기 ${dx.toInt()}px")
                    dt >= LONG_MS -> fire(Flow.Act.HOLD, "손가락 길게 ${dt}ms")
                    else -> fire(Flow.Act.TAP, "탭")
                }
            }
            else -> return false
        }
        return true
    }

    private fun fire(a: Flow.Act, what: String) { note(what); if (!learning || a == Flow.Act.SWIPE_B) onAct(a) }

    private fun note(what: String) {
        learn[what] = (learn[what] ?: 0) + 1
        // Evicts by first insertion, not by most recent use, because updating a count does not
        // move its key.
        while (learn.size > 24) learn.remove(learn.keys.first())
        noted()
    }

    fun seen(): List<String> = learn.entries.reversed().map { "${it.key} × ${it.value}" }
}
