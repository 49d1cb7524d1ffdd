package net.cyralin.lirawebrtc

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.WebSocket

class SignalingService : Service() {

    private val acceptedLines: MutableSet<String> = mutableSetOf()
    private val activeLines: MutableSet<String> = mutableSetOf()
    private val outgoingLines: MutableSet<String> = mutableSetOf()
    private var serviceStopping = false

    private var webSocket: WebSocket? = null
    private var currentUrl = ""
    private var lastWebSocketRxTime = 0L
    private var vibrator: Vibrator? = null
    private var ringtonePlayer: MediaPlayer? = null
    private var lastEndedToneTime = 0L

    private lateinit var audioManager: AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null
    private var hasAudioFocus = false
    private var lastAudioFocusChange = AudioManager.AUDIOFOCUS_NONE
    private var lastAudioFocusRequestResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED
    private var lastLevel: Int = 0

    private val telecomCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var telecomCallScope: CallControlScope? = null
    private var telecomCallAnswered = false

    private fun reconnectWebSocketAfterNetworkChange() {
        // No reconnect once the service is stopping.
        if (serviceStopping) {
            return
        }

        Log.i("LiraWebRTC", "Network changed, reconnecting WebSocket")
        webSocket?.cancel()
        webSocket = null
        sendConnectionState(false)
        // The receive time is reset to now, so the gap since the last frame is measured from this
        // reconnect.
        lastWebSocketRxTime = System.currentTimeMillis()
        connectWebSocket(currentUrl)
    }

    private fun addOutgoingTelecomCall(number: String, name: String) {
        // Only one telecom call at a time. A second request is ignored while a call scope is held.
        if (telecomCallScope != null) {
            Log.w("LiraWebRTC", "Telecom call already exists")
            return
        }

        // Outgoing calls count as answered from the start.
        telecomCallAnswered = true
        // A blank or whitespace-only name becomes null, so the number is shown instead. For
        // example, "  " shows the number.
        val normalizedName = name.trim().ifBlank { null }
        val displayName = normalizedName ?: number
        // The tel scheme is used on P and later, the sip scheme below.
        val address = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Uri.parse("tel:$number")
        } else {
            Uri.parse("sip:$number")
        }

        val attributes = CallAttributesCompat(
            displayName,
            address,
            CallAttributesCompat.DIRECTION_OUTGOING,
            CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
            CallAttributesCompat.SUPPORTS_SET_INACTIVE,
            null
        )

        var callScope: CallControlScope? = null
        telecomCoroutineScope.launch {
            addCall(attributes) {
                callScope = this
                onCallScope(number, callScope)
            }
        }
    }

    private fun playIncomingMessageAlert() {
        // Message alerts stay silent while any line is active.
        if (activeLines.isNotEmpty()) {
            Log.i("LiraWebRTC", "Incoming message alert suppressed during active call")
            return
        }

        try {
            val notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val ringtone = RingtoneManager.getRingtone(applicationContext, notificationUri)
            ringtone?.play()
        } catch (error: Exception) {
            Log.e("LiraWebRTC", "Cannot play message sound: ${error.message}")
        }

        try {
            val messageVibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Vibrator::class.java)
            }
            messageVibrator.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (error: Exception) {
            Log.e("LiraWebRTC", "Cannot vibrate for message: ${error.message}")
        }
    }

    private fun findIncomingRingtoneDevice(): AudioDeviceInfo? {
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        outputs.forEach { device ->
            Log.i("LiraWebRTC", "Ringtone output device: type=${device.type} name=${device.productName}")
        }

        // Headsets in order of preference, otherwise the built-in speaker
        val headset =
            outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
                ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }
                ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }
                ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }

        if (headset != null) {
            Log.i("LiraWebRTC", "Ringtone headset selected: type=${headset.type} name=${headset.productName}")
            return headset
        }

        val speaker = outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        Log.i("LiraWebRTC", "Ringtone phone speaker selected: type=${speaker?.type} name=${speaker?.productName}")
        // May return null when there is no built-in speaker. The caller then sets no preferred
        // device.
        return speaker
    }

    private fun finishAllCalls(reason: String) {
        // Snapshots are taken before the sets are cleared below, so the log shows the lines as
        // they were.
        val activeLinesCopy = activeLines.toSet()
        val outgoingLinesCopy = outgoingLines.toSet()

        Log.i(
            "LiraWebRTC",
            "finishAllCalls reason=$reason activeLines=$activeLinesCopy outgoingLines=$outgoingLinesCopy"
        )

        // The disconnect is dispatched onto the main scope and completes after this method has
        // already cleared the line sets.
        telecomCallScope?.let { scope ->
            telecomCoroutineScope.launch {
                scope.disconnect(DisconnectCause(DisconnectCause.LOCAL, reason))
            }
        }

        finishLine2History()
        resetTelecomHoldTracking()

        activeLines.clear()
        outgoingLines.clear()
        acceptedLines.clear()

        val closeMessage = "{\"webrtc\":\"close\"}"
        // A missing socket counts as not sent. The result is only logged.
        val closeSent = webSocket?.send(closeMessage) ?: false
        Log.i("LiraWebRTC", "WebSocket TX webrtc close, result=$closeSent")

        abandonCallAudioFocus()

        val intent = Intent("net.cyralin.lirawebrtc.STOP_WEBRTC").apply {
            // The broadcast is limited to this app's package.
            setPackage(packageName)
        }
        sendStopWebRtc(intent)

        cancelIncomingCallNotification()
        stopRinging()
        Log.i("LiraWebRTC", "All calls finished")
    }

    private fun playAcceptedTone() {
        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 300)
        // Release waits 500 ms, past the 300 ms beep, so the generator is not freed mid-tone.
        Handler(Looper.getMainLooper()).postDelayed({
            toneGenerator.release()
        }, 500)
    }

    private fun playEndedTone() {
        val currentTime = System.currentTimeMillis()
        // Tones closer than 1000 ms count as duplicates. For example, calls at t=0 and t=400 play
        // once, and a call at t=1200 plays again because the stamp moved to 0.
        if (currentTime - lastEndedToneTime < 1000) {
            Log.i("LiraWebRTC", "Ended tone skipped: duplicate")
            return
        }
        lastEndedToneTime = currentTime

        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 400)
        // Release is posted 200 ms after the 400 ms tone so the NACK is not cut short.
        Handler(Looper.getMainLooper()).postDelayed({
            toneGenerator.release()
        }, 600)
    }

    private fun loadLastLevel(): Int {
        return getSharedPreferences("lira_settings", MODE_PRIVATE).getInt("last_level", 0)
    }

    private fun saveLastLevel(level: Int) {
        // apply() writes asynchronously. The in-memory lastLevel updates at once.
        getSharedPreferences("lira_settings", MODE_PRIVATE).edit().putInt("last_level", level).apply()
        lastLevel = level
        Log.i("LiraWebRTC", "last_level saved: $level")
    }

    private fun loadFcmToken(): String {
        // A missing or null value yields an empty string, trimmed of whitespace.
        return getSharedPreferences("lira_settings", MODE_PRIVATE)
            .getString("fcm_token", "")
            ?.trim()
            .orEmpty()
    }

    private fun loadToken(): String {
        return getSharedPreferences("lira_settings", MODE_PRIVATE)
            .getString("token", "")
            ?.trim()
            .orEmpty()
    }

    private fun requestCallAudioFocus() {
        // A second request is skipped while focus is held.
        if (hasAudioFocus) {
            Log.i("LiraWebRTC", "Audio focus already acquired")
            return
        }

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(audioAttributes)
            .setOnAudioFocusChangeListener { focusChange ->
                lastAudioFocusChange = focusChange
                // Only AUDIOFOCUS_GAIN counts as held. A transient loss or duck clears the flag,
                // and abandonCallAudioFocus returns early while it is false.
                hasAudioFocus = focusChange == AudioManager.AUDIOFOCUS_GAIN
                Log.i("LiraWebRTC", "Audio focus changed: $focusChange hasAudioFocus=$hasAudioFocus")
            }
            .build()

        val result = audioManager.requestAudioFocus(audioFocusRequest!!)
        lastAudioFocusRequestResult = result
        // A delayed or failed request leaves hasAudioFocus false, so a later call requests again.
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        Log.i("LiraWebRTC", "Audio focus requested: result=$result granted=$hasAudioFocus")
    }

    private fun abandonCallAudioFocus() {
        if (!hasAudioFocus) {
            Log.i("LiraWebRTC", "Audio focus already released")
            return
        }

        audioFocusRequest?.let { request ->
            audioManager.abandonAudioFocusRequest(request)
        }

        // The request is dropped, so the next requestCallAudioFocus builds a new one.
        audioFocusRequest = null
        hasAudioFocus = false
        Log.i("LiraWebRTC", "Audio focus released")
    }

    @Suppress("DEPRECATION")
    private fun routeIncomingRingtone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.getAvailableCommunicationDevices()
            val device = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
            ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET } ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
            ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

            if (device != null) {
                val result = audioManager.setCommunicationDevice(device)
                Log.i("LiraWebRTC", "Incoming ringtone route: type=${device.type} name=${device.productName} result=$result")
            }
            return
        }

        val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val headsetConnected = outputDevices.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_USB_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_DEVICE }

        // Legacy route: the speakerphone is on only when no headset-like output is present.
        audioManager.isSpeakerphoneOn = !headsetConnected
        Log.i("LiraWebRTC", "Incoming ringtone legacy route: headset=$headsetConnected")
    }

    private fun startRinging() {
        // Only a player that is actually playing blocks a restart. Any other existing player is
        // replaced.
        if (ringtonePlayer?.isPlaying == true) {
            return
        }

        try {
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

            ringtonePlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )

                setDataSource(applicationContext, ringtoneUri)
                isLooping = true
                prepare()

                // The preferred device is set before start() so the ringtone begins on the chosen
                // output.
                val incomingRingtoneDevice = findIncomingRingtoneDevice()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (incomingRingtoneDevice != null) {
                        val preferredResult = setPreferredDevice(incomingRingtoneDevice)
                        Log.i(
                            "LiraWebRTC",
                            "Ringtone preferred device: type=${incomingRingtoneDevice.type} name=${incomingRingtoneDevice.productName} result=$preferredResult"
                        )
                    }
                } else {
                    // setPreferredDevice needs API 28, so older devices route through AudioManager
                    // instead.
                    routeIncomingRingtone()
                }
            }
            ringtonePlayer?.start()

            writeAudioDiagnostic("ringtone started")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val preferred = ringtonePlayer?.preferredDevice
                val routed = ringtonePlayer?.routedDevice

                Log.i(
                    "LiraWebRTC",
                    "Ringtone started: preferredType=${preferred?.type} preferredName=${preferred?.productName} routedType=${routed?.type} routedName=${routed?.productName}"
                )
            } else {
                Log.i("LiraWebRTC", "Incoming ringtone started")
            }
        } catch (error: Exception) {
            Log.e("LiraWebRTC", "Cannot start ringtone: ${error.message}", error)
            try {
                // Release errors are ignored. The field is nulled so a later attempt starts clean.
                ringtonePlayer?.release()
            } catch (_: Exception) {
            }
            ringtonePlayer = null
        }

        // Vibration runs even when the ringtone failed to start.
        try {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Vibrator::class.java)
            }

            // Pattern is 0 ms delay, 700 on, 500 off, 700 on, 500 off. Repeat index 0 loops the
            // whole 2400 ms cycle until the vibrator is cancelled.
            val pattern = longArrayOf(0, 700, 500, 700, 500)
            val vibrationEffect = VibrationEffect.createWaveform(pattern, 0)
            vibrator?.vibrate(vibrationEffect)
            Log.i("LiraWebRTC", "Incoming vibration started")
        } catch (error: Exception) {
            Log.e("LiraWebRTC", "Cannot start vibration: ${error.message}")
        }
    }

    private fun stopRingtoneSound() {
        try {
            // The field is nulled first, so even if stop or release throws, the next startRinging
            // builds a fresh player.
            val player = ringtonePlayer
            ringtonePlayer = null

            if (player != null) {
                try {
                    // stop() is called only while playing. Errors from it are ignored so release()
                    // still runs.
                    if (player.isPlaying) {
                        player.stop()
                    }
                } catch (_: Exception) {
                }
                player.release()
            }

            Log.i("LiraWebRTC", "Incoming ringtone sound muted")
        } catch (error: Exception) {
            Log.e("LiraWebRTC", "Cannot mute incoming ringtone: ${error.message}")
        }
    }

}
