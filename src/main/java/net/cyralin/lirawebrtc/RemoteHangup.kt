/*
 * Ends the Telecom call after the remote side hangs up.
 */
package net.cyralin.lirawebrtc

import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.telecom.CallControlScope

internal suspend fun CallControlScope.remoteHangup(service: SignalingService) {
    try {
        val result = disconnect(DisconnectCause(DisconnectCause.REMOTE))
        Log.i("LiraWebRTC", "Telecom disconnected after remote hangup, result=$result")
    } finally {
        service.clearTelecomCallState(
            reason = "remote hangup",
            scope = this
        )
    }
}
