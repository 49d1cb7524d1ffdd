/*
 * Asks Telecom to move the call to the given speaker endpoint, then also routes the platform audio
 * to the built-in speaker through AudioManager. On Android S and later it picks that communication
 * device; on older versions it switches to communication mode and turns speakerphone on. The
 * Telecom result is only logged, so the platform routing runs whether or not Telecom agreed.
 * Exceptions are logged here instead of reaching the caller.
 */
package net.cyralin.lirawebrtc

import android.util.Log

import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat

internal suspend fun setTelecomSpeaker(
    controlScope: CallControlScope,
    speaker: CallEndpointCompat,
    service: SignalingService
) {
    try {
        val result = controlScope.requestEndpointChange(speaker)

        // Also route the platform audio to the built-in speaker, whatever Telecom answered
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // If no built-in speaker is listed, this branch changes nothing and logs nothing.
            val speakerDevice = service.audioManager.availableCommunicationDevices
                .firstOrNull { device ->
                    device.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                }

            if (speakerDevice != null) {
                val communicationSet = service.audioManager.setCommunicationDevice(speakerDevice)

                Log.i(
                    "LiraWebRTC",
                    "Forced AudioManager SPEAKER: result=$communicationSet type=${service.audioManager.communicationDevice?.type} name=${service.audioManager.communicationDevice?.productName}"
                )
            }
        }

        // This check and the one above never both pass, so exactly one routing path runs.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            service.audioManager.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            service.audioManager.isSpeakerphoneOn = true

            Log.i(
                "LiraWebRTC",
                "Legacy speaker fallback: speakerphoneOn=${service.audioManager.isSpeakerphoneOn}"
            )
        }

        Log.i(
            "LiraWebRTC",
            "Telecom speaker requested: type=${speaker.type} name=${speaker.name} result=$result"
        )
    } catch (e: Exception) {
        Log.e("LiraWebRTC", "Cannot switch Telecom to speaker: ${e.message}", e)
    }
}
