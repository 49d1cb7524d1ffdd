package net.cyralin.lirawebrtc

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.util.Log
import android.widget.Toast
import androidx.core.app.ServiceCompat
import androidx.core.content.FileProvider
import androidx.core.telecom.CallsManager
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.WebSocket

class SignalingService : Service() {
    private lateinit var client: OkHttpClient
    private var webSocket: WebSocket? = null

    private var token: String = ""
    private var fcmToken: String = ""

    /**
     * The same id is used at every startForeground call, so each call replaces the single service
     * notification.
     */
    private val notificationId = 1
    private var wakeLock: PowerManager.WakeLock? = null

    private val webSocketWatchdogHandler = Handler(Looper.getMainLooper())

    // Re-schedules itself every 5 seconds while the service is running
    private val webSocketWatchdog =
        object : Runnable {
            override fun run() {
                if (serviceStopping) {
                    return
                }
                // Returning without posting again ends the loop. The first post is made in
                // onCreate.
                webSocketWatchdogHandler.postDelayed(this, 5000)
            }
        }

    private val primaryWebSocketUrl =
        "wss://signaling.example/ws"

    private var lastWebSocketRxTime: Long = 0L
    private var connectionIsConnected: Boolean = false

    /**
     * Lines are identified by the strings "1" and "2".
     */
    internal val activeLines = mutableSetOf<String>()
    private val outgoingLines = mutableSetOf<String>()
    internal val acceptedLines = mutableSetOf<String>()
    private var sdpEstablished = false

    private var currentCallNumber: String = ""
    private var currentCallName: String = ""
    private var currentCallDirection: String = ""
    private var currentCallHistoryId: String = ""
    private var currentIncomingHistoryId: String = ""
    private var currentLine2HistoryId: String = ""
    private var redirectedCallHistoryId: String = ""
    private var talkingStartedAtElapsed: Long = 0L

    private var ringtonePlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var lastLevel = 0
    internal lateinit var audioManager: AudioManager
    internal lateinit var callsManager: CallsManager
    private lateinit var connectivityManager: ConnectivityManager

    private var pendingHangup = false

    private var serviceStopping = false

    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i("LiraWebRTC", "Network available")
                // Unlike onCapabilitiesChanged, this path does not check for a validated network.
                CallService.startIfTokenPresent(applicationContext)
                onNetworkAvailable()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                val hasInternet =
                    capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET,
                    )

                val hasValidated =
                    capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                    )

                // Both INTERNET and VALIDATED must be present. This callback can fire many times
                // for one network, so onNetworkAvailable has to tolerate repeated calls.
                if (hasInternet && hasValidated) {
                    Log.i("LiraWebRTC", "Network capabilities ready")
                    onNetworkAvailable()
                }
            }

            override fun onLost(network: Network) {
                Log.i("LiraWebRTC", "Network lost")
                onNetworkLost()
            }
        }

    private fun stopRinging() {
        try {
            // The field is cleared before release, so a second call finds null and never releases
            // the same player twice.
            val player = ringtonePlayer
            ringtonePlayer = null

            if (player != null) {
                // stop() runs in its own try so that an exception from a player in a bad state
                // still lets release() run.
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

    /**
     * The broadcast goes only to this package. Line "2" has no outgoing flag.
     */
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

    private fun sendConnectionState(
        connected: Boolean,
    ) {
        // The cached value is updated before the broadcast, so readers of the field match what
        // listeners receive.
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
                // Without reference counting, one release() frees the lock however many times
                // acquire() ran.
                setReferenceCounted(false)
            }

        Log.i("LiraWebRTC", "WakeLock initialized")
    }

    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) {
            Log.i("LiraWebRTC", "WakeLock already held")
            return
        }

        // Without a timeout, the lock stays held until it is released explicitly. If wakeLock is
        // null, nothing happens, and the log then reports false.
        wakeLock?.acquire()

        Log.i(
            "LiraWebRTC",
            "WakeLock acquired=${wakeLock?.isHeld == true}",
        )
    }

    override fun onCreate() {
        serviceStopping = false

        super.onCreate()

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        // --- Core-Telecom: Регистрация на старте сервиса ---
        callsManager = CallsManager(applicationContext)
        Log.i("LiraWebRTC", "CallsManager initialized")

        try {
            // If registration fails, the error is logged and the service carries on without
            // Core-Telecom.
            callsManager.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE)
            Log.i("LiraWebRTC", "Core-Telecom registered")
        } catch (e: Exception) {
            Log.e("LiraWebRTC", "Core-Telecom registration failed: ${e.message}", e)
        }

        client =
            OkHttpClient.Builder()
                .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                .build()

        token = loadToken()
        fcmToken = loadFcmToken()
        Log.i("LiraWebRTC", "FCM token loaded, length=${fcmToken.length}")
        lastLevel = loadLastLevel()

        Log.i("LiraWebRTC", "SignalingService onCreate")
        Log.i("LiraWebRTC", "Token loaded, length=${token.length}")
        Log.i("LiraWebRTC", "last_level loaded: $lastLevel")

        val notification = createNotification()

        // From API 34 a foreground service type has to be passed. startForeground runs before any
        // network work so that the service is promoted early.
        if (Build.VERSION.SDK_INT >= 34) {
            ServiceCompat.startForeground(
                this,
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else if (Build.VERSION.SDK_INT >= 29) {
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

        // The receive clock starts at creation time instead of 0, so any age measured from it
        // begins at zero.
        lastWebSocketRxTime = System.currentTimeMillis()
        webSocketWatchdogHandler.postDelayed(webSocketWatchdog, 5000)

        // With no token, no connection is attempted, and listeners are still told the service is
        // disconnected.
        if (token.isNotEmpty()) {
            connectWebSocket(primaryWebSocketUrl)
        } else {
            Log.i("LiraWebRTC", "Token is empty, WebSocket connection skipped")
            sendConnectionState(false)
        }

        connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // A default-network callback is delivered right away when a default network already
        // exists, so onNetworkAvailable can run just after the connect above.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    private fun finishLine2History() {
        val line2History = currentLine2HistoryId
        if (line2History.isEmpty()) {
            return
        }

        // The id is cleared first, so a second call returns early. A history entry that is missing
        // also ends the call with no change.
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

        // Duration is in whole seconds of wall-clock time. An answeredAt value 65,900 ms before
        // now gives 65. The clamp keeps the result at 0 if the clock moved back.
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

        // A null socket yields false. The history and line state below are still updated whether
        // or not the bye was sent.
        val bye = webSocket?.send(text) ?: false

        Log.i("LiraWebRTC", "WebSocket TX bye line=$line result=$bye")

        // A status still at "calling" means the call was never answered, so it becomes
        // "cancelled". Any other status becomes "completed".
        if (line == "1" && currentCallHistoryId.isNotEmpty()) {
            val historyStorage =
                CallHistoryStorage(applicationContext)

            val existingItem =
                historyStorage.getAll().firstOrNull {
                    it.id == currentCallHistoryId
                }

            if (existingItem != null) {
                val now = System.currentTimeMillis()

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
                    // Integer division truncates, so 1,999 ms gives 1 s.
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

        // An incoming call is always marked "completed". Duration is stored only when answeredAt
        // is set.
        if (line == "1" && currentIncomingHistoryId.isNotEmpty()) {
            val historyStorage =
                CallHistoryStorage(applicationContext)

            val existingItem =
                historyStorage.getAll().firstOrNull {
                    it.id == currentIncomingHistoryId
                }

            if (existingItem != null) {
                val now = System.currentTimeMillis()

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

        // A redirected call is finished the same way as an incoming one, and only for line "1".
        if (line == "1" && redirectedCallHistoryId.isNotEmpty()) {
            val historyStorage =
                CallHistoryStorage(applicationContext)

            val existingItem =
                historyStorage.getAll().firstOrNull {
                    it.id == redirectedCallHistoryId
                }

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

        // remove() returns true only when the line was in the set, so a repeated hangup for the
        // same line never sends a second close or STOP_WEBRTC.
        val wasActive = activeLines.remove(line)

        // Hold tracking is reset only for line "1".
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

        // Media teardown runs only when this hangup removed the last active line; while another
        // line is still up, WebRTC and the socket session are kept.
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

        // This flag is cleared on every hangup, whether or not a line was active.
        pendingHangup = false
    }

    private fun sendStopWebRtc(
        stopIntent: Intent,
    ) {
        // This check runs again here, so any caller is refused while a line is active, and the
        // stop broadcast is never sent under a live call.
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
                if (Build.VERSION.SDK_INT >= 34) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                } else {
                    0
                }
            // This calls startForeground again with the same notificationId, which replaces the
            // service type used during the call. From API 34 the type is special use, and below
            // that it is 0. A failure is only logged, and the service keeps its previous state.
            ServiceCompat.startForeground(this, notificationId, notification, serviceType)
            Log.i("LiraWebRTC", "FGS microphone disabled: WebRTC stopped")
        } catch (e: Exception) {
            Log.e("LiraWebRTC", "Cannot restore FGS", e)
        }
    }

    private fun shareAudioDiagnostic() {
        val file = File(filesDir, "audio_debug.txt")
        // If the file does not exist, the user sees a toast and nothing is shared.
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

}
