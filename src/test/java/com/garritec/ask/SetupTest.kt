package com.garritec.ask

import com.garritec.ask.Setup.Conf.Road
import org.junit.Assert.assertEquals
import org.junit.Test

class SetupTest {
    @Test fun goodSetups() {
        assertEquals(Setup.Result.Ok(Setup.Conf("https://m.example/v1", "llava", "k", "box", "https://a.example/v1", "id", "sec")),
            Setup.parse(""" {"url":"https://m.example/v1","model":"llava","key":"k","name":"box",
                "away":"https://a.example/v1","cfid":"id","cfsecret":"sec"} """))
        assertEquals(Setup.Result.Ok(Setup.Conf("http://10.0.0.2:8080/v1", "m", "", "", "", "", "")),
            Setup.parse("""{"url":"http://10.0.0.2:8080/v1","model":"m","key":null}"""))
    }

    @Test fun badSetupsSayWhy() {
        for ((text, why) in listOf(
            "hello" to "설정 QR이 아닙니다",
            "[1,2]" to "설정 QR이 아닙니다",
            """{"model":"m"}""" to "설정에 모델 주소가 없습니다",
            """{"url":"http://h/v1","model":" "}""" to "설정에 모델 이름이 없습니다",
            """{"url":"ftp://h/v1","model":"m"}""" to "모델 주소는 http 나 https 여야 합니다",
            """{"url":"h/v1","model":"m"}""" to "모델 주소는 http 나 https 여야 합니다",
        )) assertEquals(text, Setup.Result.Bad(why), Setup.parse(text))
    }

    private fun conf(url: String, away: String = "", name: String = "") = Setup.Conf(url, "m", "", name, away, "", "")

    @Test fun roads() {
        for (home in listOf("http://127.0.0.1:8080/v1", "http://192.168.1.9/v1", "http://172.20.0.1/v1",
                "http://169.254.1.1/v1", "http://box.local/v1", "http://localhost/v1", "http://[::1]:80/v1", "http://[fd00::2]/v1")) {
            val c = conf(home)
            assertEquals(home, listOf(true, true, false), listOf(c.isLocal(), c.has(Road.HOME), c.has(Road.AWAY)))
        }
        for (public in listOf("https://m.example/v1", "http://8.8.4.4/v1", "http://172.32.0.1/v1")) {
            val c = conf(public)
            assertEquals(public, listOf(false, false, true), listOf(c.isLocal(), c.has(Road.HOME), c.has(Road.AWAY)))
        }
        val both = conf("http://192.168.1.9/v1", away = "https://m.example/v1")
        assertEquals(listOf(true, true), listOf(both.has(Road.HOME), both.has(Road.AWAY)))
        assertEquals("집" to "밖", both.roadName(Road.HOME) to both.roadName(Road.AWAY))
        assertEquals("192.168.1.9", both.label())
        assertEquals("box", conf("http://h/v1", name = "box").label())
    }
}
