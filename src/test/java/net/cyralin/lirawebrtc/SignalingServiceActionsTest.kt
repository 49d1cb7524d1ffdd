package net.cyralin.lirawebrtc

import android.Manifest
import android.content.Intent
import android.os.VibratorManager
import java.io.File
import net.cyralin.lirawebrtc.ServiceHarness.Companion.eventually
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignalingServiceActionsTest {
    private val h = ServiceHarness()
    private val history get() = CallHistoryStorage(h.app).getAll()

    @Before
    fun setUp() {
        shadowOf(h.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Every test starts connected, so the connect text is the first entry in received.
        h.start()
    }

    @After
    fun tearDown() = h.shutdown()

    private fun invited() {
        h.serverSends("invited", """{"ani_num":"380441112233","id":"c1","contact_name":"Olena"}""") {
            // Any ringing reply shows that the invite was handled.
            h.sent { it.startsWith("{\"ringing\"") }.isNotEmpty()
        }
    }

    private fun makeCall(number: String = "380501234567") {
        h.command(SignalingService.ACTION_MAKE_CALL) { putExtra("number", number) }
        h.server.await { it.startsWith("{\"invite\":\"sip:$number@1\"") }
    }

    /**
     * The newest call-state broadcast. It is current only right after ACTION_REQUEST_CALL_STATE.
     */
    private fun lastCallState() = h.broadcasts(SignalingService.ACTION_CALL_STATE).last()

    /**
     * Exactly one copy is required, so both a resend and a missing send fail. The text doubles as
     * the assertion message.
     */
    private fun sentOnce(text: String) = eventually { assertEquals(text, 1, h.sent { it == text }.size) }

    @Test
    fun fcmTokenUpdateIsSentWhileConnected() {
        h.prefs.edit().putString("fcm_token", "fcm-2").commit()
        // The token is read from preferences when the command runs; the intent does not carry it.
        h.command(SignalingService.ACTION_UPDATE_FCM_TOKEN)
        sentOnce("""{"info":"fcm_token","msg_values":{"token":"fcm-2"}}""")
    }

    @Test
    fun acceptSendsTheAcceptAndMarksTheIncomingCall() {
        invited()
        h.command(SignalingService.ACTION_ACCEPT_CALL)
        sentOnce("""{"accept":{"line":"1"}}""")
        assertEquals("accepted", history.single().status)
        assertTrue(history.single().answeredAt > 0)
        assertTrue(h.broadcasts("net.cyralin.lirawebrtc.PLAY_REMOTE_AUDIO").isNotEmpty())
    }

    @Test
    fun rejectSendsByeAndLaterActionsLeaveTheRejectedEntry() {
        invited()
        h.command(SignalingService.ACTION_REJECT_CALL)
        sentOnce("""{"info":"bye","msg_values":{"line":"1"}}""")
        assertEquals("rejected", history.single().status)

        // Once the call is rejected, a later accept no longer changes the entry.
        h.command(SignalingService.ACTION_ACCEPT_CALL)
        assertEquals("rejected", history.single().status)
    }

    @Test
    fun silenceKeepsTheVibrationAndRejectStopsRinging() {
        val vibrator = shadowOf(h.app.getSystemService(VibratorManager::class.java).defaultVibrator)
        invited()
        // Vibration starts asynchronously after the invite, hence the polling.
        eventually { assertTrue(vibrator.isVibrating) }
        h.command(SignalingService.ACTION_SILENCE_RINGTONE)
        // Silencing leaves the vibration running. Reject stops it.
        assertTrue(vibrator.isVibrating)
        h.command(SignalingService.ACTION_REJECT_CALL)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun hangupWaitsForSdpAndSetsTheHistoryStatus() {
        // Never answered: bye only once SDP is established, and "calling" becomes "cancelled".
        makeCall("380501111111")
        // With SDP not yet established, the hangup is held back: 200 ms later no bye has gone out.
        h.command(SignalingService.ACTION_HANGUP_CALL)
        Thread.sleep(200)
        assertTrue(h.sent { it.contains("\"bye\"") }.isEmpty())
        // Establishing SDP releases the held bye exactly once.
        h.command(SignalingService.ACTION_SDP_ESTABLISHED)
        sentOnce("""{"info":"bye","msg_values":{"line":"1"}}""")
        assertEquals("cancelled", history.single().status)

        // Answered: with SDP already established the bye goes at once, and the call is completed.
        makeCall("380502222222")
        // history.first() is the newest entry, which is the second call.
        h.serverSends("accepted", """{"line":"1"}""") { history.first().status == "accepted" }
        h.command(SignalingService.ACTION_SDP_ESTABLISHED)
        h.command(SignalingService.ACTION_HANGUP_CALL)
        eventually { assertEquals(2, h.sent { it == """{"info":"bye","msg_values":{"line":"1"}}""" }.size) }
        // Newest first: the answered call is completed, and the earlier one stays cancelled.
        assertEquals(listOf("completed", "cancelled"), history.map { it.status })
    }

    @Test
    fun simpleCommandsSendTheirTexts() {
        h.command(SignalingService.ACTION_STATUS_READY)
        h.command(SignalingService.ACTION_STATUS_DND)
        h.command(SignalingService.ACTION_MIC_OFF)
        h.command(SignalingService.ACTION_MIC_ON) { putExtra("line", "2") }
        h.command(SignalingService.ACTION_CONFERENCE_ON)
        h.command(SignalingService.ACTION_CONFERENCE_OFF)
        h.command(SignalingService.ACTION_SEND_SDP_OFFER)
        h.command(SignalingService.ACTION_SEND_SDP_OFFER) { putExtra("sdp", "v=0") }
        eventually {
            // drop(1) skips the connect message from start, leaving exactly what these commands
            // sent, in order.
            assertEquals(
                listOf(
                    """{"info":"user_online","msg_values":{"status":"1"}}""",
                    """{"info":"user_online","msg_values":{"status":"3"}}""",
                    """{"info":"on_mute","msg_values":{"line":"1"}}""",
                    """{"info":"off_mute","msg_values":{"line":"2"}}""",
                    """{"info":"on_conference","msg_values":{"line":"1"}}""",
                    """{"info":"on_conference","msg_values":{"line":"2"}}""",
                    """{"info":"off_conference","msg_values":{"line":"1"}}""",
                    """{"info":"off_conference","msg_values":{"line":"2"}}""",
                    """{"sdp":"v=0","type":"offer"}""",
                ),
                h.server.received.drop(1),
            )
        }
    }

    @Test
    fun telecomHoldNeverOverridesAManualHold() {
        makeCall()
        h.command(SignalingService.ACTION_HOLD_CALL)
        // The Telecom hold on top of the manual one sends nothing, and the Telecom unhold must not
        // release the manual hold.
        h.command(SignalingService.ACTION_HOLD_CALL) { putExtra(SignalingService.EXTRA_FROM_TELECOM, true) }
        h.command(SignalingService.ACTION_UNHOLD_CALL) { putExtra(SignalingService.EXTRA_FROM_TELECOM, true) }
        Thread.sleep(200)
        // A single on_hold from the manual hold, and no off_hold after 200 ms.
        sentOnce("""{"info":"on_hold","msg_values":{"line":"1"}}""")
        assertTrue(h.sent { it.contains("off_hold") }.isEmpty())

        // Only a manual unhold releases a manual hold.
        h.command(SignalingService.ACTION_UNHOLD_CALL)
        sentOnce("""{"info":"off_hold","msg_values":{"line":"1"}}""")

        // A hold Telecom made may be undone by Telecom.
        h.command(SignalingService.ACTION_HOLD_CALL) { putExtra(SignalingService.EXTRA_FROM_TELECOM, true) }
        // Here both hold and unhold come from Telecom, so the unhold goes through and off_hold is
        // sent a second time.
        h.command(SignalingService.ACTION_UNHOLD_CALL) { putExtra(SignalingService.EXTRA_FROM_TELECOM, true) }
        eventually { assertEquals(2, h.sent { it.contains("off_hold") }.size) }
    }

    @Test
    fun remoteStatsGoIntoTheAudioDiagnostic() {
        makeCall()
        // The stats come as string extras. They show up in the diagnostic file, which is written
        // when the call is accepted.
        h.command(SignalingService.ACTION_REMOTE_RTP_STATS) {
            putExtra("packets", "50")
            putExtra("bytes", "8000")
            putExtra("lost", "2")
        }
        h.command(SignalingService.ACTION_REMOTE_AUDIO_STATE) { putExtra("state", "live") }
        // Sent without waiting; the file written on accept is polled below.
        h.server.send("accepted", """{"line":"1"}""")
        val file = File(h.app.filesDir, "audio_debug.txt")
        eventually {
            val text = file.readText()
            assertTrue(text, text.contains("reason=outgoing call accepted"))
            // The four remote values appear as consecutive lines in this order.
            assertTrue(text.contains("remoteRtpPackets=50\nremoteRtpBytes=8000\nremoteRtpLost=2\nremoteAudioState=live"))
        }
    }

    @Test
    fun makeCallFindsTheNameInFavoritesAndReportsTheCallState() {
        // Stored with a prefix and punctuation, yet it is matched to the number dialled below.
        FavoriteStorage(h.app).addLocal("Taras", "+38 (050) 123-45-67")
        // A blank number starts no call and adds no history.
        h.command(SignalingService.ACTION_MAKE_CALL) { putExtra("number", " ") }
        h.command(SignalingService.ACTION_REQUEST_CALL_STATE)
        assertFalse(lastCallState().getBooleanExtra("line1_active", true))
        assertTrue(history.isEmpty())

        makeCall("0501234567")
        h.command(SignalingService.ACTION_REQUEST_CALL_STATE)
        val state = lastCallState()
        assertTrue(state.getBooleanExtra("line1_active", false))
        assertTrue(state.getBooleanExtra("line1_outgoing", false))
        assertEquals("0501234567", state.getStringExtra("current_call_number"))
        assertEquals("Taras", state.getStringExtra("current_call_name"))
        assertEquals("calling", history.single().status)
    }

    @Test
    fun transferUsesLine2AndForwardJoinsTheLines() {
        makeCall()
        h.command(SignalingService.ACTION_MAKE_TRANSFER_CALL) { putExtra("number", "200") }
        h.server.await { it.startsWith("{\"invite\":\"sip:200@2\"") }
        h.command(SignalingService.ACTION_HANGUP_TRANSFER_CALL)
        sentOnce("""{"info":"bye","msg_values":{"line":"2"}}""")
        assertEquals("cancelled", history.first { it.number == "200" }.status)

        h.command(SignalingService.ACTION_MAKE_TRANSFER_CALL) { putExtra("number", "300") }
        h.server.await { it.startsWith("{\"invite\":\"sip:300@2\"") }
        // Forward joins the lines as 1_2, closes WebRTC and leaves neither line active.
        h.command(SignalingService.ACTION_FORWARD_CALL)
        sentOnce("""{"info":"forward","msg_values":{"line":"1_2"}}""")
        sentOnce("""{"webrtc":"close"}""")
        assertTrue(h.broadcasts("net.cyralin.lirawebrtc.STOP_WEBRTC").isNotEmpty())
        h.command(SignalingService.ACTION_REQUEST_CALL_STATE)
        assertFalse(lastCallState().getBooleanExtra("line1_active", true))
        assertFalse(lastCallState().getBooleanExtra("line2_active", true))
    }

    @Test
    fun sendMessageClearsThePendingReplyOnceSent() {
        val replies = MessageReplyStorage(h.app)
        // A reply with id 5 to message 1, marked pending.
        replies.add(MessageReplyItem(5, 1, "Yes", 1, true))
        fun send(text: String) = h.command(SignalingService.ACTION_SEND_MESSAGE) {
            putExtra("message_id", 1L)
            putExtra("reply_id", 5L)
            putExtra("phone_number", "380441112233")
            putExtra("text", text)
        }
        // Blank text sends nothing and leaves the reply pending.
        send("   ")
        assertTrue(replies.getAll().single().pending)

        send("Yes")
        assertFalse(replies.getAll().single().pending)
        assertTrue(h.broadcasts(SignalingService.ACTION_MESSAGES_CHANGED).isNotEmpty())
        // The message_id sent is the id of the message the reply belongs to, written as a number.
        sentOnce("""{"info":"message_outgoing","msg_values":{"message_id":1,"phone_number":"380441112233","text":"Yes"}}""")
    }

    @Test
    fun sendNewMessageStoresTheOutgoingMessage() {
        h.command(SignalingService.ACTION_SEND_NEW_MESSAGE) {
            putExtra("phone_number", "380441112233")
            putExtra("text", " Hello ")
        }
        val message = MessageStorage(h.app).getAll().single()
        assertEquals("outgoing", message.direction)
        assertEquals("380441112233", message.contactName)
        assertEquals("Hello", message.text)
        // The text is trimmed and stored as outgoing with the number as its name. Its storage id
        // is sent as message_id.
        sentOnce("""{"info":"message_outgoing","msg_values":{"message_id":${message.id},"phone_number":"380441112233","text":"Hello"}}""")
    }

    @Test
    fun exitStopsTheServiceAndRemembersTheExit() {
        // Exit stores explicit_exit and makes the service stop itself.
        h.command(SignalingService.ACTION_EXIT_APP)
        assertTrue(h.prefs.getBoolean("explicit_exit", false))
        assertTrue(shadowOf(h.service).isStoppedBySelf)
    }

    @Test
    fun noActionRebroadcastsTheConnectionState() {
        // An intent with no action, delivered directly, makes the service broadcast its current
        // connected state again.
        h.controller.withIntent(Intent()).startCommand(0, 0)
        assertTrue(h.broadcasts("net.cyralin.lirawebrtc.CONNECTION_STATE").last().getBooleanExtra("connected", false))
    }
}
