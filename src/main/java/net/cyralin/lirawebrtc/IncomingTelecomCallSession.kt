/*
 * Registers an incoming call with the Core-Telecom CallsManager and turns each Telecom callback
 * into an Intent that is sent back to SignalingService, so the service's own action handling does
 * the work. The telecomCallAnswered flag, set in onAnswer, decides whether a disconnect is sent as
 * a hangup or a reject, and whether hold and unhold are passed on at all. The call's scope goes
 * into telecomCallScope and into the caller's addedScope, and the finally block reads it back for
 * cleanup.
 */
package net.cyralin.lirawebrtc

import android.content.Intent
import android.util.Log
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import kotlin.jvm.internal.Ref

/**
 * addedScope acts as an out-parameter that stays null unless the block runs, so the cleanup in
 * finally only happens for a call that Telecom accepted.
 */
internal suspend fun SignalingService.incomingTelecomCallSession(
    number: String,
    displayName: String,
    attributes: CallAttributesCompat,
    addedScope: Ref.ObjectRef<CallControlScope?>,
) {
    try {
        Log.i("LiraWebRTC", "Adding incoming call to Telecom: number=$number name='$displayName'")
        // Inside the callbacks, this is the SignalingService, but inside block it is the
        // CallControlScope.
        callsManager.addCall(
            callAttributes = attributes,
            onAnswer = { callType ->
                Log.i("LiraWebRTC", "Telecom onAnswer callType=$callType")
                telecomCallAnswered = true
                val intent = Intent(this, SignalingService::class.java)
                intent.action = "net.cyralin.lirawebrtc.ACCEPT_CALL"
                intent.putExtra("from_telecom", true)
                startService(intent)
            },
            onDisconnect = { cause ->
                Log.i("LiraWebRTC", "Telecom onDisconnect code=${cause.code} answered=$telecomCallAnswered")
                val intent = Intent(this, SignalingService::class.java)
                if (telecomCallAnswered) {
                    // Once the call is answered, a disconnect ends line "1" as a hangup; before
                    // that it is sent as a reject, which carries no line extra.
                    intent.action = "net.cyralin.lirawebrtc.HANGUP_CALL"
                    intent.putExtra("line", "1")
                    intent.putExtra("from_telecom", true)
                } else {
                    intent.action = "net.cyralin.lirawebrtc.REJECT_CALL"
                    intent.putExtra("from_telecom", true)
                }
                startService(intent)
            },
            onSetActive = {
                Log.i("LiraWebRTC", "Telecom onSetActive")
                if (telecomCallAnswered) {
                    // Unhold is passed on only after answer; before that the callback only logs.
                    val intent = Intent(this, SignalingService::class.java)
                    intent.action = "net.cyralin.lirawebrtc.UNHOLD_CALL"
                    intent.putExtra("line", "1")
                    intent.putExtra("from_telecom", true)
                    startService(intent)
                }
            },
            onSetInactive = {
                Log.i("LiraWebRTC", "Telecom onSetInactive")
                if (telecomCallAnswered) {
                    // Hold is passed on only after answer, just like unhold.
                    val intent = Intent(this, SignalingService::class.java)
                    intent.action = "net.cyralin.lirawebrtc.HOLD_CALL"
                    intent.putExtra("line", "1")
                    intent.putExtra("from_telecom", true)
                    startService(intent)
                }
            },
            block = {
                addedScope.element = this
                telecomCallScope = this
                startTelecomEndpointObserver(this)
                Log.i("LiraWebRTC", "Incoming call successfully added to Telecom")
            },
        )
    } catch (e: Exception) {
        // Any exception is logged and not rethrown, and finally still runs.
        Log.e("LiraWebRTC", "Cannot add incoming call to Telecom: ${e.message}", e)
    } finally {
        // Clean up the Telecom state once the call session is over, whether it ended normally or failed.
        addedScope.element?.let { clearTelecomCallState("incoming call finished", it) }
        Log.i("LiraWebRTC", "Telecom incoming call session finished")
    }
}
