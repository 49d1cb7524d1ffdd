package net.cyralin.lirawebrtc

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalingServerMessagesTest {
    private val h = ServiceHarness()

    @After
    fun tearDown() = h.shutdown()

    @Test
    fun logInSendsTokenFcmTokenAndLastLevel() {
        h.prefs.edit().putString("fcm_token", "fcm-1").putInt("last_level", 7).commit()
        h.start()
        val connect = h.server.await { it.contains("connect") }
        assertTrue(connect, connect.contains("\"password\":\"secret-token\""))
        assertTrue(connect.contains("\"fcm_token\":\"fcm-1\""))
        assertTrue(connect.contains("\"last_level\":7"))
        assertEquals(true, h.broadcasts("net.cyralin.lirawebrtc.CONNECTION_STATE").last().getBooleanExtra("connected", false))
    }
}
