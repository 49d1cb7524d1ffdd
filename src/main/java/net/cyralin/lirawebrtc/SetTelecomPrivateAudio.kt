/*
 * Moves call audio to the phone's earpiece: Telecom is asked for the target endpoint, then on
 * Android 12 and later the AudioManager communication device is forced to the built-in earpiece
 * and checked once after 300 ms. Older versions fall back to communication mode with speakerphone
 * off. Any exception is logged and swallowed.
 */
package net.cyralin.lirawebrtc

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat

internal suspend fun setTelecomPrivateAudio(
    scope: CallControlScope,
    target: CallEndpointCompat,
    service: SignalingService,
) {
    try {
        // The result is only logged at the end; the AudioManager steps below run whether it
        // succeeded or not.
        val result = scope.requestEndpointChange(target)

        // После запроса endpoint у Telecom вручную
        // переключаем звук на встроенный earpiece.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Picks the first built-in earpiece; if none is listed, nothing is forced and no 300
            // ms check is scheduled.
            val earpiece = service.audioManager.availableCommunicationDevices
                .firstOrNull { device ->
                    device.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                }

            if (earpiece != null) {
                val applied = service.audioManager.setCommunicationDevice(earpiece)

                // Через 300 мс проверяем устройство и повторно ставим earpiece,
                // если оно сменилось.
                Handler(Looper.getMainLooper()).postDelayed({
                    val current = service.audioManager.communicationDevice

                    Log.i(
                        "LiraWebRTC",
                        "EARPIECE check +300ms: type=${current?.type} name=${current?.productName}"
                    )

                    // A null device also triggers the retry; only one retry is made. A speaker
                    // chosen since then is the user's newer choice and stays.
                    if (current?.type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE &&
                        current?.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    ) {
                        val retry = service.audioManager.setCommunicationDevice(earpiece)
                        val afterRetry = service.audioManager.communicationDevice

                        Log.i(
                            "LiraWebRTC",
                            "EARPIECE retry: result=$retry type=${afterRetry?.type}"
                        )
                    }
                }, 300)

                Log.i(
                    "LiraWebRTC",
                    "Forced AudioManager EARPIECE: result=$applied type=${service.audioManager.communicationDevice?.type} name=${service.audioManager.communicationDevice?.productName}"
                )
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Older versions lack setCommunicationDevice, so the route is steered with the legacy
            // mode and speakerphone flag.
            service.audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            service.audioManager.isSpeakerphoneOn = false

            Log.i(
                "LiraWebRTC",
                "Legacy private fallback: speakerphoneOn=${service.audioManager.isSpeakerphoneOn}"
            )
        }

        Log.i(
            "LiraWebRTC",
            "Telecom private endpoint requested: type=${target.type} name=${target.name} result=$result"
        )
    } catch (e: Exception) {
        Log.e("LiraWebRTC", "Cannot switch Telecom to private audio: ${e.message}", e)
    }
}
