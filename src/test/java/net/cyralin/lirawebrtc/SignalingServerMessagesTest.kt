package net.cyralin.lirawebrtc

import android.Manifest
import android.app.NotificationManager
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
class SignalingServerMessagesTest {
    /**
     * One harness per test instance. Each test calls start itself, so preferences can be seeded
     * before the service connects.
     */
    private val h = ServiceHarness()
    /**
     * The getter re-reads storage on every access, so each use sees the latest entries.
     */
    private val history get() = CallHistoryStorage(h.app).getAll()
    private val notifications get() = shadowOf(h.app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        // Granted so that posted notifications show up in the shadow NotificationManager.
        shadowOf(h.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Accessed through the type rather than an instance, so it is cleared here to keep one
        // test's added calls out of the next.
        ShadowTelecomManagerWithAddCall.added.clear()
    }

    @After
    fun tearDown() = h.shutdown()

    private fun invited(number: String = "380441112233", name: String = "Olena") {
        h.serverSends("invited", """{"ani_num":"$number","id":"c1","contact_name":"$name"}""") {
            h.sent { it == """{"ringing":{"id":"c1","line":"1"}}""" }.isNotEmpty()
        }
    }

    private fun makeCall(number: String = "380501234567") {
        h.command(SignalingService.ACTION_MAKE_CALL) { putExtra("number", number) }
        h.server.await { it.startsWith("{\"invite\":\"sip:$number@1\"") }
    }

    @Test
    fun logInSendsTokenFcmTokenAndLastLevel() {
        // Seeded before start, so the very first connect message carries both values.
        h.prefs.edit().putString("fcm_token", "fcm-1").putInt("last_level", 7).commit()
        h.start()
        // await returns the matching text, and each field is checked in it. The password field
        // carries the stored token.
        val connect = h.server.await { it.contains("connect") }
        assertTrue(connect, connect.contains("\"password\":\"secret-token\""))
        assertTrue(connect.contains("\"fcm_token\":\"fcm-1\""))
        assertTrue(connect.contains("\"last_level\":7"))
        // last() is the newest connection-state broadcast, sent once the login is done.
        assertEquals(true, h.broadcasts("net.cyralin.lirawebrtc.CONNECTION_STATE").last().getBooleanExtra("connected", false))
    }

    @Test
    fun pingIsAnsweredWithPong() {
        h.start()
        h.serverSends("ping") { h.sent { it == """{"pong":"pong"}""" }.isNotEmpty() }
    }

    @Test
    fun invitedRingsStoresHistoryAndNotifies() {
        h.start()
        invited()
        // The history entry, the broadcast and the notification appear asynchronously, so all of
        // them are polled together.
        eventually {
            assertEquals("ringing", history.single().status)
            assertEquals("Olena", history.single().name)
            assertEquals("incoming", history.single().direction)
            val info = h.broadcasts("net.cyralin.lirawebrtc.INCOMING_CALL_INFO").single()
            assertEquals("380441112233", info.getStringExtra("number"))
            assertTrue(notifications.allNotifications.isNotEmpty())
        }
    }

    @Test
    fun byedWhileRingingIsMissedAndEndsTheCall() {
        h.start()
        invited()
        // A byed before any accept turns the ringing entry into missed.
        h.serverSends("byed", """{"line":"1"}""") { history.single().status == "missed" }
        eventually {
            assertTrue(h.sent { it == """{"webrtc":"close"}""" }.isNotEmpty())
            assertTrue(h.broadcasts("net.cyralin.lirawebrtc.STOP_WEBRTC").isNotEmpty())
            // Missed calls are posted on their own channel, apart from the ringing notification.
            assertTrue(notifications.allNotifications.any { it.channelId == "missed_calls_v1" })
        }
    }

    @Test
    fun byedAfterAcceptIsCompletedWithDuration() {
        h.start()
        makeCall()
        h.serverSends("accepted", """{"line":"1"}""") { history.single().status == "accepted" }
        // After an accept, the same byed gives completed instead of missed.
        h.serverSends("byed", """{"line":"1"}""") { history.single().status == "completed" }
    }

    @Test
    fun acceptedMarksHistoryAndPlaysRemoteAudio() {
        h.start()
        makeCall()
        // answeredAt is stamped when the accept arrives. Polling on it waits for the full update
        // rather than the status alone.
        h.serverSends("accepted", """{"line":"1"}""") { history.single().answeredAt > 0 }
        eventually {
            assertEquals("accepted", history.single().status)
            assertEquals("1", h.broadcasts("net.cyralin.lirawebrtc.CALL_ACCEPTED").single().getStringExtra("line"))
            assertTrue(h.broadcasts("net.cyralin.lirawebrtc.PLAY_REMOTE_AUDIO").isNotEmpty())
        }
    }

    @Test
    fun callmeStartsWebRtcAndSdpAnswerIsPassedOn() {
        h.start()
        h.serverSends("callme") { h.broadcasts("net.cyralin.lirawebrtc.START_WEBRTC").isNotEmpty() }
        // The predicate true means no waiting. The single() below proves that only the answer, not
        // this offer, was broadcast as SDP_ANSWER.
        h.serverSends("sdp", """{"type":"offer","sdp":"v=0 ignored"}""") { true }
        h.serverSends("sdp", """{"type":"answer","sdp":"v=0 answer"}""") {
            h.broadcasts("net.cyralin.lirawebrtc.SDP_ANSWER").isNotEmpty()
        }
        assertEquals("v=0 answer", h.broadcasts("net.cyralin.lirawebrtc.SDP_ANSWER").single().getStringExtra("sdp"))
    }

    @Test
    fun acceptOkAnnouncesTheAcceptedLine() {
        h.start()
        invited()
        h.serverSends("accept_ok", """{"line":"1"}""") {
            h.broadcasts("net.cyralin.lirawebrtc.CALL_ACCEPTED").isNotEmpty()
        }
        h.command(SignalingService.ACTION_REQUEST_CALL_STATE)
        // ACTION_REQUEST_CALL_STATE answers with a call-state broadcast, which is how line state
        // is read back.
        assertTrue(h.broadcasts(SignalingService.ACTION_CALL_STATE).last().getBooleanExtra("line1_accepted", false))
    }

    @Test
    fun recordingUrlNeedsHttpsAndTranscriptMatchesItsCallId() {
        h.start()
        makeCall()
        // A plain http link is ignored. Only the https one ends up as the entry's recordingUrl.
        h.serverSends("url_rec", """{"line":"1","lvp_call_id":"L1","url":"http://rec/1.mp3"}""") { true }
        h.serverSends("url_rec", """{"line":"1","lvp_call_id":"L1","url":"https://rec/1.mp3"}""") {
            history.single().recordingUrl == "https://rec/1.mp3"
        }
        // A transcript with success false leaves the summary alone. The one marked true is stored
        // on the entry with the matching lvp_call_id.
        h.serverSends("transcript", """{"success":"false","lvp_call_id":"L1","summary":"no"}""") { true }
        h.serverSends("transcript", """{"success":"true","lvp_call_id":"L1","summary":"Talked about the order"}""") {
            history.single().aiSummary == "Talked about the order"
        }
        // The lvp_call_id from url_rec is kept on the entry too.
        assertEquals("L1", history.single().lvpCallId)
    }

    @Test
    fun contactNameAndChangedNumberUpdateTheCall() {
        h.start()
        makeCall("380501234567")
        h.serverSends("contact_name", """{"line":"1","contact_name":" Petro "}""") {
            h.broadcasts("net.cyralin.lirawebrtc.CONTACT_NAME").isNotEmpty()
        }
        // History stores the trimmed name, while the broadcast passes the raw text with its
        // spaces.
        assertEquals("Petro", history.single().name)
        assertEquals(" Petro ", h.broadcasts("net.cyralin.lirawebrtc.CONTACT_NAME").single().getStringExtra("contact_name"))

        h.serverSends("change_phone_number", """{"line":"1","phone_number":"380671112233"}""") {
            h.broadcasts("net.cyralin.lirawebrtc.CALL_NUMBER_CHANGED").isNotEmpty()
        }
        // The entry takes the new number and keeps its calling status.
        assertEquals("380671112233", history.first().number)
        assertEquals("calling", history.first().status)
        val changed = h.broadcasts("net.cyralin.lirawebrtc.CALL_NUMBER_CHANGED").single()
        assertEquals("380671112233", changed.getStringExtra("number"))
    }

    @Test
    fun incomingMessageIsStoredAndNotified() {
        h.start()
        h.serverSends("message_incoming", """{"n_a":"380441112233","n_b":"100","contact_name":"","sms_text":"Hi"}""") {
            MessageStorage(h.app).getAll().isNotEmpty()
        }
        val message = MessageStorage(h.app).getAll().single()
        // With an empty contact_name, the sender number becomes the name.
        assertEquals("380441112233", message.contactName)
        assertEquals("Hi", message.text)
        eventually {
            assertTrue(h.broadcasts(SignalingService.ACTION_MESSAGES_CHANGED).isNotEmpty())
            assertTrue(notifications.allNotifications.any { it.channelId == "incoming_messages_v3_manual" })
        }
    }

    @Test
    fun userOnlineIsAnnouncedOnlyForMyUser() {
        h.start()
        // Sets the user id that later user_online messages are filtered against.
        h.serverSends("myuser_id", """{"myuser_id":"42"}""") { true }
        // A status for another user id gives no broadcast, so the single() below sees only the one
        // for 42.
        h.serverSends("user_online", """{"user_id":"7","status":"1"}""") { true }
        h.serverSends("user_online", """{"user_id":"42","status":"3"}""") {
            h.broadcasts("net.cyralin.lirawebrtc.USER_STATUS").isNotEmpty()
        }
        assertEquals("3", h.broadcasts("net.cyralin.lirawebrtc.USER_STATUS").single().getStringExtra("status"))
    }

    @Test
    fun writeStoresLastLevelForTheNextLogIn() {
        h.start()
        h.serverSends("write", """{"key":"last_level","data":"12"}""") { h.prefs.getInt("last_level", 0) == 12 }
        // Non-numeric data is dropped, and the stored level stays at 12.
        h.serverSends("write", """{"key":"last_level","data":"x"}""") { true }
        assertEquals(12, h.prefs.getInt("last_level", 0))
    }

    @Test
    fun webrtcRestartOnSubline0FinishesAllCalls() {
        h.start()
        makeCall()
        h.serverSends("webrtc_restart", """{"subline":"1"}""") { true }
        h.command(SignalingService.ACTION_REQUEST_CALL_STATE)
        assertTrue(h.broadcasts(SignalingService.ACTION_CALL_STATE).last().getBooleanExtra("line1_active", false))

        h.serverSends("webrtc_restart", """{"subline":"0"}""") { h.sent { it == """{"webrtc":"close"}""" }.isNotEmpty() }
        h.command(SignalingService.ACTION_REQUEST_CALL_STATE)
        assertFalse(h.broadcasts(SignalingService.ACTION_CALL_STATE).last().getBooleanExtra("line1_active", true))
    }

    @Test
    fun favoritesReplaceTheServerListAndKeepLocalOnes() {
        h.start()
        FavoriteStorage(h.app).addLocal("Me", "100")
        // The server list replaces any earlier server favorites and keeps the local one, giving
        // two entries with the group field preserved.
        h.serverSends("favorites", """{"items":[{"id":"s1","name":"Office","number":"200","group":"Work"}]}""") {
            FavoriteStorage(h.app).getAll().size == 2
        }
        val server = FavoriteStorage(h.app).getAll().single { it.source == "server" }
        assertEquals(FavoriteItem("s1", "Office", "200", "Work", "server"), server)
    }

    @Test
    fun serverMissedCallIsStoredOnlyWhenTheSettingIsOn() {
        h.start()
        // With notify_server_missed_calls off by default, a server missed call adds nothing to
        // history.
        h.serverSends("missed", """{"phone":"380441112233","contact_name":"Olena"}""") { true }
        assertTrue(history.isEmpty())

        h.prefs.edit().putBoolean("notify_server_missed_calls", true).commit()
        h.serverSends("missed", """{"phone":"380441112233","contact_name":"Olena"}""") {
            h.broadcasts(SignalingService.ACTION_UNREAD_SERVER_MISSED_CHANGED).isNotEmpty()
        }
        assertEquals("missed", history.single().status)
        // The stored call raises the unread counter from 0 to 1.
        assertEquals(1, h.prefs.getInt(SignalingService.PREF_UNREAD_SERVER_MISSED_COUNT, 0))
        eventually { assertTrue(notifications.allNotifications.any { it.channelId == "server_missed_calls_v2" }) }
    }

    @Test
    fun reconnectMovesToTheGivenServer() {
        h.start()
        val other = SignalingServerStub()
        val otherUrl = other.start()
        // Sent without waiting, because the effect shows on the other stub: the service connects
        // to the given url.
        h.server.send("reconnect", """{"url":"$otherUrl"}""")
        other.await { it.contains("\"connect\"") }
        // Shut down here as well as in tearDown. The stopped flag makes the second call a no-op.
        h.shutdown()
        other.shutdown()
    }

    @Test
    fun userResetStopsReconnectsUntilANewToken() {
        h.start()
        // A reset marks the token invalid, broadcasts that, and posts the invalid-token
        // notification.
        h.serverSends("user_reset", """{"reset":"1"}""") {
            h.broadcasts(SignalingService.ACTION_TOKEN_INVALID).isNotEmpty()
        }
        assertTrue(notifications.allNotifications.any { it.channelId == "invalid_token_v1" })
        h.command(SignalingService.ACTION_RELOAD_TOKEN)
        // Reloading with the unchanged token does not reconnect, so the stub still counts one
        // connection.
        assertEquals(1, h.server.connections)

        h.prefs.edit().putString("token", "new-token").commit()
        // Once a new token is stored, the reload connects again using it.
        h.command(SignalingService.ACTION_RELOAD_TOKEN)
        h.server.await { it.contains("\"password\":\"new-token\"") }
    }

    @Test
    fun closedSocketClosesOpenHistoryEntries() {
        h.start()
        invited()
        makeCall()
        // Dropping the socket closes the open entries. History is newest first, so the outgoing
        // call reads cancelled and the ringing incoming one reads missed.
        h.server.dropConnections()
        eventually {
            assertEquals(listOf("cancelled", "missed"), history.map { it.status })
            assertFalse(h.broadcasts("net.cyralin.lirawebrtc.CONNECTION_STATE").last().getBooleanExtra("connected", true))
        }
    }

    @Test
    fun networkChangesNeverCountAsPrimaryFailures() {
        val fallback = SignalingServerStub()
        // A fallback url is configured only so the test can prove it is never used.
        h.prefs.edit().putString("fallback_ws_url", fallback.start()).commit()
        h.start()
        // Counts the connection-state broadcasts that report disconnected.
        val disconnected = { h.broadcasts("net.cyralin.lirawebrtc.CONNECTION_STATE").count { !it.getBooleanExtra("connected", true) } }
        val before = disconnected()
        // The first network is only recorded; each later one reconnects to the primary.
        for (netId in 1..6) {
            h.networkChanges(netId)
            // The connect count equals netId each round. The start connect covers netId 1, whose
            // network is only recorded, and each of netIds 2 to 6 adds one reconnect.
            eventually { assertEquals(netId, h.sent { it.contains("\"connect\"") }.size) }
        }
        // Real sleeps let the socket threads finish. Idling 30 s of looper time runs any pending
        // retry or fallback timer, so a network change wrongly counted as a failure would show up.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        Thread.sleep(300)
        // Five reconnects give five disconnects and six connects in total, with no fallback
        // connection.
        assertEquals(before + 5, disconnected())
        assertEquals(6, h.sent { it.contains("\"connect\"") }.size)
        assertEquals(0, fallback.connections)
        fallback.shutdown()
    }

    @Test
    fun failedPrimaryIsRetriedWithBackoffThenTheFallbackIsUsed() {
        // Starting and then stopping a stub gives a url nobody listens on, so every primary
        // attempt fails.
        val dead = SignalingServerStub()
        val deadUrl = dead.start()
        dead.shutdown()
        val fallbackUrl = h.server.start()
        h.prefs.edit().putString("token", "t").putString("primary_ws_url", deadUrl)
            .putString("fallback_ws_url", fallbackUrl).commit()
        // The service is created directly, because start would point the primary at the live stub
        // and wait for a connect.
        h.controller = org.robolectric.Robolectric.buildService(SignalingService::class.java).create()

        val looper = shadowOf(android.os.Looper.getMainLooper())
        val failures = { h.broadcasts("net.cyralin.lirawebrtc.CONNECTION_STATE").count { !it.getBooleanExtra("connected", true) } }
        // Three failures of the primary, 1 s and 2 s apart; then the fallback after 1 s.
        for ((count, delay) in listOf(1 to 1L, 2 to 2L, 3 to 1L)) {
            // Trace: after failure 1 the next attempt is scheduled 1000 ms ahead, after failure 2
            // at 2000 ms, and after failure 3 the fallback attempt at 1000 ms.
            eventually {
                assertEquals(count, failures())
                // The delay of the next main looper task, measured against the current looper
                // clock.
                val nextTask = looper.nextScheduledTaskTime.toMillis() - android.os.SystemClock.uptimeMillis()
                assertEquals(delay * 1000, nextTask)
            }
            // The fallback, which is h.server here, gets no connection before the current delay
            // has passed.
            assertEquals(0, h.server.connections)
            // Advances looper time by exactly the delay, which fires the scheduled attempt.
            looper.idleFor(java.time.Duration.ofSeconds(delay))
        }
        // Only after the third wait does the service connect to the fallback.
        h.server.await { it.contains("\"connect\"") }
    }
}
