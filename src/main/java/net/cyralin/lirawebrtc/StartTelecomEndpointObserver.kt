/*
 * Keeps the service's endpoint list and current endpoint in step with Telecom by collecting both
 * of the call's endpoint flows.
 */
package net.cyralin.lirawebrtc

import androidx.core.telecom.CallControlScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.startTelecomEndpointObserver(
    controlScope: CallControlScope,
    service: SignalingService
) {
    // Each flow gets its own coroutine, because collect suspends and would block the second flow.
    launch {
        controlScope.availableEndpoints.collect(EndpointsCollector(service))
    }

    launch {
        controlScope.currentCallEndpoint.collect(CurrentEndpointCollector(service))
    }
}
