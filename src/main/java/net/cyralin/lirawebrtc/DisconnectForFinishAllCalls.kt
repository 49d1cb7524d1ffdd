/*
 * Ends the Telecom call with a REMOTE disconnect cause when all calls are being finished.
 */
package net.cyralin.lirawebrtc

import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.telecom.CallControlScope

internal suspend fun CallControlScope.disconnectForFinishAllCalls(reason: String) {
    try {
        // Errors are logged with the given reason and swallowed, so a failed disconnect never
        // stops the caller.
        val result = disconnect(DisconnectCause(DisconnectCause.REMOTE))
        Log.i("LiraWebRTC", "Telecom disconnected by finishAllCalls: reason=$reason result=$result")
    } catch (error: Exception) {
        Log.e("LiraWebRTC", "Telecom disconnect in finishAllCalls failed: ${error.message}", error)
    }
}
