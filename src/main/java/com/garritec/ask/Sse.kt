/*
 * Parses a streamed model response one server line at a time and gathers the text in one buffer.
 * line() returns only the text added by that line, while text() returns everything so far. done
 * turns true on "[DONE]", on a non-blank finish_reason, on a true done flag or on an in-stream
 * error, which is also kept in error. Both a choices-based format and a flat message/done format
 * are accepted.
 */
package com.garritec.ask

import org.json.JSONObject

/**
 * 스트리밍(SSE) 응답 줄을 읽어 본문을 모으는 파서.
 */
class Sse {
    private val sb = StringBuilder()
    fun text(): String = sb.toString()
    var done = false
        private set
    var error: String? = null
        private set

    /** 서버가 보낸 한 줄을 넣는다. 이번 줄에서 붙은 글자를 돌려준다 */
    fun line(raw: String): String {
        var s = raw.trim()
        // Blank lines and lines starting with a colon add nothing.
        if (s.isEmpty() || s.startsWith(":")) return ""
        // The "data:" prefix is optional, so bare JSON lines are handled too.
        if (s.startsWith("data:")) s = s.removePrefix("data:").trim()
        if (s == "[DONE]") { done = true; return "" }
        // Non-JSON lines such as event names are ignored.
        if (!s.startsWith("{")) return ""
        // 스트림 안에서 서버가 보낸 에러
        try {
            val root = JSONObject(s)
            root.optJSONObject("error")?.let {
                error = it.str("message").ifBlank { "모델 서버가 거절했습니다" }
                done = true; return ""
            }
            val choices = root.optJSONArray("choices")
            if (choices != null && choices.length() != 0) {
                val ch = choices.getJSONObject(0)
                // A chunk that sets done can still carry content, which is appended below. A null
                // or blank finish_reason keeps the stream open.
                if (!ch.isNull("finish_reason") && ch.optString("finish_reason").isNotBlank()) done = true
                // A streamed delta wins over a whole message when a choice has both.
                ch.optJSONObject("delta")?.let { return put(it.str("content")) }
                ch.optJSONObject("message")?.let { return put(it.str("content")) }
                return ""
            }
            // choices가 없는 형식: done 플래그와 message.content
            if (root.optBoolean("done", false)) done = true
            root.optJSONObject("message")?.let { return put(it.str("content")) }
            return ""
        } catch (_: Exception) { /* 깨진 줄은 건너뜀 */ }
        return ""
    }

    /**
     * A missing or null content reads as "", so nothing is appended and "" is returned.
     */
    private fun put(piece: String?): String { if (!piece.isNullOrEmpty()) sb.append(piece); return piece ?: "" }

    companion object {
        /** 마크다운 표식(* _ ` #)을 지우고 공백·빈 줄을 줄인 뒤 max자로 자른다 */
        fun tidy(s: String, max: Int = 180): String {
            // For example, "**Hi**   there\n\n\nok" becomes "Hi there\nok".
            var t = s.replace(Regex("[*_`#]+"), "").replace(Regex("[ \\t]+"), " ").replace(Regex("\\n{2,}"), "\n").trim()
            // The result can be max+1 characters long because of the added ellipsis.
            if (t.length > max) t = t.take(max).trimEnd() + "…"
            return t
        }
    }
}

/** A missing or JSON-null field reads as "", where optString would give the word "null". */
internal fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k)
