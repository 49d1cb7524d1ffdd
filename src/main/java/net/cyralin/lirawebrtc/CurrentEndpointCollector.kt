/*
 * Stores each current call endpoint that Telecom emits on the service, then logs its type and
 * name.
 */
package net.cyralin.lirawebrtc

import android.util.Log

import androidx.core.telecom.CallEndpointCompat

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentEndpointCollector(
    private val service: SignalingService
) : FlowCollector<CallEndpointCompat> {
    override suspend fun emit(value: CallEndpointCompat) {
        // Each emission overwrites the earlier value, so the service keeps only the latest
        // endpoint.
        service.telecomCurrentEndpoint = value
        Log.i("LiraWebRTC", "Telecom current endpoint updated: type=${value.type} name=${value.name}")
    }
}
