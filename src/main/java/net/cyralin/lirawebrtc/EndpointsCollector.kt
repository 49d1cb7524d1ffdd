/*
 * Takes each list of available call endpoints that Telecom emits, stores it on the service and
 * logs every entry's type and name.
 */
package net.cyralin.lirawebrtc

import android.util.Log

import androidx.core.telecom.CallEndpointCompat

import kotlinx.coroutines.flow.FlowCollector

internal class EndpointsCollector(
    private val service: SignalingService
) : FlowCollector<List<CallEndpointCompat>> {
    override suspend fun emit(value: List<CallEndpointCompat>) {
        // The whole list is replaced rather than merged, so endpoints missing from the newest list
        // drop out.
        service.telecomAvailableEndpoints = value
        Log.i(
            "LiraWebRTC",
            "Telecom endpoints updated: ${value.joinToString { endpoint -> "type=${endpoint.type} name=${endpoint.name}" }}"
        )
    }
}
