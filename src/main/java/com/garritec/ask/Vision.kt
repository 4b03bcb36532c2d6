/*
 * Asks the vision model about one photo. ask posts a single streamed chat request, with the
 * question and the photo as a data URL, to the home road and then the outside road as the
 * configuration allows, and reads the reply line by line through Sse. It blocks, so the caller runs
 * it off the main thread. cancel closes the connection, after which no callback follows.
 */
package com.garritec.ask

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/** 사진 한 장과 질문을 비전 모델에 보내고 답을 흘려 받는다. */
class Vision(private val conf: Setup.Conf) {

    interface Watcher {
        fun road(r: Setup.Conf.Road)
        fun piece(whole: String)   // 지금까지 받은 답 전체 (다듬은 것)
        fun done(whole: String)
        fun failed(reason: String)
    }

    @Volatile private var cancelled = false
    @Volatile private var conn: HttpURLConnection? = null

    fun cancel() {
        cancelled = true
        try { conn?.disconnect() } catch (_: Exception) {}
    }

    fun ask(jpeg: ByteArray, question: String, lang: String, w: Watcher) {
        val body = request(jpeg, question, lang).toByteArray()
        val roads = Setup.Conf.Road.values().filter { conf.has(it) }
        for (r in roads) {
            if (cancelled) return
            val c = open(r) ?: continue
            conn = c
            try {
                val code = try {
                    c.outputStream.use { it.write(body) }
                    c.responseCode
                } catch (_: IOException) { continue }   // 닿지 않는 길이면 다음 길로
                if (cancelled) return
                w.road(r)
                if (code !in 200..299) return w.failed("모델 서버가 거절했습니다 ($code)")
                return read(c, w)
            } catch (_: IOException) {
                if (!cancelled) w.failed("답을 받다가 끊겼습니다")
                return
            } finally { c.disconnect() }
        }
        if (!cancelled) w.failed("모델 서버에 닿지 못했습니다")
    }

    private fun read(c: HttpURLConnection, w: Watcher) {
        val sse = Sse()
        c.inputStream.bufferedReader().useLines { lines ->
            for (l in lines) {
                if (cancelled) return
                if (sse.line(l).isNotEmpty()) w.piece(Sse.tidy(sse.text()))
                if (sse.done) break
            }
        }
        if (cancelled) return
        sse.error?.let { return w.failed(it) }
        w.done(Sse.tidy(sse.text()))
    }

    /** HOME 은 url, AWAY 는 url 이 집 안이면 away, 아니면 url. */
    private fun open(r: Setup.Conf.Road): HttpURLConnection? {
        val target = if (r == Setup.Conf.Road.AWAY && conf.isLocal()) conf.away else conf.url
        val c = try { URL(target).openConnection() as HttpURLConnection } catch (_: Exception) { return null }
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 5_000
        c.readTimeout = 60_000
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Accept", "text/event-stream")
        if (conf.key.isNotBlank()) c.setRequestProperty("Authorization", "Bearer ${conf.key}")
        if (r == Setup.Conf.Road.AWAY && conf.cfId.isNotBlank()) {
            c.setRequestProperty("CF-Access-Client-Id", conf.cfId)
            c.setRequestProperty("CF-Access-Client-Secret", conf.cfSecret)
        }
        return c
    }

    private fun request(jpeg: ByteArray, question: String, lang: String): String {
        val brief = if (lang == "en") "Answer briefly in English." else "한국어로 짧게 답하세요."
        val content = JSONArray()
            .put(JSONObject().put("type", "text").put("text", "$question\n$brief"))
            .put(JSONObject().put("type", "image_url").put("image_url", JSONObject()
                .put("url", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg))))
        return JSONObject()
            .put("model", conf.model)
            .put("stream", true)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
            .toString()
    }

    companion object {
        fun defaultQuestion(lang: String): String = if (lang == "en") "What is this?" else "이게 뭐예요?"
    }
}
