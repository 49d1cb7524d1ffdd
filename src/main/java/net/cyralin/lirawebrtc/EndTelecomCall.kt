/*
 * Hangs up the Telecom call locally, then clears the service's stored call state.
 */
package net.cyralin.lirawebrtc

import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.telecom.CallControlScope

internal suspend fun endTelecomCall(
    scope: CallControlScope,
    service: SignalingService,
) {
    try {
        val result = scope.disconnect(
            DisconnectCause(DisconnectCause.LOCAL)
        )

        Log.i("LiraWebRTC", "Telecom disconnected from app UI, result=$result")
    } finally {
        // This runs even if disconnect throws, and that exception still reaches the caller
        // afterwards.
        service.clearTelecomCallState(
            reason = "local hangup",
            scope = scope
        )
    }
}
