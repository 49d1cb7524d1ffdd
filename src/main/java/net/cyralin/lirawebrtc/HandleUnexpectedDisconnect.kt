/*
 * Ends the Telecom call after the WebSocket connection drops and always clears the service's call
 * state for this scope.
 */
package net.cyralin.lirawebrtc

import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.telecom.CallControlScope

internal suspend fun CallControlScope.handleUnexpectedDisconnect(service: SignalingService) {
    try {
        // The inner catch only logs a failed disconnect; the outer finally still clears state if
        // the coroutine is cancelled.
        try {
            val result = disconnect(DisconnectCause(DisconnectCause.REMOTE))
            Log.i("LiraWebRTC", "Telecom disconnected because WebSocket disconnected: result=$result")
        } catch (error: Exception) {
            Log.e("LiraWebRTC", "Telecom disconnect after WebSocket failure failed: ${error.message}", error)
        }
    } finally {
        service.clearTelecomCallState(
            reason = "WebSocket disconnected",
            scope = this
        )
    }
}
