package net.cyralin.lirawebrtc

import android.app.Service
import android.os.Handler
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SignalingService : Service() {

    companion object {
        private const val TAG = "LiraWebRTC"
    }

    // Ends the telecom call, closes open call history entries and clears the
    // line state after the WebSocket connection was lost.
    private fun handleUnexpectedDisconnect() {
        // Checked before the sets are cleared below, so the ended tone plays only if a line was
        // still active when the connection dropped.
        if (activeLines.isNotEmpty()) {
            playEndedTone()
            Log.i(TAG, "Ended tone played because WebSocket disconnected, " + "activeLines=" + activeLines)
        }

        // Copied to a local because a mutable property can't be smart-cast. The coroutine then
        // disconnects this call even if the field changes meanwhile.
        val scope = telecomCallScope
        if (scope != null) {
            telecomCoroutineScope.launch {
                scope.disconnect(DisconnectCause(DisconnectCause.REMOTE))
                // Cleared only after disconnect returns, so until then the field still points at
                // the call being ended.
                telecomCallScope = null
            }
        }

        // Read once so all three history entries get the same end time.
        val endedAt = System.currentTimeMillis()

        if (currentCallHistoryId.isNotEmpty()) {
            val storage = CallHistoryStorage(applicationContext)
            val existing = storage.getAll().firstOrNull { item ->
                item.id == currentCallHistoryId
            }

            if (existing != null) {
                // An entry still "calling" was never answered, so it counts as cancelled, not
                // completed.
                val status =
                    if (existing.status == "calling") {
                        "cancelled"
                    } else {
                        "completed"
                    }

                storage.updateStatus(currentCallHistoryId, status)

                if (existing.answeredAt > 0L) {
                    // Whole seconds, truncated. For example, answeredAt 10_000 and endedAt 75_500
                    // give 65 sec.
                    val durationSec = (endedAt - existing.answeredAt) / 1000L
                    storage.updateDuration(currentCallHistoryId, durationSec)

                    Log.i(TAG, "Outgoing call duration after WebSocket disconnect=" + durationSec + " sec")
                }

                Log.i(
                    TAG,
                    "Outgoing call history closed after WebSocket disconnect: " +
                        "id=" + currentCallHistoryId + " status=" + status
                )
            }

            // Cleared even when no entry matched, so a stale id is not looked up again.
            currentCallHistoryId = ""
        }

        if (redirectedCallHistoryId.isNotEmpty()) {
            val storage = CallHistoryStorage(applicationContext)
            val existing = storage.getAll().firstOrNull { item ->
                item.id == redirectedCallHistoryId
            }

            if (existing != null) {
                val status =
                    if (existing.status == "calling") {
                        "cancelled"
                    } else {
                        "completed"
                    }

                storage.updateStatus(redirectedCallHistoryId, status)

                if (existing.answeredAt > 0L) {
                    val durationSec = (endedAt - existing.answeredAt) / 1000L
                    storage.updateDuration(redirectedCallHistoryId, durationSec)

                    Log.i(TAG, "Redirected call duration after WebSocket disconnect=" + durationSec + " sec")
                }

                Log.i(
                    TAG,
                    "Redirected call history closed after WebSocket disconnect: " +
                        "id=" + redirectedCallHistoryId + " status=" + status
                )
            }

            redirectedCallHistoryId = ""
        }

        if (currentIncomingHistoryId.isNotEmpty()) {
            val storage = CallHistoryStorage(applicationContext)
            val existing = storage.getAll().firstOrNull { item ->
                item.id == currentIncomingHistoryId
            }

            if (existing != null) {
                val status =
                    if (existing.status == "ringing") {
                        "missed"
                    } else {
                        "completed"
                    }

                storage.updateStatus(currentIncomingHistoryId, status)

                if (existing.answeredAt > 0L) {
                    val durationSec = (endedAt - existing.answeredAt) / 1000L
                    storage.updateDuration(currentIncomingHistoryId, durationSec)

                    Log.i(TAG, "Incoming call duration after WebSocket disconnect=" + durationSec + " sec")
                }

                Log.i(
                    TAG,
                    "Incoming call history closed after WebSocket disconnect: " +
                        "id=" + currentIncomingHistoryId + " status=" + status
                )
            }

            currentIncomingHistoryId = ""
        }

        finishLine2History()
        resetTelecomHoldTracking()

        activeLines.clear()
        outgoingLines.clear()
        acceptedLines.clear()

        currentCallDirection = ""
        sdpEstablished = false
        talkingStartedAtElapsed = 0L
    }

    private fun scheduleReconnect() {
        // No reconnect is scheduled once the service is stopping.
        if (serviceStopping) return

        // Captured now and compared when the delay fires.
        val generation = reconnectGeneration
        Log.i(
            TAG,
            "Reconnect in " + reconnectDelay + " ms to " + currentUrl +
                " generation=" + generation
        )

        // A newer generation means a reconnect was already started elsewhere.
        Handler(mainLooper).postDelayed({
            if (generation != reconnectGeneration) {
                Log.i(
                    TAG,
                    "Scheduled reconnect skipped: oldGeneration=" + generation +
                        " currentGeneration=" + reconnectGeneration
                )
                return@postDelayed
            }

            connectWebSocket(currentUrl)
        }, reconnectDelay)

        // Affects only the next attempt; this one already uses the old delay. The delays run 1000,
        // 2000, 4000, 8000, 16000, then 30000 ms from then on.
        reconnectDelay = (reconnectDelay * 2).coerceAtMost(30_000L)
    }

    private var serviceStopping = false
    private var reconnectGeneration = 0

    private var currentUrl: String = ""
    private var reconnectDelay = 1000L

    private var sdpEstablished = false
    private var talkingStartedAtElapsed = 0L
    private val activeLines = mutableSetOf<String>()
    private val outgoingLines = mutableSetOf<String>()

    private val acceptedLines = mutableSetOf<String>()

    private var currentCallHistoryId: String = ""
    private var currentIncomingHistoryId: String = ""
    private var redirectedCallHistoryId: String = ""
    private var currentCallDirection: String = ""
    /**
     * Must be initialised before a telecom call exists, because the disconnect path launches on
     * it.
     */
    private lateinit var telecomCoroutineScope: CoroutineScope
    private var telecomCallScope: CallControlScope? = null

}
