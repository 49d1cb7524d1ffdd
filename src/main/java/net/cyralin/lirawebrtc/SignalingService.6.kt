package net.cyralin.lirawebrtc

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import java.io.File
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.WebSocket

class SignalingService : Service() {

    private var webSocket: WebSocket? = null
    private var wakeLock: PowerManager.WakeLock? = null

    private lateinit var notificationChannelId: String
    private lateinit var callNotificationChannelId: String

    /**
     * One fixed id for every incoming call, so a second call replaces the first notification, and
     * one cancel removes whichever is showing.
     */
    private val callNotificationId: Int = 2001

    /**
     * Sets, so adding the same line twice has no effect; all three are cleared together in
     * resetCallState.
     */
    private val activeLines = mutableSetOf<String>()
    private val outgoingLines = mutableSetOf<String>()
    private val acceptedLines = mutableSetOf<String>()

    /**
     * An empty string means no current call; resetCallState restores it.
     */
    private var currentCallDirection: String = ""

    private lateinit var audioManager: AudioManager

    private var hasAudioFocus = false
    private var lastAudioFocusChange: Int = 0
    private var lastAudioFocusRequestResult: Int = 0
    private var sdpEstablished = false

    /**
     * These stay empty until remote stats are stored, and are written as-is into the diagnostic
     * file.
     */
    private var remoteRtpPackets: String = ""
    private var remoteRtpBytes: String = ""
    private var remoteRtpLost: String = ""
    private var remoteAudioState: String = ""

    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback

    private lateinit var webSocketWatchdogHandler: Handler
    private lateinit var webSocketWatchdog: Runnable

    private var serviceStopping = false

    private var telecomCallScope: CallControlScope? = null
    private var telecomCurrentEndpoint: CallEndpointCompat? = null

    private val telecomCoroutineScope = CoroutineScope(SupervisorJob())

    private var telecomAvailableEndpoints: List<CallEndpointCompat> = emptyList()

    override fun onTaskRemoved(rootIntent: Intent?) {

        // Only logs; removing the task from recents does not stop this service here.
        Log.i(SignalingService.TAG, "SignalingService onTaskRemoved")

        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {

        // Releasing a lock that is not held throws, so release happens only while isHeld is true.
        wakeLock?.let{
            if (it.isHeld) {
                wakeLock?.release()
                Log.i(TAG, "WakeLock released")
            }
        }
        wakeLock = null

        webSocketWatchdogHandler.removeCallbacks(webSocketWatchdog)

        stopRinging()

        Log.i(SignalingService.TAG, "SignalingService onDestroy")

        serviceStopping = true

        resetTelecomHoldTracking()

        finishLine2History()
        // 1000 is the WebSocket normal-closure code.
        webSocket?.close(1000, "Service destroyed")

        // Any failure here is swallowed, so teardown still reaches the scope cancel and
        // super.onDestroy().
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {}

        // Cancelled last, so diagnostic writes already launched are stopped, and later launches on
        // this scope never run their body.
        telecomCoroutineScope.cancel()

        super.onDestroy()
    }

    private fun resetCallState(reason: String) {

        stopRinging()

        Log.i(SignalingService.TAG, "Reset call state: $reason")

        currentCallDirection = ""

        // History is finished before the line sets and hold tracking are cleared below.
        finishLine2History()
        resetTelecomHoldTracking()
        activeLines.clear()
        outgoingLines.clear()
        acceptedLines.clear()

        cancelIncomingCallNotification()
        abandonCallAudioFocus()

        // setPackage keeps this stop broadcast inside this app's own package.
        val stopIntent = Intent("net.cyralin.lirawebrtc.STOP_WEBRTC")
            .setPackage(packageName)

        sendStopWebRtc(stopIntent)
    }

    private fun showIncomingCallNotification(
        ani: String?,
        displayName: String,
        callId: String?,
        isLocked: Boolean
    ) {
        // 1. Канал сповіщень Android O+
        val channel = NotificationChannel(
            callNotificationChannelId,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.incoming_call_channel_description)
        }
        // Creating a channel with an existing id does not reset it, so changing its importance
        // here has no effect on devices where it already exists.
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)

        // 2. Відкриття застосунку
        val openIncomingCallUi = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP

            putExtra("incoming_call", true)
            putExtra("ani_num", ani)
            putExtra("call_id", callId)
            putExtra("contact_name", displayName)
        }

        // Request codes 100, 101 and 102 keep the open, accept and reject PendingIntents apart.
        // FLAG_UPDATE_CURRENT then swaps in the extras of the newest call, so a later call never
        // fires with an earlier call_id.
        val openPendingIntent = PendingIntent.getActivity(
            this,
            100,
            openIncomingCallUi,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 3. Кнопка ACCEPT — через MainActivity.
        val acceptIntent = Intent(this, MainActivity::class.java).apply {
            action = "net.cyralin.lirawebrtc.ACCEPT_CALL"
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP

            putExtra("call_id", callId)
            putExtra("answer_from_notification", true)
            putExtra("ani_num", ani)
            putExtra("contact_name", displayName)
        }

        val acceptPendingIntent = PendingIntent.getActivity(
            this,
            101,
            acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 4. Reject — через broadcast receiver
        val rejectIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = "net.cyralin.lirawebrtc.REJECT_CALL"
            putExtra("call_id", callId)
        }

        val rejectPendingIntent = PendingIntent.getBroadcast(
            this,
            102,
            rejectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 5. Побудова нотифікації
        val builder = NotificationCompat.Builder(this, callNotificationChannelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.incoming_call))
            .setContentText(
                if (displayName.isNotBlank()) "$displayName ($ani)"
                else ani
            )
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(openPendingIntent)

        // Full-screen CallStyle — лише коли isLocked.
        if (isLocked) {
            val caller = Person.Builder()
                .setName(if (displayName.isNotBlank()) displayName else ani)
                .setImportant(true)
                .build()

            // CallStyle is set only in the branch that also sets a full-screen intent, because the
            // platform accepts an incoming CallStyle only on a notification with a full-screen
            // intent or one tied to a foreground service.
            builder.setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    caller,
                    rejectPendingIntent,
                    acceptPendingIntent
                )
            )

            builder.setFullScreenIntent(openPendingIntent, true)
        } else {
            // Без full-screen: звичайні дії відхилити/відповісти.
            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Відхилити",
                rejectPendingIntent
            )
            builder.addAction(
                android.R.drawable.sym_action_call,
                "Відповісти",
                acceptPendingIntent
            )
        }

        val notification = builder.build()

        // Android 13+: без POST_NOTIFICATIONS Notification не покажеться навіть для incoming call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.e(SignalingService.TAG, "POST_NOTIFICATIONS permission is not granted")
                return
            }
        }

        // On Android 14+ full-screen intent access can be denied; posting still goes ahead, and
        // this line only logs whether the full-screen intent can be used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.i(
                SignalingService.TAG,
                "canUseFullScreenIntent=" +
                        getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
            )
        }

        Log.i(SignalingService.TAG, "Posting incoming call notification")

        NotificationManagerCompat.from(this).notify(
            callNotificationId,
            notification
        )

        Log.i(SignalingService.TAG, "Incoming call notification posted")
    }

    private fun showInvalidTokenNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "invalid_token_v1"
        val channel = android.app.NotificationChannel(
            channelId,
            "Connection errors",
            android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "CyraLinPhone connection and authentication errors"
        }
        manager.createNotificationChannel(channel)

        val tapIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 keeps this PendingIntent apart from the one with code 300 in
        // createNotification, because both target MainActivity with no action and differing flags
        // would not tell them apart.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("CyraLinPhone: Invalid token")
            .setContentText("Please open Settings and check your token.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Fixed id 5001, so repeated token errors replace one notification instead of stacking.
        manager.notify(5001, notification)
        Log.w(SignalingService.TAG, "Invalid token notification shown")
    }

    /**
     * isKeyguardLocked is true whenever the keyguard is showing, including a keyguard with no
     * secure lock.
     */
    private fun isDeviceLocked(): Boolean {
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isKeyguardLocked
    }

    private fun cancelIncomingCallNotification() {
        NotificationManagerCompat.from(this).cancel(callNotificationId)
        Log.i(TAG, "Incoming call notification cancelled")
    }

    private fun writeAudioDiagnostic(reason: String) {

        // No dispatcher is given, so this runs on Dispatchers.Default, off the main thread.
        // SupervisorJob keeps one failed write from cancelling other coroutines in the scope.
        telecomCoroutineScope.launch  {

            try {
                // Each call appends a new block framed by a separator line; the file is never
                // truncated here.
                val file = File(filesDir, "audio_debug.txt")

                val text = buildString {
                    appendLine()
                    appendLine("====================")
                    appendLine("time=${Date()}")
                    appendLine("reason=$reason")

                    appendLine("manufacturer=${Build.MANUFACTURER}")
                    appendLine("model=${Build.MODEL}")
                    appendLine("android=${Build.VERSION.RELEASE}")
                    appendLine("sdk=${Build.VERSION.SDK_INT}")

                    appendLine("audioMode=${audioManager.mode}")
                    appendLine("ringerMode=${audioManager.ringerMode}")
                    appendLine("hasAudioFocus=$hasAudioFocus")
                    appendLine("audioFocusRequestResult=$lastAudioFocusRequestResult")
                    appendLine("lastAudioFocusChange=$lastAudioFocusChange")
                    appendLine("callDirection=$currentCallDirection")
                    appendLine("activeLines=$activeLines")
                    appendLine("outgoingLines=$outgoingLines")
                    appendLine("sdpEstablished=$sdpEstablished")

                    appendLine("ringVolume=${audioManager.getStreamVolume(AudioManager.STREAM_RING)}/${audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)}")
                    appendLine("voiceVolume=${audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)}/${audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)}")
                    appendLine("musicVolume=${audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)}/${audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}")

                    // Communication device APIs exist only from Android 12 (S), so these lines are
                    // skipped on older devices.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val device = audioManager.communicationDevice
                        appendLine("communicationDevice=type=${device?.type} name=${device?.productName}")

                        audioManager.availableCommunicationDevices.forEach {
                            appendLine("availableCommunicationDevice=type=${it.type} name=${it.productName}")
                        }
                    }

                    audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).forEach {
                        appendLine("outputDevice=type=${it.type} name=${it.productName}")
                    }

                    appendLine(
                        "telecomCallScope=${if (telecomCallScope != null) "active" else "null"}"
                    )

                    // appendLine returns the builder, so the elvis branch runs only when
                    // telecomCurrentEndpoint is null.
                    telecomCurrentEndpoint?.let {
                        appendLine("telecomCurrent=type=${it.type} name=${it.name}")
                    } ?: appendLine("telecomCurrent=null")

                    if (telecomAvailableEndpoints.isEmpty()) {
                        appendLine("telecomAvailable=empty")
                    } else {
                        telecomAvailableEndpoints.forEach {
                            appendLine("telecomAvailable=type=${it.type} name=${it.name}")
                        }
                    }

                    appendLine("remoteRtpPackets=$remoteRtpPackets")
                    appendLine("remoteRtpBytes=$remoteRtpBytes")
                    appendLine("remoteRtpLost=$remoteRtpLost")
                    appendLine("remoteAudioState=$remoteAudioState")
                }

                file.appendText(text)

            } catch (e: Exception) {
                Log.e(TAG, "Cannot write audio diagnostic: ${e.message}", e)
            }
        }
    }

    // Foreground служба повинна подати Notification, інакше Android вбʼє процес.
    private fun createNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // IMPORTANCE_LOW keeps the permanent status notification silent, unlike the
        // high-importance call channel.
        val channel = NotificationChannel(
            notificationChannelId,
            "Lira WebRTC",
            NotificationManager.IMPORTANCE_LOW
        )
        manager.createNotificationChannel(channel)

        val openApp = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            300,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, notificationChannelId)
            .setContentTitle("CyraLin WebRTC")
            .setContentText(getString(R.string.ready_to_receive_calls))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    companion object {
        private const val TAG = "LiraWebRTC"
    }
}
