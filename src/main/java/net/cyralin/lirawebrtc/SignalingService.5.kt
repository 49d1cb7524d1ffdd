package net.cyralin.lirawebrtc

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.content.edit
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Started service driven entirely by intent actions. Every path through onStartCommand returns
 * START_STICKY, so the system recreates the service after it is killed.
 */
class SignalingService : Service() {
    private var webSocket: WebSocket? = null

    private var token = ""

    private var fcmToken = ""

    private var currentUrl = ""

    private var tokenRejected = false

    private val primaryWebSocketUrl: String = "wss://signaling.example/ws"

    private var primaryConnectFailures: Int = 0

    private var lastWebSocketRxTime: Long = 0L

    private var pendingHangup: Boolean = false

    private var pendingHangupLine: String = "1"

    private var connectionIsConnected: Boolean = false

    private var currentCallDirection: String = "incoming"

    private val activeLines = mutableSetOf<String>()

    private val outgoingLines = mutableSetOf<String>()

    private val acceptedLines = mutableSetOf<String>()

    private var manualHoldLine1: Boolean = false

    private var telecomAutoHoldLine1: Boolean = false

    private var telecomCallAnswered: Boolean = false

    private var telecomCallScope: CallControlScope? = null

    private var serviceStopping: Boolean = false

    private var hasAudioFocus: Boolean = false

    private var lastAudioFocusRequestResult: Int = -1

    private var lastAudioFocusChange: Int = AudioManager.AUDIOFOCUS_NONE

    private var remoteRtpPackets: String = "0"

    private var remoteRtpBytes: String = "0"

    private var remoteRtpLost: String = "0"

    private var remoteAudioState: String = "unknown"

    private val telecomCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var currentCallNumber: String = ""

    private var currentCallName: String = ""

    private var myUserId: String = ""

    private var sdpEstablished: Boolean = false

    private var currentCallHistoryId: String = ""

    private var currentLine2HistoryId: String = ""

    private var talkingStartedAtElapsed: Long = 0L

    private var currentIncomingHistoryId: String = ""

    private var redirectedCallHistoryId: String = ""

    /**
     * A null intent (a sticky restart) or an intent with no action only re-broadcasts the current
     * connection state; no action branch runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("LiraWebRTC", "SignalingService onStartCommand action=${intent?.action}")

        val action = intent?.action

        if (intent != null && action != null) {
            when (action) {
                "net.cyralin.lirawebrtc.RELOAD_TOKEN" -> {
                    val newToken = loadToken()

                    Log.i(
                        "LiraWebRTC",
                        "Reload token: oldLength=${token.length} newLength=${newToken.length}",
                    )

                    // An identical token returns early, so a redundant reload never drops a live
                    // WebSocket.
                    if (newToken == token) {
                        Log.i("LiraWebRTC", "Token unchanged")
                        return START_STICKY
                    }

                    // The rejected flag and its notification are cleared only when the token
                    // really changed, because a new token deserves a fresh attempt.
                    token = newToken
                    tokenRejected = false
                    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(5001)

                    Log.i("LiraWebRTC", "Token changed, rejected state cleared")

                    // Close code 1000 is a normal WebSocket closure. Nulling the field makes any
                    // send before the reconnect return false through the "?: false" fallbacks.
                    webSocket?.close(1000, "Token changed")
                    webSocket = null

                    // An empty token means there are no credentials, so the service stays
                    // disconnected and reports that instead of reconnecting.
                    if (token.isEmpty()) {
                        Log.i("LiraWebRTC", "Token removed, WebSocket disconnected")
                        sendConnectionState(false)
                        return START_STICKY
                    }

                    Log.i("LiraWebRTC", "Token changed, reconnecting")
                    // The failure count restarts at zero so the new token is tried against the
                    // primary URL first.
                    primaryConnectFailures = 0
                    connectWebSocket(primaryWebSocketUrl)
                }

                "net.cyralin.lirawebrtc.UPDATE_FCM_TOKEN" -> {
                    fcmToken = loadFcmToken()

                    Log.i(
                        "LiraWebRTC",
                        "FCM token update requested, length=${fcmToken.length} connected=$connectionIsConnected",
                    )

                    // The token is sent only while connected; otherwise it waits in fcmToken for
                    // the next connect.
                    if (fcmToken.isNotEmpty() && connectionIsConnected) {
                        val fcmJson = JSONObject().apply {
                            put("info", "fcm_token")
                            put(
                                "msg_values",
                                JSONObject().apply {
                                    put("token", fcmToken)
                                },
                            )
                        }.toString()

                        Log.i(
                            "LiraWebRTC",
                            "WebSocket TX fcm_token result=${webSocket?.send(fcmJson) ?: false}",
                        )
                    } else {
                        Log.i(
                            "LiraWebRTC",
                            "FCM token update not sent now; it will be sent in next WebSocket connect",
                        )
                    }
                }

                "net.cyralin.lirawebrtc.FCM_INCOMING_CALL" -> {
                    val callId = intent.getStringExtra("call_id").orEmpty()
                    // If nothing has been received yet, lastWebSocketRxTime is 0 and this value
                    // equals the whole of System.currentTimeMillis().
                    val lastRxAgoMs = System.currentTimeMillis() - lastWebSocketRxTime

                    Log.i(
                        "LiraWebRTC",
                        "SignalingService received FCM incoming_call callId=$callId connected=$connectionIsConnected webSocket=$webSocket lastRxAgo=${lastRxAgoMs}ms",
                    )
                }

                "net.cyralin.lirawebrtc.ACCEPT_CALL" -> {
                    // Microphone foreground, ringtone stop and audio focus all happen before the
                    // accept is sent, and they run even if the send then fails.
                    enableCallMicrophoneForeground()
                    stopRinging()
                    requestCallAudioFocus()

                    val fromTelecom = intent.getBooleanExtra("from_telecom", false)

                    // When from_telecom is true, Telecom itself triggered the answer. The Telecom
                    // call is answered here only for requests from the app, so it is never
                    // answered twice.
                    if (!fromTelecom) {
                        val callControl = telecomCallScope

                        if (callControl != null) {
                            // The flag is set before the coroutine runs, because answer() is
                            // suspending and completes later.
                            telecomCallAnswered = true
                            telecomCoroutineScope.launch {
                                callControl.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL)
                            }
                        }
                    }

                    Log.i("LiraWebRTC", "Accept incoming call, currentUrl=$currentUrl webSocket=$webSocket")
                    Log.i("LiraWebRTC", "WebSocket TX: {\"accept\":{\"line\":\"1\"}}")

                    val sent = webSocket?.send("""{"accept":{"line":"1"}}""") ?: false
                    Log.i("LiraWebRTC", "WebSocket TX accept result=$sent")

                    // History is marked accepted even when the accept send failed. The id is kept,
                    // not cleared, so a later REJECT_CALL can still overwrite this status.
                    if (currentIncomingHistoryId.isNotEmpty()) {
                        val historyStorage = CallHistoryStorage(applicationContext)
                        val answeredAt = System.currentTimeMillis()

                        historyStorage.updateStatus(
                            currentIncomingHistoryId,
                            "accepted",
                        )

                        historyStorage.updateAnsweredAt(
                            currentIncomingHistoryId,
                            answeredAt,
                        )

                        Log.i(
                            "LiraWebRTC",
                            "Incoming call history updated: id=$currentIncomingHistoryId status=accepted answeredAt=$answeredAt",
                        )
                    }

                    // Remote audio playback starts only when the accept actually went out.
                    if (sent) {
                        sendBroadcast(Intent("net.cyralin.lirawebrtc.PLAY_REMOTE_AUDIO").apply {
                            setPackage(packageName)
                        })
                    }

                    cancelIncomingCallNotification()
                }

                "net.cyralin.lirawebrtc.STATUS_READY" -> {
                    val statusSent = webSocket?.send("""{"info":"user_online","msg_values":{"status":"1"}}""") ?: false
                    Log.i("LiraWebRTC", "WebSocket TX user_online status=1 result=$statusSent")
                }

                "net.cyralin.lirawebrtc.STATUS_DND" -> {
                    val statusSent = webSocket?.send("""{"info":"user_online","msg_values":{"status":"3"}}""") ?: false
                    Log.i("LiraWebRTC", "WebSocket TX user_online status=3 result=$statusSent")
                }

                "net.cyralin.lirawebrtc.MIC_ON" -> {
                    val line = intent.getStringExtra("line") ?: "1"
                    val json = """{"info":"off_mute","msg_values":{"line":"$line"}}"""
                    val sent = webSocket?.send(json) ?: false
                    Log.i("LiraWebRTC", "WebSocket TX on_mic line=$line result=$sent")
                }

                "net.cyralin.lirawebrtc.MIC_OFF" -> {
                    val line = intent.getStringExtra("line") ?: "1"
                    val json = """{"info":"on_mute","msg_values":{"line":"$line"}}"""
                    val sent = webSocket?.send(json) ?: false
                    Log.i("LiraWebRTC", "WebSocket TX off_mic line=$line result=$sent")
                }

                "net.cyralin.lirawebrtc.HOLD_CALL" -> {
                    val line = intent.getStringExtra("line") ?: "1"
                    val fromTelecom = intent.getBooleanExtra("from_telecom", false)

                    val alreadyHeld =
                        line == "1" && (telecomAutoHoldLine1 || manualHoldLine1)

                    // A Telecom hold on a line the user already held is skipped. This leaves
                    // telecomAutoHoldLine1 false, so Telecom cannot later resume a hold the user
                    // made.
                    if (line == "1" && fromTelecom && alreadyHeld) {
                        Log.i("LiraWebRTC", "Telecom on_hold skipped: already held")
                        return START_STICKY
                    }

                    val json = """{"info":"on_hold","msg_values":{"line":"$line"}}"""
                    val sent = webSocket?.send(json) ?: false

                    Log.i("LiraWebRTC", "WebSocket TX on_hold line=$line result=$sent fromTelecom=$fromTelecom")

                    if (line == "1" && sent) {
                        if (fromTelecom) {
                            telecomAutoHoldLine1 = true
                        } else {
                            manualHoldLine1 = true
                        }
                    }
                }

                "net.cyralin.lirawebrtc.UNHOLD_CALL" -> {
                    val line = intent.getStringExtra("line") ?: "1"
                    val fromTelecom = intent.getBooleanExtra("from_telecom", false)

                    // Telecom may only resume line 1 if it was Telecom that put it on hold
                    val canUnholdTelecom =
                        line != "1" ||
                            !fromTelecom ||
                            (telecomAutoHoldLine1 && !manualHoldLine1 && activeLines.contains("1"))

                    if (!canUnholdTelecom) {
                        Log.i(
                            "LiraWebRTC",
                            "Telecom off_hold skipped: autoHeld=$telecomAutoHoldLine1 manualHeld=$manualHoldLine1 activeLines=$activeLines",
                        )
                        return START_STICKY
                    }

                    val json = """{"info":"off_hold","msg_values":{"line":"$line"}}"""
                    val sent = webSocket?.send(json) ?: false

                    Log.i("LiraWebRTC", "WebSocket TX off_hold line=$line result=$sent fromTelecom=$fromTelecom")

                    if (line == "1" && sent) {
                        telecomAutoHoldLine1 = false
                        manualHoldLine1 = false
                    }
                }

                "net.cyralin.lirawebrtc.SEND_SDP_OFFER" -> {
                    val sdp = intent.getStringExtra("sdp")

                    // An offer without an "sdp" extra is dropped without sending anything.
                    if (sdp != null) {
                        val json = JSONObject().apply {
                            put("sdp", sdp)
                            put("type", "offer")
                        }.toString()

                        Log.i("LiraWebRTC", "Sending SDP offer, len=${sdp.length}")

                        val sdpSent = webSocket?.send(json) ?: false
                        Log.i("LiraWebRTC", "WebSocket TX SDP offer, result=$sdpSent")
                    }
                }

                "net.cyralin.lirawebrtc.REJECT_CALL" -> {
                    stopRinging()

                    val fromTelecom = intent.getBooleanExtra("from_telecom", false)

                    // Same rule as accept: the Telecom call is disconnected only when the request
                    // did not come from Telecom.
                    if (!fromTelecom) {
                        val callControl = telecomCallScope

                        if (callControl != null) {
                            telecomCoroutineScope.launch {
                                callControl.disconnect(DisconnectCause(DisconnectCause.REJECTED))
                            }
                        }
                    }

                    Log.i("LiraWebRTC", "Hangup call")

                    val line = intent.getStringExtra("line") ?: "1"

                    val json = """{"info":"bye","msg_values":{"line":"$line"}}"""
                    val sent = webSocket?.send(json) ?: false

                    Log.i("LiraWebRTC", "WebSocket TX bye, result=$sent")

                    if (currentIncomingHistoryId.isNotEmpty()) {
                        CallHistoryStorage(applicationContext).updateStatus(
                            currentIncomingHistoryId,
                            "rejected",
                        )

                        Log.i(
                            "LiraWebRTC",
                            "Incoming call history updated: id=$currentIncomingHistoryId status=rejected",
                        )

                        // Cleared so that later accept or reject actions cannot rewrite this
                        // history entry.
                        currentIncomingHistoryId = ""
                    }

                    // remove() reports whether the line was active. WebRTC is torn down only when
                    // this removal emptied the set, so rejecting an unknown line, or one of two
                    // lines, keeps media running.
                    val wasActiveLine = activeLines.remove(line)

                    if (line == "1") {
                        resetTelecomHoldTracking()
                    }

                    Log.i(
                        "LiraWebRTC",
                        "Local hangup line=$line wasActive=$wasActiveLine activeLines=$activeLines",
                    )

                    if (wasActiveLine && activeLines.isEmpty()) {
                        val closeSent = webSocket?.send("""{"webrtc":"close"}""") ?: false
                        Log.i("LiraWebRTC", "WebSocket TX webrtc close, result=$closeSent")

                        val stopIntent = Intent("net.cyralin.lirawebrtc.STOP_WEBRTC").apply {
                            setPackage(packageName)
                        }

                        // Audio focus is released before STOP_WEBRTC is broadcast.
                        abandonCallAudioFocus()
                        sendStopWebRtc(stopIntent)
                        Log.i("LiraWebRTC", "STOP_WEBRTC sent after local hangup")
                    }

                    cancelIncomingCallNotification()
                }

                "net.cyralin.lirawebrtc.HANGUP_CALL" -> {
                    val line = intent.getStringExtra("line") ?: "1"
                    val fromTelecom = intent.getBooleanExtra("from_telecom", false)

                    if (line == "1" && !fromTelecom) {
                        val callControl = telecomCallScope

                        if (callControl != null) {
                            telecomCoroutineScope.launch {
                                callControl.disconnect(DisconnectCause(DisconnectCause.LOCAL))
                            }
                        }
                    }

                    // The hangup is always recorded. The bye is sent only after SDP is
                    // established; otherwise SDP_ESTABLISHED replays it. Only the last requested
                    // line is kept, so a second request before SDP overwrites the first.
                    pendingHangup = true
                    pendingHangupLine = line
                    Log.i(
                        "LiraWebRTC",
                        "Hangup requested line=$line sdpEstablished=$sdpEstablished",
                    )

                    if (sdpEstablished) {
                        hangupLine(line)
                    }
                }

                "net.cyralin.lirawebrtc.SILENCE_RINGTONE" -> {
                    Log.i("LiraWebRTC", "Silence incoming ringtone requested")

                    stopRingtoneSound()
                }

                "net.cyralin.lirawebrtc.SDP_ESTABLISHED" -> {
                    // This flag stays set until the next MAKE_CALL clears it.
                    sdpEstablished = true

                    Log.i(
                        "LiraWebRTC",
                        "SDP established, pendingHangup=$pendingHangup line=$pendingHangupLine",
                    )

                    // A hangup requested before SDP was established runs here.
                    if (pendingHangup) {
                        hangupLine(pendingHangupLine)
                    }
                }

                "net.cyralin.lirawebrtc.REMOTE_RTP_STATS" -> {
                    // Stats are kept as the strings received; a missing extra becomes "0".
                    remoteRtpPackets = intent.getStringExtra("packets") ?: "0"
                    remoteRtpBytes = intent.getStringExtra("bytes") ?: "0"
                    remoteRtpLost = intent.getStringExtra("lost") ?: "0"

                    Log.i(
                        "LiraWebRTC",
                        "REMOTE RTP: packets=$remoteRtpPackets bytes=$remoteRtpBytes lost=$remoteRtpLost",
                    )
                }

                "net.cyralin.lirawebrtc.REMOTE_AUDIO_STATE" -> {
                    remoteAudioState = intent.getStringExtra("state") ?: "unknown"
                }

                "net.cyralin.lirawebrtc.REQUEST_CALL_STATE" -> {
                    Log.i("LiraWebRTC", "Current call state requested")
                    // The state is reported first, then any resume after a cellular call is
                    // attempted.
                    sendCurrentCallState()
                    resumeAfterCellularCallIfNeeded()
                }

                "net.cyralin.lirawebrtc.SPEAKER_ON" -> {
                    Log.i("LiraWebRTC", "Speaker ON requested through Telecom")
                    setTelecomSpeaker()
                }

                "net.cyralin.lirawebrtc.SPEAKER_OFF" -> {
                    Log.i("LiraWebRTC", "Speaker OFF requested through Telecom")
                    setTelecomPrivateAudio()
                }

                "net.cyralin.lirawebrtc.EXIT_APP" -> {
                    Log.i("LiraWebRTC", "Exit application requested")

                    // The exit flag is persisted before the service stops, so it outlives the
                    // process.
                    getSharedPreferences("lira_settings", MODE_PRIVATE).edit {
                        putBoolean("explicit_exit", true)
                    }

                    Log.i("LiraWebRTC", "explicit_exit=true")

                    // serviceStopping is raised before the socket closes, so anything reacting to
                    // the close already sees it.
                    serviceStopping = true
                    stopRinging()

                    webSocket?.close(1000, "Application exit")
                    webSocket = null

                    // STOP_FOREGROUND_REMOVE also removes the foreground notification.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }

                "net.cyralin.lirawebrtc.MAKE_CALL" -> {
                    // Per-call state resets before the number is checked, so an empty number still
                    // clears the previous call's state even though nothing is sent.
                    resetTelecomHoldTracking()
                    currentCallDirection = "outgoing"
                    pendingHangup = false
                    sdpEstablished = false

                    redirectedCallHistoryId = ""

                    remoteRtpPackets = "0"
                    remoteRtpBytes = "0"
                    remoteRtpLost = "0"
                    remoteAudioState = "unknown"

                    lastAudioFocusRequestResult = -1
                    lastAudioFocusChange = AudioManager.AUDIOFOCUS_NONE
                    hasAudioFocus = false

                    val number = intent.getStringExtra("number")?.trim().orEmpty()

                    if (number.isNotEmpty()) {
                        val contactName = findOutgoingContactName(number)
                        currentCallNumber = number
                        currentCallName = contactName
                        talkingStartedAtElapsed = 0L

                        Log.i(
                            "LiraWebRTC",
                            "Outgoing call contact: number=$number name='$contactName'",
                        )

                        // The history id is the start time in milliseconds, written as a string.
                        currentCallHistoryId = System.currentTimeMillis().toString()

                        // The history entry is written before the invite, so a failed send still
                        // leaves a "calling" entry.
                        CallHistoryStorage(applicationContext).add(
                            CallHistoryItem(
                                currentCallHistoryId,
                                number,
                                contactName,
                                "outgoing",
                                "calling",
                                System.currentTimeMillis(),
                                0L,
                                0L,
                            ),
                        )

                        val json = """{"invite":"sip:$number@1","makecallid":""}"""

                        Log.i("LiraWebRTC", "WebSocket TX: $json")

                        val sent = webSocket?.send(json) ?: false

                        Log.i("LiraWebRTC", "WebSocket TX invite result=$sent")

                        // Lines and the Telecom call are registered only when the invite was sent.
                        if (sent) {
                            enableCallMicrophoneForeground()

                            outgoingLines.add("1")
                            activeLines.add("1")

                            addOutgoingTelecomCall(number, contactName)

                            Log.i(
                                "LiraWebRTC",
                                "Outgoing line 1 added, outgoingLines=$outgoingLines activeLines=$activeLines",
                            )
                        }
                    }
                }

                "net.cyralin.lirawebrtc.MAKE_TRANSFER_CALL" -> {
                    val transferNumber = intent.getStringExtra("number")?.trim().orEmpty()

                    if (transferNumber.isNotEmpty()) {
                        val json = """{"invite":"sip:$transferNumber@2","makecallid":""}"""

                        Log.i("LiraWebRTC", "WebSocket TX transfer invite: $json")

                        val sent = webSocket?.send(json) ?: false

                        Log.i("LiraWebRTC", "WebSocket TX transfer invite result=$sent")

                        if (sent) {
                            if (currentLine2HistoryId.isEmpty()) {
                                val startedAt = System.currentTimeMillis()
                                currentLine2HistoryId = "$startedAt-line2"

                                CallHistoryStorage(applicationContext).add(
                                    CallHistoryItem(
                                        currentLine2HistoryId,
                                        transferNumber,
                                        findOutgoingContactName(transferNumber),
                                        "outgoing",
                                        "calling",
                                        startedAt,
                                        0L,
                                        0L,
                                    ),
                                )

                                Log.i(
                                    "LiraWebRTC",
                                    "Line 2 history created: id=$currentLine2HistoryId number=$transferNumber",
                                )
                            }
                            activeLines.add("2")
                            outgoingLines.add("2")
                            Log.i("LiraWebRTC", "Outgoing line 2 added, outgoingLines=$outgoingLines")
                        }
                    }
                }

                "net.cyralin.lirawebrtc.HANGUP_TRANSFER_CALL" -> {
                    val byeSent = webSocket?.send("""{"info":"bye","msg_values":{"line":"2"}}""") ?: false
                    Log.i("LiraWebRTC", "WebSocket TX bye line=2 result=$byeSent")

                    finishLine2History()
                    activeLines.remove("2")
                    outgoingLines.remove("2")
                    Log.i("LiraWebRTC", "Transfer line 2 removed, activeLines=$activeLines outgoingLines=$outgoingLines")
                }

                "net.cyralin.lirawebrtc.FORWARD_CALL" -> {
                    val forwardSent = webSocket?.send("""{"info":"forward","msg_values":{"line":"1_2"}}""") ?: false
                    Log.i("LiraWebRTC", "WebSocket TX forward 1_2 result=$forwardSent")

                    if (forwardSent) {
                        finishLine2History()

                        activeLines.remove("1")
                        resetTelecomHoldTracking()
                        activeLines.remove("2")
                        acceptedLines.remove("2")

                        val closeSent = webSocket?.send("""{"webrtc":"close"}""") ?: false
                        Log.i("LiraWebRTC", "WebSocket TX webrtc close after forward result=$closeSent")

                        abandonCallAudioFocus()
                        sendStopWebRtc(Intent("net.cyralin.lirawebrtc.STOP_WEBRTC").apply {
                            setPackage(packageName)
                        })

                        Log.i("LiraWebRTC", "Forward completed, activeLines=$activeLines")
                    }
                }

                "net.cyralin.lirawebrtc.ACTION_CONFERENCE_ON" -> {
                    // Each line is sent separately, so one may succeed while the other fails; both
                    // results are logged.
                    val sent1 = webSocket?.send("""{"info":"on_conference","msg_values":{"line":"1"}}""") ?: false
                    val sent2 = webSocket?.send("""{"info":"on_conference","msg_values":{"line":"2"}}""") ?: false

                    Log.i("LiraWebRTC", "Conference ON line1=$sent1 line2=$sent2")
                }

                "net.cyralin.lirawebrtc.ACTION_CONFERENCE_OFF" -> {
                    val sent1 = webSocket?.send("""{"info":"off_conference","msg_values":{"line":"1"}}""") ?: false
                    val sent2 = webSocket?.send("""{"info":"off_conference","msg_values":{"line":"2"}}""") ?: false

                    Log.i("LiraWebRTC", "Conference OFF line1=$sent1 line2=$sent2")
                }

                "net.cyralin.lirawebrtc.SEND_MESSAGE" -> {
                    // 0 is the default for a missing extra, so a missing message id counts as
                    // invalid.
                    val messageId = intent.getLongExtra("message_id", 0L)
                    val replyId = intent.getLongExtra("reply_id", 0L)
                    val phoneNumber = intent.getStringExtra("phone_number")?.trim().orEmpty()
                    val text = intent.getStringExtra("text").orEmpty()

                    // Blank text is refused, but non-blank text is sent untrimmed, unlike
                    // SEND_NEW_MESSAGE.
                    if (messageId != 0L && phoneNumber.isNotEmpty() && text.isNotBlank()) {
                        val json =
                            JSONObject()
                                .apply {
                                    put("info", "message_outgoing")
                                    put(
                                        "msg_values",
                                        JSONObject()
                                            .apply {
                                                put("message_id", messageId)
                                                put("phone_number", phoneNumber)
                                                put("text", text)
                                            },
                                    )
                                }.toString()

                        val sent = webSocket?.send(json) ?: false

                        // The reply stops being pending only after a successful send, and only
                        // when a reply id was given.
                        if (sent && replyId != 0L) {
                            MessageReplyStorage(applicationContext).setPending(
                                replyId,
                                false,
                            )

                            sendBroadcast(
                                Intent("net.cyralin.lirawebrtc.MESSAGES_CHANGED").setPackage(packageName),
                            )
                        }

                        Log.i(
                            "LiraWebRTC",
                            "WebSocket TX message_outgoing: messageId=$messageId replyId=$replyId phoneNumber=$phoneNumber text='$text' result=$sent",
                        )
                    }
                }

                "net.cyralin.lirawebrtc.SEND_NEW_MESSAGE" -> {
                    val phoneNumber = intent.getStringExtra("phone_number")?.trim().orEmpty()
                    // A blank contact name falls back to the phone number; it is stored in both
                    // name fields of the message.
                    val contactName = intent.getStringExtra("contact_name")?.trim().orEmpty().ifBlank { phoneNumber }
                    val text = intent.getStringExtra("text")?.trim().orEmpty()

                    if (phoneNumber.isNotEmpty() && text.isNotEmpty()) {
                        val messageStorage = MessageStorage(applicationContext)

                        // The id is taken before sending, but the message is stored only when the
                        // send succeeded.
                        val messageId = messageStorage.nextId()

                        val json =
                            JSONObject()
                                .apply {
                                    put("info", "message_outgoing")
                                    put(
                                        "msg_values",
                                        JSONObject()
                                            .apply {
                                                put("message_id", messageId)
                                                put("phone_number", phoneNumber)
                                                put("text", text)
                                            },
                                    )
                                }.toString()

                        val sent = webSocket?.send(json) ?: false

                        Log.i(
                            "LiraWebRTC",
                            "WebSocket TX new message: messageId=$messageId phoneNumber=$phoneNumber result=$sent",
                        )

                        if (sent) {
                            messageStorage.add(
                                MessageItem(
                                    messageId,
                                    myUserId,
                                    phoneNumber,
                                    contactName,
                                    contactName,
                                    text,
                                    System.currentTimeMillis(),
                                    "outgoing",
                                ),
                            )

                            sendBroadcast(
                                Intent("net.cyralin.lirawebrtc.MESSAGES_CHANGED").setPackage(packageName),
                            )

                            Log.i(
                                "LiraWebRTC",
                                "Outgoing message saved: id=$messageId to=$phoneNumber",
                            )
                        }
                    }
                }
            }
        } else {
            // Reached for a null intent or a missing action.
            Log.i("LiraWebRTC", "Sending current connection state: connected=$connectionIsConnected")
            sendConnectionState(connectionIsConnected)
        }

        return START_STICKY
    }

}
