/*
 * Runs one ask cycle as pure state transitions. act turns a gesture in the current stage into the
 * next State plus a single Do command for the screen to carry out. The on* functions fold outside
 * events back into the State: settings, capture results, speech and the streamed answer. A typical
 * path goes IDLE tap → BUSY with Capture, onShot → SHOT, tap → LISTEN with Listen, onHeard → BUSY
 * with Send, onSending → STREAM, repeated onPiece, then onFinished → DONE or FAILED. BUSY ignores
 * every gesture, so the caller must deliver the matching event to leave it.
 */
package com.garritec.ask

/**
 * ASK 의 한 사이클을 이끄는 순수 상태 전이.
 *
 * 부수효과가 없다 — 밖에서 들어온 사건이 다음 상태와 해야 할 일을 만든다.
 */
object Flow {

    /** 한 사이클의 단계. */
    enum class Stage { NEED_SETUP, IDLE, SHOT, LISTEN, STREAM, DONE, FAILED, BUSY }

    /** 화면이 받는 손길. */
    enum class Act { TAP, DTAP, HOLD, SWIPE_F, SWIPE_B }

    /** 전이가 화면에 시키는 일. */
    sealed interface Do {
        data object LearnInput : Do
        data object Capture : Do
        data object Listen : Do
        data object Send : Do
        data object Cancel : Do
        data object DropShot : Do
        data object Nothing : Do
    }

    data class Step(val state: State, val todo: Do)

    /**
     * 한 사이클의 상태. 사진을 버리면 질문과 답도 함께 비운 새 상태로 돌아간다.
     */
    data class State(
        val stage: Stage = Stage.NEED_SETUP,
        val hasShot: Boolean = false,
        val turn: Int = 0,                 // 사진마다 0 에서 시작해 보낼 때마다 는다
        val question: String = "",
        val answer: String = "",           // 지금까지 누적된 답 전체
        val reason: String = "",
        val conf: Setup.Conf? = null,
    ) {
        /** 이 단계에서 받는 손길. 나머지는 act 에서 Nothing 이 된다. */
        fun accepts(): Set<Act> = when (stage) {
            // Each set lists exactly the gestures that act handles for that stage, so keep the two
            // in step when adding a gesture or stage.
            Stage.NEED_SETUP -> setOf(Act.HOLD)
            Stage.IDLE       -> setOf(Act.TAP, Act.HOLD)
            Stage.SHOT       -> setOf(Act.TAP, Act.SWIPE_B)
            Stage.LISTEN     -> setOf(Act.TAP, Act.SWIPE_B)
            Stage.STREAM     -> setOf(Act.SWIPE_B)
            Stage.DONE       -> setOf(Act.TAP, Act.SWIPE_B)
            Stage.FAILED     -> setOf(Act.TAP, Act.SWIPE_B)
            Stage.BUSY       -> setOf()
        }
    }

    /**
     * Any gesture missing from accepts() returns the same state with Do.Nothing, and DTAP and
     * SWIPE_F are not handled in any stage.
     */
    fun act(s: State, a: Act): Step = when (s.stage) {
        Stage.NEED_SETUP -> when (a) {
            Act.HOLD -> Step(s, Do.LearnInput)
            else -> Step(s, Do.Nothing)
        }
        Stage.IDLE -> when (a) {
            Act.HOLD -> Step(s, Do.LearnInput)
            // The tap only moves to BUSY, and the stage reaches SHOT only when onShot reports
            // success or FAILED via onShotFailed.
            Act.TAP -> Step(s.copy(stage = Stage.BUSY), Do.Capture)
            else -> Step(s, Do.Nothing)
        }
        Stage.SHOT -> when (a) {
            Act.TAP -> Step(s.copy(stage = Stage.LISTEN, question = ""), Do.Listen)
            // Building a fresh State keeps only conf, so hasShot, turn, question, answer and
            // reason all reset.
            Act.SWIPE_B -> Step(State(Stage.IDLE, conf = s.conf), Do.DropShot)
            else -> Step(s, Do.Nothing)
        }
        Stage.LISTEN -> when (a) {
            // The tap sends whatever partial question onHearing stored so far, and a later onHeard
            // then returns Nothing because the stage is already BUSY.
            Act.TAP -> Step(s.copy(stage = Stage.BUSY), Do.Send)
            Act.SWIPE_B -> Step(s.copy(stage = Stage.SHOT, question = ""), Do.Cancel)
            else -> Step(s, Do.Nothing)
        }
        Stage.STREAM -> when (a) {
            // 뒤로 = 전송을 멈추고 받던 답을 비운다.
            Act.SWIPE_B -> Step(s.copy(stage = Stage.SHOT, answer = ""), Do.Cancel)
            else -> Step(s, Do.Nothing)
        }
        Stage.DONE, Stage.FAILED -> when (a) {
            // 같은 사진으로 새 질문을 듣는다.
            Act.TAP -> Step(s.copy(stage = Stage.LISTEN, question = "", answer = "",
                reason = ""), Do.Listen)
            Act.SWIPE_B -> Step(State(Stage.IDLE, conf = s.conf), Do.DropShot)
            else -> Step(s, Do.Nothing)
        }
        // BUSY is left only through onShot, onShotFailed, onSending or onFailed.
        Stage.BUSY -> Step(s, Do.Nothing)
    }

    /** 설정이 들어왔다. NEED_SETUP 이면 IDLE 로 넘어가고, 나머지 단계는 그대로 둔다. */
    fun onConf(s: State, c: Setup.Conf): State =
        s.copy(conf = c, stage = if (s.stage == Stage.NEED_SETUP) Stage.IDLE else s.stage)

    /** 찍기 성공. */
    fun onShot(s: State): State =
        s.copy(stage = Stage.SHOT, hasShot = true, turn = 0, answer = "", reason = "")

    /** 찍기 실패. 사진 없이 새 상태로 시작하고 설정만 남긴다. */
    fun onShotFailed(s: State, reason: String): State =
        State(stage = Stage.FAILED, reason = reason, conf = s.conf)

    /** 들리는 중 — 부분 전사를 질문으로 붙인다. */
    fun onHearing(s: State, partial: String): State =
        if (s.stage == Stage.LISTEN) s.copy(question = partial) else s

    /** 들었다. 빈 전사면 fallback 을 질문으로 쓴다. */
    fun onHeard(s: State, text: String, fallback: String): Step {
        // This guard drops a final transcript that arrives after a cancel or a manual send.
        if (s.stage != Stage.LISTEN) return Step(s, Do.Nothing)
        // With text "  " and fallback "What is this?", q becomes "What is this?".
        val q = text.trim().ifEmpty { fallback }
        return Step(s.copy(stage = Stage.BUSY, question = q), Do.Send)
    }

    /** 보내기 시작. 턴을 올리고 답을 비운다. */
    fun onSending(s: State): State =
        s.copy(stage = Stage.STREAM, turn = s.turn + 1, answer = "")

    /** 전송 중 — 지금까지 누적된 전체 답. */
    fun onPiece(s: State, whole: String): State =
        if (s.stage == Stage.STREAM) s.copy(answer = whole) else s

    /** 전송 완료. 빈 답은 실패로 본다. */
    fun onFinished(s: State, whole: String): State = if (whole.isBlank())
        /**
         * Whitespace-only text counts as blank, so "  \n" lands in FAILED, and answer keeps
         * whatever onPiece last stored.
         */
        s.copy(stage = Stage.FAILED, reason = "모델이 빈 답을 냈습니다")
    else
        s.copy(stage = Stage.DONE, answer = whole)

    /**
     * The photo, turn and question are kept, so a tap from FAILED asks again about the same photo.
     */
    fun onFailed(s: State, reason: String): State =
        s.copy(stage = Stage.FAILED, reason = reason)
}
