/*
 * Registers an outgoing call with Telecom through the service's calls manager and clears its call
 * state once that session ends. Telecom events go to the service's outgoing handlers. The scope
 * given to the setup block is stored in the caller's ref and on the service, and it starts the
 * endpoint observer. Failures are logged, not rethrown.
 */
package net.cyralin.lirawebrtc

import android.util.Log
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import kotlin.jvm.internal.Ref

internal suspend fun addOutgoingTelecomCall(
    number: String,
    service: SignalingService,
    attributes: CallAttributesCompat,
    addedScope: Ref.ObjectRef<CallControlScope?>
) {
    try {
        Log.i("LiraWebRTC", "Adding outgoing call to Telecom: number=$number")

        service.callsManager.addCall(
            callAttributes = attributes,
            onSetActive = { service.outgoingTelecomSetActive() },
            onAnswer = { callType -> outgoingTelecomAnswer(callType) },
            onDisconnect = { cause -> service.outgoingTelecomDisconnect(cause) },
            onSetInactive = { service.outgoingTelecomSetInactive() }
        ) {
            addedScope.element = this
            service.telecomCallScope = this

            service.startTelecomEndpointObserver(this)

            Log.i("LiraWebRTC", "Outgoing call successfully added to Telecom")
        }
    } catch (error: Exception) {
        Log.e("LiraWebRTC", "Cannot add outgoing call to Telecom: ${error.message}", error)
    } finally {
        // Runs only if a scope was stored in the ref, so a call that Telecom never added leaves
        // the service's state untouched.
        addedScope.element?.let { scope ->
            service.clearTelecomCallState(
                reason = "outgoing call finished",
                scope = scope
            )
        }

        Log.i("LiraWebRTC", "Telecom outgoing call session finished")
    }
}
