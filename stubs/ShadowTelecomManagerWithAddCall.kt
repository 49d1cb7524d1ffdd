// Stand-in for the Telecom system service (part of the Android host): a Robolectric shadow of TelecomManager that keeps ShadowTelecomManager and adds the API-34 addCall, which Robolectric does not implement.
package net.cyralin.lirawebrtc

import android.os.OutcomeReceiver
import android.os.ParcelUuid
import android.os.ResultReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.android.internal.telecom.ICallControl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager
import java.util.UUID
import java.util.concurrent.Executor

/**
 * addCall hands back a real android.telecom.CallControl backed by a fake ICallControl binder that
 * acknowledges every request. As a phone's Telecom does, it reports the available endpoints
 * (earpiece and speaker) and the current one when the call is added, and makes a requested
 * endpoint the current one. The callbacks are kept in [added], so a test can play Telecom's side
 * (answer, disconnect, set active, set inactive).
 */
@Implements(TelecomManager::class)
class ShadowTelecomManagerWithAddCall : ShadowTelecomManager() {
    @Implementation(minSdk = 34)
    protected fun addCall(
        callAttributes: CallAttributes,
        executor: Executor,
        pendingControl: OutcomeReceiver<CallControl, CallException>,
        handshakes: CallControlCallback,
        events: CallEventCallback,
    ) {
        val call = AddedCall(callAttributes, handshakes, events, executor)
        added += call
        executor.execute {
            pendingControl.onResult(CallControl(call.id, call.control))
            events.onAvailableCallEndpointsChanged(listOf(EARPIECE, SPEAKER))
            events.onCallEndpointChanged(EARPIECE)
        }
    }

    class AddedCall(
        val attributes: CallAttributes,
        val handshakes: CallControlCallback,
        val events: CallEventCallback,
        private val executor: Executor,
        val id: String = UUID.randomUUID().toString(),
    ) {
        var currentEndpoint: CallEndpoint = EARPIECE

        /** Telecom's server side of CallControl: every request succeeds and is logged. */
        val control = object : ICallControl.Stub() {
            private fun ok(what: String, r: ResultReceiver?) {
                requests += what
                r?.send(TelecomManager.TELECOM_TRANSACTION_SUCCESS, null)
            }
            override fun setActive(callId: String?, r: ResultReceiver?) = ok("setActive", r)
            override fun answer(videoState: Int, callId: String?, r: ResultReceiver?) = ok("answer", r)
            override fun setInactive(callId: String?, r: ResultReceiver?) = ok("setInactive", r)
            override fun disconnect(callId: String?, cause: DisconnectCause?, r: ResultReceiver?) = ok("disconnect", r)
            override fun startCallStreaming(callId: String?, r: ResultReceiver?) = ok("startCallStreaming", r)
            override fun requestCallEndpointChange(endpoint: CallEndpoint, r: ResultReceiver?) {
                currentEndpoint = endpoint
                executor.execute { events.onCallEndpointChanged(endpoint) }
                ok("requestCallEndpointChange:${endpoint.endpointType}", r)
            }
            override fun setMuteState(isMuted: Boolean, r: ResultReceiver?) = ok("setMuteState", r)
            override fun sendEvent(callId: String?, event: String?, extras: android.os.Bundle?) { requests += "sendEvent" }
            override fun requestVideoState(videoState: Int, callId: String?, r: ResultReceiver?) = ok("requestVideoState", r)
        }

        val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    }

    companion object {
        val EARPIECE = CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID()))
        val SPEAKER = CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))
        val added = java.util.concurrent.CopyOnWriteArrayList<AddedCall>()
    }
}
