/*
 * Tests how the signaling service keeps Android Telecom in step with the server's call messages,
 * with the Telecom shadow recording each call the service registers. A test plays Telecom's side
 * through the callbacks captured in each added call, and the server's side through the messages
 * the harness sends. It then checks the JSON texts the server receives, the requests logged
 * against the call and the status saved in call history. The `added` list is static, so it is
 * cleared before each test starts the service.
 */
package net.cyralin.lirawebrtc

import android.telecom.CallAttributes
import android.telecom.CallEndpoint
import android.telecom.DisconnectCause
import net.cyralin.lirawebrtc.ServiceHarness.Companion.eventually
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelecomCallsTest {
    private val h = ServiceHarness()
    /**
     * A new storage is built on each read, so the test sees the latest status the service has
     * saved.
     */
    private val history get() = CallHistoryStorage(h.app).getAll()
    /**
     * This is the shadow's companion list, shared by every test in the process.
     */
    private val added = ShadowTelecomManagerWithAddCall.added

    @Before
    fun setUp() {
        added.clear()
        h.start()
    }

    @After
    fun tearDown() = h.shutdown()

    /** The incoming call as Telecom has it, once the service has registered it. */
    private fun invited(): ShadowTelecomManagerWithAddCall.AddedCall {
        // The count is taken first so the wait below looks for exactly one newly registered call.
        val before = added.size
        // The server announces an incoming call, and the wait lasts until the app has replied with
        // a ringing message.
        h.serverSends("invited", """{"ani_num":"380441112233","id":"c1","contact_name":"Olena"}""") {
            h.sent { it.startsWith("{\"ringing\"") }.isNotEmpty()
        }
        eventually { assertEquals(before + 1, added.size) }
        return added.last()
    }

    private fun answeredCall(call: ShadowTelecomManagerWithAddCall.AddedCall = invited()): ShadowTelecomManagerWithAddCall.AddedCall {
        call.handshakes.onAnswer(0) {}
        h.deliverStartedServices()
        h.server.await { it == """{"accept":{"line":"1"}}""" }
        h.serverSends("accept_ok", """{"line":"1"}""") {
            h.broadcasts("net.cyralin.lirawebrtc.CALL_ACCEPTED").isNotEmpty()
        }
        return call
    }

    private fun sentCount(text: String) = h.sent { it == text }.size

    @Test
    fun invitedAddsAnIncomingCallThatTelecomAnswers() {
        val call = invited()
        assertEquals(CallAttributes.DIRECTION_INCOMING, call.attributes.direction)
        assertEquals("Olena", call.attributes.displayName.toString())

        answeredCall(call)
        assertEquals("accepted", history.single().status)
    }

    @Test
    fun telecomDisconnectRejectsBeforeTheAnswerAndHangsUpAfterIt() {
        invited().handshakes.onDisconnect(DisconnectCause(DisconnectCause.REMOTE)) {}
        h.deliverStartedServices()
        h.server.await { it == """{"info":"bye","msg_values":{"line":"1"}}""" }
        assertEquals("rejected", history.single().status)

        // This second call in the same test makes the bye count rise to 2, and history.first() is
        // the newer call.
        val call = answeredCall()
        // The test reports the SDP as set up before Telecom's disconnect and expects the call to
        // end as completed.
        h.command(SignalingService.ACTION_SDP_ESTABLISHED)
        call.handshakes.onDisconnect(DisconnectCause(DisconnectCause.LOCAL)) {}
        h.deliverStartedServices()
        eventually { assertEquals(2, sentCount("""{"info":"bye","msg_values":{"line":"1"}}""")) }
        assertEquals("completed", history.first().status)
    }

    @Test
    fun inactiveHoldsLine1AndCallStateResumesItButNotAfterAManualHold() {
        val call = answeredCall()
        call.handshakes.onSetInactive {}
        h.deliverStartedServices()
        h.server.await { it == """{"info":"on_hold","msg_values":{"line":"1"}}""" }

        // A call-state request resumes the line: the server gets off_hold and Telecom is asked to
        // set the call active.
        h.command(SignalingService.ACTION_REQUEST_CALL_STATE)
        h.deliverStartedServices()
        h.server.await { it == """{"info":"off_hold","msg_values":{"line":"1"}}""" }
        assertTrue(call.requests.contains("setActive"))

        // The user holds it too: Telecom's hold is skipped and nothing resumes the call.
        h.command(SignalingService.ACTION_HOLD_CALL)
        call.handshakes.onSetInactive {}
        h.deliverStartedServices()
        h.command(SignalingService.ACTION_REQUEST_CALL_STATE)
        h.deliverStartedServices()
        // The test checks that no message arrives, so there is nothing to await and a fixed pause
        // is used instead.
        Thread.sleep(200)
        // One on_hold comes from Telecom and one from the user's hold; off_hold stays at the
        // single earlier one.
        assertEquals(2, sentCount("""{"info":"on_hold","msg_values":{"line":"1"}}"""))
        assertEquals(1, sentCount("""{"info":"off_hold","msg_values":{"line":"1"}}"""))
    }

    @Test
    fun speakerAndPrivateAudioAskTelecomForTheEndpoint() {
        val call = answeredCall()
        // The shadow makes the requested endpoint the current one, so the endpoint type follows
        // each command.
        h.command(SignalingService.ACTION_SPEAKER_ON)
        eventually { assertEquals(CallEndpoint.TYPE_SPEAKER, call.currentEndpoint.endpointType) }
        h.command(SignalingService.ACTION_SPEAKER_OFF)
        eventually { assertEquals(CallEndpoint.TYPE_EARPIECE, call.currentEndpoint.endpointType) }
        assertEquals(
            listOf("requestCallEndpointChange:${CallEndpoint.TYPE_SPEAKER}", "requestCallEndpointChange:${CallEndpoint.TYPE_EARPIECE}"),
            call.requests.filter { it.startsWith("requestCallEndpointChange") },
        )
    }

    @Test
    fun outgoingCallBecomesActiveOnAcceptAndByedDisconnectsIt() {
        // Placing a call registers an outgoing call with Telecom, and no server message is needed
        // for that.
        h.command(SignalingService.ACTION_MAKE_CALL) { putExtra("number", "380501234567") }
        eventually { assertEquals(1, added.size) }
        val call = added.single()
        assertEquals(CallAttributes.DIRECTION_OUTGOING, call.attributes.direction)

        // The server's accepted makes Telecom's call active, and byed disconnects it.
        h.serverSends("accepted", """{"line":"1"}""") { call.requests.contains("setActive") }
        h.serverSends("byed", """{"line":"1"}""") { call.requests.contains("disconnect") }

        // The Telecom state is cleared, so the next call is registered again.
        invited()
    }

    @Test
    fun lostWebSocketDisconnectsTheTelecomCall() {
        val call = answeredCall()
        // Shutting the stub server drops the WebSocket without a close handshake.
        h.server.dropConnections()
        eventually { assertTrue(call.requests.contains("disconnect")) }
        eventually { assertEquals("completed", history.single().status) }
    }

    @Test
    fun networkChangeDuringACallClosesItsHistoryAndTelecomCall() {
        val call = answeredCall()
        h.networkChanges(1)
        h.networkChanges(2)
        // The test expects two texts containing "connect" to reach the server in total after the
        // two network changes.
        eventually { assertEquals(2, h.sent { it.contains("\"connect\"") }.size) }
        eventually {
            assertTrue(call.requests.contains("disconnect"))
            assertEquals("completed", history.single().status)
        }

        // The Telecom state is cleared, so the next incoming call is registered.
        invited()
    }
}
