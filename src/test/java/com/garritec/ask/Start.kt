/*
 * The start: launches MainActivity under Robolectric (Android's host here) and plays the steps of
 * -Dplay, separated by ';', printing the card after each once the app has settled. Steps: tap,
 * hold, back, forward (keys that Input maps), say WORDS (the speech recognizer hears them),
 * see FILE (the stand-in camera looks at an image file), qr TEXT (it looks at a QR code of TEXT)
 * and restart (a later launch, with what the app saved).
 */
package com.garritec.ask

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun play() {
        val dir = Files.createTempDirectory("glim").toFile()
        val rig = Rig()
        show("start", rig)
        for (step in System.getProperty("play", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, rest) = (step.split(' ', limit = 2) + "").let { it[0] to it[1].trim() }
            when (verb) {
                "tap" -> rig.tap()
                "hold" -> rig.hold()
                "back" -> rig.back()
                "forward" -> rig.forward()
                "say" -> rig.say(rest)
                "see" -> Rig.see(File(rest))
                "qr" -> Rig.see(Rig.qr(rest, dir))
                "restart" -> rig.restart()
                else -> { println("?? $step"); continue }
            }
            show(step, rig)
        }
    }

    /** Waits until the card has stood still for a second (or 20 s have passed), then prints it. */
    private fun show(step: String, rig: Rig) {
        var last = ""; var still = 0L; val end = System.currentTimeMillis() + 20_000
        while (still < 1_000 && System.currentTimeMillis() < end) {
            rig.idle()
            val now = rig.card()
            if (now == last) still += 50 else { last = now; still = 0 }
            Thread.sleep(50)
        }
        println("── $step\n$last\n")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore().run(Start::class.java)
            r.failures.forEach { println(it.trace) }
            System.exit(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
