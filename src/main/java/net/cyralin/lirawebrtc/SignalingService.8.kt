package net.cyralin.lirawebrtc

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.telecom.CallControlScope
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class SignalingService : Service() {

    companion object {
        private const val LOG_TAG = "LiraWebRTC"

        private const val INITIAL_RECONNECT_DELAY_MS = 1_000L
    }

    private lateinit var client: OkHttpClient

    private var token: String = ""
    private var fcmToken: String = ""
    private var lastLevel: Int = 3

    private var webSocket: WebSocket? = null

    private var reconnectGeneration: Int = 0
    private var serviceStopping: Boolean = false
    private var webSocketSeq: Int = 0
    private var tokenRejected: Boolean = false

    private val primaryWebSocketUrl: String = "wss://primary.example/ws"
    private val fallbackWebSocketUrl: String = "wss://fallback.example/ws"
    private var currentUrl: String = primaryWebSocketUrl
    private var reconnectDelay: Long = INITIAL_RECONNECT_DELAY_MS

    private var primaryConnectFailures: Int = 0
    private val primaryConnectFailureLimit: Int = 3

    private var myUserId: String = ""

    private val activeLines: MutableSet<String> = mutableSetOf()
    private val outgoingLines: MutableSet<String> = mutableSetOf()
    private val acceptedLines: MutableSet<String> = mutableSetOf()

    private var currentCallDirection: String = ""
    private var currentCallNumber: String = ""
    private var currentCallName: String = ""
    private var currentCallHistoryId: String = ""
    private var currentIncomingHistoryId: String = ""
    private var redirectedCallHistoryId: String = ""
    private var currentLine2HistoryId: String = ""
    private var talkingStartedAtElapsed: Long = 0L

    private var hasAudioFocus: Boolean = false
    private var lastAudioFocusRequestResult: Int = -1
    private var lastAudioFocusChange: Int = 0

    private var remoteRtpPackets: String = "0"
    private var remoteRtpBytes: String = "0"
    private var remoteRtpLost: String = "0"
    private var remoteAudioState: String = "unknown"

    private var telecomCallScope: CallControlScope? = null
    private val telecomCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var lastWebSocketRxTime: Long = 0L



    private fun connectWebSocket(url: String) {

        if (tokenRejected) {
            Log.w(LOG_TAG, "WebSocket connect skipped: token rejected")
            sendConnectionState(false)
            return
        }

        reconnectGeneration++
        val wsId = ++webSocketSeq

        Log.w(
            LOG_TAG,
            "WS[$wsId] connectWebSocket called url=$url currentSocket=${webSocket?.let { System.identityHashCode(it) }}"
        )

        resetCallState("connectWebSocket($url)")


        currentUrl = url

        Log.i(LOG_TAG, "WebSocket connecting to $url")

        val request = Request.Builder()
            .url(url)
            .build()

        webSocket = client.newWebSocket(
            request,
            object : WebSocketListener() {

                override fun onOpen(
                    localWebSocket: WebSocket,
                    response: okhttp3.Response
                ) {
                    lastWebSocketRxTime = System.currentTimeMillis()

                    sendConnectionState(true)

                    reconnectDelay = INITIAL_RECONNECT_DELAY_MS

                    Log.i(
                        LOG_TAG,
                        "WS[$wsId] OPEN socket=${System.identityHashCode(localWebSocket)} url=$url isCurrent=${webSocket === localWebSocket}"
                    )

                    if (url == primaryWebSocketUrl) {
                        val failuresBeforeReset = primaryConnectFailures

                        if (failuresBeforeReset > 0) {
                            Log.i(
                                LOG_TAG,
                                "Primary WebSocket connected, resetting failure counter from $failuresBeforeReset"
                            )
                        }

                        primaryConnectFailures = 0
                    }

                    val json =
                        """
                        {"connect":{"login":"chrome_ext","password":"$token","phone_number":"chrome_ext","last_level":$lastLevel,"version":"android 1.0","fcm_token":"$fcmToken"}}
                        """.trimIndent()

                    val sent = localWebSocket.send(json)

                    Log.i(LOG_TAG, "WebSocket send result=$sent")
                }

                override fun onMessage(localWebSocket: WebSocket, text: String) {
                    lastWebSocketRxTime = System.currentTimeMillis()

                    Log.i(LOG_TAG, "WebSocket RX: $text")

                    try {
                        val json = JSONObject(text)

                        when (json.optString("msg_type")) {
                            "ping" -> {
                                var pong = """{"pong":"pong"}"""
                                val sent = localWebSocket.send(pong)

                                Log.i(LOG_TAG, "WebSocket TX pong, result=$sent")
                            }

                            "reconnect" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val newUrl = msgValues.getString("url")

                                Log.i(LOG_TAG, "Reconnect requested to $newUrl")

                                localWebSocket.close(1000, "Reconnect to another server")

                                connectWebSocket(newUrl)
                            }

                            "user_reset" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val reset = msgValues.optString("reset")

                                if (reset == "1") {
                                    Log.e(LOG_TAG, "Server rejected token")


                                    tokenRejected = true

                                    showInvalidTokenNotification()

                                    reconnectGeneration++

                                    sendConnectionState(false)

                                    val intent = Intent("net.cyralin.lirawebrtc.TOKEN_INVALID")
                                    intent.setPackage(packageName)
                                    sendBroadcast(intent)

                                    localWebSocket.close(1000, "Invalid token")

                                    webSocket = null
                                    return
                                }
                            }

                            "invited" -> {
                                currentCallDirection = "incoming"

                                remoteRtpPackets = "0"
                                remoteRtpBytes = "0"
                                remoteRtpLost = "0"
                                remoteAudioState = "unknown"
                                lastAudioFocusRequestResult = -1
                                lastAudioFocusChange = 0
                                hasAudioFocus = false



                                activeLines.add("1")

                                Log.i(LOG_TAG, "Line 1 active, activeLines=$activeLines")

                                val msgValues = json.getJSONObject("msg_values")
                                val aniNum = msgValues.optString("ani_num")
                                val callId = msgValues.optString("id")
                                val contactName = msgValues.optString("contact_name", "")

                                addIncomingTelecomCall(aniNum, contactName)

                                currentCallNumber = aniNum
                                currentCallName = contactName.trim()

                                talkingStartedAtElapsed = 0L

                                val info = Intent("net.cyralin.lirawebrtc.INCOMING_CALL_INFO")
                                info.setPackage(packageName)
                                info.putExtra("number", aniNum)
                                info.putExtra("name", contactName)
                                sendBroadcast(info)

                                currentIncomingHistoryId = System.currentTimeMillis().toString()

                                CallHistoryStorage(applicationContext).add(
                                    CallHistoryItem(
                                        id = currentIncomingHistoryId,
                                        number = aniNum,
                                        name = contactName.trim(),
                                        direction = "incoming",
                                        status = "ringing",
                                        startedAt = System.currentTimeMillis(),
                                        answeredAt = 0,
                                        durationSeconds = 0
                                    )
                                )

                                Log.i(
                                    LOG_TAG,
                                    "Incoming call history created: id=$currentIncomingHistoryId number=$aniNum name='$contactName'"
                                )

                                Log.i(
                                    LOG_TAG,
                                    "INCOMING CALL: ani_num=$aniNum id=$callId"
                                )

                                val ringing =
                                    """{"ringing":{"id":"$callId","line":"1"}}"""

                                val sentRinging = localWebSocket.send(ringing)

                                Log.i(LOG_TAG, "WebSocket TX ringing, result=$sentRinging")

                                val locked = isDeviceLocked()
                                val visible = MainActivity.isVisible()

                                Log.i(LOG_TAG, "Incoming call display: locked=$locked foreground=$visible")

                                if (locked) {
                                    showIncomingCallNotification(
                                        aniNum,
                                        contactName,
                                        callId,
                                        true
                                    )
                                } else if (visible) {
                                    val intent = Intent(this@SignalingService, MainActivity::class.java)

                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP

                                    intent.putExtra("incoming_call", true)
                                    intent.putExtra("ani_num", aniNum)
                                    intent.putExtra("call_id", callId)
                                    intent.putExtra("contact_name", contactName)

                                    startActivity(intent)
                                } else {
                                    showIncomingCallNotification(
                                        aniNum,
                                        contactName,
                                        callId,
                                        true
                                    )
                                }

                                startRinging()
                            }


                            "callme" -> {
                                Log.i(LOG_TAG, "CALLME received -> start WebRTC line 0")

                                val intent = Intent("net.cyralin.lirawebrtc.START_WEBRTC")
                                intent.setPackage(packageName)
                                sendBroadcast(intent)
                            }

                            "accepted" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val lineNumber = msgValues.optString("line")

                                acceptedLines.add(lineNumber)

                                if (lineNumber == "1" && talkingStartedAtElapsed == 0L) {
                                    talkingStartedAtElapsed = android.os.SystemClock.elapsedRealtime()
                                }

                                Log.i(LOG_TAG, "Call accepted line=$lineNumber")

                                if (lineNumber == "1") {
                                    requestCallAudioFocus()

                                    writeAudioDiagnostic("outgoing call accepted")

                                    val callScope = telecomCallScope

                                    if (callScope != null) {
                                        telecomCoroutineScope.launch {

                                            callScope.setActive()

                                        }
                                    }

                                    android.os.Handler(android.os.Looper.getMainLooper())
                                        .postDelayed(
                                            { writeAudioDiagnostic("outgoing call accepted +5s") },
                                            5_000
                                        )
                                }

                                if (lineNumber == "1") {
                                    val playIntent = Intent("net.cyralin.lirawebrtc.PLAY_REMOTE_AUDIO")
                                    playIntent.setPackage(packageName)
                                    sendBroadcast(playIntent)

                                    Log.i(LOG_TAG, "PLAY_REMOTE_AUDIO sent for outgoing line 1")
                                }

                                if (outgoingLines.contains(lineNumber)) {
                                    playAcceptedTone()
                                    Log.i(LOG_TAG, "Accepted tone played for outgoing line=$lineNumber")
                                }

                                if (lineNumber == "1" && currentCallHistoryId.isNotEmpty()) {
                                    val now = System.currentTimeMillis()

                                    val storage = CallHistoryStorage(applicationContext)

                                    storage.updateStatus(currentCallHistoryId, "accepted")
                                    storage.updateAnsweredAt(currentCallHistoryId, now)

                                    Log.i(
                                        LOG_TAG,
                                        "Outgoing call history updated: id=$currentCallHistoryId status=accepted answeredAt=$now"
                                    )
                                }

                                if (lineNumber == "2" && currentLine2HistoryId.isNotEmpty()) {
                                    val now = System.currentTimeMillis()

                                    val storage = CallHistoryStorage(applicationContext)

                                    storage.updateStatus(currentLine2HistoryId, "accepted")
                                    storage.updateAnsweredAt(currentLine2HistoryId, now)

                                    Log.i(
                                        LOG_TAG,
                                        "Line 2 history accepted: id=$currentLine2HistoryId"
                                    )
                                }

                                if (lineNumber == "1" && redirectedCallHistoryId.isNotEmpty()) {
                                    val now = System.currentTimeMillis()
                                    val storage = CallHistoryStorage(applicationContext)

                                    storage.updateStatus(redirectedCallHistoryId, "accepted")
                                    storage.updateAnsweredAt(redirectedCallHistoryId, now)

                                    Log.i(
                                        LOG_TAG,
                                        "Redirected call history accepted: id=$redirectedCallHistoryId answeredAt=$now"
                                    )
                                }

                                val acceptedIntent = Intent("net.cyralin.lirawebrtc.CALL_ACCEPTED")
                                acceptedIntent.setPackage(packageName)
                                acceptedIntent.putExtra("line", lineNumber)
                                sendBroadcast(acceptedIntent)
                            }




                            "accept_ok" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val lineNumber = msgValues.optString("line")

                                acceptedLines.add(lineNumber)

                                if (lineNumber == "1" && talkingStartedAtElapsed == 0L) {
                                    talkingStartedAtElapsed = android.os.SystemClock.elapsedRealtime()
                                }


                                Log.i(LOG_TAG, "Incoming call accept_ok line=$lineNumber")

                                if (lineNumber == "1") {
                                    writeAudioDiagnostic("incoming call accepted")
                                }


                                val intent = Intent("net.cyralin.lirawebrtc.CALL_ACCEPTED")
                                intent.setPackage(packageName)
                                intent.putExtra("line", lineNumber)
                                sendBroadcast(intent)
                            }

                            "transcript" -> {
                                val msgValues = json.optJSONObject("msg_values")

                                if (msgValues == null) {
                                    Log.w(LOG_TAG, "transcript ignored: msg_values missing")
                                } else {
                                    val success = msgValues.optString("success").equals("true", ignoreCase = true)
                                    val lvpCallId = msgValues.optString("lvp_call_id").trim()
                                    val summary = msgValues.optString("summary").trim()

                                    if (!success) {
                                        Log.i(LOG_TAG, "transcript ignored: success is not true")
                                    } else if (lvpCallId.isBlank() || summary.isBlank()) {
                                        Log.w(LOG_TAG, "transcript ignored: callId or summary missing")
                                    } else {
                                        val updated = CallHistoryStorage(applicationContext).updateAiSummary(
                                            callId = lvpCallId,
                                            aiSummary = summary
                                        )

                                        if (updated) {
                                            Log.i(LOG_TAG, "transcript saved: callId=$lvpCallId summaryLength=${summary.length}")
                                        } else {
                                            Log.w(LOG_TAG, "transcript not saved: history not found for callId=$lvpCallId")
                                        }
                                    }
                                }
                            }
                            
                            "url_rec" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val lineNumber = msgValues.optString("line").trim()
                                val lvpCallId = msgValues.optString("lvp_call_id").trim()
                                val serverRecordingUrl = msgValues.optString("url").trim()

                                val targetHistoryId = when (lineNumber) {
                                    "1" -> {
                                        if (redirectedCallHistoryId.isNotEmpty()) {
                                            redirectedCallHistoryId
                                        } else if (currentCallHistoryId.isNotEmpty()) {
                                            currentCallHistoryId
                                        } else {
                                            currentIncomingHistoryId
                                        }
                                    }

                                    "2" -> currentLine2HistoryId
                                    else -> ""
                                }

                                if (
                                    activeLines.contains(lineNumber) &&
                                    targetHistoryId.isNotEmpty() &&
                                    lvpCallId.isNotEmpty() &&
                                    serverRecordingUrl.startsWith("https://", ignoreCase = true)
                                ) {
                                    val saved = CallHistoryStorage(applicationContext).updateRecording(
                                        id = targetHistoryId,
                                        callId = lvpCallId,
                                        recordingUrl = serverRecordingUrl
                                    )

                                    Log.i(
                                        LOG_TAG,
                                        "url_rec: line=$lineNumber historyId=$targetHistoryId saved=$saved callId=$lvpCallId"
                                    )
                                } else {
                                    Log.i(
                                        LOG_TAG,
                                        "url_rec ignored: line=$lineNumber activeLines=$activeLines historyId=$targetHistoryId"
                                    )
                                }
                            }


                            "byed" -> {
                                stopRinging()

                                val msgValues = json.getJSONObject("msg_values")
                                val lineNumber = msgValues.optString("line")

                                Log.i(LOG_TAG, "Call ended, line=$lineNumber")

                                playEndedTone()

                                Log.i(LOG_TAG, "Ended tone played for line=$lineNumber")

                                if (lineNumber == "1" && currentCallHistoryId.isNotEmpty()) {
                                    val storage = CallHistoryStorage(applicationContext)
                                    val callItem = storage.getAll().firstOrNull { it.id == currentCallHistoryId }

                                    if (callItem != null) {
                                        val now = System.currentTimeMillis()
                                        storage.updateStatus(currentCallHistoryId, "completed")

                                        if (callItem.answeredAt > 0) {
                                            val seconds = (now - callItem.answeredAt) / 1000
                                            storage.updateDuration(currentCallHistoryId, seconds)
                                        }

                                        Log.i(LOG_TAG, "Outgoing call history completed by remote: id=$currentCallHistoryId")
                                    }

                                    currentCallHistoryId = ""
                                }

                                if (lineNumber == "1" && redirectedCallHistoryId.isNotEmpty()) {
                                    val storage = CallHistoryStorage(applicationContext)
                                    val callItem = storage.getAll().firstOrNull { it.id == redirectedCallHistoryId }

                                    if (callItem != null) {
                                        val now = System.currentTimeMillis()

                                        storage.updateStatus(redirectedCallHistoryId, "completed")

                                        if (callItem.answeredAt > 0) {
                                            val seconds = (now - callItem.answeredAt) / 1000
                                            storage.updateDuration(redirectedCallHistoryId, seconds)

                                            Log.i(LOG_TAG, "Redirected call duration=$seconds sec")
                                        }

                                        Log.i(LOG_TAG, "Redirected call history completed by remote: id=$redirectedCallHistoryId")
                                    }

                                    redirectedCallHistoryId = ""
                                }

                                if (lineNumber == "2") {
                                    finishLine2History()

                                    val info = Intent("net.cyralin.lirawebrtc.TRANSFER_LINE_ENDED")
                                    info.setPackage(packageName)
                                    sendBroadcast(info)

                                    Log.i(LOG_TAG, "TRANSFER_LINE_ENDED sent")
                                }

                                if (lineNumber == "1" && currentIncomingHistoryId.isNotEmpty()) {
                                    val storage = CallHistoryStorage(applicationContext)
                                    val callItem = storage.getAll().firstOrNull { it.id == currentIncomingHistoryId }

                                    if (callItem != null) {
                                        val now = System.currentTimeMillis()

                                        val newStatus = if (callItem.status == "ringing") {
                                            "missed"
                                        } else {
                                            "completed"
                                        }

                                        storage.updateStatus(currentIncomingHistoryId, newStatus)

                                        if (newStatus == "missed") {
                                            showMissedCallNotification(callItem.number, callItem.name)
                                        }

                                        if (callItem.answeredAt > 0) {
                                            val seconds = (now - callItem.answeredAt) / 1000
                                            storage.updateDuration(currentIncomingHistoryId, seconds)

                                            Log.i(LOG_TAG, "Incoming call duration=$seconds sec")
                                        }

                                        Log.i(
                                            LOG_TAG,
                                            "Incoming call history updated: id=$currentIncomingHistoryId status=$newStatus"
                                        )
                                    }

                                    currentIncomingHistoryId = ""
                                }

                                activeLines.remove(lineNumber)

                                if (lineNumber == "1") {
                                    resetTelecomHoldTracking()
                                }

                                outgoingLines.remove(lineNumber)
                                acceptedLines.remove(lineNumber)

                                Log.i(LOG_TAG, "Active lines now: $activeLines")

                                cancelIncomingCallNotification()

                                if (activeLines.isEmpty()) {
                                    currentCallDirection = ""

                                    Log.i(LOG_TAG, "No active lines, closing WebRTC")

                                    val callScope = telecomCallScope

                                    if (callScope != null) {
                                        telecomCoroutineScope.launch {
                                            callScope.disconnect(DisconnectCause(DisconnectCause.REMOTE))
                                            telecomCallScope = null
                                        }
                                    }

                                    val closeMessage = """{"webrtc":"close"}"""

                                    val sent =
                                        localWebSocket.send(closeMessage)
                                    Log.i(LOG_TAG, "WebSocket TX: $closeMessage")
                                    Log.i(LOG_TAG, "WebSocket TX webrtc close result=$sent")

                                    abandonCallAudioFocus()

                                    val stop = Intent("net.cyralin.lirawebrtc.STOP_WEBRTC")
                                    stop.setPackage(packageName)
                                    sendStopWebRtc(stop)
                                }
                            }
                            "sdp" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val type = msgValues.optString("type")
                                val sdp = msgValues.optString("sdp")

                                Log.i(
                                    LOG_TAG,
                                    "SDP received from server: type=$type len=${sdp.length}"
                                )

                                if (type == "answer") {
                                    val intent = Intent("net.cyralin.lirawebrtc.SDP_ANSWER")
                                    intent.setPackage(packageName)
                                    intent.putExtra("sdp", sdp)

                                    Log.i(LOG_TAG, "Sending SDP_ANSWER broadcast, len=${sdp.length}")

                                    sendBroadcast(intent)
                                }
                            }

                            "contact_name" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val line = msgValues.optString("line")
                                val contactName = msgValues.optString("contact_name")

                                if (line == "1") {
                                    if (contactName.isNotBlank()) {
                                        currentCallName = contactName.trim()
                                    }
                                }

                                Log.i(
                                    LOG_TAG,
                                    "Contact name received: line=$line name='$contactName'"
                                )

                                if (line == "1" && currentCallHistoryId.isNotEmpty()) {
                                    val cleanName = contactName.trim()
                                    if (cleanName.isNotEmpty()) {
                                        CallHistoryStorage(applicationContext)
                                            .updateName(currentCallHistoryId, cleanName)

                                        Log.i(
                                            LOG_TAG,
                                            "Call history name updated: id=$currentCallHistoryId name='$cleanName'"
                                        )
                                    }

                                    Log.i(
                                        LOG_TAG,
                                        "Call history name updated: id=$currentCallHistoryId name='$cleanName'"
                                    )
                                }

                                val intent = Intent("net.cyralin.lirawebrtc.CONTACT_NAME")
                                intent.setPackage(packageName)
                                intent.putExtra("line", line)
                                intent.putExtra("contact_name", contactName)
                                sendBroadcast(intent)
                            }

                            "change_phone_number" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val rawNumber = msgValues.optString("phone_number").trim()
                                val line = msgValues.optString("line").trim()

                                if (rawNumber.isNotEmpty()) {
                                    val contactName = findOutgoingContactName(rawNumber)

                                    if (line == "1") {
                                        val previousNumber = currentCallNumber

                                        if (
                                            currentCallDirection == "outgoing" &&
                                            currentCallHistoryId.isNotEmpty() &&
                                            redirectedCallHistoryId.isEmpty() &&
                                            previousNumber.isNotEmpty() &&
                                            !phoneNumbersMatch(previousNumber, rawNumber)
                                        ) {
                                            val now = System.currentTimeMillis()
                                            val wasAccepted = acceptedLines.contains("1")

                                            redirectedCallHistoryId = now.toString()

                                            CallHistoryStorage(applicationContext).add(
                                                CallHistoryItem(
                                                    id = redirectedCallHistoryId,
                                                    number = rawNumber,
                                                    name = contactName,
                                                    direction = "outgoing",
                                                    status = if (wasAccepted) "accepted" else "calling",
                                                    startedAt = now,
                                                    answeredAt = if (wasAccepted) now else 0,
                                                    durationSeconds = 0
                                                )
                                            )

                                            Log.i(
                                                LOG_TAG,
                                                "Redirected call history created: id=$redirectedCallHistoryId from=$previousNumber to=$rawNumber name='$contactName' accepted=$wasAccepted"
                                            )
                                        }

                                        currentCallNumber = rawNumber
                                        currentCallName = contactName
                                    }

                                    val intent = Intent("net.cyralin.lirawebrtc.CALL_NUMBER_CHANGED")
                                    intent.setPackage(packageName)
                                    intent.putExtra("line", line)
                                    intent.putExtra("number", rawNumber)
                                    intent.putExtra("contact_name", contactName)
                                    sendBroadcast(intent)

                                    Log.i(
                                        LOG_TAG,
                                        "Call phone number changed: line=$line number=$rawNumber contactName='$contactName'"
                                    )
                                }
                            }

                            "message_incoming" -> {
                                val msgValues = json.getJSONObject("msg_values")

                                val fromNumber = msgValues.optString("n_a").trim()
                                val toNumber = msgValues.optString("n_b").trim()
                                val contactName = msgValues.optString("contact_name").trim()
                                val destName = msgValues.optString("dest_name").trim()
                                val smsText = msgValues.optString("sms_text")

                                val displayName = contactName.ifBlank { fromNumber }

                                val receivedAt = System.currentTimeMillis()

                                val storage = MessageStorage(applicationContext)
                                val messageId = storage.nextId()

                                storage.add(
                                    MessageItem(
                                        id = messageId,
                                        from = fromNumber,
                                        to = toNumber,
                                        contactName = displayName,
                                        destName = destName,
                                        text = smsText,
                                        receivedAt = receivedAt
                                    )
                                )

                                showIncomingMessageNotification(
                                    messageId = messageId,
                                    from = fromNumber,
                                    contactName = displayName,
                                    text = smsText
                                )

                                Log.i(LOG_TAG, "Sending ACTION_MESSAGES_CHANGED")

                                sendBroadcast(
                                    Intent("net.cyralin.lirawebrtc.MESSAGES_CHANGED").setPackage(packageName)
                                )

                                Log.i(
                                    LOG_TAG,
                                    "Incoming message saved: from=$fromNumber to=$toNumber contactName='$displayName' destName='$destName' text='$smsText'"
                                )
                            }

                            "myuser_id" -> {
                                val msgValues = json.getJSONObject("msg_values")

                                myUserId = msgValues.optString("myuser_id")

                                Log.i(LOG_TAG, "My user id received: $myUserId")
                            }


                            "user_online" -> {
                                val msgValues = json.getJSONObject("msg_values")

                                val userId = msgValues.optString("user_id")
                                val status = msgValues.optString("status")

                                if (myUserId.isNotEmpty() && userId == myUserId) {
                                    Log.i(
                                        LOG_TAG,
                                        "My user status received: userId=$userId status=$status"
                                    )

                                    val intent = Intent("net.cyralin.lirawebrtc.USER_STATUS")
                                    intent.setPackage(packageName)
                                    intent.putExtra("status", status)
                                    sendBroadcast(intent)
                                } else {
                                    Log.i(
                                        LOG_TAG,
                                        "Ignoring user_online: userId=$userId myUserId=$myUserId status=$status"
                                    )
                                }
                            }




                            "write" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val key = msgValues.optString("key")
                                val data = msgValues.optString("data")

                                when (key) {
                                    "last_level" -> {
                                        val level = data.toIntOrNull()

                                        if (level != null) {
                                            saveLastLevel(level)
                                        }
                                    }
                                }
                            }
                            "webrtc_restart" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val subline = msgValues.optString("subline")

                                Log.i(LOG_TAG, "WEBRTC_RESTART received subline=$subline")

                                if (subline == "0") {
                                    finishAllCalls("webrtc_restart subline=0")
                                }
                            }


                            "favorites" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val items = msgValues.getJSONArray("items")

                                val favorites = mutableListOf<FavoriteItem>()

                                for (i in 0 until items.length()) {
                                    val item = items.getJSONObject(i)

                                    favorites.add(
                                        FavoriteItem(
                                            id = item.optString("id"),
                                            name = item.optString("name"),
                                            number = item.optString("number"),
                                            group = item.optString("group"),
                                            source = "server"
                                        )
                                    )
                                }

                                FavoriteStorage(applicationContext)
                                    .replaceServerFavorites(favorites)

                                Log.i(LOG_TAG, "Favorites updated from server: ${favorites.size} items")
                            }

                            "missed" -> {
                                val notifyMissed = getSharedPreferences("lira_settings", MODE_PRIVATE)
                                    .getBoolean("notify_server_missed_calls", false)

                                if (!notifyMissed) {
                                    Log.i(LOG_TAG, "Server missed call ignored by user setting")
                                } else {
                                    val msgValues = json.optJSONObject("msg_values")
                                    val phone = msgValues
                                        ?.optString("phone")
                                        ?.trim()
                                        ?.takeIf { it.isNotBlank() }

                                    if (phone == null) {
                                        Log.w(LOG_TAG, "Server missed call ignored: phone missing")
                                    } else {
                                        val serverName = msgValues
                                            ?.optString("contact_name")
                                            ?.trim()
                                            ?.takeIf { it.isNotBlank() }

                                        val contactName = serverName ?: findOutgoingContactName(phone)
                                        val startedAt = System.currentTimeMillis()
                                        val historyId = "server-missed-${UUID.randomUUID()}"

                                        CallHistoryStorage(applicationContext).add(
                                            CallHistoryItem(
                                                id = historyId,
                                                number = phone,
                                                name = contactName,
                                                direction = "incoming",
                                                status = "missed",
                                                startedAt = startedAt,
                                                answeredAt = 0,
                                                durationSeconds = 0
                                            )
                                        )

                                        val prefs = getSharedPreferences("lira_settings", MODE_PRIVATE)
                                        val unreadCount = prefs.getInt("unread_server_missed_count", 0) + 1

                                        prefs.edit()
                                            .putInt("unread_server_missed_count", unreadCount)
                                            .apply()

                                        sendBroadcast(
                                            Intent("net.cyralin.lirawebrtc.UNREAD_SERVER_MISSED_CHANGED")
                                                .setPackage(packageName)
                                        )

                                        showMissedCallNotification(
                                            number = phone,
                                            name = contactName,
                                            serverNotification = true
                                        )

                                        Log.i(
                                            LOG_TAG,
                                            "Server missed call saved: historyId=$historyId number=$phone unreadCount=$unreadCount"
                                        )
                                    }
                                }
                            }

                            else -> {
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "JSON parse error: ${e.message}")
                    }
                }

                override fun onClosing(
                    localWebSocket: WebSocket,
                    code: Int,
                    reason: String
                ) {
                    Log.i(LOG_TAG, "WebSocket closing: code=$code reason=$reason")
                }

                override fun onClosed(
                    localWebSocket: WebSocket,
                    code: Int,
                    reason: String
                ) {
                    Log.i(
                        LOG_TAG,
                        "WS[$wsId] CLOSED socket=${System.identityHashCode(localWebSocket)} code=$code reason=$reason isCurrent=${webSocket === localWebSocket}"
                    )

                    if (webSocket !== localWebSocket) {
                        Log.i(LOG_TAG, "Ignoring close from old WebSocket")
                        return
                    }

                    if (serviceStopping) {
                        Log.i(LOG_TAG, "Service is stopping, WebSocket close ignored")
                        return
                    }

                    sendConnectionState(false)
                    handleUnexpectedDisconnect()
                }

                override fun onFailure(
                    localWebSocket: WebSocket,
                    t: Throwable,
                    response: okhttp3.Response?
                ) {
                    Log.e(
                        LOG_TAG,
                        "WS[$wsId] FAILURE socket=${System.identityHashCode(localWebSocket)} url=$url isCurrent=${webSocket === localWebSocket} error=${t.message}"
                    )

                    if (webSocket !== localWebSocket) {
                        Log.i(LOG_TAG, "Ignoring failure from old WebSocket")
                        return
                    }

                    if (serviceStopping) {
                        Log.i(LOG_TAG, "Service is stopping, reconnect skipped")
                        return
                    }

                    sendConnectionState(false)
                    handleUnexpectedDisconnect()

                    if (url == primaryWebSocketUrl) {
                        primaryConnectFailures++

                        Log.w(
                            LOG_TAG,
                            "Primary WebSocket connection failed: $primaryConnectFailures/$primaryConnectFailureLimit"
                        )

                        if (primaryConnectFailures >= primaryConnectFailureLimit) {
                            Log.w(
                                LOG_TAG,
                                "Primary WebSocket failed $primaryConnectFailures times, switching to $fallbackWebSocketUrl"
                            )

                            currentUrl = fallbackWebSocketUrl
                            reconnectDelay = INITIAL_RECONNECT_DELAY_MS
                        }
                    }

                    scheduleReconnect()
                }
            }
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null


}
