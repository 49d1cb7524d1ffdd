/*
 * Declines an incoming Telecom call from the app's UI with a rejected cause.
 */
package net.cyralin.lirawebrtc

import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.telecom.CallControlScope

internal suspend fun rejectTelecomCall(scope: CallControlScope) {
    try {
        val result = scope.disconnect(
            DisconnectCause(DisconnectCause.REJECTED)
        )

        Log.i("LiraWebRTC", "Telecom rejected from app UI, result=$result")
    } catch (e: Exception) {
        Log.e("LiraWebRTC", "Telecom reject failed: ${e.message}")
    }
}
