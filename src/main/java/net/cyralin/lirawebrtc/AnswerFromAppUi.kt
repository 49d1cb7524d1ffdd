/*
 * Answers the current Telecom call as an audio call when the user accepts inside the app; a failed
 * answer is only logged, so the caller keeps running.
 */
package net.cyralin.lirawebrtc

import android.util.Log
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope

internal suspend fun CallControlScope.answerFromAppUi() {
    try {
        val result = answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL)
        Log.i("LiraWebRTC", "Telecom answered from app UI, result=$result")
    } catch (error: Exception) {
        Log.e("LiraWebRTC", "Telecom answer from app failed: ${error.message}")
    }
}
