package com.garritec.ask

import com.garritec.ask.Flow.Act
import com.garritec.ask.Flow.Do
import com.garritec.ask.Flow.Stage
import org.junit.Assert.assertEquals
import org.junit.Test

class FlowTest {
    private val conf = Setup.Conf("http://127.0.0.1/v1", "m", "", "", "", "", "")
    private fun at(stage: Stage) =
        Flow.State(stage, hasShot = true, turn = 2, question = "q", answer = "a", reason = "r", conf = conf)

    @Test fun eachStageLeadsItsGesturesAndIgnoresTheRest() {
        val fresh = Flow.State(Stage.IDLE, conf = conf)
        val table = mapOf(
            (Stage.NEED_SETUP to Act.HOLD) to Flow.Step(at(Stage.NEED_SETUP), Do.LearnInput),
            (Stage.IDLE to Act.HOLD) to Flow.Step(at(Stage.IDLE), Do.LearnInput),
            (Stage.IDLE to Act.TAP) to Flow.Step(at(Stage.BUSY), Do.Capture),
            (Stage.SHOT to Act.TAP) to Flow.Step(at(Stage.LISTEN).copy(question = ""), Do.Listen),
            (Stage.SHOT to Act.SWIPE_B) to Flow.Step(fresh, Do.DropShot),
            (Stage.LISTEN to Act.TAP) to Flow.Step(at(Stage.BUSY), Do.Send),
            (Stage.LISTEN to Act.SWIPE_B) to Flow.Step(at(Stage.SHOT).copy(question = ""), Do.Cancel),
            (Stage.STREAM to Act.SWIPE_B) to Flow.Step(at(Stage.SHOT).copy(answer = ""), Do.Cancel),
            (Stage.DONE to Act.TAP) to Flow.Step(at(Stage.LISTEN).copy(question = "", answer = "", reason = ""), Do.Listen),
            (Stage.DONE to Act.SWIPE_B) to Flow.Step(fresh, Do.DropShot),
            (Stage.FAILED to Act.TAP) to Flow.Step(at(Stage.LISTEN).copy(question = "", answer = "", reason = ""), Do.Listen),
            (Stage.FAILED to Act.SWIPE_B) to Flow.Step(fresh, Do.DropShot),
        )
        for (stage in Stage.values()) for (a in Act.values()) {
            val want = table[stage to a] ?: Flow.Step(at(stage), Do.Nothing)
            assertEquals("$stage $a", want, Flow.act(at(stage), a))
            assertEquals("$stage $a accepted", stage to a in table, a in at(stage).accepts())
        }
    }

    @Test fun heardFallsBackToTheDefaultAndIsDroppedOutsideListen() {
        assertEquals(Flow.Step(at(Stage.BUSY).copy(question = "What is this?"), Do.Send),
            Flow.onHeard(at(Stage.LISTEN), "  ", "What is this?"))
        assertEquals(Flow.Step(at(Stage.BUSY).copy(question = "why"), Do.Send),
            Flow.onHeard(at(Stage.LISTEN), " why ", "What is this?"))
        assertEquals(Flow.Step(at(Stage.BUSY), Do.Nothing), Flow.onHeard(at(Stage.BUSY), "late", "x"))
        assertEquals(at(Stage.LISTEN).copy(question = "wh"), Flow.onHearing(at(Stage.LISTEN), "wh"))
        assertEquals(at(Stage.SHOT), Flow.onHearing(at(Stage.SHOT), "wh"))
    }

    @Test fun answersEndInDoneOrFailed() {
        val streaming = Flow.onSending(at(Stage.BUSY))
        assertEquals(at(Stage.STREAM).copy(turn = 3, answer = ""), streaming)
        assertEquals("so", Flow.onPiece(streaming, "so").answer)
        assertEquals(at(Stage.SHOT), Flow.onPiece(at(Stage.SHOT), "so"))
        assertEquals(Stage.DONE, Flow.onFinished(streaming, "sofa").stage)
        val blank = Flow.onFinished(streaming.copy(answer = "x"), " \n")
        assertEquals(Stage.FAILED, blank.stage)
        assertEquals("모델이 빈 답을 냈습니다", blank.reason)
        assertEquals("x", blank.answer)
        // a failed send keeps the photo for another try; a failed shot drops everything but conf
        assertEquals(at(Stage.FAILED).copy(reason = "no"), Flow.onFailed(at(Stage.STREAM), "no"))
        assertEquals(Flow.State(Stage.FAILED, reason = "no", conf = conf), Flow.onShotFailed(at(Stage.BUSY), "no"))
        assertEquals(Flow.State(Stage.SHOT, hasShot = true, question = "q", conf = conf), Flow.onShot(at(Stage.BUSY)))
    }

    @Test fun confLeavesSetupOnly() {
        assertEquals(Flow.State(Stage.IDLE, conf = conf), Flow.onConf(Flow.State(), conf))
        assertEquals(Stage.STREAM, Flow.onConf(at(Stage.STREAM), conf).stage)
    }
}
