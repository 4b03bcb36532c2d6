package com.garritec.ask

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SseTest {
    @Test fun chatChunksGatherTheirText() {
        val s = Sse()
        assertEquals("Hi", s.line("""data: {"choices":[{"delta":{"content":"Hi"},"finish_reason":null}]}"""))
        assertEquals(" there", s.line("""{"choices":[{"delta":{"content":" there"},"message":{"content":"no"}}]}"""))
        assertEquals("!", s.line("""data: {"choices":[{"message":{"content":"!"}}]}"""))
        assertFalse(s.done)
        assertEquals("", s.line("""data: {"choices":[{"delta":{"content":null},"finish_reason":"stop"}]}"""))
        assertTrue(s.done)
        assertEquals("Hi there!", s.text())
        assertNull(s.error)
    }

    @Test fun flatFormatDoneAndNoise() {
        val s = Sse()
        for (l in listOf("", ": keep-alive", "event: message", "data: {broken", "data: {\"choices\":[]}"))
            assertEquals(l, "", s.line(l))
        assertEquals("ok", s.line("""{"message":{"content":"ok"},"done":false}"""))
        assertFalse(s.done)
        s.line("""{"message":{"content":"."},"done":true}""")
        assertTrue(s.done)
        assertEquals("ok.", s.text())
        val d = Sse(); d.line("data: [DONE]"); assertTrue(d.done)
    }

    @Test fun inStreamErrorEndsTheStream() {
        val s = Sse()
        s.line("""data: {"error":{"message":"too big"}}""")
        assertTrue(s.done)
        assertEquals("too big", s.error)
        val t = Sse(); t.line("""data: {"error":{"message":null}}""")
        assertEquals("모델 서버가 거절했습니다", t.error)
    }

    @Test fun tidyDropsMarkdownAndCuts() {
        assertEquals("Hi there\nok", Sse.tidy("**Hi**   there\n\n\nok"))
        assertEquals("abc…", Sse.tidy("abc defg", 4))
    }
}
