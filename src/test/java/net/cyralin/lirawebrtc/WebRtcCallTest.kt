package net.cyralin.lirawebrtc

import android.os.Looper
import java.time.Duration
import net.cyralin.lirawebrtc.ServiceHarness.Companion.eventually
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnectionFactory

@RunWith(RobolectricTestRunner::class)
class WebRtcCallTest {
    private val h = ServiceHarness()

    @After
    fun tearDown() = h.shutdown()

    @Test
    fun sdpRoundTripLetsAPendingHangupSendBye() {
        // The connections list is static, so it is cleared before this test makes any connection.
        PeerConnectionFactory.connections.clear()
        h.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        h.command(SignalingService.ACTION_MAKE_CALL) { putExtra("number", "380501234567") }
        // This hangup is asked for before any SDP exists; the check that no bye has been sent
        // shows it is held back.
        h.command(SignalingService.ACTION_HANGUP_CALL)

        h.server.send("callme")
        eventually {
            h.deliverStartedServices()
            assertTrue(h.sent { it.startsWith("{\"sdp\":\"v=0") && it.endsWith("\"type\":\"offer\"}") }.isNotEmpty())
        }
        val offer = h.sent { it.contains("\"type\":\"offer\"") }.single()
        assertTrue(offer, offer.contains("m=audio") && offer.contains("a=end-of-candidates"))
        assertTrue(h.sent { it.contains("\"bye\"") }.isEmpty())

        val connection = PeerConnectionFactory.connections.single()
        h.server.send("sdp", """{"type":"answer","sdp":"v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"}""")
        eventually {
            h.deliverStartedServices()
            assertEquals(1, h.sent { it == """{"info":"bye","msg_values":{"line":"1"}}""" }.size)
        }
        assertEquals("answer", connection.remoteDescription?.type?.name?.lowercase())

        // The service's STOP_WEBRTC after the hangup closes the connection.
        eventually { assertTrue(connection.closed) }
    }

    @Test
    fun statsAreReportedWhileTheConnectionExists() {
        h.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        PeerConnectionFactory.connections.clear()
        h.server.send("callme")
        eventually { assertEquals(1, PeerConnectionFactory.connections.size) }
        // Clearing the intents started so far leaves only those started during the idle period
        // below.
        shadowOf(h.app).clearStartedServices()

        // Three seconds of looper time pass without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val stats = generateSequence { shadowOf(h.app).nextStartedService }.toList()
        val rtp = stats.single { it.action == SignalingService.ACTION_REMOTE_RTP_STATS }
        assertEquals("0", rtp.getStringExtra("packets"))
        assertEquals("unknown", stats.single { it.action == SignalingService.ACTION_REMOTE_AUDIO_STATE }.getStringExtra("state"))
    }
}
