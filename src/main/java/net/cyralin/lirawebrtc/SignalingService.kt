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
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.ContactsContract
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import java.io.File
import java.util.Date
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The service is started, never bound (onBind returns null). onCreate does all setup and connects
 * at once when a token is stored. Every onStartCommand returns START_STICKY, so the system may
 * recreate the service with a null intent; that intent falls to the branch that rebroadcasts the
 * connection state.
 */
class SignalingService : Service() {

    /**
     * Each ACTION_* value equals a literal string used by onStartCommand and the broadcasts. The
     * when branches match on those literals, not on these constants, so a renamed action must be
     * changed in both places. The CONFERENCE_ON and CONFERENCE_OFF values carry an extra ACTION_
     * prefix, and the same prefixed literal appears in onStartCommand.
     */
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
        /**
         * Boolean extra read by ACCEPT_CALL, REJECT_CALL, HANGUP_CALL, HOLD_CALL and UNHOLD_CALL.
         * When it is true the request came from Telecom, so those handlers do not call back into
         * Telecom, and a hold is recorded as automatic rather than manual.
         */
        const val EXTRA_FROM_TELECOM = "from_telecom"
        /**
         * Used both by showInvalidTokenNotification and by the RELOAD_TOKEN branch, which cancels
         * the same id once a different token is loaded.
         */
        private const val INVALID_TOKEN_CHANNEL_ID = "invalid_token_v1"
        private const val INVALID_TOKEN_NOTIFICATION_ID = 5001
        /**
         * Fixed ids: a new message or missed-call notification replaces the previous one of its
         * kind instead of stacking.
         */
        const val MESSAGE_NOTIFICATION_ID = 3001
        const val MISSED_CALL_NOTIFICATION_ID = 4001
        /**
         * Preference key in lira_settings that the server "missed" handler increments; the handler
         * repeats the literal rather than using this constant.
         */
        const val PREF_UNREAD_SERVER_MISSED_COUNT = "unread_server_missed_count"
        /**
         * TAG and LOG_TAG hold the same value. The WebSocket code logs with LOG_TAG, the lifecycle
         * methods with TAG, and most other logs repeat the literal.
         */
        private const val TAG = "LiraWebRTC"
        private const val LOG_TAG = "LiraWebRTC"
        /**
         * First backoff step. scheduleReconnect doubles the delay after each scheduled retry up to
         * 30 s, and onOpen or a switch to the fallback URL resets it, so the retries wait 1, 2, 4,
         * 8, 16, 30, 30 s and so on.
         */
        private const val INITIAL_RECONNECT_DELAY_MS = 1_000L
    }

    /**
     * Guard flag for requestCallAudioFocus and abandonCallAudioFocus. It becomes true after a
     * granted request or an AUDIOFOCUS_GAIN callback, and false after any other focus change, an
     * abandon, or the reset done by MAKE_CALL and invited.
     */
    private var hasAudioFocus = false
    /**
     * Set in onCreate before anything else uses it; internal, so it is reachable outside this
     * class.
     */
    internal lateinit var audioManager: AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null
    private var vibrator: Vibrator? = null
    /**
     * Non-null only while a ringtone is set up or playing. Both stop paths null the field before
     * releasing the player, so the isPlaying check in startRinging never touches a released
     * player.
     */
    private var ringtonePlayer: MediaPlayer? = null
    /**
     * Kept only for writeAudioDiagnostic; -1 means no focus request has been made since the last
     * call reset.
     */
    private var lastAudioFocusChange = 0
    private var lastAudioFocusRequestResult = -1
    /**
     * Wall-clock time of the last ended tone; playEndedTone uses it to drop a second tone within 1
     * s.
     */
    private var lastEndedToneTime = 0L
    /**
     * Loaded from the last_level preference in onCreate, replaced by the server's write message,
     * and sent back in every connect payload from onOpen.
     */
    private var lastLevel = 0

    /**
     * Strings exactly as REMOTE_RTP_STATS and REMOTE_AUDIO_STATE deliver them. They are reset to
     * "0" or "unknown" at each new call and only read by writeAudioDiagnostic.
     */
    private var remoteRtpPackets = "0"
    private var remoteRtpBytes = "0"
    private var remoteRtpLost = "0"
    private var remoteAudioState = "unknown"
    private var currentCallNumber = ""
    private var currentCallName = ""

    /**
     * Set by EXIT_APP and onDestroy. Once true, socket close and failure callbacks, network
     * changes and scheduleReconnect no longer reconnect.
     */
    private var serviceStopping = false
    /**
     * Partial wake lock created once and held from onCreate until onDestroy, so the CPU keeps
     * running for the socket while the screen is off.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Created and registered with Telecom in onCreate; internal, so it is reachable outside this
     * class.
     */
    internal lateinit var callsManager: CallsManager
    /**
     * Control scope of the live Core-Telecom call, or null when there is none.
     * addIncomingTelecomCall and addOutgoingTelecomCall refuse a second call while it is set.
     * clearTelecomCallState, handleUnexpectedDisconnect and the byed handler set it back to null.
     */
    internal var telecomCallScope: CallControlScope? = null
    internal var telecomCurrentEndpoint: CallEndpointCompat? = null
    internal var telecomAvailableEndpoints: List<CallEndpointCompat> = emptyList()
    /**
     * The endpoint observer started by startTelecomEndpointObserver. A restart replaces it, and
     * clearTelecomCallState cancels it.
     */
    private var telecomEndpointsJob: Job? = null
    /**
     * Main-thread scope for Telecom work and diagnostic writes. SupervisorJob keeps one failed
     * child from cancelling the others, and onDestroy cancels the whole scope. Main.immediate runs
     * a launch at once when the caller is already on the main thread, instead of posting it.
     */
    private val telecomCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * False for a new incoming call until it is answered, true from the start for outgoing calls;
     * clearTelecomCallState resets it.
     */
    internal var telecomCallAnswered = false
    internal var telecomAutoHoldLine1 = false
    internal var telecomResumePending = false
    internal var manualHoldLine1 = false

    private lateinit var client: OkHttpClient
    /**
     * The current socket, or null. It is cleared on token rejection, token change, exit and
     * watchdog restarts, but left in place after onFailure or onClosed; OkHttp's send then returns
     * false instead of throwing.
     */
    private var webSocket: WebSocket? = null
    /**
     * Counter used only to label log lines as WS[n], one per connectWebSocket call.
     */
    private var webSocketSeq = 0

    /**
     * Sent as the password in the connect payload. An empty token means no connection is
     * attempted.
     */
    private var token = ""
    /**
     * Set by the myuser_id message. user_online messages are forwarded only when they carry this
     * id, and SEND_NEW_MESSAGE stores it as the sender of outgoing messages.
     */
    private var myUserId = ""
    /**
     * Loaded in onCreate and on UPDATE_FCM_TOKEN; sent in every connect payload, and also at once
     * when it changes while connected.
     */
    private var fcmToken = ""

    /**
     * Set when the server sends user_reset with reset=1. connectWebSocket refuses to connect until
     * RELOAD_TOKEN loads a different token and clears it.
     */
    private var tokenRejected = false
    // Defaults; primary_ws_url and fallback_ws_url in lira_settings override them in onCreate.
    private var primaryWebSocketUrl = "wss://primary.example/"
    private var fallbackWebSocketUrl = "wss://fallback.example/"
    /**
     * Failures of the primary URL since its last successful open or token change. At the limit of
     * 3, onFailure switches currentUrl to the fallback URL. The counter is not lowered at that
     * switch, and failures against other URLs are not counted.
     */
    private var primaryConnectFailures = 0
    private val primaryConnectFailureLimit = 3
    /**
     * Target for reconnects by the watchdog, network changes and scheduleReconnect;
     * connectWebSocket overwrites it with whatever URL it is given.
     */
    private var currentUrl = primaryWebSocketUrl
    private var reconnectDelay = INITIAL_RECONNECT_DELAY_MS
    /**
     * Raised by every connectWebSocket call, by watchdog restarts, network reconnects and token
     * rejection. A socket callback or delayed reconnect that captured an older value ignores
     * itself, so only the newest socket can trigger disconnect handling and a retry.
     */
    private var reconnectGeneration = 0
    /**
     * The last value passed to sendConnectionState. UPDATE_FCM_TOKEN reads it, and an intent
     * without action re-sends it.
     */
    private var connectionIsConnected = false

    /**
     * Set by SDP_ESTABLISHED. Cleared when a new outgoing call starts or the last line ends.
     * HANGUP_CALL sends bye at once only while it is true.
     */
    private var sdpEstablished = false

    private val notificationChannelId = "lira_signaling"
    private val messageNotificationChannelId = "incoming_messages_v3_manual"
    /**
     * Id of the foreground notification. Every startForeground call reuses it, so each call
     * replaces the same notification instead of adding one.
     */
    private val notificationId = 1001

    private val callNotificationChannelId = "incoming_calls_v2"
    private val callNotificationId = 2001

    private val missedCallNotificationChannelId = "missed_calls_v1"
    private val serverMissedCallNotificationChannelId = "server_missed_calls_v2"

    private var currentNetwork: Network? = null

    private var networkCallbackInitialized = false

    private lateinit var connectivityManager: ConnectivityManager

    /**
     * Line ids ("1", "2") with a call in any state. Linked sets keep insertion order, which is the
     * order the logs print. An empty activeLines is the condition for closing WebRTC and dropping
     * the microphone service type.
     */
    internal val activeLines = linkedSetOf<String>()

    /**
     * Lines this device dialled; an "accepted" message plays the accept tone only for these.
     */
    private val outgoingLines = linkedSetOf<String>()

    internal val acceptedLines = linkedSetOf<String>()

    private var currentCallHistoryId = ""

    private var currentIncomingHistoryId = ""

    private var redirectedCallHistoryId = ""

    private var currentLine2HistoryId = ""

    /**
     * Marks a HANGUP_CALL that arrived before SDP was established. SDP_ESTABLISHED completes it on
     * pendingHangupLine, and hangupLine clears the flag.
     */
    private var pendingHangup = false

    private var pendingHangupLine = "1"

    /**
     * "outgoing", "incoming" or empty. change_phone_number creates a redirected history entry only
     * for "outgoing".
     */
    private var currentCallDirection = ""

    private var talkingStartedAtElapsed = 0L

    // Websocket watchdog state
    private var lastWebSocketRxTime: Long = System.currentTimeMillis()

    /**
     * Registered as the default-network callback at the end of onCreate. The first onAvailable
     * only records the network, because onCreate has already started a connection; a later
     * onAvailable for a different network reconnects. Losing the recorded network only reports
     * disconnected and clears currentNetwork, so the next onAvailable, even for the same network,
     * counts as a change and reconnects.
     */
    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)

                Log.i("LiraWebRTC", "Network available: $network")

                if (!networkCallbackInitialized) {
                    networkCallbackInitialized = true
                    currentNetwork = network

                    Log.i("LiraWebRTC", "Initial network: $network")

                    return
                }

                // A repeated onAvailable for the network already recorded changes nothing.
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

                // onLost for any network other than the recorded default is ignored.
                if (currentNetwork == network) {
                    currentNetwork = null
                    sendConnectionState(false)
                }
            }
        }

    private val webSocketWatchdogHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Runs every 5 s on the main looper, from onCreate until onDestroy removes it. When a socket
     * exists and nothing arrived for over 40 s, it restarts the connection on currentUrl. Example:
     * last receive at 100 000 ms and a check at 145 000 ms gives 45 000 > 40 000, so it
     * reconnects. A failed socket stays in the field, so the watchdog also retries it, and its
     * generation bump voids any reconnect scheduleReconnect has queued.
     */
    private val webSocketWatchdog = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            if (webSocket != null && now - lastWebSocketRxTime > 40_000L) {
                Log.w("LiraWebRTC", "WebSocket watchdog: no RX for ${now - lastWebSocketRxTime} ms, reconnecting")
                // Raised before the cancel, so the old socket's failure already counts as old.
                reconnectGeneration++
                try { webSocket?.cancel() } catch (_: Exception) {}
                webSocket = null
                connectWebSocket(currentUrl)
                // Reset after the connect, so the next check gives the new socket another 40 s
                // instead of firing again 5 s later.
                lastWebSocketRxTime = System.currentTimeMillis()
            }
            // Re-posts itself on each run, whether or not it reconnected.
            webSocketWatchdogHandler.postDelayed(this, 5000)
        }
    }

    /**
     * Resolves a string in the language stored under "language" in lira_settings, independent of
     * the device locale. Only "en" selects English; any other value, or none, selects "uk". A
     * configuration context is built on every call.
     */
    private fun localizedMissedText(resId: Int): String {
        val prefs = getSharedPreferences("lira_settings", Context.MODE_PRIVATE)
        val lang = if (prefs.getString("language", "uk") == "en") "en" else "uk"
        val config = android.content.res.Configuration(resources.configuration)
        config.setLocale(java.util.Locale.forLanguageTag(lang))
        return createConfigurationContext(config).getString(resId)
    }

    /**
     * Posts a missed-call notification that opens HistoryActivity. rejectedDuringCall selects a
     * separate high-importance channel with the default notification sound and no vibration;
     * otherwise a default-importance channel is used. Both kinds share
     * MISSED_CALL_NOTIFICATION_ID, so the newest missed call replaces the previous one. byed calls
     * it for an unanswered incoming call, and the server missed handler calls it with
     * rejectedDuringCall = true.
     */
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
        // Creating a channel that already exists only updates its name and description; sound,
        // vibration and importance keep their first values, so changing those requires a new
        // channel id.
        manager.createNotificationChannel(channel)

        val intent = Intent(this, HistoryActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // The request code equals the notification id, and FLAG_UPDATE_CURRENT reuses one
        // PendingIntent. From Android 12 on, a mutability flag such as FLAG_IMMUTABLE is required.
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
        // A blank name falls back to the number, so a name of "  " shows the number instead.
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

        // On Android 13 and later the method returns quietly without POST_NOTIFICATIONS; the
        // channel above has already been created either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            )

            if (permission != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

        NotificationManagerCompat
            .from(this)
            .notify(MISSED_CALL_NOTIFICATION_ID, notification)

        Log.i("LiraWebRTC", "Missed call notification posted: number=$number name='$contactName' channel=$channelId rejectedDuringCall=$rejectedDuringCall")
    }


    /**
     * Re-enters the foreground with the microphone type once a call starts, from ACCEPT_CALL and
     * after a MAKE_CALL invite was sent. Android 14+ adds microphone to special use, Android 11 to
     * 13 uses microphone alone, and older versions pass 0. sendStopWebRtc later drops the
     * microphone type again. A failed startForeground is only logged, and the call goes on.
     */
    private fun enableCallMicrophoneForeground() {
        try {
            val type =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else {
                    0
                }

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

    /**
     * Posts the notification for an incoming text, which opens MessagesActivity with phone_number
     * and message_id extras, then plays the sound and vibration itself. Without POST_NOTIFICATIONS
     * on Android 13+ it returns before either, so no alert plays.
     */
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

        // The request code equals the notification id, so a newer message's PendingIntent replaces
        // the older one and carries the newer extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            MESSAGE_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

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
        // The alert follows the post, so it plays only when a notification was actually posted;
        // playIncomingMessageAlert stays silent during calls.
        playIncomingMessageAlert()

        Log.i("LiraWebRTC", "Incoming message notification posted: id=$messageId from=$from")
    }

    /**
     * Keeps only digits: "+1 (555) 010-0000" becomes "15550100000".
     */
    private fun normalizePhoneNumber(raw: String): String {
        return raw.filter { it.isDigit() }
    }

    // Compares digits only; numbers with at least 10 digits match on their last 10.
    private fun phoneNumbersMatch(number1: String, number2: String): Boolean {
        val digits1 = number1.filter(Char::isDigit)
        val digits2 = number2.filter(Char::isDigit)

        // Example: "+1 555 010 0000" and "5550100000" have 11 and 10 digits; both end in
        // "5550100000", so they match. "123" and "0123" are shorter than 10 digits and differ, so
        // they do not match.
        return if (digits1.length >= 10 && digits2.length >= 10) {
            digits1.takeLast(10) == digits2.takeLast(10)
        } else {
            digits1 == digits2
        }
    }

    /**
     * Looks up a display name for a number in three steps and returns the first non-blank hit: the
     * app's favorites via phoneNumbersMatch, then the system PhoneLookup, then a scan of all
     * contact phone rows compared by phoneNumbersMatch. Both contact steps run only with
     * READ_CONTACTS; each step's exceptions are logged and the next step runs. Returns "" when
     * nothing matches. The queries run on the caller's thread.
     */
    private fun findOutgoingContactName(number: String): String {
        try {
            val favorite = FavoriteStorage(applicationContext)
                .getAll()
                .firstOrNull { favorite ->
                    phoneNumbersMatch(favorite.number, number)
                }

            if (favorite != null && favorite.name.isNotBlank()) {
                Log.i("LiraWebRTC", "Outgoing contact found in favorites: number=$number name='${favorite.name}'")
                return favorite.name.trim()
            }
        } catch (error: Exception) {
            Log.e("LiraWebRTC", "Favorite lookup failed: ${error.message}")
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            try {
                // The encoded number becomes the filter path segment, and only the first row's
                // DISPLAY_NAME is considered.
                val uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number),
                )

                val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)

                val cursor = contentResolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    null,
                )

                cursor?.use { phoneCursor ->
                    if (phoneCursor.moveToFirst()) {
                        val nameColumn = phoneCursor.getColumnIndex(
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                        )

                        if (nameColumn >= 0) {
                            val contactName = phoneCursor.getString(nameColumn)?.trim().orEmpty()

                            if (contactName.isNotEmpty()) {
                                Log.i("LiraWebRTC", "Outgoing contact found in phone contacts: number=$number name='$contactName'")
                                return contactName
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                Log.e("LiraWebRTC", "Phone contact lookup failed: ${error.message}", error)
            }
        }

        // Reads every phone row and stops at the first match with a non-blank name, so its cost
        // grows with the number of contacts.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            try {
                val phoneCursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ),
                    null,
                    null,
                    null,
                )

                phoneCursor?.use { cursor ->
                    val numberColumn = cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                    )

                    val nameColumn = cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    )

                    // getColumnIndex returns -1 for a missing column, and then the loop never
                    // runs.
                    while (numberColumn >= 0 && nameColumn >= 0 && cursor.moveToNext()) {
                        val contactNumber = cursor.getString(numberColumn)

                        if (contactNumber != null && phoneNumbersMatch(contactNumber, number)) {
                            val contactName = cursor.getString(nameColumn)?.trim().orEmpty()

                            if (contactName.isNotEmpty()) {
                                Log.i("LiraWebRTC", "Outgoing contact found by last 10 digits: number=$number contactNumber=$contactNumber name='$contactName'")
                                return contactName
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                Log.e("LiraWebRTC", "Contact last-10 lookup failed: ${error.message}", error)
            }
        }

        Log.i("LiraWebRTC", "Outgoing contact name not found: number=$number")
        return ""
    }

    private fun resetTelecomHoldTracking() {
        telecomAutoHoldLine1 = false
        manualHoldLine1 = false
        telecomResumePending = false
    }

    private fun resumeAfterCellularCallIfNeeded() {
        if (!telecomAutoHoldLine1) {
            return
        }

        if (manualHoldLine1 || telecomResumePending) {
            return
        }

        if (!activeLines.contains("1")) {
            return
        }

        if (!acceptedLines.contains("1")) {
            return
        }

        val callScope = telecomCallScope ?: run {
            Log.w("LiraWebRTC", "Telecom auto-resume skipped: no call scope")
            return
        }

        // Set before the launch, so a second REQUEST_CALL_STATE that arrives while the coroutine
        // runs returns early.
        telecomResumePending = true
        Log.i("LiraWebRTC", "Telecom auto-resume: requesting setActive")

        telecomCoroutineScope.launch {
            resumeAfterCellularCall(callScope, this@SignalingService)
        }
    }

    /**
     * Drops all Telecom state for a call: cancels the endpoint observer, empties the endpoint
     * list, forgets the scope and the answered flag, and clears hold tracking.
     */
    internal fun clearTelecomCallState(
        reason: String,
        scope: CallControlScope? = null,
    ) {
        // Identity check: cleanup from a scope that is no longer current is ignored, so a finished
        // call cannot wipe the state of the call that replaced it. Without scope, cleanup
        // always runs.
        if (scope != null && telecomCallScope !== scope) {
            Log.i("LiraWebRTC", "Ignoring stale Telecom cleanup: $reason")
            return
        }

        Log.i("LiraWebRTC", "Clearing Telecom call state: $reason")

        telecomEndpointsJob?.cancel()
        telecomEndpointsJob = null

        telecomAvailableEndpoints = emptyList()
        telecomCurrentEndpoint = null
        telecomCallScope = null
        telecomCallAnswered = false

        resetTelecomHoldTracking()
    }

    /**
     * Moves call audio off the speaker. With a Telecom call it picks an endpoint from
     * telecomAvailableEndpoints and hands it to the Telecom helper. Without one it falls back to
     * AudioManager: MODE_IN_COMMUNICATION, then on Android 12+ a private communication device, or
     * on older versions speakerphone off.
     */
    private fun setTelecomPrivateAudio() {
        val callScope = telecomCallScope

        if (callScope == null) {
            Log.w("LiraWebRTC", "No active Telecom call, using AudioManager private fallback")

            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices

                for (device in devices) {
                    Log.i("LiraWebRTC", "Private fallback device: type=${device.type} name=${device.productName}")
                }

                // Preference order: Bluetooth SCO, BLE headset, wired headset, USB headset, then
                // the earpiece; the built-in speaker is never chosen here.
                val privateDevice =
                    devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                        ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                        ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }
                        ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
                        ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }

                if (privateDevice != null) {
                    val result = audioManager.setCommunicationDevice(privateDevice)
                    Log.i(
                        "LiraWebRTC",
                        "AudioManager private fallback: type=${privateDevice.type} name=${privateDevice.productName} result=$result currentType=${audioManager.communicationDevice?.type} currentName=${audioManager.communicationDevice?.productName}",
                    )
                } else {
                    Log.w("LiraWebRTC", "AudioManager private fallback: no private device found")
                }
            } else {
                // Before Android 12 only the speakerphone switch exists; turning it off leaves the
                // choice among the remaining outputs to the system.
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false

                Log.i("LiraWebRTC", "Legacy private fallback: speakerphoneOn=${audioManager.isSpeakerphoneOn}")
            }

            return
        }

        for (endpoint in telecomAvailableEndpoints) {
            Log.i("LiraWebRTC", "Telecom cached private endpoint: type=${endpoint.type} name=${endpoint.name}")
        }

        // Telecom order: Bluetooth, wired headset, earpiece; the speaker is never picked. If no
        // such endpoint is in the list, the request is dropped without the AudioManager fallback.
        val targetEndpoint =
            telecomAvailableEndpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_BLUETOOTH }
                ?: telecomAvailableEndpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_WIRED_HEADSET }
                ?: telecomAvailableEndpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_EARPIECE }

        if (targetEndpoint == null) {
            Log.w("LiraWebRTC", "Telecom private endpoint not found in cache")
            return
        }

        telecomCoroutineScope.launch {
            setTelecomPrivateAudio(callScope, targetEndpoint, this@SignalingService)
        }
    }

    /**
     * Replaces any running observer with one for this call scope and keeps its Job, so
     * clearTelecomCallState can stop it.
     */
    internal fun startTelecomEndpointObserver(callScope: CallControlScope) {
        telecomEndpointsJob?.cancel()

        // Launched outside the call's scope: addCall does not return while a child of that scope
        // still collects the endpoint flows. clearTelecomCallState cancels it when the call ends.
        telecomEndpointsJob = telecomCoroutineScope.launch {
            startTelecomEndpointObserver(callScope, this@SignalingService)
        }
    }

    /**
     * Switches Telecom audio to the speaker endpoint found in telecomAvailableEndpoints. Unlike
     * setTelecomPrivateAudio it has no AudioManager fallback: without a Telecom call or a listed
     * speaker endpoint it only logs.
     */
    private fun setTelecomSpeaker() {
        val callScope = telecomCallScope

        if (callScope == null) {
            Log.w("LiraWebRTC", "Cannot switch Telecom to speaker: no active Telecom call")
            return
        }

        for (endpoint in telecomAvailableEndpoints) {
            Log.i("LiraWebRTC", "Telecom cached endpoint: type=${endpoint.type} name=${endpoint.name}")
        }

        val speakerEndpoint = telecomAvailableEndpoints
            .firstOrNull { it.type == CallEndpointCompat.TYPE_SPEAKER }

        if (speakerEndpoint == null) {
            Log.w("LiraWebRTC", "Telecom speaker endpoint not found in cache")
            return
        }

        telecomCoroutineScope.launch {
            setTelecomSpeaker(callScope, speakerEndpoint, this@SignalingService)
        }
    }

    /**
     * Registers an incoming call with Core-Telecom, named by the contact or, if the name is blank,
     * by the number. Only one Telecom call exists at a time: while a scope is set this returns,
     * and the new call gets no Telecom entry. The session runs in incomingTelecomCallSession on
     * telecomCoroutineScope; the address uses sip: up to Android 8.1 and tel: from Android 9.
     */
    private fun addIncomingTelecomCall(number: String, name: String) {
        if (telecomCallScope != null) {
            Log.w("LiraWebRTC", "Telecom call already exists")
            return
        }

        // Reset here; the ACCEPT_CALL branch sets it to true when the app UI answers.
        telecomCallAnswered = false

        val displayName = name.trim().ifEmpty { number }

        val address = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            Uri.parse("sip:$number")
        } else {
            Uri.parse("tel:$number")
        }

        val attributes = CallAttributesCompat(
            displayName,
            address,
            CallAttributesCompat.DIRECTION_INCOMING,
            CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
            CallAttributesCompat.SUPPORTS_SET_INACTIVE,
            null,
        )

        // A mutable holder the task fills in with the call's control scope.
        val addedScope = Ref.ObjectRef<CallControlScope?>()

        telecomCoroutineScope.launch {
            incomingTelecomCallSession(number, displayName, attributes, addedScope)
        }
    }


    /**
     * Handles a changed default network by restarting the connection at once on currentUrl,
     * without backoff, and reports disconnected in between. It is skipped once the service is
     * stopping. The receive time is reset so the watchdog gives the new connection its full 40 s.
     */
    private fun reconnectWebSocketAfterNetworkChange() {
        if (serviceStopping) {
            return
        }

        Log.i("LiraWebRTC", "Network changed, reconnecting WebSocket")
        // Raised before the cancel, so the old socket's failure already counts as old.
        reconnectGeneration++
        webSocket?.cancel()
        webSocket = null
        sendConnectionState(false)
        lastWebSocketRxTime = System.currentTimeMillis()
        connectWebSocket(currentUrl)
    }

    /**
     * Registers a dialled call with Core-Telecom; telecomCallAnswered starts true for it. The same
     * one-call rule applies as for incoming calls, and a blank name becomes null so the number is
     * shown. The session runs in the addOutgoingTelecomCall overload that takes the service and a
     * scope holder.
     */
    private fun addOutgoingTelecomCall(number: String, name: String) {
        if (telecomCallScope != null) {
            Log.w("LiraWebRTC", "Telecom call already exists")
            return
        }

        telecomCallAnswered = true
        val normalizedName = name.trim().ifBlank { null }
        val displayName = normalizedName ?: number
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

        val callScope = Ref.ObjectRef<CallControlScope?>()
        telecomCoroutineScope.launch {
            addOutgoingTelecomCall(number, this@SignalingService, attributes, callScope)
        }
    }

    /**
     * Plays the default notification sound once and a 250 ms vibration for a new text. It is
     * skipped while any line is active, so it never sounds over a call. Sound and vibration fail
     * independently; each failure is only logged.
     */
    private fun playIncomingMessageAlert() {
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

    /**
     * Picks the output for the ringtone player. It returns null when neither a headset nor a
     * built-in speaker is listed, and startRinging then sets no preferred device, leaving routing
     * to the system.
     */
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
        return speaker
    }

    private fun finishAllCalls(reason: String) {
        // Copies are taken only for the log line, before the sets are cleared below.
        val activeLinesCopy = activeLines.toSet()
        val outgoingLinesCopy = outgoingLines.toSet()

        Log.i(
            "LiraWebRTC",
            "finishAllCalls reason=$reason activeLines=$activeLinesCopy outgoingLines=$outgoingLinesCopy"
        )

        telecomCallScope?.let { scope ->
            telecomCoroutineScope.launch {
                scope.disconnectForFinishAllCalls(reason)
            }
        }

        finishLine2History()
        resetTelecomHoldTracking()

        activeLines.clear()
        outgoingLines.clear()
        acceptedLines.clear()

        val closeMessage = "{\"webrtc\":\"close\"}"
        val closeSent = webSocket?.send(closeMessage) ?: false
        Log.i("LiraWebRTC", "WebSocket TX webrtc close, result=$closeSent")

        abandonCallAudioFocus()

        val intent = Intent("net.cyralin.lirawebrtc.STOP_WEBRTC").apply {
            setPackage(packageName)
        }
        sendStopWebRtc(intent)

        cancelIncomingCallNotification()
        stopRinging()
        Log.i("LiraWebRTC", "All calls finished")
    }

    /**
     * Short beep on the music stream at volume 100, the ToneGenerator maximum, for 300 ms. The
     * generator is released on the main looper 500 ms later, after the tone has ended. Each call
     * creates its own generator.
     */
    private fun playAcceptedTone() {
        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 300)
        Handler(Looper.getMainLooper()).postDelayed({
            toneGenerator.release()
        }, 500)
    }

    /**
     * Plays a 400 ms NACK tone and releases the generator after 600 ms. Both a remote hangup and a
     * lost connection call it, so a second call within 1000 ms is dropped: byed at 10 000 ms
     * plays, a disconnect at 10 400 ms does not, and one at 11 100 ms would.
     */
    private fun playEndedTone() {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastEndedToneTime < 1000) {
            Log.i("LiraWebRTC", "Ended tone skipped: duplicate")
            return
        }
        lastEndedToneTime = currentTime

        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 400)
        Handler(Looper.getMainLooper()).postDelayed({
            toneGenerator.release()
        }, 600)
    }

    /**
     * Returns 0 when no level was ever saved.
     */
    private fun loadLastLevel(): Int {
        return getSharedPreferences("lira_settings", MODE_PRIVATE).getInt("last_level", 0)
    }

    /**
     * apply() writes asynchronously, but lastLevel changes at once, so the next connect payload
     * already carries the new level.
     */
    private fun saveLastLevel(level: Int) {
        getSharedPreferences("lira_settings", MODE_PRIVATE).edit().putInt("last_level", level).apply()
        lastLevel = level
        Log.i("LiraWebRTC", "last_level saved: $level")
    }

    /**
     * Trimmed; a missing value gives "", which then appears as an empty fcm_token in the connect
     * payload.
     */
    private fun loadFcmToken(): String {
        return getSharedPreferences("lira_settings", MODE_PRIVATE)
            .getString("fcm_token", "")
            ?.trim()
            .orEmpty()
    }

    /**
     * Missing or whitespace-only values become "", which onCreate and RELOAD_TOKEN treat as no
     * token and do not connect.
     */
    private fun loadToken(): String {
        return getSharedPreferences("lira_settings", MODE_PRIVATE)
            .getString("token", "")
            ?.trim()
            .orEmpty()
    }

    private fun requestCallAudioFocus() {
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
                hasAudioFocus = focusChange == AudioManager.AUDIOFOCUS_GAIN
                Log.i("LiraWebRTC", "Audio focus changed: $focusChange hasAudioFocus=$hasAudioFocus")
            }
            .build()

        // Without setAcceptsDelayedFocusGain the result is GRANTED or FAILED, and only GRANTED
        // sets the flag.
        val result = audioManager.requestAudioFocus(audioFocusRequest!!)
        lastAudioFocusRequestResult = result
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        Log.i("LiraWebRTC", "Audio focus requested: result=$result granted=$hasAudioFocus")
    }

    /**
     * Abandons the stored request and forgets it. While hasAudioFocus is false it only logs, so
     * every call-ending path can call it without checking first.
     */
    private fun abandonCallAudioFocus() {
        if (!hasAudioFocus) {
            Log.i("LiraWebRTC", "Audio focus already released")
            return
        }

        audioFocusRequest?.let { request ->
            audioManager.abandonAudioFocusRequest(request)
        }

        audioFocusRequest = null
        hasAudioFocus = false
        Log.i("LiraWebRTC", "Audio focus released")
    }

    /**
     * Sets the route for the incoming ringtone. On Android 12+ it picks a communication device:
     * Bluetooth SCO, BLE headset, wired headset, USB headset, else the built-in speaker. On older
     * versions it turns the speakerphone on unless some headset-like output is present.
     */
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

        audioManager.isSpeakerphoneOn = !headsetConnected
        Log.i("LiraWebRTC", "Incoming ringtone legacy route: headset=$headsetConnected")
    }

    /**
     * Starts the looping ringtone and a repeating vibration for an incoming call. It returns at
     * once while a ringtone is already playing, which also skips the vibration. The player uses
     * ringtone audio attributes, so the ring volume applies; it is prepared synchronously and, on
     * Android 9+, gets the preferred output from findIncomingRingtoneDevice. If setup throws, the
     * half-built player is released and vibration still starts.
     */
    private fun startRinging() {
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
                ringtonePlayer?.release()
            } catch (_: Exception) {
            }
            ringtonePlayer = null
        }

        try {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Vibrator::class.java)
            }

            // Waveform timings in ms: no delay, 700 on, 500 off, 700 on, 500 off. Repeat index 0
            // loops the pattern from the start until stopRinging cancels the vibrator.
            val pattern = longArrayOf(0, 700, 500, 700, 500)
            val vibrationEffect = VibrationEffect.createWaveform(pattern, 0)
            vibrator?.vibrate(vibrationEffect)
            Log.i("LiraWebRTC", "Incoming vibration started")
        } catch (error: Exception) {
            Log.e("LiraWebRTC", "Cannot start vibration: ${error.message}")
        }
    }

    /**
     * Mutes only the sound for SILENCE_RINGTONE; the vibrator keeps running until stopRinging
     * cancels it. The field is nulled before the release, so a later startRinging creates a fresh
     * player.
     */
    private fun stopRingtoneSound() {
        try {
            val player = ringtonePlayer
            ringtonePlayer = null

            if (player != null) {
                try {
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

    /**
     * Stops and releases the ringtone player and cancels the vibration. With nothing ringing it
     * only logs.
     */
    private fun stopRinging() {
        try {
            val player = ringtonePlayer
            ringtonePlayer = null

            if (player != null) {
                try {
                    if (player.isPlaying) {
                        player.stop()
                    }
                } catch (_: Exception) {
                }

                player.release()
            }

            vibrator?.cancel()
            vibrator = null

            Log.i("LiraWebRTC", "Incoming ringtone stopped")
        } catch (e: Exception) {
            Log.e("LiraWebRTC", "Cannot stop ringtone: ${e.message}")
        }
    }

    private fun sendCurrentCallState() {
        val intent =
            Intent("net.cyralin.lirawebrtc.CALL_STATE")
                .setPackage(packageName)
                .putExtra(
                    "line1_active",
                    activeLines.contains("1"),
                )
                .putExtra(
                    "line1_outgoing",
                    outgoingLines.contains("1"),
                )
                .putExtra(
                    "line1_accepted",
                    acceptedLines.contains("1"),
                )
                .putExtra(
                    "line2_active",
                    activeLines.contains("2"),
                )
                .putExtra(
                    "line2_accepted",
                    acceptedLines.contains("2"),
                )
                .putExtra(
                    "sdp_established",
                    sdpEstablished,
                )
                .putExtra(
                    "current_call_number",
                    currentCallNumber,
                )
                .putExtra(
                    "current_call_name",
                    currentCallName,
                )
                .putExtra(
                    "talking_started_at_elapsed",
                    talkingStartedAtElapsed,
                )

        sendBroadcast(intent)

        Log.i(
            "LiraWebRTC",
            "Current call state broadcast: " +
                "activeLines=$activeLines " +
                "outgoingLines=$outgoingLines " +
                "acceptedLines=$acceptedLines " +
                "sdpEstablished=$sdpEstablished " +
                "currentCallNumber=$currentCallNumber " +
                "currentCallName='$currentCallName' " +
                "talkingStartedAtElapsed=$talkingStartedAtElapsed",
        )
    }

    /**
     * Stores the flag and broadcasts it inside the package. It runs on open, close, failure, a
     * lost network, token changes and rejection, and for an intent without action.
     */
    private fun sendConnectionState(
        connected: Boolean,
    ) {
        connectionIsConnected = connected

        val intent =
            Intent("net.cyralin.lirawebrtc.CONNECTION_STATE")
                .setPackage(packageName)
                .putExtra(
                    "connected",
                    connected,
                )

        sendBroadcast(intent)

        Log.i(
            "LiraWebRTC",
            "Connection state broadcast: " +
                "connected=$connected",
        )
    }

    /**
     * Created non-reference-counted, so one release frees the lock no matter how often acquire
     * ran.
     */
    private fun initWakeLock() {
        if (wakeLock != null) {
            return
        }

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager

        wakeLock =
            powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "LiraWebRTC:SignalingWakeLock",
            ).apply {
                setReferenceCounted(false)
            }

        Log.i("LiraWebRTC", "WakeLock initialized")
    }

    /**
     * Acquired without a timeout; only onDestroy releases it.
     */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) {
            Log.i("LiraWebRTC", "WakeLock already held")
            return
        }

        wakeLock?.acquire()

        Log.i(
            "LiraWebRTC",
            "WakeLock acquired=${wakeLock?.isHeld == true}",
        )
    }

    /**
     * Order matters: Telecom registration, the HTTP client, stored tokens and URLs, then
     * startForeground at once, since a service started as foreground must call it promptly. Then
     * come the wake lock, the watchdog and the first connection. The network callback is
     * registered last, and its first onAvailable is treated as the initial network, not as a
     * change.
     */
    override fun onCreate() {
        serviceStopping = false

        super.onCreate()

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        // --- Core-Telecom: Регистрация на старте сервиса ---
        callsManager = CallsManager(applicationContext)
        Log.i("LiraWebRTC", "CallsManager initialized")

        // A failed registration is only logged, and the service carries on.
        try {
            callsManager.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE)
            Log.i("LiraWebRTC", "Core-Telecom registered")
        } catch (e: Exception) {
            Log.e("LiraWebRTC", "Core-Telecom registration failed: ${e.message}", e)
        }

        // Only the connect timeout is set. OkHttp's defaults leave WebSocket pings off, so dead
        // connections are found by the watchdog.
        client =
            OkHttpClient.Builder()
                .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                .build()

        token = loadToken()
        fcmToken = loadFcmToken()
        Log.i("LiraWebRTC", "FCM token loaded, length=${fcmToken.length}")
        lastLevel = loadLastLevel()

        val settings = getSharedPreferences("lira_settings", MODE_PRIVATE)
        // Stored URLs replace the defaults, and currentUrl starts on the primary URL.
        primaryWebSocketUrl = settings.getString("primary_ws_url", null) ?: primaryWebSocketUrl
        fallbackWebSocketUrl = settings.getString("fallback_ws_url", null) ?: fallbackWebSocketUrl
        currentUrl = primaryWebSocketUrl

        Log.i("LiraWebRTC", "SignalingService onCreate")
        Log.i("LiraWebRTC", "Token loaded, length=${token.length}")
        Log.i("LiraWebRTC", "last_level loaded: $lastLevel")

        val notification = createNotification()

        // Android 14+ needs an explicit foreground type, and special use applies until a call adds
        // the microphone type. Android 10 to 13 pass 0; below 10 the framework call without a type
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(
                this,
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceCompat.startForeground(
                this,
                notificationId,
                notification,
                0,
            )
        } else {
            startForeground(notificationId, notification)
        }

        initWakeLock()
        acquireWakeLock()

        lastWebSocketRxTime = System.currentTimeMillis()
        // The first watchdog check comes 5 s after start, and the receive time starts now, so the
        // first connection gets its full 40 s.
        webSocketWatchdogHandler.postDelayed(webSocketWatchdog, 5000)

        // With no token nothing is connected; RELOAD_TOKEN connects once a token is set.
        if (token.isNotEmpty()) {
            connectWebSocket(primaryWebSocketUrl)
        } else {
            Log.i("LiraWebRTC", "Token is empty, WebSocket connection skipped")
            sendConnectionState(false)
        }

        connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    private fun finishLine2History() {
        val line2History = currentLine2HistoryId
        if (line2History.isEmpty()) {
            return
        }

        currentLine2HistoryId = ""

        val historyStorage = CallHistoryStorage(applicationContext)

        val existingItem =
            historyStorage.getAll().firstOrNull {
                it.id == line2History
            } ?: return

        val finalStatus: String

        if (existingItem.answeredAt > 0) {
            finalStatus = "completed"
        } else {
            finalStatus = "cancelled"
        }

        historyStorage.updateStatus(
            line2History,
            finalStatus,
        )

        if (existingItem.answeredAt > 0) {
            val duration =
                ((System.currentTimeMillis()
                    - existingItem.answeredAt) / 1000L)
                    .coerceAtLeast(0)

            historyStorage.updateDuration(
                line2History,
                duration,
            )
        }

        Log.i(
            "LiraWebRTC",
            "Line 2 history finished: " +
                "id=$line2History status=$finalStatus",
        )
    }

    private fun hangupLine(line: String) {
        Log.i("LiraWebRTC", "hangupLine line=$line")

        val text =
            """{"info":"bye","msg_values":{"line":"$line"}}"""

        val bye = webSocket?.send(text) ?: false

        Log.i("LiraWebRTC", "WebSocket TX bye line=$line result=$bye")

        if (line == "1" && currentCallHistoryId.isNotEmpty()) {
            val historyStorage =
                CallHistoryStorage(applicationContext)

            val existingItem =
                historyStorage.getAll().firstOrNull {
                    it.id == currentCallHistoryId
                }

            if (existingItem != null) {
                val now = System.currentTimeMillis()

                // An outgoing entry still calling becomes cancelled; any other status becomes
                // completed.
                val finalStatus =
                    if (existingItem.status == "calling") {
                        "cancelled"
                    } else {
                        "completed"
                    }

                historyStorage.updateStatus(
                    currentCallHistoryId,
                    finalStatus,
                )

                if (existingItem.answeredAt > 0) {
                    // Integer division drops the fraction: 65 500 ms gives 65 s.
                    val duration = ((now - existingItem.answeredAt) / 1000L)
                    historyStorage.updateDuration(
                        currentCallHistoryId,
                        duration,
                    )
                }

                Log.i(
                    "LiraWebRTC",
                    "Outgoing call history updated: " +
                        "id=$currentCallHistoryId status=$finalStatus",
                )
            }

            currentCallHistoryId = ""
        }

        if (line == "1" && currentIncomingHistoryId.isNotEmpty()) {
            val historyStorage =
                CallHistoryStorage(applicationContext)

            val existingItem =
                historyStorage.getAll().firstOrNull {
                    it.id == currentIncomingHistoryId
                }

            if (existingItem != null) {
                val now = System.currentTimeMillis()

                // The incoming entry is always marked completed here, with a duration only if
                // answeredAt was recorded.
                historyStorage.updateStatus(
                    currentIncomingHistoryId,
                    "completed",
                )

                if (existingItem.answeredAt > 0) {
                    val duration =
                        (now - existingItem.answeredAt) / 1000L

                    historyStorage.updateDuration(
                        currentIncomingHistoryId,
                        duration,
                    )

                    Log.i(
                        "LiraWebRTC",
                        "Incoming call duration=$duration sec",
                    )
                }

                Log.i(
                    "LiraWebRTC",
                    "Incoming call history updated: " +
                        "id=$currentIncomingHistoryId " +
                        "status=completed " +
                        "answeredAt=${existingItem.answeredAt}",
                )
            }

            currentIncomingHistoryId = ""
        }

        if (line == "1" && redirectedCallHistoryId.isNotEmpty()) {
            val historyStorage =
                CallHistoryStorage(applicationContext)

            val existingItem =
                historyStorage.getAll().firstOrNull {
                    it.id == redirectedCallHistoryId
                }

            // The redirected entry is closed the same way as the incoming one: completed, with a
            // duration from its answeredAt.
            if (existingItem != null) {
                val now = System.currentTimeMillis()

                historyStorage.updateStatus(
                    redirectedCallHistoryId,
                    "completed",
                )

                if (existingItem.answeredAt > 0) {
                    val duration =
                        (now - existingItem.answeredAt) / 1000L

                    historyStorage.updateDuration(
                        redirectedCallHistoryId,
                        duration,
                    )

                    Log.i(
                        "LiraWebRTC",
                        "Redirected call duration=$duration sec",
                    )
                }

                Log.i(
                    "LiraWebRTC",
                    "Redirected call history updated: " +
                        "id=$redirectedCallHistoryId " +
                        "status=completed",
                )
            }

            redirectedCallHistoryId = ""
        }

        if (line == "2") {
            finishLine2History()
        }

        // wasActive is false if the line was already removed, for example by byed; then no second
        // close or STOP_WEBRTC is sent.
        val wasActive = activeLines.remove(line)

        if (line == "1") resetTelecomHoldTracking()

        outgoingLines.remove(line)
        acceptedLines.remove(line)

        Log.i(
            "LiraWebRTC",
            "Local hangup line=$line " +
                "wasActive=$wasActive " +
                "activeLines=$activeLines " +
                "outgoingLines=$outgoingLines",
        )

        if (wasActive && activeLines.isEmpty()) {
            currentCallDirection = ""
            sdpEstablished = false

            val close =
                webSocket?.send("""{"webrtc":"close"}""") ?: false

            Log.i(
                "LiraWebRTC",
                "WebSocket TX webrtc close, result=$close",
            )

            val stopWebRtc =
                Intent("net.cyralin.lirawebrtc.STOP_WEBRTC")

            // Аудиофокус отпускается до остановки WebRTC
            abandonCallAudioFocus()

            stopWebRtc.setPackage(packageName)
            sendStopWebRtc(stopWebRtc)

            Log.i("LiraWebRTC", "STOP_WEBRTC sent after local hangup")
        }

        pendingHangup = false
    }

    private fun sendStopWebRtc(
        stopIntent: Intent,
    ) {
        if (activeLines.isNotEmpty()) {
            Log.i(
                "LiraWebRTC",
                "WebRTC kept: activeLines=$activeLines",
            )
            return
        }

        sendBroadcast(stopIntent)

        try {
            val notification = createNotification()
            val serviceType =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                } else {
                    0
                }
            ServiceCompat.startForeground(this, notificationId, notification, serviceType)
            Log.i("LiraWebRTC", "FGS microphone disabled: WebRTC stopped")
        } catch (e: Exception) {
            Log.e("LiraWebRTC", "Cannot restore FGS", e)
        }
    }

    /**
     * Opens a share chooser for audio_debug.txt through the FileProvider authority
     * "<package>.fileprovider", granting read access to the receiver. If writeAudioDiagnostic has
     * not written the file yet, it shows a toast instead.
     */
    private fun shareAudioDiagnostic() {
        val file = File(filesDir, "audio_debug.txt")
        if (!file.exists()) {
            Toast.makeText(this, "Diagnostic file does not exist yet", Toast.LENGTH_LONG).show()
            return
        }

        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file
        )

        val intent =
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivity(Intent.createChooser(intent, "Send diagnostics"))
    }

    /**
     * Single entry point for commands from the UI, notification actions and Telecom; each action
     * turns into a WebSocket message, a local state change, or both. Sends use webSocket?.send,
     * which yields false without a socket, and several branches change state only when the send
     * succeeded. An intent without an action rebroadcasts the connection state. Every path returns
     * START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("LiraWebRTC", "SignalingService onStartCommand action=${intent?.action}")

        val action = intent?.action

        if (intent != null && action != null) {
            when (action) {
                "net.cyralin.lirawebrtc.RELOAD_TOKEN" -> {
                    val newToken = loadToken()

                    Log.i(
                        "LiraWebRTC",
                        "Reload token: oldLength=${token.length} newLength=${newToken.length}",
                    )

                    // An unchanged token keeps the current connection and the rejected flag as
                    // they are.
                    if (newToken == token) {
                        Log.i("LiraWebRTC", "Token unchanged")
                        return START_STICKY
                    }

                    token = newToken
                    tokenRejected = false
                    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(INVALID_TOKEN_NOTIFICATION_ID)

                    Log.i("LiraWebRTC", "Token changed, rejected state cleared")

                    // The close is graceful. The following connectWebSocket raises the generation,
                    // so this socket's later close callback is ignored. With an empty token no
                    // connect follows, and that callback may still run the disconnect handling.
                    webSocket?.close(1000, "Token changed")
                    webSocket = null

                    if (token.isEmpty()) {
                        Log.i("LiraWebRTC", "Token removed, WebSocket disconnected")
                        sendConnectionState(false)
                        return START_STICKY
                    }

                    Log.i("LiraWebRTC", "Token changed, reconnecting")
                    // A new token starts over on the primary URL with a fresh failure count.
                    primaryConnectFailures = 0
                    connectWebSocket(primaryWebSocketUrl)
                }

                "net.cyralin.lirawebrtc.UPDATE_FCM_TOKEN" -> {
                    fcmToken = loadFcmToken()

                    Log.i(
                        "LiraWebRTC",
                        "FCM token update requested, length=${fcmToken.length} connected=$connectionIsConnected",
                    )

                    // Sent now only while connected; otherwise onOpen includes the stored token in
                    // the next connect payload.
                    if (fcmToken.isNotEmpty() && connectionIsConnected) {
                        val fcmJson = JSONObject().apply {
                            put("info", "fcm_token")
                            put(
                                "msg_values",
                                JSONObject().apply {
                                    put("token", fcmToken)
                                },
                            )
                        }.toString()

                        Log.i(
                            "LiraWebRTC",
                            "WebSocket TX fcm_token result=${webSocket?.send(fcmJson) ?: false}",
                        )
                    } else {
                        Log.i(
                            "LiraWebRTC",
                            "FCM token update not sent now; it will be sent in next WebSocket connect",
                        )
                    }
                }

                "net.cyralin.lirawebrtc.FCM_INCOMING_CALL" -> {
                    // An FCM wake-up only logs the call id, the connection flag and the time since
                    // the last received message; no state changes.
                    val callId = intent.getStringExtra("call_id").orEmpty()
                    val lastRxAgoMs = System.currentTimeMillis() - lastWebSocketRxTime

                    Log.i(
                        "LiraWebRTC",
                        "SignalingService received FCM incoming_call callId=$callId connected=$connectionIsConnected webSocket=$webSocket lastRxAgo=${lastRxAgoMs}ms",
                    )
                }

                "net.cyralin.lirawebrtc.ACCEPT_CALL" -> {
                    // Order: microphone foreground type first, then stop ringing and take audio
                    // focus, then answer. When the app UI answered, Telecom is told as well and
                    // telecomCallAnswered is set; when Telecom answered, it is not called back.
                    enableCallMicrophoneForeground()
                    stopRinging()
                    requestCallAudioFocus()

                    val fromTelecom = intent.getBooleanExtra("from_telecom", false)

                    if (!fromTelecom) {
                        val callControl = telecomCallScope

                        if (callControl != null) {
                            telecomCallAnswered = true
                            telecomCoroutineScope.launch {
                                callControl.answerFromAppUi()
                            }
                        }
                    }

                    Log.i("LiraWebRTC", "Accept incoming call, currentUrl=$currentUrl webSocket=$webSocket")
                    Log.i("LiraWebRTC", "WebSocket TX: {\"accept\":{\"line\":\"1\"}}")

                    val sent = webSocket?.send("""{"accept":{"line":"1"}}""") ?: false
                    Log.i("LiraWebRTC", "WebSocket TX accept result=$sent")

                    // The accept time is recorded whether or not the accept was sent; later
                    // durations are measured from it.
                    if (currentIncomingHistoryId.isNotEmpty()) {
                        val historyStorage = CallHistoryStorage(applicationContext)
                        val answeredAt = System.currentTimeMillis()

                        historyStorage.updateStatus(
                            currentIncomingHistoryId,
                            "accepted",
                        )

                        historyStorage.updateAnsweredAt(
                            currentIncomingHistoryId,
                            answeredAt,
                        )

                        Log.i(
                            "LiraWebRTC",
                            "Incoming call history updated: id=$currentIncomingHistoryId status=accepted answeredAt=$answeredAt",
                        )
                    }

                    // Remote audio playback is requested only if the accept actually went out.
                    if (sent) {
                        sendBroadcast(Intent("net.cyralin.lirawebrtc.PLAY_REMOTE_AUDIO").apply {
                            setPackage(packageName)
                        })
                    }

                    cancelIncomingCallNotification()
                }

                "net.cyralin.lirawebrtc.STATUS_READY" -> {
                    // Status "1" is sent for STATUS_READY and "3" for STATUS_DND; nothing is
                    // stored locally.
                    val statusSent = webSocket?.send("""{"info":"user_online","msg_values":{"status":"1"}}""") ?: false
                    Log.i("LiraWebRTC", "WebSocket TX user_online status=1 result=$statusSent")
                }

                "net.cyralin.lirawebrtc.STATUS_DND" -> {
                    val statusSent = webSocket?.send("""{"info":"user_online","msg_values":{"status":"3"}}""") ?: false
                    Log.i("LiraWebRTC", "WebSocket TX user_online status=3 result=$statusSent")
                }

                "net.cyralin.lirawebrtc.MIC_ON" -> {
                    // MIC_ON sends off_mute and MIC_OFF sends on_mute, because the server messages
                    // name the mute state while the actions name the microphone. The line defaults
                    // to "1".
                    val line = intent.getStringExtra("line") ?: "1"
                    val json = """{"info":"off_mute","msg_values":{"line":"$line"}}"""
                    val sent = webSocket?.send(json) ?: false
                    Log.i("LiraWebRTC", "WebSocket TX on_mic line=$line result=$sent")
                }

                "net.cyralin.lirawebrtc.MIC_OFF" -> {
                    val line = intent.getStringExtra("line") ?: "1"
                    val json = """{"info":"on_mute","msg_values":{"line":"$line"}}"""
                    val sent = webSocket?.send(json) ?: false
                    Log.i("LiraWebRTC", "WebSocket TX off_mic line=$line result=$sent")
                }

                "net.cyralin.lirawebrtc.HOLD_CALL" -> {
                    val line = intent.getStringExtra("line") ?: "1"
                    val fromTelecom = intent.getBooleanExtra("from_telecom", false)

                    val alreadyHeld =
                        line == "1" && (telecomAutoHoldLine1 || manualHoldLine1)

                    if (line == "1" && fromTelecom && alreadyHeld) {
                        Log.i("LiraWebRTC", "Telecom on_hold skipped: already held")
                        return START_STICKY
                    }

                    val json = """{"info":"on_hold","msg_values":{"line":"$line"}}"""
                    val sent = webSocket?.send(json) ?: false

                    Log.i("LiraWebRTC", "WebSocket TX on_hold line=$line result=$sent fromTelecom=$fromTelecom")

                    if (line == "1" && sent) {
                        if (fromTelecom) {
                            telecomAutoHoldLine1 = true
                        } else {
                            manualHoldLine1 = true
                        }
                    }
                }

                "net.cyralin.lirawebrtc.UNHOLD_CALL" -> {
                    val line = intent.getStringExtra("line") ?: "1"
                    val fromTelecom = intent.getBooleanExtra("from_telecom", false)

                    // Telecom may only resume line 1 if it was Telecom that put it on hold
                    val canUnholdTelecom =
                        line != "1" ||
                            !fromTelecom ||
                            (telecomAutoHoldLine1 && !manualHoldLine1 && activeLines.contains("1"))

                    if (!canUnholdTelecom) {
                        Log.i(
                            "LiraWebRTC",
                            "Telecom off_hold skipped: autoHeld=$telecomAutoHoldLine1 manualHeld=$manualHoldLine1 activeLines=$activeLines",
                        )
                        return START_STICKY
                    }

                    val json = """{"info":"off_hold","msg_values":{"line":"$line"}}"""
                    val sent = webSocket?.send(json) ?: false

                    Log.i("LiraWebRTC", "WebSocket TX off_hold line=$line result=$sent fromTelecom=$fromTelecom")

                    if (line == "1" && sent) {
                        telecomAutoHoldLine1 = false
                        manualHoldLine1 = false
                    }
                }

                "net.cyralin.lirawebrtc.SEND_SDP_OFFER" -> {
                    // The offer from the WebRTC side is forwarded as {sdp, type: "offer"}; a
                    // missing extra sends nothing. The server's answer comes back as an sdp
                    // message and leaves as SDP_ANSWER.
                    val sdp = intent.getStringExtra("sdp")

                    if (sdp != null) {
                        val json = JSONObject().apply {
                            put("sdp", sdp)
                            put("type", "offer")
                        }.toString()

                        Log.i("LiraWebRTC", "Sending SDP offer, len=${sdp.length}")

                        val sdpSent = webSocket?.send(json) ?: false
                        Log.i("LiraWebRTC", "WebSocket TX SDP offer, result=$sdpSent")
                    }
                }

                "net.cyralin.lirawebrtc.REJECT_CALL" -> {
                    // Declines the incoming call: stops ringing, tells Telecom unless Telecom
                    // itself rejected, sends bye, marks the history entry rejected, and closes
                    // WebRTC if no line remains. The incoming call notification is cancelled last.
                    stopRinging()

                    val fromTelecom = intent.getBooleanExtra("from_telecom", false)

                    if (!fromTelecom) {
                        val callControl = telecomCallScope

                        if (callControl != null) {
                            telecomCoroutineScope.launch {
                                rejectTelecomCall(callControl)
                            }
                        }
                    }

                    Log.i("LiraWebRTC", "Hangup call")

                    val line = intent.getStringExtra("line") ?: "1"

                    val json = """{"info":"bye","msg_values":{"line":"$line"}}"""
                    val sent = webSocket?.send(json) ?: false

                    Log.i("LiraWebRTC", "WebSocket TX bye, result=$sent")

                    if (currentIncomingHistoryId.isNotEmpty()) {
                        CallHistoryStorage(applicationContext).updateStatus(
                            currentIncomingHistoryId,
                            "rejected",
                        )

                        Log.i(
                            "LiraWebRTC",
                            "Incoming call history updated: id=$currentIncomingHistoryId status=rejected",
                        )

                        currentIncomingHistoryId = ""
                    }

                    val wasActiveLine = activeLines.remove(line)

                    if (line == "1") {
                        resetTelecomHoldTracking()
                    }

                    Log.i(
                        "LiraWebRTC",
                        "Local hangup line=$line wasActive=$wasActiveLine activeLines=$activeLines",
                    )

                    if (wasActiveLine && activeLines.isEmpty()) {
                        val closeSent = webSocket?.send("""{"webrtc":"close"}""") ?: false
                        Log.i("LiraWebRTC", "WebSocket TX webrtc close, result=$closeSent")

                        val stopIntent = Intent("net.cyralin.lirawebrtc.STOP_WEBRTC").apply {
                            setPackage(packageName)
                        }

                        abandonCallAudioFocus()
                        sendStopWebRtc(stopIntent)
                        Log.i("LiraWebRTC", "STOP_WEBRTC sent after local hangup")
                    }

                    cancelIncomingCallNotification()
                }

                "net.cyralin.lirawebrtc.HANGUP_CALL" -> {
                    val line = intent.getStringExtra("line") ?: "1"
                    val fromTelecom = intent.getBooleanExtra("from_telecom", false)

                    if (line == "1" && !fromTelecom) {
                        val callControl = telecomCallScope

                        if (callControl != null) {
                            telecomCoroutineScope.launch {
                                endTelecomCall(callControl, this@SignalingService)
                            }
                        }
                    }

                    pendingHangup = true
                    pendingHangupLine = line
                    Log.i(
                        "LiraWebRTC",
                        "Hangup requested line=$line sdpEstablished=$sdpEstablished",
                    )

                    if (sdpEstablished) {
                        hangupLine(line)
                    }
                }

                "net.cyralin.lirawebrtc.SILENCE_RINGTONE" -> {
                    // Only the sound stops; vibration and the call's ringing state continue.
                    Log.i("LiraWebRTC", "Silence incoming ringtone requested")

                    stopRingtoneSound()
                }

                "net.cyralin.lirawebrtc.SDP_ESTABLISHED" -> {
                    // Also completes a hangup queued by HANGUP_CALL before negotiation finished;
                    // hangupLine then clears pendingHangup.
                    sdpEstablished = true

                    Log.i(
                        "LiraWebRTC",
                        "SDP established, pendingHangup=$pendingHangup line=$pendingHangupLine",
                    )

                    if (pendingHangup) {
                        hangupLine(pendingHangupLine)
                    }
                }

                "net.cyralin.lirawebrtc.REMOTE_RTP_STATS" -> {
                    // Stored for diagnostics only.
                    remoteRtpPackets = intent.getStringExtra("packets") ?: "0"
                    remoteRtpBytes = intent.getStringExtra("bytes") ?: "0"
                    remoteRtpLost = intent.getStringExtra("lost") ?: "0"

                    Log.i(
                        "LiraWebRTC",
                        "REMOTE RTP: packets=$remoteRtpPackets bytes=$remoteRtpBytes lost=$remoteRtpLost",
                    )
                }

                "net.cyralin.lirawebrtc.REMOTE_AUDIO_STATE" -> {
                    remoteAudioState = intent.getStringExtra("state") ?: "unknown"
                }

                "net.cyralin.lirawebrtc.REQUEST_CALL_STATE" -> {
                    Log.i("LiraWebRTC", "Current call state requested")
                    sendCurrentCallState()
                    resumeAfterCellularCallIfNeeded()
                }

                "net.cyralin.lirawebrtc.SPEAKER_ON" -> {
                    // The speaker is reached only through Telecom; SPEAKER_OFF uses
                    // setTelecomPrivateAudio, which falls back to AudioManager when there is no
                    // Telecom call.
                    Log.i("LiraWebRTC", "Speaker ON requested through Telecom")
                    setTelecomSpeaker()
                }

                "net.cyralin.lirawebrtc.SPEAKER_OFF" -> {
                    Log.i("LiraWebRTC", "Speaker OFF requested through Telecom")
                    setTelecomPrivateAudio()
                }

                "net.cyralin.lirawebrtc.EXIT_APP" -> {
                    Log.i("LiraWebRTC", "Exit application requested")

                    getSharedPreferences("lira_settings", MODE_PRIVATE).edit {
                        putBoolean("explicit_exit", true)
                    }

                    Log.i("LiraWebRTC", "explicit_exit=true")

                    // serviceStopping is set before the close, so this socket's callbacks neither
                    // reconnect nor run disconnect handling; then the foreground notification is
                    // removed and stopSelf leads to onDestroy.
                    serviceStopping = true
                    stopRinging()

                    webSocket?.close(1000, "Application exit")
                    webSocket = null

                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }

                "net.cyralin.lirawebrtc.MAKE_CALL" -> {
                    resetTelecomHoldTracking()
                    currentCallDirection = "outgoing"
                    pendingHangup = false
                    sdpEstablished = false

                    redirectedCallHistoryId = ""

                    remoteRtpPackets = "0"
                    remoteRtpBytes = "0"
                    remoteRtpLost = "0"
                    remoteAudioState = "unknown"

                    lastAudioFocusRequestResult = -1
                    lastAudioFocusChange = AudioManager.AUDIOFOCUS_NONE
                    hasAudioFocus = false

                    val number = intent.getStringExtra("number")?.trim().orEmpty()

                    if (number.isNotEmpty()) {
                        val contactName = findOutgoingContactName(number)
                        currentCallNumber = number
                        currentCallName = contactName
                        talkingStartedAtElapsed = 0L

                        Log.i(
                            "LiraWebRTC",
                            "Outgoing call contact: number=$number name='$contactName'",
                        )

                        // Millisecond timestamps serve as history ids.
                        currentCallHistoryId = System.currentTimeMillis().toString()

                        CallHistoryStorage(applicationContext).add(
                            CallHistoryItem(
                                currentCallHistoryId,
                                number,
                                contactName,
                                "outgoing",
                                "calling",
                                System.currentTimeMillis(),
                                0L,
                                0L,
                            ),
                        )

                        val json = """{"invite":"sip:$number@1","makecallid":""}"""

                        Log.i("LiraWebRTC", "WebSocket TX: $json")

                        val sent = webSocket?.send(json) ?: false

                        Log.i("LiraWebRTC", "WebSocket TX invite result=$sent")

                        if (sent) {
                            enableCallMicrophoneForeground()

                            outgoingLines.add("1")
                            activeLines.add("1")

                            addOutgoingTelecomCall(number, contactName)

                            Log.i(
                                "LiraWebRTC",
                                "Outgoing line 1 added, outgoingLines=$outgoingLines activeLines=$activeLines",
                            )
                        }
                    }
                }

                "net.cyralin.lirawebrtc.MAKE_TRANSFER_CALL" -> {
                    val transferNumber = intent.getStringExtra("number")?.trim().orEmpty()

                    if (transferNumber.isNotEmpty()) {
                        val json = """{"invite":"sip:$transferNumber@2","makecallid":""}"""

                        Log.i("LiraWebRTC", "WebSocket TX transfer invite: $json")

                        val sent = webSocket?.send(json) ?: false

                        Log.i("LiraWebRTC", "WebSocket TX transfer invite result=$sent")

                        if (sent) {
                            if (currentLine2HistoryId.isEmpty()) {
                                val startedAt = System.currentTimeMillis()
                                currentLine2HistoryId = "$startedAt-line2"

                                CallHistoryStorage(applicationContext).add(
                                    CallHistoryItem(
                                        currentLine2HistoryId,
                                        transferNumber,
                                        findOutgoingContactName(transferNumber),
                                        "outgoing",
                                        "calling",
                                        startedAt,
                                        0L,
                                        0L,
                                    ),
                                )

                                Log.i(
                                    "LiraWebRTC",
                                    "Line 2 history created: id=$currentLine2HistoryId number=$transferNumber",
                                )
                            }
                            activeLines.add("2")
                            outgoingLines.add("2")
                            Log.i("LiraWebRTC", "Outgoing line 2 added, outgoingLines=$outgoingLines")
                        }
                    }
                }

                "net.cyralin.lirawebrtc.HANGUP_TRANSFER_CALL" -> {
                    val byeSent = webSocket?.send("""{"info":"bye","msg_values":{"line":"2"}}""") ?: false
                    Log.i("LiraWebRTC", "WebSocket TX bye line=2 result=$byeSent")

                    finishLine2History()
                    activeLines.remove("2")
                    outgoingLines.remove("2")
                    Log.i("LiraWebRTC", "Transfer line 2 removed, activeLines=$activeLines outgoingLines=$outgoingLines")
                }

                "net.cyralin.lirawebrtc.FORWARD_CALL" -> {
                    val forwardSent = webSocket?.send("""{"info":"forward","msg_values":{"line":"1_2"}}""") ?: false
                    Log.i("LiraWebRTC", "WebSocket TX forward 1_2 result=$forwardSent")

                    if (forwardSent) {
                        finishLine2History()

                        activeLines.remove("1")
                        resetTelecomHoldTracking()
                        activeLines.remove("2")
                        acceptedLines.remove("2")

                        val closeSent = webSocket?.send("""{"webrtc":"close"}""") ?: false
                        Log.i("LiraWebRTC", "WebSocket TX webrtc close after forward result=$closeSent")

                        abandonCallAudioFocus()
                        sendStopWebRtc(Intent("net.cyralin.lirawebrtc.STOP_WEBRTC").apply {
                            setPackage(packageName)
                        })

                        Log.i("LiraWebRTC", "Forward completed, activeLines=$activeLines")
                    }
                }

                "net.cyralin.lirawebrtc.ACTION_CONFERENCE_ON" -> {
                    // One message per line, each result logged separately; no local state changes.
                    val sent1 = webSocket?.send("""{"info":"on_conference","msg_values":{"line":"1"}}""") ?: false
                    val sent2 = webSocket?.send("""{"info":"on_conference","msg_values":{"line":"2"}}""") ?: false

                    Log.i("LiraWebRTC", "Conference ON line1=$sent1 line2=$sent2")
                }

                "net.cyralin.lirawebrtc.ACTION_CONFERENCE_OFF" -> {
                    val sent1 = webSocket?.send("""{"info":"off_conference","msg_values":{"line":"1"}}""") ?: false
                    val sent2 = webSocket?.send("""{"info":"off_conference","msg_values":{"line":"2"}}""") ?: false

                    Log.i("LiraWebRTC", "Conference OFF line1=$sent1 line2=$sent2")
                }

                "net.cyralin.lirawebrtc.SEND_MESSAGE" -> {
                    // Sends an existing message by its id; a zero id, empty number or blank text
                    // sends nothing. When the send succeeded and reply_id is not 0, that reply is
                    // marked not pending and MESSAGES_CHANGED is broadcast.
                    val messageId = intent.getLongExtra("message_id", 0L)
                    val replyId = intent.getLongExtra("reply_id", 0L)
                    val phoneNumber = intent.getStringExtra("phone_number")?.trim().orEmpty()
                    val text = intent.getStringExtra("text").orEmpty()

                    if (messageId != 0L && phoneNumber.isNotEmpty() && text.isNotBlank()) {
                        val json =
                            JSONObject()
                                .apply {
                                    put("info", "message_outgoing")
                                    put(
                                        "msg_values",
                                        JSONObject()
                                            .apply {
                                                put("message_id", messageId)
                                                put("phone_number", phoneNumber)
                                                put("text", text)
                                            },
                                    )
                                }.toString()

                        val sent = webSocket?.send(json) ?: false

                        if (sent && replyId != 0L) {
                            MessageReplyStorage(applicationContext).setPending(
                                replyId,
                                false,
                            )

                            sendBroadcast(
                                Intent("net.cyralin.lirawebrtc.MESSAGES_CHANGED").setPackage(packageName),
                            )
                        }

                        Log.i(
                            "LiraWebRTC",
                            "WebSocket TX message_outgoing: messageId=$messageId replyId=$replyId phoneNumber=$phoneNumber text='$text' result=$sent",
                        )
                    }
                }

                "net.cyralin.lirawebrtc.SEND_NEW_MESSAGE" -> {
                    // Sends a new text with a fresh id from MessageStorage.nextId and stores it
                    // only if the send succeeded, with myUserId as sender. A blank contact name
                    // falls back to the number; an empty number or text sends nothing.
                    val phoneNumber = intent.getStringExtra("phone_number")?.trim().orEmpty()
                    val contactName = intent.getStringExtra("contact_name")?.trim().orEmpty().ifBlank { phoneNumber }
                    val text = intent.getStringExtra("text")?.trim().orEmpty()

                    if (phoneNumber.isNotEmpty() && text.isNotEmpty()) {
                        val messageStorage = MessageStorage(applicationContext)

                        val messageId = messageStorage.nextId()

                        val json =
                            JSONObject()
                                .apply {
                                    put("info", "message_outgoing")
                                    put(
                                        "msg_values",
                                        JSONObject()
                                            .apply {
                                                put("message_id", messageId)
                                                put("phone_number", phoneNumber)
                                                put("text", text)
                                            },
                                    )
                                }.toString()

                        val sent = webSocket?.send(json) ?: false

                        Log.i(
                            "LiraWebRTC",
                            "WebSocket TX new message: messageId=$messageId phoneNumber=$phoneNumber result=$sent",
                        )

                        if (sent) {
                            messageStorage.add(
                                MessageItem(
                                    messageId,
                                    myUserId,
                                    phoneNumber,
                                    contactName,
                                    contactName,
                                    text,
                                    System.currentTimeMillis(),
                                    "outgoing",
                                ),
                            )

                            sendBroadcast(
                                Intent("net.cyralin.lirawebrtc.MESSAGES_CHANGED").setPackage(packageName),
                            )

                            Log.i(
                                "LiraWebRTC",
                                "Outgoing message saved: id=$messageId to=$phoneNumber",
                            )
                        }
                    }
                }
            }
        } else {
            // Also reached by a START_STICKY restart with a null intent; listeners just get the
            // last connection state again.
            Log.i("LiraWebRTC", "Sending current connection state: connected=$connectionIsConnected")
            sendConnectionState(connectionIsConnected)
        }

        return START_STICKY
    }


    /**
     * Only logs; nothing is stopped here.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {

        Log.i(SignalingService.TAG, "SignalingService onTaskRemoved")

        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {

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
        webSocket?.close(1000, "Service destroyed")

        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {}

        telecomCoroutineScope.cancel()

        super.onDestroy()
    }

    /**
     * Runs at the start of every connectWebSocket call, so each connect or reconnect ends whatever
     * call was in progress. Beyond the disconnect handling it stops ringing, removes the incoming
     * call notification, releases focus and stops WebRTC. The line sets are already empty, so
     * sendStopWebRtc always broadcasts.
     */
    private fun resetCallState(reason: String) {

        // A reconnect drops the call, so its history entries and Telecom call are closed as a
        // lost connection closes them.
        handleUnexpectedDisconnect()

        stopRinging()

        Log.i(SignalingService.TAG, "Reset call state: $reason")

        currentCallDirection = ""

        finishLine2History()
        resetTelecomHoldTracking()
        activeLines.clear()
        outgoingLines.clear()
        acceptedLines.clear()

        cancelIncomingCallNotification()
        abandonCallAudioFocus()

        val stopIntent = Intent("net.cyralin.lirawebrtc.STOP_WEBRTC")
            .setPackage(packageName)

        sendStopWebRtc(stopIntent)
    }

    /**
     * Builds the ongoing, max-priority incoming call notification on a high-importance channel.
     * Tapping opens MainActivity with the call extras; accept goes through MainActivity with the
     * ACCEPT_CALL action and answer_from_notification, reject goes to CallActionReceiver as a
     * broadcast. With isLocked it uses the CallStyle incoming form and a full-screen intent,
     * otherwise two plain actions. The invited handler passes true both for a locked screen and
     * for an app that is not visible.
     */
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

        // Request codes 100, 101 and 102 keep the open, accept and reject PendingIntents apart,
        // and FLAG_UPDATE_CURRENT refreshes their extras for each new call.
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

            builder.setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    caller,
                    rejectPendingIntent,
                    acceptPendingIntent
                )
            )

            // Launching full screen needs the full-screen intent permission, which the user can
            // withdraw from Android 14 on; canUseFullScreenIntent below logs whether it is
            // currently allowed.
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

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.i(
                SignalingService.TAG,
                "canUseFullScreenIntent=" +
                        getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
            )
        }

        Log.i(SignalingService.TAG, "Posting incoming call notification")

        // The fixed id lets cancelIncomingCallNotification remove it on accept, reject, byed,
        // finishAllCalls and resetCallState.
        NotificationManagerCompat.from(this).notify(
            callNotificationId,
            notification
        )

        Log.i(SignalingService.TAG, "Incoming call notification posted")
    }

    /**
     * Shown when the server rejects the token; tapping opens MainActivity. RELOAD_TOKEN cancels it
     * once a different token is loaded.
     */
    private fun showInvalidTokenNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = android.app.NotificationChannel(
            INVALID_TOKEN_CHANNEL_ID,
            "Connection errors",
            android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "CyraLinPhone connection and authentication errors"
        }
        manager.createNotificationChannel(channel)

        val tapIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, INVALID_TOKEN_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("CyraLinPhone: Invalid token")
            .setContentText("Please open Settings and check your token.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // A fixed id, so repeated token errors replace one notification instead of stacking.
        manager.notify(INVALID_TOKEN_NOTIFICATION_ID, notification)
        Log.w(SignalingService.TAG, "Invalid token notification shown")
    }

    /**
     * True while the keyguard is showing. For an invited call it decides between the full-screen
     * notification and starting the activity directly.
     */
    private fun isDeviceLocked(): Boolean {
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isKeyguardLocked
    }

    private fun cancelIncomingCallNotification() {
        NotificationManagerCompat.from(this).cancel(callNotificationId)
        Log.i(TAG, "Incoming call notification cancelled")
    }

    /**
     * Appends a snapshot of audio mode, volumes, focus, routing devices, Telecom endpoints, line
     * state and RTP counters to audio_debug.txt in app storage. It is called when the ringtone
     * starts and when calls are accepted, and shareAudioDiagnostic sends the file.
     */
    private fun writeAudioDiagnostic(reason: String) {

        // Runs on Dispatchers.Default, off the main thread.
        // SupervisorJob keeps one failed write from cancelling other coroutines in the scope.
        telecomCoroutineScope.launch(Dispatchers.Default)  {

            try {
                val file = File(filesDir, "audio_debug.txt")

                // Each record starts with a blank line and a separator; time is printed in the
                // device's local time zone.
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
        // Creates the low-importance service channel on each call and returns the ongoing status
        // notification that opens MainActivity. Every startForeground uses it with notificationId,
        // so it always replaces the same notification.
        val manager = getSystemService(NotificationManager::class.java)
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

    // Ends the telecom call, closes open call history entries and clears the
    // line state after the WebSocket connection was lost.
    private fun handleUnexpectedDisconnect() {
        // The tone plays only if a call was up; playEndedTone's 1 s guard drops it if byed has
        // just played one.
        if (activeLines.isNotEmpty()) {
            playEndedTone()
            Log.i(TAG, "Ended tone played because WebSocket disconnected, " + "activeLines=" + activeLines)
        }

        // The scope is captured first. The helper runs asynchronously, and the field is nulled
        // only after it returns, so telecomCallScope stays set until then.
        val scope = telecomCallScope
        if (scope != null) {
            telecomCoroutineScope.launch {
                scope.handleUnexpectedDisconnect(this@SignalingService)
                telecomCallScope = null
            }
        }

        val endedAt = System.currentTimeMillis()

        if (currentCallHistoryId.isNotEmpty()) {
            val storage = CallHistoryStorage(applicationContext)
            val existing = storage.getAll().firstOrNull { item ->
                item.id == currentCallHistoryId
            }

            if (existing != null) {
                // Outgoing entries still calling become cancelled; all others become completed.
                val status =
                    if (existing.status == "calling") {
                        "cancelled"
                    } else {
                        "completed"
                    }

                storage.updateStatus(currentCallHistoryId, status)

                if (existing.answeredAt > 0L) {
                    // Measured up to endedAt, taken once above, so every entry closed here shares
                    // one end time.
                    val durationSec = (endedAt - existing.answeredAt) / 1000L
                    storage.updateDuration(currentCallHistoryId, durationSec)

                    Log.i(TAG, "Outgoing call duration after WebSocket disconnect=" + durationSec + " sec")
                }

                Log.i(
                    TAG,
                    "Outgoing call history closed after WebSocket disconnect: " +
                        "id=" + currentCallHistoryId + " status=" + status
                )
            }

            currentCallHistoryId = ""
        }

        if (redirectedCallHistoryId.isNotEmpty()) {
            val storage = CallHistoryStorage(applicationContext)
            val existing = storage.getAll().firstOrNull { item ->
                item.id == redirectedCallHistoryId
            }

            if (existing != null) {
                val status =
                    if (existing.status == "calling") {
                        "cancelled"
                    } else {
                        "completed"
                    }

                storage.updateStatus(redirectedCallHistoryId, status)

                if (existing.answeredAt > 0L) {
                    val durationSec = (endedAt - existing.answeredAt) / 1000L
                    storage.updateDuration(redirectedCallHistoryId, durationSec)

                    Log.i(TAG, "Redirected call duration after WebSocket disconnect=" + durationSec + " sec")
                }

                Log.i(
                    TAG,
                    "Redirected call history closed after WebSocket disconnect: " +
                        "id=" + redirectedCallHistoryId + " status=" + status
                )
            }

            redirectedCallHistoryId = ""
        }

        if (currentIncomingHistoryId.isNotEmpty()) {
            val storage = CallHistoryStorage(applicationContext)
            val existing = storage.getAll().firstOrNull { item ->
                item.id == currentIncomingHistoryId
            }

            if (existing != null) {
                // Incoming entries still ringing become missed; unlike byed, no missed-call
                // notification is posted here.
                val status =
                    if (existing.status == "ringing") {
                        "missed"
                    } else {
                        "completed"
                    }

                storage.updateStatus(currentIncomingHistoryId, status)

                if (existing.answeredAt > 0L) {
                    val durationSec = (endedAt - existing.answeredAt) / 1000L
                    storage.updateDuration(currentIncomingHistoryId, durationSec)

                    Log.i(TAG, "Incoming call duration after WebSocket disconnect=" + durationSec + " sec")
                }

                Log.i(
                    TAG,
                    "Incoming call history closed after WebSocket disconnect: " +
                        "id=" + currentIncomingHistoryId + " status=" + status
                )
            }

            currentIncomingHistoryId = ""
        }

        finishLine2History()
        resetTelecomHoldTracking()

        activeLines.clear()
        outgoingLines.clear()
        acceptedLines.clear()

        currentCallDirection = ""
        sdpEstablished = false
        talkingStartedAtElapsed = 0L
    }

    /**
     * Posts one reconnect to currentUrl after reconnectDelay, then doubles the delay for next
     * time, capped at 30 s: the retries wait 1, 2, 4, 8, 16, 30, 30 s until onOpen resets it.
     * Nothing is posted once the service is stopping.
     */
    private fun scheduleReconnect() {
        if (serviceStopping) return

        val generation = reconnectGeneration
        Log.i(
            TAG,
            "Reconnect in " + reconnectDelay + " ms to " + currentUrl +
                " generation=" + generation
        )

        // A newer generation means a reconnect was already started elsewhere.
        Handler(mainLooper).postDelayed({
            if (generation != reconnectGeneration) {
                Log.i(
                    TAG,
                    "Scheduled reconnect skipped: oldGeneration=" + generation +
                        " currentGeneration=" + reconnectGeneration
                )
                return@postDelayed
            }

            connectWebSocket(currentUrl)
        }, reconnectDelay)

        reconnectDelay = (reconnectDelay * 2).coerceAtMost(30_000L)
    }

    /**
     * Opens a new socket to url and wires up its listener. The token check comes first, so no call
     * state is touched while the token is rejected. Each call raises the generation and then
     * resets call state, closing any call in progress. A previous socket is not closed here; its
     * callbacks are ignored by generation. Listener callbacks arrive on OkHttp's threads, not the
     * main thread.
     */
    private fun connectWebSocket(url: String) {

        if (tokenRejected) {
            Log.w(LOG_TAG, "WebSocket connect skipped: token rejected")
            sendConnectionState(false)
            return
        }

        reconnectGeneration++
        val wsId = ++webSocketSeq
        // A failure can arrive before newWebSocket has returned and the field holds this socket,
        // so a socket counts as old once a later connect, a reconnect or a token reset has moved
        // the generation.
        val generation = reconnectGeneration

        Log.w(
            LOG_TAG,
            "WS[$wsId] connectWebSocket called url=$url currentSocket=${webSocket?.let { System.identityHashCode(it) }}"
        )

        resetCallState("connectWebSocket($url)")


        // currentUrl follows the last URL used, so a server-requested reconnect to another URL
        // also becomes the target of later retries.
        currentUrl = url

        Log.i(LOG_TAG, "WebSocket connecting to $url")

        val request = Request.Builder()
            .url(url)
            .build()

        webSocket = client.newWebSocket(
            request,
            object : WebSocketListener() {

                // Marks the service connected, resets the backoff and, for the primary URL, its
                // failure count, then logs in with the connect message carrying the token,
                // last_level and FCM token.
                override fun onOpen(
                    localWebSocket: WebSocket,
                    response: okhttp3.Response
                ) {
                    lastWebSocketRxTime = System.currentTimeMillis()

                    sendConnectionState(true)

                    reconnectDelay = INITIAL_RECONNECT_DELAY_MS

                    Log.i(
                        LOG_TAG,
                        "WS[$wsId] OPEN socket=${System.identityHashCode(localWebSocket)} url=$url isCurrent=${webSocket === localWebSocket}"
                    )

                    if (url == primaryWebSocketUrl) {
                        val failuresBeforeReset = primaryConnectFailures

                        if (failuresBeforeReset > 0) {
                            Log.i(
                                LOG_TAG,
                                "Primary WebSocket connected, resetting failure counter from $failuresBeforeReset"
                            )
                        }

                        primaryConnectFailures = 0
                    }

                    // trimIndent strips the surrounding blank lines and the indent, leaving a
                    // single line of JSON.
                    val json =
                        """
                        {"connect":{"login":"chrome_ext","password":"$token","phone_number":"chrome_ext","last_level":$lastLevel,"version":"android 1.0","fcm_token":"$fcmToken"}}
                        """.trimIndent()

                    val sent = localWebSocket.send(json)

                    Log.i(LOG_TAG, "WebSocket send result=$sent")
                }

                // Dispatches on msg_type; unknown types are ignored. Any exception, such as a
                // missing msg_values for getJSONObject, is caught below and drops only that
                // message. Every message counts as activity for the watchdog, including ping,
                // which is answered with pong.
                override fun onMessage(localWebSocket: WebSocket, text: String) {
                    lastWebSocketRxTime = System.currentTimeMillis()

                    Log.i(LOG_TAG, "WebSocket RX: $text")

                    try {
                        val json = JSONObject(text)

                        when (json.optString("msg_type")) {
                            "ping" -> {
                                val pong = """{"pong":"pong"}"""
                                val sent = localWebSocket.send(pong)

                                Log.i(LOG_TAG, "WebSocket TX pong, result=$sent")
                            }

                            "reconnect" -> {
                                // The old socket is closed first. The connect below raises the
                                // generation, so that socket's close callback is ignored and
                                // disconnect handling runs only once, through resetCallState.
                                val msgValues = json.getJSONObject("msg_values")
                                val newUrl = msgValues.getString("url")

                                Log.i(LOG_TAG, "Reconnect requested to $newUrl")

                                localWebSocket.close(1000, "Reconnect to another server")

                                connectWebSocket(newUrl)
                            }

                            "user_reset" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val reset = msgValues.optString("reset")

                                if (reset == "1") {
                                    Log.e(LOG_TAG, "Server rejected token")


                                    // Connecting stops until RELOAD_TOKEN brings a new token. The
                                    // generation is raised before the close so this socket's close
                                    // callback is ignored; the UI gets TOKEN_INVALID and a
                                    // notification, and the field is cleared so the watchdog goes
                                    // idle. return leaves onMessage.
                                    tokenRejected = true

                                    showInvalidTokenNotification()

                                    reconnectGeneration++

                                    sendConnectionState(false)

                                    val intent = Intent("net.cyralin.lirawebrtc.TOKEN_INVALID")
                                    intent.setPackage(packageName)
                                    sendBroadcast(intent)

                                    localWebSocket.close(1000, "Invalid token")

                                    webSocket = null
                                    return
                                }
                            }

                            "invited" -> {
                                currentCallDirection = "incoming"

                                remoteRtpPackets = "0"
                                remoteRtpBytes = "0"
                                remoteRtpLost = "0"
                                remoteAudioState = "unknown"
                                lastAudioFocusRequestResult = -1
                                lastAudioFocusChange = AudioManager.AUDIOFOCUS_NONE
                                hasAudioFocus = false



                                activeLines.add("1")

                                Log.i(LOG_TAG, "Line 1 active, activeLines=$activeLines")

                                val msgValues = json.getJSONObject("msg_values")
                                // optString yields "" for a missing field, so a missing id is
                                // acknowledged as an empty id.
                                val aniNum = msgValues.optString("ani_num")
                                val callId = msgValues.optString("id")
                                val contactName = msgValues.optString("contact_name", "")

                                addIncomingTelecomCall(aniNum, contactName)

                                currentCallNumber = aniNum
                                currentCallName = contactName.trim()

                                talkingStartedAtElapsed = 0L

                                val info = Intent("net.cyralin.lirawebrtc.INCOMING_CALL_INFO")
                                info.setPackage(packageName)
                                info.putExtra("number", aniNum)
                                info.putExtra("name", contactName)
                                sendBroadcast(info)

                                currentIncomingHistoryId = System.currentTimeMillis().toString()

                                CallHistoryStorage(applicationContext).add(
                                    CallHistoryItem(
                                        id = currentIncomingHistoryId,
                                        number = aniNum,
                                        name = contactName.trim(),
                                        direction = "incoming",
                                        status = "ringing",
                                        timestamp = System.currentTimeMillis(),
                                        answeredAt = 0,
                                        durationSeconds = 0
                                    )
                                )

                                Log.i(
                                    LOG_TAG,
                                    "Incoming call history created: id=$currentIncomingHistoryId number=$aniNum name='$contactName'"
                                )

                                Log.i(
                                    LOG_TAG,
                                    "INCOMING CALL: ani_num=$aniNum id=$callId"
                                )

                                val ringing =
                                    """{"ringing":{"id":"$callId","line":"1"}}"""

                                val sentRinging = localWebSocket.send(ringing)

                                Log.i(LOG_TAG, "WebSocket TX ringing, result=$sentRinging")

                                val locked = isDeviceLocked()
                                val visible = MainActivity.isVisible()

                                Log.i(LOG_TAG, "Incoming call display: locked=$locked foreground=$visible")

                                if (locked) {
                                    showIncomingCallNotification(
                                        aniNum,
                                        contactName,
                                        callId,
                                        true
                                    )
                                } else if (visible) {
                                    val intent = Intent(this@SignalingService, MainActivity::class.java)

                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP

                                    intent.putExtra("incoming_call", true)
                                    intent.putExtra("ani_num", aniNum)
                                    intent.putExtra("call_id", callId)
                                    intent.putExtra("contact_name", contactName)

                                    startActivity(intent)
                                } else {
                                    showIncomingCallNotification(
                                        aniNum,
                                        contactName,
                                        callId,
                                        true
                                    )
                                }

                                startRinging()
                            }


                            "callme" -> {
                                // Only broadcasts START_WEBRTC; no line state changes.
                                Log.i(LOG_TAG, "CALLME received -> start WebRTC line 0")

                                val intent = Intent("net.cyralin.lirawebrtc.START_WEBRTC")
                                intent.setPackage(packageName)
                                sendBroadcast(intent)
                            }

                            "accepted" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val lineNumber = msgValues.optString("line")

                                acceptedLines.add(lineNumber)

                                if (lineNumber == "1" && talkingStartedAtElapsed == 0L) {
                                    talkingStartedAtElapsed = android.os.SystemClock.elapsedRealtime()
                                }

                                Log.i(LOG_TAG, "Call accepted line=$lineNumber")

                                if (lineNumber == "1") {
                                    requestCallAudioFocus()

                                    writeAudioDiagnostic("outgoing call accepted")

                                    val callScope = telecomCallScope

                                    if (callScope != null) {
                                        telecomCoroutineScope.launch {

                                            callScope.setOutgoingCallActive()

                                        }
                                    }

                                    // A second snapshot records the audio state 5 s after
                                    // acceptance.
                                    android.os.Handler(android.os.Looper.getMainLooper())
                                        .postDelayed(
                                            { writeAudioDiagnostic("outgoing call accepted +5s") },
                                            5_000
                                        )
                                }

                                if (lineNumber == "1") {
                                    val playIntent = Intent("net.cyralin.lirawebrtc.PLAY_REMOTE_AUDIO")
                                    playIntent.setPackage(packageName)
                                    sendBroadcast(playIntent)

                                    Log.i(LOG_TAG, "PLAY_REMOTE_AUDIO sent for outgoing line 1")
                                }

                                if (outgoingLines.contains(lineNumber)) {
                                    playAcceptedTone()
                                    Log.i(LOG_TAG, "Accepted tone played for outgoing line=$lineNumber")
                                }

                                if (lineNumber == "1" && currentCallHistoryId.isNotEmpty()) {
                                    val now = System.currentTimeMillis()

                                    val storage = CallHistoryStorage(applicationContext)

                                    storage.updateStatus(currentCallHistoryId, "accepted")
                                    storage.updateAnsweredAt(currentCallHistoryId, now)

                                    Log.i(
                                        LOG_TAG,
                                        "Outgoing call history updated: id=$currentCallHistoryId status=accepted answeredAt=$now"
                                    )
                                }

                                if (lineNumber == "2" && currentLine2HistoryId.isNotEmpty()) {
                                    val now = System.currentTimeMillis()

                                    val storage = CallHistoryStorage(applicationContext)

                                    storage.updateStatus(currentLine2HistoryId, "accepted")
                                    storage.updateAnsweredAt(currentLine2HistoryId, now)

                                    Log.i(
                                        LOG_TAG,
                                        "Line 2 history accepted: id=$currentLine2HistoryId"
                                    )
                                }

                                if (lineNumber == "1" && redirectedCallHistoryId.isNotEmpty()) {
                                    val now = System.currentTimeMillis()
                                    val storage = CallHistoryStorage(applicationContext)

                                    storage.updateStatus(redirectedCallHistoryId, "accepted")
                                    storage.updateAnsweredAt(redirectedCallHistoryId, now)

                                    Log.i(
                                        LOG_TAG,
                                        "Redirected call history accepted: id=$redirectedCallHistoryId answeredAt=$now"
                                    )
                                }

                                val acceptedIntent = Intent("net.cyralin.lirawebrtc.CALL_ACCEPTED")
                                acceptedIntent.setPackage(packageName)
                                acceptedIntent.putExtra("line", lineNumber)
                                sendBroadcast(acceptedIntent)
                            }




                            "accept_ok" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val lineNumber = msgValues.optString("line")

                                acceptedLines.add(lineNumber)

                                if (lineNumber == "1" && talkingStartedAtElapsed == 0L) {
                                    talkingStartedAtElapsed = android.os.SystemClock.elapsedRealtime()
                                }


                                Log.i(LOG_TAG, "Incoming call accept_ok line=$lineNumber")

                                if (lineNumber == "1") {
                                    writeAudioDiagnostic("incoming call accepted")
                                }


                                val intent = Intent("net.cyralin.lirawebrtc.CALL_ACCEPTED")
                                intent.setPackage(packageName)
                                intent.putExtra("line", lineNumber)
                                sendBroadcast(intent)
                            }

                            "transcript" -> {
                                // Stores a summary in the history entry with the matching server
                                // call id. It requires success "true" in any letter case, a call
                                // id and a summary. optJSONObject makes a missing msg_values a
                                // logged skip rather than a parse error.
                                val msgValues = json.optJSONObject("msg_values")

                                if (msgValues == null) {
                                    Log.w(LOG_TAG, "transcript ignored: msg_values missing")
                                } else {
                                    val success = msgValues.optString("success").equals("true", ignoreCase = true)
                                    val lvpCallId = msgValues.optString("lvp_call_id").trim()
                                    val summary = msgValues.optString("summary").trim()

                                    if (!success) {
                                        Log.i(LOG_TAG, "transcript ignored: success is not true")
                                    } else if (lvpCallId.isBlank() || summary.isBlank()) {
                                        Log.w(LOG_TAG, "transcript ignored: callId or summary missing")
                                    } else {
                                        val updated = CallHistoryStorage(applicationContext).updateAiSummary(
                                            lvpCallId = lvpCallId,
                                            summary = summary
                                        )

                                        if (updated) {
                                            Log.i(LOG_TAG, "transcript saved: callId=$lvpCallId summaryLength=${summary.length}")
                                        } else {
                                            Log.w(LOG_TAG, "transcript not saved: history not found for callId=$lvpCallId")
                                        }
                                    }
                                }
                            }
                            
                            "url_rec" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val lineNumber = msgValues.optString("line").trim()
                                val lvpCallId = msgValues.optString("lvp_call_id").trim()
                                val serverRecordingUrl = msgValues.optString("url").trim()

                                val targetHistoryId = when (lineNumber) {
                                    "1" -> {
                                        if (redirectedCallHistoryId.isNotEmpty()) {
                                            redirectedCallHistoryId
                                        } else if (currentCallHistoryId.isNotEmpty()) {
                                            currentCallHistoryId
                                        } else {
                                            currentIncomingHistoryId
                                        }
                                    }

                                    "2" -> currentLine2HistoryId
                                    else -> ""
                                }

                                if (
                                    activeLines.contains(lineNumber) &&
                                    targetHistoryId.isNotEmpty() &&
                                    lvpCallId.isNotEmpty() &&
                                    serverRecordingUrl.startsWith("https://", ignoreCase = true)
                                ) {
                                    val saved = CallHistoryStorage(applicationContext).updateRecording(
                                        historyId = targetHistoryId,
                                        lvpCallId = lvpCallId,
                                        recordingUrl = serverRecordingUrl
                                    )

                                    Log.i(
                                        LOG_TAG,
                                        "url_rec: line=$lineNumber historyId=$targetHistoryId saved=$saved callId=$lvpCallId"
                                    )
                                } else {
                                    Log.i(
                                        LOG_TAG,
                                        "url_rec ignored: line=$lineNumber activeLines=$activeLines historyId=$targetHistoryId"
                                    )
                                }
                            }


                            "byed" -> {
                                stopRinging()

                                val msgValues = json.getJSONObject("msg_values")
                                val lineNumber = msgValues.optString("line")

                                Log.i(LOG_TAG, "Call ended, line=$lineNumber")

                                playEndedTone()

                                Log.i(LOG_TAG, "Ended tone played for line=$lineNumber")

                                if (lineNumber == "1" && currentCallHistoryId.isNotEmpty()) {
                                    val storage = CallHistoryStorage(applicationContext)
                                    val callItem = storage.getAll().firstOrNull { it.id == currentCallHistoryId }

                                    if (callItem != null) {
                                        val now = System.currentTimeMillis()
                                        storage.updateStatus(currentCallHistoryId, "completed")

                                        if (callItem.answeredAt > 0) {
                                            // Example: answeredAt 1 000 000 and now 1 180 999 give
                                            // 180 s.
                                            val seconds = (now - callItem.answeredAt) / 1000
                                            storage.updateDuration(currentCallHistoryId, seconds)
                                        }

                                        Log.i(LOG_TAG, "Outgoing call history completed by remote: id=$currentCallHistoryId")
                                    }

                                    currentCallHistoryId = ""
                                }

                                if (lineNumber == "1" && redirectedCallHistoryId.isNotEmpty()) {
                                    val storage = CallHistoryStorage(applicationContext)
                                    val callItem = storage.getAll().firstOrNull { it.id == redirectedCallHistoryId }

                                    if (callItem != null) {
                                        val now = System.currentTimeMillis()

                                        storage.updateStatus(redirectedCallHistoryId, "completed")

                                        if (callItem.answeredAt > 0) {
                                            val seconds = (now - callItem.answeredAt) / 1000
                                            storage.updateDuration(redirectedCallHistoryId, seconds)

                                            Log.i(LOG_TAG, "Redirected call duration=$seconds sec")
                                        }

                                        Log.i(LOG_TAG, "Redirected call history completed by remote: id=$redirectedCallHistoryId")
                                    }

                                    redirectedCallHistoryId = ""
                                }

                                if (lineNumber == "2") {
                                    finishLine2History()

                                    val info = Intent("net.cyralin.lirawebrtc.TRANSFER_LINE_ENDED")
                                    info.setPackage(packageName)
                                    sendBroadcast(info)

                                    Log.i(LOG_TAG, "TRANSFER_LINE_ENDED sent")
                                }

                                if (lineNumber == "1" && currentIncomingHistoryId.isNotEmpty()) {
                                    val storage = CallHistoryStorage(applicationContext)
                                    val callItem = storage.getAll().firstOrNull { it.id == currentIncomingHistoryId }

                                    if (callItem != null) {
                                        val now = System.currentTimeMillis()

                                        val newStatus = if (callItem.status == "ringing") {
                                            "missed"
                                        } else {
                                            "completed"
                                        }

                                        storage.updateStatus(currentIncomingHistoryId, newStatus)

                                        if (newStatus == "missed") {
                                            showMissedCallNotification(callItem.number, callItem.name)
                                        }

                                        if (callItem.answeredAt > 0) {
                                            val seconds = (now - callItem.answeredAt) / 1000
                                            storage.updateDuration(currentIncomingHistoryId, seconds)

                                            Log.i(LOG_TAG, "Incoming call duration=$seconds sec")
                                        }

                                        Log.i(
                                            LOG_TAG,
                                            "Incoming call history updated: id=$currentIncomingHistoryId status=$newStatus"
                                        )
                                    }

                                    currentIncomingHistoryId = ""
                                }

                                activeLines.remove(lineNumber)

                                if (lineNumber == "1") {
                                    resetTelecomHoldTracking()
                                }

                                outgoingLines.remove(lineNumber)
                                acceptedLines.remove(lineNumber)

                                Log.i(LOG_TAG, "Active lines now: $activeLines")

                                cancelIncomingCallNotification()

                                if (activeLines.isEmpty()) {
                                    currentCallDirection = ""

                                    Log.i(LOG_TAG, "No active lines, closing WebRTC")

                                    val callScope = telecomCallScope

                                    // telecomCallScope is nulled only after remoteHangup returns.
                                    if (callScope != null) {
                                        telecomCoroutineScope.launch {
                                            callScope.remoteHangup(this@SignalingService)
                                            telecomCallScope = null
                                        }
                                    }

                                    val closeMessage = """{"webrtc":"close"}"""

                                    val sent =
                                        localWebSocket.send(closeMessage)
                                    Log.i(LOG_TAG, "WebSocket TX: $closeMessage")
                                    Log.i(LOG_TAG, "WebSocket TX webrtc close result=$sent")

                                    abandonCallAudioFocus()

                                    val stop = Intent("net.cyralin.lirawebrtc.STOP_WEBRTC")
                                    stop.setPackage(packageName)
                                    sendStopWebRtc(stop)
                                }
                            }
                            "sdp" -> {
                                // Only answers are forwarded as SDP_ANSWER; other types are logged
                                // and dropped.
                                val msgValues = json.getJSONObject("msg_values")
                                val type = msgValues.optString("type")
                                val sdp = msgValues.optString("sdp")

                                Log.i(
                                    LOG_TAG,
                                    "SDP received from server: type=$type len=${sdp.length}"
                                )

                                if (type == "answer") {
                                    val intent = Intent("net.cyralin.lirawebrtc.SDP_ANSWER")
                                    intent.setPackage(packageName)
                                    intent.putExtra("sdp", sdp)

                                    Log.i(LOG_TAG, "Sending SDP_ANSWER broadcast, len=${sdp.length}")

                                    sendBroadcast(intent)
                                }
                            }

                            "contact_name" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val line = msgValues.optString("line")
                                val contactName = msgValues.optString("contact_name")

                                if (line == "1") {
                                    if (contactName.isNotBlank()) {
                                        currentCallName = contactName.trim()
                                    }
                                }

                                Log.i(
                                    LOG_TAG,
                                    "Contact name received: line=$line name='$contactName'"
                                )

                                if (line == "1" && currentCallHistoryId.isNotEmpty()) {
                                    val cleanName = contactName.trim()
                                    if (cleanName.isNotEmpty()) {
                                        CallHistoryStorage(applicationContext)
                                            .updateName(currentCallHistoryId, cleanName)

                                        Log.i(
                                            LOG_TAG,
                                            "Call history name updated: id=$currentCallHistoryId name='$cleanName'"
                                        )
                                    }

                                    Log.i(
                                        LOG_TAG,
                                        "Call history name updated: id=$currentCallHistoryId name='$cleanName'"
                                    )
                                }

                                val intent = Intent("net.cyralin.lirawebrtc.CONTACT_NAME")
                                intent.setPackage(packageName)
                                intent.putExtra("line", line)
                                intent.putExtra("contact_name", contactName)
                                sendBroadcast(intent)
                            }

                            "change_phone_number" -> {
                                val msgValues = json.getJSONObject("msg_values")
                                val rawNumber = msgValues.optString("phone_number").trim()
                                val line = msgValues.optString("line").trim()

                                if (rawNumber.isNotEmpty()) {
                                    val contactName = findOutgoingContactName(rawNumber)

                                    if (line == "1") {
                                        val previousNumber = currentCallNumber

                                        if (
                                            currentCallDirection == "outgoing" &&
                                            currentCallHistoryId.isNotEmpty() &&
                                            redirectedCallHistoryId.isEmpty() &&
                                            previousNumber.isNotEmpty() &&
                                            !phoneNumbersMatch(previousNumber, rawNumber)
                                        ) {
                                            val now = System.currentTimeMillis()
                                            val wasAccepted = acceptedLines.contains("1")

                                            redirectedCallHistoryId = now.toString()

                                            CallHistoryStorage(applicationContext).add(
                                                CallHistoryItem(
                                                    id = redirectedCallHistoryId,
                                                    number = rawNumber,
                                                    name = contactName,
                                                    direction = "outgoing",
                                                    status = if (wasAccepted) "accepted" else "calling",
                                                    timestamp = now,
                                                    answeredAt = if (wasAccepted) now else 0,
                                                    durationSeconds = 0
                                                )
                                            )

                                            Log.i(
                                                LOG_TAG,
                                                "Redirected call history created: id=$redirectedCallHistoryId from=$previousNumber to=$rawNumber name='$contactName' accepted=$wasAccepted"
                                            )
                                        }

                                        currentCallNumber = rawNumber
                                        currentCallName = contactName
                                    }

                                    val intent = Intent("net.cyralin.lirawebrtc.CALL_NUMBER_CHANGED")
                                    intent.setPackage(packageName)
                                    intent.putExtra("line", line)
                                    intent.putExtra("number", rawNumber)
                                    intent.putExtra("contact_name", contactName)
                                    sendBroadcast(intent)

                                    Log.i(
                                        LOG_TAG,
                                        "Call phone number changed: line=$line number=$rawNumber contactName='$contactName'"
                                    )
                                }
                            }

                            "message_incoming" -> {
                                val msgValues = json.getJSONObject("msg_values")

                                // n_a is stored as the sender and n_b as the recipient; a blank
                                // contact name falls back to the sender. The message gets a local
                                // id from nextId, is stored, notified and announced with
                                // MESSAGES_CHANGED.
                                val fromNumber = msgValues.optString("n_a").trim()
                                val toNumber = msgValues.optString("n_b").trim()
                                val contactName = msgValues.optString("contact_name").trim()
                                val destName = msgValues.optString("dest_name").trim()
                                val smsText = msgValues.optString("sms_text")

                                val displayName = contactName.ifBlank { fromNumber }

                                val receivedAt = System.currentTimeMillis()

                                val storage = MessageStorage(applicationContext)
                                val messageId = storage.nextId()

                                storage.add(
                                    MessageItem(
                                        id = messageId,
                                        from = fromNumber,
                                        to = toNumber,
                                        contactName = displayName,
                                        destName = destName,
                                        text = smsText,
                                        timestamp = receivedAt
                                    )
                                )

                                showIncomingMessageNotification(
                                    messageId = messageId,
                                    from = fromNumber,
                                    contactName = displayName,
                                    text = smsText
                                )

                                Log.i(LOG_TAG, "Sending ACTION_MESSAGES_CHANGED")

                                sendBroadcast(
                                    Intent("net.cyralin.lirawebrtc.MESSAGES_CHANGED").setPackage(packageName)
                                )

                                Log.i(
                                    LOG_TAG,
                                    "Incoming message saved: from=$fromNumber to=$toNumber contactName='$displayName' destName='$destName' text='$smsText'"
                                )
                            }

                            "myuser_id" -> {
                                val msgValues = json.getJSONObject("msg_values")

                                // A missing field gives "", which keeps user_online forwarding
                                // off.
                                myUserId = msgValues.optString("myuser_id")

                                Log.i(LOG_TAG, "My user id received: $myUserId")
                            }


                            "user_online" -> {
                                val msgValues = json.getJSONObject("msg_values")

                                val userId = msgValues.optString("user_id")
                                val status = msgValues.optString("status")

                                // Only a status whose user_id equals myUserId is forwarded as
                                // USER_STATUS; before myuser_id has arrived, none is.
                                if (myUserId.isNotEmpty() && userId == myUserId) {
                                    Log.i(
                                        LOG_TAG,
                                        "My user status received: userId=$userId status=$status"
                                    )

                                    val intent = Intent("net.cyralin.lirawebrtc.USER_STATUS")
                                    intent.setPackage(packageName)
                                    intent.putExtra("status", status)
                                    sendBroadcast(intent)
                                } else {
                                    Log.i(
                                        LOG_TAG,
                                        "Ignoring user_online: userId=$userId myUserId=$myUserId status=$status"
                                    )
                                }
                            }




                            "write" -> {
                                // Only the key last_level with an integer value is kept; other
                                // keys and non-numeric data are ignored.
                                val msgValues = json.getJSONObject("msg_values")
                                val key = msgValues.optString("key")
                                val data = msgValues.optString("data")

                                when (key) {
                                    "last_level" -> {
                                        val level = data.toIntOrNull()

                                        if (level != null) {
                                            saveLastLevel(level)
                                        }
                                    }
                                }
                            }
                            "webrtc_restart" -> {
                                // Only subline "0" ends every call through finishAllCalls; other
                                // sublines are only logged.
                                val msgValues = json.getJSONObject("msg_values")
                                val subline = msgValues.optString("subline")

                                Log.i(LOG_TAG, "WEBRTC_RESTART received subline=$subline")

                                if (subline == "0") {
                                    finishAllCalls("webrtc_restart subline=0")
                                }
                            }


                            "favorites" -> {
                                // Replaces the server-sourced favorites with this list, each
                                // marked with source "server". A missing items array throws, and
                                // the catch drops the whole message.
                                val msgValues = json.getJSONObject("msg_values")
                                val items = msgValues.getJSONArray("items")

                                val favorites = mutableListOf<FavoriteItem>()

                                for (i in 0 until items.length()) {
                                    val item = items.getJSONObject(i)

                                    favorites.add(
                                        FavoriteItem(
                                            id = item.optString("id"),
                                            name = item.optString("name"),
                                            number = item.optString("number"),
                                            group = item.optString("group"),
                                            source = "server"
                                        )
                                    )
                                }

                                FavoriteStorage(applicationContext)
                                    .replaceServerFavorites(favorites)

                                Log.i(LOG_TAG, "Favorites updated from server: ${favorites.size} items")
                            }

                            "missed" -> {
                                // A missed call reported by the server, ignored unless
                                // notify_server_missed_calls is on (off by default). With a phone
                                // number it records a missed incoming history entry with a unique
                                // id, raises the unread counter, broadcasts the change and posts
                                // the high-importance missed-call notification. The name comes
                                // from the server, or else from findOutgoingContactName.
                                val notifyMissed = getSharedPreferences("lira_settings", MODE_PRIVATE)
                                    .getBoolean("notify_server_missed_calls", false)

                                if (!notifyMissed) {
                                    Log.i(LOG_TAG, "Server missed call ignored by user setting")
                                } else {
                                    val msgValues = json.optJSONObject("msg_values")
                                    val phone = msgValues
                                        ?.optString("phone")
                                        ?.trim()
                                        ?.takeIf { it.isNotBlank() }

                                    if (phone == null) {
                                        Log.w(LOG_TAG, "Server missed call ignored: phone missing")
                                    } else {
                                        val serverName = msgValues
                                            ?.optString("contact_name")
                                            ?.trim()
                                            ?.takeIf { it.isNotBlank() }

                                        val contactName = serverName ?: findOutgoingContactName(phone)
                                        val startedAt = System.currentTimeMillis()
                                        val historyId = "server-missed-${UUID.randomUUID()}"

                                        CallHistoryStorage(applicationContext).add(
                                            CallHistoryItem(
                                                id = historyId,
                                                number = phone,
                                                name = contactName,
                                                direction = "incoming",
                                                status = "missed",
                                                timestamp = startedAt,
                                                answeredAt = 0,
                                                durationSeconds = 0
                                            )
                                        )

                                        val prefs = getSharedPreferences("lira_settings", MODE_PRIVATE)
                                        // Read, increment and write on the preference: a count of
                                        // 2 becomes 3, and apply() saves it asynchronously.
                                        val unreadCount = prefs.getInt("unread_server_missed_count", 0) + 1

                                        prefs.edit()
                                            .putInt("unread_server_missed_count", unreadCount)
                                            .apply()

                                        sendBroadcast(
                                            Intent("net.cyralin.lirawebrtc.UNREAD_SERVER_MISSED_CHANGED")
                                                .setPackage(packageName)
                                        )

                                        showMissedCallNotification(
                                            number = phone,
                                            contactName = contactName,
                                            rejectedDuringCall = true
                                        )

                                        Log.i(
                                            LOG_TAG,
                                            "Server missed call saved: historyId=$historyId number=$phone unreadCount=$unreadCount"
                                        )
                                    }
                                }
                            }

                            else -> {
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "JSON parse error: ${e.message}")
                    }
                }

                // Only logs.
                override fun onClosing(
                    localWebSocket: WebSocket,
                    code: Int,
                    reason: String
                ) {
                    Log.i(LOG_TAG, "WebSocket closing: code=$code reason=$reason")
                }

                // A close from an older generation or during shutdown changes nothing. Otherwise
                // the UI is told it is disconnected and open calls are closed. No reconnect is
                // scheduled here; the watchdog restarts the connection later if the socket is
                // still in the field, and a network change does too.
                override fun onClosed(
                    localWebSocket: WebSocket,
                    code: Int,
                    reason: String
                ) {
                    Log.i(
                        LOG_TAG,
                        "WS[$wsId] CLOSED socket=${System.identityHashCode(localWebSocket)} code=$code reason=$reason isCurrent=${webSocket === localWebSocket}"
                    )

                    if (generation != reconnectGeneration) {
                        Log.i(LOG_TAG, "Ignoring close from old WebSocket")
                        return
                    }

                    if (serviceStopping) {
                        Log.i(LOG_TAG, "Service is stopping, WebSocket close ignored")
                        return
                    }

                    sendConnectionState(false)
                    handleUnexpectedDisconnect()
                }

                // Uses the same stale and shutdown checks as onClosed. A current failure reports
                // disconnected, closes open calls, counts primary URL failures and schedules a
                // reconnect. Example: the third primary failure with no open in between brings the
                // count to the limit of 3; currentUrl becomes the fallback and the delay drops
                // back to 1 s, so the next attempt goes to the fallback after 1 s.
                override fun onFailure(
                    localWebSocket: WebSocket,
                    t: Throwable,
                    response: okhttp3.Response?
                ) {
                    Log.e(
                        LOG_TAG,
                        "WS[$wsId] FAILURE socket=${System.identityHashCode(localWebSocket)} url=$url isCurrent=${webSocket === localWebSocket} error=${t.message}"
                    )

                    if (generation != reconnectGeneration) {
                        Log.i(LOG_TAG, "Ignoring failure from old WebSocket")
                        return
                    }

                    if (serviceStopping) {
                        Log.i(LOG_TAG, "Service is stopping, reconnect skipped")
                        return
                    }

                    sendConnectionState(false)
                    handleUnexpectedDisconnect()

                    if (url == primaryWebSocketUrl) {
                        primaryConnectFailures++

                        Log.w(
                            LOG_TAG,
                            "Primary WebSocket connection failed: $primaryConnectFailures/$primaryConnectFailureLimit"
                        )

                        if (primaryConnectFailures >= primaryConnectFailureLimit) {
                            Log.w(
                                LOG_TAG,
                                "Primary WebSocket failed $primaryConnectFailures times, switching to $fallbackWebSocketUrl"
                            )

                            currentUrl = fallbackWebSocketUrl
                            reconnectDelay = INITIAL_RECONNECT_DELAY_MS
                        }
                    }

                    scheduleReconnect()
                }
            }
        )
    }

    /**
     * Start-only service; binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

}
