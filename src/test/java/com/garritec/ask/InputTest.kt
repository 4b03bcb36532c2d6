package com.garritec.ask

import android.view.KeyEvent
import android.view.MotionEvent
import com.garritec.ask.Flow.Act
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InputTest {
    private val acts = mutableListOf<Act>()
    private val input = Input { acts += it }

    private fun key(action: Int, code: Int, t: Long, repeat: Int = 0) = input.key(KeyEvent(0, t, action, code, repeat))
    private fun touch(action: Int, x: Float, t: Long) = input.touch(MotionEvent.obtain(0, t, action, x, 50f, 0))

    @Test fun keySets() {
        for (c in listOf(23, 66, 160, 96, 62, 79)) assertEquals(Act.TAP, Input.meaning(c))
        for (c in listOf(22, 20, 93, 25, 87)) assertEquals(Act.SWIPE_F, Input.meaning(c))
        for (c in listOf(21, 19, 92, 24, 88, 4)) assertEquals(Act.SWIPE_B, Input.meaning(c))
        assertNull(Input.meaning(KeyEvent.KEYCODE_A))
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0))
        key(KeyEvent.ACTION_DOWN, 4, 0); key(KeyEvent.ACTION_UP, 4, 10)
        assertEquals(listOf(Act.SWIPE_B), acts)
    }

    @Test fun heldTapKeyFiresHoldOnceAndSwallowsItsRelease() {
        key(KeyEvent.ACTION_DOWN, 66, 1000)
        key(KeyEvent.ACTION_DOWN, 66, 1500, 1)
        assertEquals(emptyList<Act>(), acts)
        key(KeyEvent.ACTION_DOWN, 66, 1650, 2)
        key(KeyEvent.ACTION_DOWN, 66, 1700, 3)
        key(KeyEvent.ACTION_UP, 66, 1750)
        key(KeyEvent.ACTION_DOWN, 66, 2000); key(KeyEvent.ACTION_UP, 66, 2100)
        assertEquals(listOf(Act.HOLD, Act.TAP), acts)
    }

    @Test fun touchesTellSwipesHoldAndTapApart() {
        touch(MotionEvent.ACTION_DOWN, 100f, 0); touch(MotionEvent.ACTION_UP, 200f, 650)
        touch(MotionEvent.ACTION_DOWN, 200f, 1000); touch(MotionEvent.ACTION_UP, 100f, 1100)
        touch(MotionEvent.ACTION_DOWN, 100f, 2000); touch(MotionEvent.ACTION_UP, 130f, 2800)
        touch(MotionEvent.ACTION_DOWN, 100f, 3000); touch(MotionEvent.ACTION_MOVE, 110f, 3700)
        touch(MotionEvent.ACTION_UP, 300f, 3750)
        touch(MotionEvent.ACTION_DOWN, 100f, 4000); touch(MotionEvent.ACTION_UP, 100f, 4100)
        assertEquals(listOf(Act.SWIPE_F, Act.SWIPE_B, Act.HOLD, Act.HOLD, Act.TAP), acts)
    }

    @Test fun learningRecordsAtMost24AndLetsOnlySwipeBackThrough() {
        input.learning = true
        for (c in 29..54) { key(KeyEvent.ACTION_DOWN, c, 0); key(KeyEvent.ACTION_UP, c, 10) }
        key(KeyEvent.ACTION_DOWN, 23, 0); key(KeyEvent.ACTION_UP, 23, 10)
        key(KeyEvent.ACTION_DOWN, 23, 20); key(KeyEvent.ACTION_UP, 23, 30)
        assertEquals(24, input.seen().size)
        assertEquals("× 2", input.seen().first().takeLast(3))
        assertEquals(emptyList<Act>(), acts)
        key(KeyEvent.ACTION_DOWN, 21, 40); key(KeyEvent.ACTION_UP, 21, 50)
        assertEquals(listOf(Act.SWIPE_B), acts)
    }
}
