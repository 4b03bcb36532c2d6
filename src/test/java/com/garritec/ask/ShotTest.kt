package com.garritec.ask

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShotTest {
    private fun bitmap(w: Int, h: Int, color: Int = Color.GRAY) =
        Bitmap.createBitmap(IntArray(w * h) { color }, w, h, Bitmap.Config.ARGB_8888)

    @Test fun shrinkKeepsTheAspect() {
        val big = bitmap(4000, 3000)
        assertEquals(1024 to 768, Shot.shrink(big, 1024).let { it.width to it.height })
        assertEquals(180 to 240, Shot.shrink(bitmap(300, 400), 240).let { it.width to it.height })
        assertEquals(240 to 1, Shot.shrink(bitmap(2000, 4), 240).let { it.width to it.height })
        val small = bitmap(200, 100)
        assertSame(small, Shot.shrink(small, 240))
    }

    @Test fun greenLeavesOnlyTwoGreens() {
        val w = 64
        val ramp = Bitmap.createBitmap(IntArray(w * w) { Color.rgb(it % w * 4, it % w * 4, it % w * 4) }, w, w, Bitmap.Config.ARGB_8888)
        val px = IntArray(w * w).also { Shot.green(ramp).getPixels(it, 0, w, 0, 0, w, w) }
        assertEquals(setOf(0xFF6EF7A0.toInt(), 0xFF04140B.toInt()), px.toSet())
        // dithering keeps the mean: about half of a 0..252 ramp comes out light
        assertEquals(0.5, px.count { it == 0xFF6EF7A0.toInt() } / (w * w).toDouble(), 0.05)
    }

    @Test fun aRotatedPictureComesOutUpright() {
        // a sideways picture: the top row is red, the rest white
        val side = Bitmap.createBitmap(IntArray(40 * 20) { if (it < 40) Color.RED else Color.WHITE }, 40, 20, Bitmap.Config.ARGB_8888)
        val up = Shot.turn(side, 90)
        assertEquals(20 to 40, up.width to up.height)
        assertEquals(Color.RED, up.getPixel(19, 20))
        assertEquals(Color.WHITE, up.getPixel(0, 20))
    }
}
