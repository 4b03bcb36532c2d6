/*
 * The settings that a setup QR carries: the model server's endpoint and model, an optional second
 * endpoint for outside the home network, a bearer key, a display name and the access headers of
 * the outside road. parse reads one JSON object and says why when the text is no usable setup.
 */
package com.garritec.ask

import org.json.JSONObject
import java.net.InetAddress
import java.net.URI

/** 설정 QR 이 싣는 연결 정보. */
object Setup {

    data class Conf(
        val url: String,
        val model: String,
        val key: String,
        val name: String,
        val away: String,
        val cfId: String,
        val cfSecret: String,
    ) {
        /** 집 = 집 안 네트워크, 밖 = 바깥에서 닿는 주소. */
        enum class Road { HOME, AWAY }

        /** url 의 호스트가 집 안인지 (루프백·사설·링크로컬 주소, .local 이름). DNS 는 묻지 않는다. */
        fun isLocal(): Boolean {
            val h = host(url).removePrefix("[").removeSuffix("]").lowercase()
            if (h == "localhost" || h.endsWith(".local")) return true
            // Only literal addresses are turned into InetAddress, so no name is ever looked up.
            if (!(h.contains(':') || h.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}")))) return false
            val a = try { InetAddress.getByName(h) } catch (_: Exception) { return false }
            return a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress ||
                (a.address.size == 16 && (a.address[0].toInt() and 0xfe) == 0xfc)
        }

        fun has(r: Road): Boolean = when (r) {
            Road.HOME -> isLocal()
            Road.AWAY -> away.isNotBlank() || !isLocal()
        }

        fun roadName(r: Road): String = if (r == Road.HOME) "집" else "밖"

        fun label(): String = name.ifBlank { host(url) }
    }

    sealed class Result {
        data class Ok(val conf: Conf) : Result()
        data class Bad(val reason: String) : Result()
    }

    /** QR 글자 하나를 설정으로 읽는다. */
    fun parse(text: String): Result {
        val o = try { JSONObject(text.trim()) } catch (_: Exception) { return Result.Bad("설정 QR이 아닙니다") }
        fun s(k: String) = o.str(k).trim()
        val url = s("url"); val model = s("model")
        if (url.isEmpty()) return Result.Bad("설정에 모델 주소가 없습니다")
        if (model.isEmpty()) return Result.Bad("설정에 모델 이름이 없습니다")
        val scheme = try { URI(url).scheme?.lowercase() } catch (_: Exception) { null }
        if (scheme != "http" && scheme != "https" || host(url).isEmpty())
            return Result.Bad("모델 주소는 http 나 https 여야 합니다")
        return Result.Ok(Conf(url, model, s("key"), s("name"), s("away"), s("cfid"), s("cfsecret")))
    }

    private fun host(url: String): String = try { URI(url).host ?: "" } catch (_: Exception) { "" }
}
