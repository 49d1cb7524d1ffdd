package net.cyralin.lirawebrtc

import android.content.Intent
import android.util.Log
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope

internal suspend fun resumeAfterCellularCall(
    scope: CallControlScope,
    service: SignalingService,
) {
    // The pending flag is cleared whatever setActive returns or throws.
    try {
        try {
            val result = scope.setActive()

            Log.i("LiraWebRTC", "Telecom auto-resume setActive result=$result")

            // Unhold line 1 only if this scope is still the current call, the hold was automatic
            // rather than manual, and the line is still active and accepted.
            if (
                result is CallControlResult.Success &&
                service.telecomCallScope === scope &&
                service.telecomAutoHoldLine1 &&
                !service.manualHoldLine1 &&
                "1" in service.activeLines &&
                "1" in service.acceptedLines
            ) {
                service.startService(
                    Intent(service, SignalingService::class.java).apply {
                        action = "net.cyralin.lirawebrtc.UNHOLD_CALL"
                        putExtra("line", "1")
                        putExtra("from_telecom", true)
                    }
                )
            }
        } catch (e: Exception) {
            Log.e("LiraWebRTC", "Telecom auto-resume failed", e)
        }
    } finally {
        service.telecomResumePending = false
    }
}
