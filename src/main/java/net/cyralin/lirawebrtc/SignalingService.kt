package net.cyralin.lirawebrtc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.PowerManager
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import okhttp3.WebSocket

class SignalingService : Service() {

    companion object {
        const val ACTION_ACCEPT_CALL = "net.cyralin.lirawebrtc.ACCEPT_CALL"
        const val ACTION_CALL_NUMBER_CHANGED = "net.cyralin.lirawebrtc.CALL_NUMBER_CHANGED"
        const val ACTION_CALL_STATE = "net.cyralin.lirawebrtc.CALL_STATE"
        const val ACTION_CONFERENCE_OFF = "net.cyralin.lirawebrtc.ACTION_CONFERENCE_OFF"
        const val ACTION_CONFERENCE_ON = "net.cyralin.lirawebrtc.ACTION_CONFERENCE_ON"
        const val ACTION_EXIT_APP = "net.cyralin.lirawebrtc.EXIT_APP"
        const val ACTION_FCM_INCOMING_CALL = "net.cyralin.lirawebrtc.FCM_INCOMING_CALL"
        const val ACTION_FORWARD_CALL = "net.cyralin.lirawebrtc.FORWARD_CALL"
        const val ACTION_HANGUP_CALL = "net.cyralin.lirawebrtc.HANGUP_CALL"
        const val ACTION_HANGUP_TRANSFER_CALL = "net.cyralin.lirawebrtc.HANGUP_TRANSFER_CALL"
        const val ACTION_HOLD_CALL = "net.cyralin.lirawebrtc.HOLD_CALL"
        const val ACTION_MAKE_CALL = "net.cyralin.lirawebrtc.MAKE_CALL"
        const val ACTION_MAKE_TRANSFER_CALL = "net.cyralin.lirawebrtc.MAKE_TRANSFER_CALL"
        const val ACTION_MESSAGES_CHANGED = "net.cyralin.lirawebrtc.MESSAGES_CHANGED"
        const val ACTION_MIC_OFF = "net.cyralin.lirawebrtc.MIC_OFF"
        const val ACTION_MIC_ON = "net.cyralin.lirawebrtc.MIC_ON"
        const val ACTION_REJECT_CALL = "net.cyralin.lirawebrtc.REJECT_CALL"
        const val ACTION_RELOAD_TOKEN = "net.cyralin.lirawebrtc.RELOAD_TOKEN"
        const val ACTION_REMOTE_AUDIO_STATE = "net.cyralin.lirawebrtc.REMOTE_AUDIO_STATE"
        const val ACTION_REMOTE_RTP_STATS = "net.cyralin.lirawebrtc.REMOTE_RTP_STATS"
        const val ACTION_REQUEST_CALL_STATE = "net.cyralin.lirawebrtc.REQUEST_CALL_STATE"
        const val ACTION_SDP_ESTABLISHED = "net.cyralin.lirawebrtc.SDP_ESTABLISHED"
        const val ACTION_SEND_MESSAGE = "net.cyralin.lirawebrtc.SEND_MESSAGE"
        const val ACTION_SEND_NEW_MESSAGE = "net.cyralin.lirawebrtc.SEND_NEW_MESSAGE"
        const val ACTION_SEND_SDP_OFFER = "net.cyralin.lirawebrtc.SEND_SDP_OFFER"
        const val ACTION_SILENCE_RINGTONE = "net.cyralin.lirawebrtc.SILENCE_RINGTONE"
        const val ACTION_SPEAKER_OFF = "net.cyralin.lirawebrtc.SPEAKER_OFF"
        const val ACTION_SPEAKER_ON = "net.cyralin.lirawebrtc.SPEAKER_ON"
        const val ACTION_STATUS_DND = "net.cyralin.lirawebrtc.STATUS_DND"
        const val ACTION_STATUS_READY = "net.cyralin.lirawebrtc.STATUS_READY"
        const val ACTION_TOKEN_INVALID = "net.cyralin.lirawebrtc.TOKEN_INVALID"
        const val ACTION_UNHOLD_CALL = "net.cyralin.lirawebrtc.UNHOLD_CALL"
        const val ACTION_UNREAD_SERVER_MISSED_CHANGED = "net.cyralin.lirawebrtc.UNREAD_SERVER_MISSED_CHANGED"
        const val ACTION_UPDATE_FCM_TOKEN = "net.cyralin.lirawebrtc.UPDATE_FCM_TOKEN"
        const val EXTRA_FROM_TELECOM = "from_telecom"
        private const val INVALID_TOKEN_CHANNEL_ID = "invalid_token_v1"
        private const val INVALID_TOKEN_NOTIFICATION_ID = 5001
        const val MESSAGE_NOTIFICATION_ID = 3001
        const val MISSED_CALL_NOTIFICATION_ID = 4001
        const val PREF_UNREAD_SERVER_MISSED_COUNT = "unread_server_missed_count"
    }

    private var hasAudioFocus = false
    internal lateinit var audioManager: AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null
    private var vibrator: Vibrator? = null
    private var ringtonePlayer: MediaPlayer? = null
    private var lastAudioFocusChange = 0
    private var lastAudioFocusRequestResult = -1
    private var lastEndedToneTime = 0L
    private var lastLevel = 0

    private var remoteRtpPackets = "0"
    private var remoteRtpBytes = "0"
    private var remoteRtpLost = "0"
    private var remoteAudioState = "unknown"
    private var currentCallNumber = ""
    private var currentCallName = ""

    private var serviceStopping = false
    private var wakeLock: PowerManager.WakeLock? = null

    internal lateinit var callsManager: CallsManager
    internal var telecomCallScope: CallControlScope? = null
    internal var telecomCurrentEndpoint: CallEndpointCompat? = null
    internal var telecomAvailableEndpoints: List<CallEndpointCompat> = emptyList()
    private var telecomEndpointsJob: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the other telecom coroutines.
     * Main.immediate runs at once, without a redispatch, when already on the main thread.
     */
    private val telecomCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal var telecomCallAnswered = false
    internal var telecomAutoHoldLine1 = false
    internal var telecomResumePending = false
    internal var manualHoldLine1 = false

    private lateinit var client: OkHttpClient
    private var webSocket: WebSocket? = null
    private var webSocketSeq = 0

    private var token = ""
    private var myUserId = ""
    private var fcmToken = ""

    private var tokenRejected = false
    private val primaryWebSocketUrl = "wss://primary.example/"
    private val fallbackWebSocketUrl = "wss://fallback.example/"
    private var primaryConnectFailures = 0
    private val primaryConnectFailureLimit = 3
    private var currentUrl = primaryWebSocketUrl
    private var reconnectDelay = 1000L
    private var reconnectGeneration = 0
    private var connectionIsConnected = false

    private var sdpEstablished = false

    private val notificationChannelId = "lira_signaling"
    private val messageNotificationChannelId = "incoming_messages_v3_manual"
    private val notificationId = 1001

    private val callNotificationChannelId = "incoming_calls_v2"
    private val callNotificationId = 2001

    private val missedCallNotificationChannelId = "missed_calls_v1"
    private val serverMissedCallNotificationChannelId = "server_missed_calls_v2"

    private var currentNetwork: Network? = null

    private var networkCallbackInitialized = false

    private lateinit var connectivityManager: ConnectivityManager

    /**
     * Insertion order is kept and a line can appear only once. The same holds for outgoingLines
     * and acceptedLines.
     */
    internal val activeLines = linkedSetOf<String>()

    private val outgoingLines = linkedSetOf<String>()

    internal val acceptedLines = linkedSetOf<String>()

    private var currentCallHistoryId = ""

    private var currentIncomingHistoryId = ""

    private var redirectedCallHistoryId = ""

    private var currentLine2HistoryId = ""

    private var pendingHangup = false

    private var pendingHangupLine = "1"

    private var currentCallDirection = ""

    private var talkingStartedAtElapsed = 0L

    // Websocket watchdog state
    private var lastWebSocketRxTime: Long = System.currentTimeMillis()

    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)

                Log.i("LiraWebRTC", "Network available: $network")

                // The first onAvailable only records the network and does not reconnect. The
                // socket opened at startup is already using it.
                if (!networkCallbackInitialized) {
                    networkCallbackInitialized = true
                    currentNetwork = network

                    Log.i("LiraWebRTC", "Initial network: $network")

                    return
                }

                // A repeat callback for the network already held is ignored, so it causes no
                // needless reconnect.
                if (currentNetwork == network) {
                    return
                }

                val oldNetwork = currentNetwork

                currentNetwork = network

                Log.i("LiraWebRTC", "Default network changed: $oldNetwork -> $network")

                reconnectWebSocketAfterNetworkChange()
            }

            override fun onLost(network: Network) {
                super.onLost(network)

                Log.i("LiraWebRTC", "Network lost: $network")

                // Only losing the tracked network clears it and reports disconnected. Losing some
                // other network leaves the state alone.
                if (currentNetwork == network) {
                    currentNetwork = null
                    sendConnectionState(false)
                }
            }
        }

    private val webSocketWatchdogHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Runs on the main looper every 5 s. If a socket exists and nothing has arrived for over 40 s,
     * it drops and reopens the socket on currentUrl.
     */
    private val webSocketWatchdog = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            if (webSocket != null && now - lastWebSocketRxTime > 40_000L) {
                Log.w("LiraWebRTC", "WebSocket watchdog: no RX for ${now - lastWebSocketRxTime} ms, reconnecting")
                try { webSocket?.cancel() } catch (_: Exception) {}
                webSocket = null
                connectWebSocket(currentUrl)
                // Resetting the receive time gives the new socket a full 40 s before the next
                // check, so it is not cancelled again 5 s later.
                lastWebSocketRxTime = System.currentTimeMillis()
            }
            // Reschedules itself whether or not it reconnected, so one post keeps it running until
            // its callbacks are removed.
            webSocketWatchdogHandler.postDelayed(this, 5000)
        }
    }

    private fun localizedMissedText(resId: Int): String {
        val prefs = getSharedPreferences("lira_settings", Context.MODE_PRIVATE)
        // Any stored value other than "en", or none at all, falls back to "uk".
        val lang = if (prefs.getString("language", "uk") == "en") "en" else "uk"
        val config = android.content.res.Configuration(resources.configuration)
        config.setLocale(java.util.Locale.forLanguageTag(lang))
        return createConfigurationContext(config).getString(resId)
    }

    private fun showMissedCallNotification(number: String, contactName: String, rejectedDuringCall: Boolean = false) {
        val channelId = if (rejectedDuringCall) serverMissedCallNotificationChannelId else missedCallNotificationChannelId

        val channel = if (rejectedDuringCall) {
            NotificationChannel(
                channelId,
                localizedMissedText(R.string.lira_busy_missed_channel),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = localizedMissedText(R.string.lira_busy_missed_channel_description)
                setSound(
                    android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION),
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                enableVibration(false)
            }
        } else {
            NotificationChannel(
                channelId,
                localizedMissedText(R.string.lira_missed_channel),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = localizedMissedText(R.string.lira_missed_channel_description)
            }
        }

        val manager = getSystemService(NotificationManager::class.java)
        // Recreating an existing channel only updates its name and description. Sound, vibration
        // and importance keep the values from when the channel was first created.
        manager.createNotificationChannel(channel)

        val intent = Intent(this, HistoryActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // missed-call notification.
        val pendingIntent = PendingIntent.getActivity(
            this,
            MISSED_CALL_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = if (rejectedDuringCall) {
            localizedMissedText(R.string.lira_busy_missed_title)
        } else {
            localizedMissedText(R.string.lira_missed_title)
        }
        // A blank or whitespace-only contact name falls back to the raw number.
        val textValue = contactName.trim().ifEmpty { number }
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(textValue)
            .setPriority(if (rejectedDuringCall) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Without POST_NOTIFICATIONS on Android 13+, the notification is built but dropped
        // silently, and nothing is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            )

            if (permission != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

        // A fixed ID means each missed call replaces the previous notification rather than
        // stacking.
        NotificationManagerCompat
            .from(this)
            .notify(MISSED_CALL_NOTIFICATION_ID, notification)

        Log.i("LiraWebRTC", "Missed call notification posted: number=$number name='$contactName' channel=$channelId rejectedDuringCall=$rejectedDuringCall")
    }


    private fun enableCallMicrophoneForeground() {
        try {
            // Android 14+ also declares special use. Android 11–13 declare microphone only. Older
            // versions pass 0, as they have no per-type declaration.
            val type =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else {
                    0
                }

            // Also refreshes the ongoing service notification under notificationId.
            ServiceCompat.startForeground(
                this,
                notificationId,
                createNotification(),
                type
            )

            Log.i("LiraWebRTC", "FGS microphone enabled: SDK=${Build.VERSION.SDK_INT} types=$type")
        } catch (error: Exception) {
            Log.e("LiraWebRTC", "Cannot enable FGS microphone", error)
        }
    }

    private fun showIncomingMessageNotification(
        messageId: Long,
        from: String,
        contactName: String,
        text: String
    ) {
        val soundUri = android.media.RingtoneManager.getDefaultUri(
            android.media.RingtoneManager.TYPE_NOTIFICATION
        )

        val soundAttributes = android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // The channel stays silent; the alert is played by playIncomingMessageAlert().
        val channel = NotificationChannel(
            messageNotificationChannelId,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming messages"
            setSound(null, null)
            enableVibration(false)
        }

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)

        // Reads the channel back so the log shows the settings in effect, which can differ from
        // the ones requested above.
        val createdChannel = manager.getNotificationChannel(messageNotificationChannelId)

        Log.i(
            "LiraWebRTC",
            "Message channel: importance=${createdChannel?.importance} sound=${createdChannel?.sound} vibrate=${createdChannel?.shouldVibrate()}"
        )

        val intent = Intent(this, MessagesActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("phone_number", from)
            putExtra("message_id", messageId)
        }

        // The request code and notification ID are shared, so the newest message's phone_number
        // and message_id overwrite those of any earlier message.
        val pendingIntent = PendingIntent.getActivity(
            this,
            MESSAGE_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Falls back to the sender when the contact name is blank.
        val title = contactName.trim().ifEmpty { from }

        val notification = NotificationCompat.Builder(this, messageNotificationChannelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            )

            // Returns before the alert, so when permission is missing no sound plays either.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                Log.w("LiraWebRTC", "Cannot show message notification: POST_NOTIFICATIONS not granted")
                return
            }
        }

        val notificationManager = NotificationManagerCompat.from(this)

        Log.i(
            "LiraWebRTC",
            "Notifications enabled=${notificationManager.areNotificationsEnabled()}"
        )

        notificationManager.notify(MESSAGE_NOTIFICATION_ID, notification)
        // Plays only after notify, because the channel itself never makes a sound.
        playIncomingMessageAlert()

        Log.i("LiraWebRTC", "Incoming message notification posted: id=$messageId from=$from")
    }

    /**
     * Keeps digits only, so "+380 (44) 123-45-67" becomes "380441234567". A string with no digits
     * gives "". isDigit also accepts non-ASCII Unicode digits.
     */
    private fun normalizePhoneNumber(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return digits
    }

}
