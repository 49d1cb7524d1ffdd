/*
 * Marks the outgoing Telecom call as active, logging the result or the failure without rethrowing.
 */
package net.cyralin.lirawebrtc

import android.util.Log
import androidx.core.telecom.CallControlScope

internal suspend fun CallControlScope.setOutgoingCallActive() {
    try {
        val result = setActive()
        Log.i("LiraWebRTC", "Outgoing Telecom setActive result=$result")
    } catch (error: Exception) {
        Log.e("LiraWebRTC", "Outgoing Telecom setActive failed: ${error.message}", error)
    }
}
