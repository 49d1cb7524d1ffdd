/*
 * Main call screen: on start it ensures a token exists, starts SignalingService in the foreground
 * and builds rows of buttons that each send one action to that service. Call and connection state
 * come back as broadcasts, which the receiver turns into the status and call text. The screen also
 * hosts the call's WebRTC connection on the service's request: START_WEBRTC builds an offer that
 * is sent once ICE gathering completes, SDP_ANSWER sets the remote answer and reports
 * SDP_ESTABLISHED, PLAY_REMOTE_AUDIO enables the received audio, and STOP_WEBRTC tears everything
 * down. While a connection exists, inbound audio stats are polled every 3 s and forwarded to the
 * service.
 */
package net.cyralin.lirawebrtc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class MainActivity : AppCompatActivity() {

    companion object {
        @Volatile
        private var visible = false

        /**
         * True between onResume and onPause, so the service opens this screen for an incoming
         * call instead of only posting a notification.
         */
        fun isVisible(): Boolean = visible
    }

    private lateinit var statusView: TextView
    private lateinit var callView: TextView
    private lateinit var numberInput: EditText
    private lateinit var historyButton: Button

    /**
     * Set only from CONNECTION_STATE broadcasts; a missing extra counts as disconnected.
     */
    private var connected = false
    /**
     * Raw status code from USER_STATUS; showStatus knows only "1" and "3".
     */
    private var userStatus = ""
    /**
     * These toggle flags change only when their buttons are tapped; no broadcast handled here
     * resets them.
     */
    private var micOff = false
    private var held = false
    private var speakerOn = false
    private var conferenceOn = false

    /**
     * Created on the first START_WEBRTC and reused afterwards; stopWebRtc does not release it.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    /**
     * Main-looper handler that runs the reportStats loop; stopWebRtc removes all of its pending
     * callbacks.
     */
    private val statsHandler = Handler(Looper.getMainLooper())

    // Favorites and History both answer with a number for the number field.
    private val selectNumberLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data ?: return@registerForActivityResult
        // favorite_number is checked first, then history_number; a blank result leaves the field
        // unchanged.
        val number = data.getStringExtra("favorite_number") ?: data.getStringExtra("history_number")
        if (!number.isNullOrBlank()) numberInput.setText(number)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "net.cyralin.lirawebrtc.CONNECTION_STATE" -> {
                    // A missing extra is read as disconnected.
                    connected = intent.getBooleanExtra("connected", false)
                    showStatus()
                }
                "net.cyralin.lirawebrtc.USER_STATUS" -> {
                    userStatus = intent.getStringExtra("status").orEmpty()
                    showStatus()
                }
                "net.cyralin.lirawebrtc.CALL_STATE" -> showCallState(intent)
                "net.cyralin.lirawebrtc.INCOMING_CALL_INFO" ->
                    showCaller(intent.getStringExtra("number").orEmpty(), intent.getStringExtra("name").orEmpty())
                "net.cyralin.lirawebrtc.CALL_ACCEPTED" ->
                    callView.text = getString(R.string.call_accepted, intent.getStringExtra("line").orEmpty())
                // Names and numbers of line 1; line 2 is the transfer.
                "net.cyralin.lirawebrtc.CONTACT_NAME", "net.cyralin.lirawebrtc.CALL_NUMBER_CHANGED" -> {
                    // A trimmed contact name wins; otherwise the number is shown.
                    val who = intent.getStringExtra("contact_name").orEmpty().trim()
                        .ifBlank { intent.getStringExtra("number").orEmpty() }
                    // Only line "1" updates the text; an empty name and number leave the current
                    // text as it is.
                    if (intent.getStringExtra("line") == "1" && who.isNotEmpty()) callView.text = getString(R.string.call_with, who)
                }
                "net.cyralin.lirawebrtc.TRANSFER_LINE_ENDED" ->
                    callView.text = getString(R.string.transfer_ended)
                "net.cyralin.lirawebrtc.UNREAD_SERVER_MISSED_CHANGED" -> showHistoryLabel()
                "net.cyralin.lirawebrtc.TOKEN_INVALID" -> openSettings(false)
                "net.cyralin.lirawebrtc.START_WEBRTC" -> startWebRtc()
                "net.cyralin.lirawebrtc.SDP_ANSWER" -> setRemoteAnswer(intent.getStringExtra("sdp").orEmpty())
                "net.cyralin.lirawebrtc.PLAY_REMOTE_AUDIO" -> playRemoteAudio()
                // The service stops WebRTC only once no line is active: the call has ended.
                "net.cyralin.lirawebrtc.STOP_WEBRTC" -> {
                    stopWebRtc()
                    callView.text = getString(R.string.no_call)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The same "lira_settings" file holds the token, explicit_exit and the unread-missed
        // counter.
        val prefs = getSharedPreferences("lira_settings", MODE_PRIVATE)

        // Without a token there is nothing to connect with, so Settings asks for one first.
        if (prefs.getString("token", "")?.trim().isNullOrEmpty()) {
            // The activity finishes before any view is built, so the lateinit views stay unset and
            // the receiver is never registered; onDestroy relies on this.
            openSettings(true)
            finish()
            return
        }

        // Cleared on every start that gets past the token check, before the service is started.
        prefs.edit { putBoolean("explicit_exit", false) }
        // Started before the UI is built, so the service is already running when the first button
        // sends to it.
        ContextCompat.startForegroundService(this, Intent(this, SignalingService::class.java))

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }

        statusView = TextView(this).apply { textSize = 18f }
        callView = TextView(this).apply {
            textSize = 20f
            setPadding(0, dp(12), 0, dp(12))
        }
        numberInput = EditText(this).apply {
            hint = getString(R.string.phone_number)
            inputType = InputType.TYPE_CLASS_PHONE
        }
        root.addView(statusView)
        root.addView(callView)
        root.addView(numberInput)

        addRow(root,
            button(R.string.call) {
                // A trimmed empty field sends nothing, so no call starts without a number.
                val number = numberInput.text.toString().trim()
                if (number.isNotEmpty()) sendToService(SignalingService.ACTION_MAKE_CALL) { putExtra("number", number) }
            },
            button(R.string.hangup) { sendToService(SignalingService.ACTION_HANGUP_CALL) })
        addRow(root,
            button(R.string.answer) { sendToService(SignalingService.ACTION_ACCEPT_CALL) },
            button(R.string.reject) { sendToService(SignalingService.ACTION_REJECT_CALL) },
            button(R.string.silence) { sendToService(SignalingService.ACTION_SILENCE_RINGTONE) })
        addRow(root,
            toggle(R.string.mic_off, R.string.mic_on, { micOff }, { micOff = it },
                SignalingService.ACTION_MIC_OFF, SignalingService.ACTION_MIC_ON),
            toggle(R.string.hold, R.string.unhold, { held }, { held = it },
                SignalingService.ACTION_HOLD_CALL, SignalingService.ACTION_UNHOLD_CALL),
            toggle(R.string.speaker_on, R.string.speaker_off, { speakerOn }, { speakerOn = it },
                SignalingService.ACTION_SPEAKER_ON, SignalingService.ACTION_SPEAKER_OFF))
        addRow(root,
            button(R.string.transfer) {
                val number = numberInput.text.toString().trim()
                // Uses the same number field as Call, but asks the service for a transfer line
                // instead.
                if (number.isNotEmpty()) sendToService(SignalingService.ACTION_MAKE_TRANSFER_CALL) { putExtra("number", number) }
            },
            button(R.string.end_transfer) { sendToService(SignalingService.ACTION_HANGUP_TRANSFER_CALL) },
            button(R.string.forward) { sendToService(SignalingService.ACTION_FORWARD_CALL) })
        addRow(root,
            toggle(R.string.conference_on, R.string.conference_off, { conferenceOn }, { conferenceOn = it },
                SignalingService.ACTION_CONFERENCE_ON, SignalingService.ACTION_CONFERENCE_OFF),
            button(R.string.status_ready) { sendToService(SignalingService.ACTION_STATUS_READY) },
            button(R.string.status_dnd) { sendToService(SignalingService.ACTION_STATUS_DND) })

        // Kept in a field so showHistoryLabel can later add the unread count to its text.
        historyButton = button(R.string.history) { startActivity(Intent(this, HistoryActivity::class.java)) }
        addRow(root,
            historyButton,
            button(R.string.messages) { startActivity(Intent(this, MessagesActivity::class.java)) },
            button(R.string.settings_title) { openSettings(false) })
        addRow(root,
            button(R.string.favorites_title) {
                // select_number asks the list screen to return a number; the result arrives in
                // selectNumberLauncher.
                selectNumberLauncher.launch(Intent(this, FavoritesActivity::class.java).putExtra("select_number", true))
            },
            button(R.string.history_select) {
                selectNumberLauncher.launch(Intent(this, HistoryActivity::class.java).putExtra("select_number", true))
            },
            button(R.string.exit) {
                // The service is told to exit before this screen finishes.
                sendToService(SignalingService.ACTION_EXIT_APP)
                finish()
            })

        setContentView(ScrollView(this).apply { addView(root) })
        // Both labels are drawn once from current values; later broadcasts redraw them.
        showStatus()
        showHistoryLabel()

        // Each short name gets the package prefix, giving exactly the action strings matched in
        // the receiver.
        val filter = IntentFilter().apply {
            listOf(
                "CONNECTION_STATE", "USER_STATUS", "CALL_STATE", "INCOMING_CALL_INFO", "CALL_ACCEPTED",
                "CONTACT_NAME", "CALL_NUMBER_CHANGED", "TRANSFER_LINE_ENDED", "UNREAD_SERVER_MISSED_CHANGED",
                "TOKEN_INVALID", "START_WEBRTC", "SDP_ANSWER", "PLAY_REMOTE_AUDIO", "STOP_WEBRTC",
            ).forEach { addAction("net.cyralin.lirawebrtc.$it") }
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to this receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Runs last because it writes to numberInput and callView, which must already exist.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this one instead of the launching intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        visible = true
        showHistoryLabel()
        // The service is asked to rebroadcast the call state, so a screen returning from the
        // background catches up.
        sendToService(SignalingService.ACTION_REQUEST_CALL_STATE)
    }

    override fun onPause() {
        visible = false
        super.onPause()
    }

    override fun onDestroy() {
        // statusView is set only when onCreate got past the token check, the same path that
        // registered the receiver, so the unregister cannot hit an unregistered receiver.
        if (::statusView.isInitialized) {
            unregisterReceiver(receiver)
            stopWebRtc()
        }
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent) {
        // Caller details are shown both for an incoming-call launch and for an Answer tapped in
        // the notification.
        if (intent.getBooleanExtra("incoming_call", false) || intent.action == SignalingService.ACTION_ACCEPT_CALL) {
            showCaller(intent.getStringExtra("ani_num").orEmpty(), intent.getStringExtra("contact_name").orEmpty())
        }

        // The notification's Answer opens this screen, which passes the answer on to the service.
        if (intent.action == SignalingService.ACTION_ACCEPT_CALL) {
            Log.i("LiraWebRTC", "Answer from notification, call_id=${intent.getStringExtra("call_id")}")
            // The call id from the notification travels with the answer so the service knows which
            // call to accept.
            sendToService(SignalingService.ACTION_ACCEPT_CALL) { putExtra("call_id", intent.getStringExtra("call_id")) }
            // The action is cleared so that handling this same intent again does not send a second
            // answer.
            intent.action = null
        }

        // A number here dials at once, unlike the launcher result, which only fills the field.
        val historyNumber = intent.getStringExtra("history_number")?.trim().orEmpty()
        if (historyNumber.isNotEmpty()) {
            numberInput.setText(historyNumber)
            sendToService(SignalingService.ACTION_MAKE_CALL) { putExtra("number", historyNumber) }
            // The extra is removed so handling the intent again does not dial a second time.
            intent.removeExtra("history_number")
        }
    }

    /**
     * Every command reaches the service as a start intent carrying the action, with extras filled
     * in by the lambda; startForegroundService also starts the service if it is not running.
     */
    private fun sendToService(action: String, extras: Intent.() -> Unit = {}) {
        val intent = Intent(this, SignalingService::class.java).apply {
            this.action = action
            extras()
        }
        ContextCompat.startForegroundService(this, intent)
    }

    private fun openSettings(requireToken: Boolean) {
        startActivity(Intent(this, SettingsActivity::class.java).putExtra("require_token", requireToken))
    }

    private fun showStatus() {
        // For example connected with status "3" shows the connected text, a dot and the
        // do-not-disturb label; any other code shows only the connection.
        val connection = getString(if (connected) R.string.connected else R.string.disconnected)
        statusView.text = when (userStatus) {
            "1" -> "$connection · ${getString(R.string.status_ready)}"
            "3" -> "$connection · ${getString(R.string.status_dnd)}"
            else -> connection
        }
    }

    private fun showHistoryLabel() {
        // Read fresh from preferences on each call, so onResume and the
        // UNREAD_SERVER_MISSED_CHANGED broadcast both show the current count.
        val unread = getSharedPreferences("lira_settings", MODE_PRIVATE)
            .getInt(SignalingService.PREF_UNREAD_SERVER_MISSED_COUNT, 0)
        historyButton.text = if (unread > 0) "${getString(R.string.history)} ($unread)" else getString(R.string.history)
    }

    private fun showCaller(number: String, name: String) {
        // With a blank name the number fills both places in the string.
        callView.text = getString(R.string.incoming_call_from, name.trim().ifBlank { number }, number)
    }

    private fun showCallState(intent: Intent) {
        val number = intent.getStringExtra("current_call_number").orEmpty()
        val name = intent.getStringExtra("current_call_name").orEmpty().ifBlank { number }
        callView.text = when {
            !intent.getBooleanExtra("line1_active", false) -> getString(R.string.no_call)
            intent.getBooleanExtra("line1_accepted", false) -> getString(R.string.call_talking, name)
            intent.getBooleanExtra("line1_outgoing", false) -> getString(R.string.call_outgoing, name)
            else -> getString(R.string.incoming_call_from, name, number)
        } + if (intent.getBooleanExtra("line2_active", false)) "\n${getString(R.string.transfer)}" else ""
    }

    private fun button(textRes: Int, onClick: () -> Unit): Button = Button(this).apply {
        text = getString(textRes)
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    /**
     * One button for an on/off pair: each tap sends the action for the state it switches to.
     */
    private fun toggle(
        label: Int,
        activeLabel: Int,
        isOn: () -> Boolean,
        setOn: (Boolean) -> Unit,
        onAction: String,
        offAction: String,
    ): Button = Button(this).apply {
        text = getString(label)
        isAllCaps = false
        setOnClickListener {
            // The new state is the inverse of the old; for example with micOff false a tap sets it
            // true, sends ACTION_MIC_OFF and switches the label to mic_on.
            val on = !isOn()
            setOn(on)
            sendToService(if (on) onAction else offAction)
            text = getString(if (on) activeLabel else label)
        }
    }

    private fun addRow(root: LinearLayout, vararg buttons: Button) {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Width 0 with weight 1 gives every button in the row an equal share of the width.
        buttons.forEach { row.addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
        root.addView(row)
    }

    /**
     * Converts dp to pixels and truncates; for example 24 at density 2.75 gives 66.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * One audio-only PeerConnection for the call: the offer goes to the service once ICE gathering
     * is complete, so it carries every candidate.
     */
    private fun startWebRtc() {
        // A repeated START_WEBRTC first closes any previous connection, so at most one exists.
        stopWebRtc()
        Log.i("LiraWebRTC", "START_WEBRTC: creating PeerConnection")

        // PeerConnectionFactory.initialize runs only when no factory exists yet, so it runs once
        // for the activity's life.
        val factory = peerConnectionFactory ?: run {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions()
            )
            PeerConnectionFactory.builder().createPeerConnectionFactory().also { peerConnectionFactory = it }
        }

        // No STUN or TURN servers are configured, so gathering collects only the device's own
        // candidates.
        val connection = factory.createPeerConnection(
            PeerConnection.RTCConfiguration(emptyList()),
            object : PeerConnection.Observer {
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                    Log.i("LiraWebRTC", "ICE gathering: $state")
                    if (state == PeerConnection.IceGatheringState.COMPLETE) {
                        // Read through the field, so once stopWebRtc has cleared it a late
                        // COMPLETE sends nothing.
                        val offer = peerConnection?.localDescription ?: return
                        sendToService(SignalingService.ACTION_SEND_SDP_OFFER) { putExtra("sdp", offer.description) }
                    }
                }

                override fun onSignalingChange(state: PeerConnection.SignalingState) {}
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                // Single candidates are not sent; they are already inside the local description
                // read at COMPLETE.
                override fun onIceCandidate(candidate: IceCandidate) {}
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
                override fun onAddStream(stream: MediaStream) {}
                override fun onRemoveStream(stream: MediaStream) {}
                override fun onDataChannel(channel: DataChannel) {}
                override fun onRenegotiationNeeded() {}
            },
        ) ?: run {
            // Without a connection no audio source or track is created and no stats loop starts.
            Log.e("LiraWebRTC", "Cannot create PeerConnection")
            return
        }
        peerConnection = connection

        val source = factory.createAudioSource(MediaConstraints())
        audioSource = source
        // The local microphone track is added under stream id "lira_stream" before the offer, so
        // the offer includes audio.
        localAudioTrack = factory.createAudioTrack("lira_audio", source).also {
            connection.addTrack(it, listOf("lira_stream"))
        }

        // The offer is set as the local description only on success; setting it starts ICE
        // gathering, which leads to the COMPLETE branch that sends the offer.
        connection.createOffer(object : SdpLogObserver("createOffer") {
            override fun onCreateSuccess(description: SessionDescription) {
                connection.setLocalDescription(SdpLogObserver("setLocalDescription"), description)
            }
        }, MediaConstraints())

        // First stats sample after 3 s; reportStats then reschedules itself.
        statsHandler.postDelayed(::reportStats, 3000)
    }

    private fun setRemoteAnswer(sdp: String) {
        // An answer that arrives when no connection exists is dropped.
        val connection = peerConnection ?: return
        connection.setRemoteDescription(object : SdpLogObserver("setRemoteDescription") {
            override fun onSetSuccess() {
                // The service hears SDP_ESTABLISHED only after the answer was applied without
                // error.
                sendToService(SignalingService.ACTION_SDP_ESTABLISHED)
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    private fun playRemoteAudio() {
        // Every received audio track is enabled; a receiver with no audio track is skipped.
        peerConnection?.receivers?.forEach { (it.track() as? AudioTrack)?.setEnabled(true) }
        Log.i("LiraWebRTC", "Remote audio enabled")
    }

    /**
     * Every 3 s while a connection exists: the inbound audio counters and the remote track's state.
     */
    private fun reportStats() {
        // Returning here, before the reschedule below, is what ends the loop once the connection
        // is gone.
        val connection = peerConnection ?: return
        connection.getStats { report ->
            val inbound = report.statsMap.values.firstOrNull { it.type == "inbound-rtp" && it.members["kind"] == "audio" }
            sendToService(SignalingService.ACTION_REMOTE_RTP_STATS) {
                // Without an inbound audio entry each counter is sent as "0"; values are passed as
                // strings.
                putExtra("packets", (inbound?.members?.get("packetsReceived") ?: 0).toString())
                putExtra("bytes", (inbound?.members?.get("bytesReceived") ?: 0).toString())
                putExtra("lost", (inbound?.members?.get("packetsLost") ?: 0).toString())
            }
            val remoteTrack = connection.receivers.firstNotNullOfOrNull { it.track() as? AudioTrack }
            sendToService(SignalingService.ACTION_REMOTE_AUDIO_STATE) {
                // The track state is sent lowercased, such as "live" or "ended", and "unknown"
                // when no audio track is received.
                putExtra("state", remoteTrack?.state()?.name?.lowercase() ?: "unknown")
            }
        }
        // Rescheduled right away, without waiting for the async stats callback.
        statsHandler.postDelayed(::reportStats, 3000)
    }

    private fun stopWebRtc() {
        // Pending stats callbacks are removed even when no connection exists.
        statsHandler.removeCallbacksAndMessages(null)
        val connection = peerConnection ?: return
        // The field is cleared before closing so callbacks that read it see no connection.
        peerConnection = null
        Log.i("LiraWebRTC", "STOP_WEBRTC: closing PeerConnection")
        connection.close()
        connection.dispose()
        localAudioTrack = null
        // The audio source is disposed after the connection that used it.
        audioSource?.dispose()
        audioSource = null
    }

    /**
     * Open so the anonymous subclasses above override only the success callback they need; every
     * failure is logged with its step name.
     */
    private open class SdpLogObserver(private val step: String) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {
            Log.e("LiraWebRTC", "$step failed: $error")
        }

        override fun onSetFailure(error: String) {
            Log.e("LiraWebRTC", "$step failed: $error")
        }
    }
}
