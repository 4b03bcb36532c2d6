package com.garritec.ask

import org.junit.Assert.assertEquals
import org.junit.Test

class LensTest {
    @Test fun wideCharactersTakeTwoColumns() {
        assertEquals(8, Lens.width("가나 abc"))
        assertEquals(listOf("가나", "다"), Lens.wrap("가나다", 5))
        assertEquals(listOf("hello", "world"), Lens.wrap("hello world", 8))
        assertEquals(listOf("ab", "가나 x"), Lens.wrap("ab 가나 x", 6))
    }

    @Test fun overLongWordsAreCutAndLeftoversJoinTheNextWord() {
        assertEquals(listOf("abcd", "ef g"), Lens.wrap("abcdef g", 4))
        assertEquals(listOf("a", "", "b"), Lens.wrap("a\r\n\r\nb\n\n", 4))
        assertEquals(listOf("가나"), Lens.wrap("가나", 1))
    }

    @Test fun pagesAndTail() {
        val lines = (1..8).map { "$it" }
        assertEquals(listOf((1..6).map { "$it" }, listOf("7", "8")), Lens.pages(lines))
        assertEquals(listOf(emptyList<String>()), Lens.pages(emptyList()))
        assertEquals(listOf("4", "5", "6", "7", "8"), Lens.tail(lines, 5))
        assertEquals(listOf("1"), Lens.tail(listOf("1"), 5))
        assertEquals("■■■■■■■□□□□□□□□□□□□□", Lens.bar(0.37f))
    }
}
