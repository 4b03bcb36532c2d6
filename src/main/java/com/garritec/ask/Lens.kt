/*
 * Measures text in columns, counting listed wide and fullwidth characters as 2, then wraps text to
 * a column limit and splits the lines into fixed-size pages. Output from wrap feeds pages or tail,
 * and Card carries the fields of one displayed card.
 */
package com.garritec.ask

/**
 * 줄 폭 계산, 줄바꿈, 쪽 나누기. 한 쪽은 기본 6줄.
 */
object Lens {

    const val LINES = 6

    /**
     * Each Char is measured alone, so a surrogate pair counts as two one-column halves.
     */
    fun cols(c: Char): Int =
        if (c.code < 0x1100) 1
        else if (c in '\u1100'..'\u115F' || c in '\u2E80'..'\uA4CF' || c in '\uAC00'..'\uD7A3' ||
            c in '\uF900'..'\uFAFF' || c in '\uFE30'..'\uFE6F' || c in '\uFF00'..'\uFF60' ||
            c in '\uFFE0'..'\uFFE6') 2 else 1

    fun width(s: String) = s.sumOf { cols(it) }

    /** 공백에서 줄을 바꾸고, 한 줄보다 긴 단어는 글자 사이에서 자른다. */
    fun wrap(text: String, maxCols: Int): List<String> {
        // Below 2 columns a two-column character could never fit, so the text is returned as is.
        if (maxCols < 2) return listOf(text)
        val out = mutableListOf<String>()
        for (para in text.replace("\r\n", "\n").split("\n")) {
            // Blank paragraphs keep an empty line; trailing empty lines are removed at the end.
            if (para.isBlank()) { out.add(""); continue }
            var line = StringBuilder()
            for (w in para.trim().split(" ").filter { it.isNotEmpty() }) {
                val cand = if (line.isEmpty()) w else "$line $w"
                if (width(cand) <= maxCols) { line = StringBuilder(cand) }
                else {
                    if (line.isNotEmpty()) out.add(line.toString())
                    var rest = w
                    while (width(rest) > maxCols) {
                        var cut = 0; var tw = 0
                        // For example, with maxCols 5 and rest "가나다", 가 and 나 make 4 and 다 would
                        // make 6, so cut is 2, giving "가나" and leaving "다".
                        while (cut < rest.length && tw + cols(rest[cut]) <= maxCols) { tw += cols(rest[cut]); cut++ }
                        // Ensures every piece takes at least one character so the loop always
                        // ends.
                        if (cut == 0) cut = 1
                        out.add(rest.substring(0, cut)); rest = rest.substring(cut)
                    }
                    // The leftover piece starts the next line so following words can join it.
                    line = StringBuilder(rest)
                }
            }
            if (line.isNotEmpty()) out.add(line.toString())
        }
        while (out.isNotEmpty() && out.last().isEmpty()) out.removeAt(out.size - 1)
        return out
    }

    /**
     * Empty input still gives one empty page, so there is always a page to show.
     */
    fun pages(lines: List<String>, per: Int = LINES): List<List<String>> =
        if (lines.isEmpty()) listOf(emptyList()) else lines.chunked(per)

    /** 짧으면 통째, 길면 마지막 per줄. */
    fun tail(lines: List<String>, per: Int = LINES): List<String> =
        if (lines.size > per) lines.takeLast(per) else lines

    fun bar(v: Float, cells: Int = 20): String {
        // For example, v of 0.37 with 20 cells gives 7 filled and 13 empty; out-of-range values
        // are clamped, so -1 draws an all-empty bar.
        val f = (v.coerceIn(0f, 1f) * cells).toInt()
        return "■".repeat(f) + "□".repeat(cells - f)
    }

    /** 카드 하나의 표시 내용. */
    data class Card(
        val head: String,
        val title: String,
        val lines: List<String> = emptyList(),
        val foot: String = "",
        val hot: Boolean = false,
        val caret: Boolean = false,
        val showShot: Boolean = false,
        val bar: Float = -1f,
    )
}
