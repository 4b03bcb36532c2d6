/*
 * Stores connection settings and the display language in one preference store. It prefers a
 * keystore-encrypted file and falls back to a separate plain file, recording which one is in use
 * in locked. load() yields a config only when both url and model are non-blank, and every other
 * field defaults to "". The same store holds lang, so clear() removes it too.
 */
package com.garritec.ask

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/** 연결 정보와 화면 언어를 보관한다. 가능하면 키스토어로 암호화된 저장소를 쓴다 */
class Vault(ctx: Context) {
    private val p: SharedPreferences
    /** 암호화 저장소를 쓰면 true, 평문 저장소로 내려갔으면 false */
    var locked = true
        private set

    init {
        // Any Throwable, not only exceptions, triggers the fallback.
        p = try {
            EncryptedSharedPreferences.create(
                "glim-ask",
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                ctx,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Throwable) {
            // 암호화 저장소를 열지 못하면 평문 저장소로 대체
            locked = false
            // Uses a different file name, so values saved while encrypted are not visible here.
            ctx.getSharedPreferences("glim-ask-plain", Context.MODE_PRIVATE)
        }
    }

    fun load(): Setup.Conf? {
        val url = p.getString("url", "") ?: ""
        val model = p.getString("model", "") ?: ""
        // A missing or blank url or model means nothing is configured, whatever else is stored.
        if (url.isBlank() || model.isBlank()) return null
        return Setup.Conf(url, model,
            p.getString("key", "") ?: "", p.getString("name", "") ?: "", p.getString("away", "") ?: "",
            p.getString("cfid", "") ?: "", p.getString("cfsecret", "") ?: "")
    }

    /**
     * apply() writes asynchronously, but later reads in the same process already see the new
     * values.
     */
    fun save(c: Setup.Conf) {
        p.edit().putString("url", c.url).putString("model", c.model)
            .putString("key", c.key).putString("name", c.name).putString("away", c.away)
            .putString("cfid", c.cfId).putString("cfsecret", c.cfSecret).apply()
    }

    /**
     * Clears the language as well, which then reads back as "ko".
     */
    fun clear() { p.edit().clear().apply() }

    /** 화면 언어 — 연결 정보와 같은 보관소에 둔다 */
    var lang: String
        get() = p.getString("lang", "ko") ?: "ko"
        set(v) { p.edit().putString("lang", v).apply() }
}
