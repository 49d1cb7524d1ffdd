// Stand-in for the WebRTC engine (org.webrtc of io.getstream:stream-webrtc-android), whose native libraries are Android-only: only the members the app calls. It makes an offer from the tracks added, completes ICE gathering at once, accepts a remote answer and reports counters that stay 0, as no media flows here.
package org.webrtc

import android.content.Context

class PeerConnectionFactory {
    class InitializationOptions {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder()
        }
    }

    class Builder {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer).also { connections += it }

    companion object {
        /** Every connection made, newest last. */
        val connections = java.util.concurrent.CopyOnWriteArrayList<PeerConnection>()

        /**
         * Does nothing in this stub, while the real initialize loads and starts the native WebRTC
         * library.
         */
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder() = Builder()
    }
}

class MediaConstraints

open class MediaSource {
    open fun dispose() {}
}

class AudioSource : MediaSource()

open class MediaStreamTrack(private val id: String, private val kind: String) {
    enum class State { LIVE, ENDED }

    private var on = true
    private var state = State.LIVE

    fun id() = id
    fun kind() = kind

    fun setEnabled(enabled: Boolean): Boolean {
        on = enabled
        return true
    }

    fun state() = state

    open fun dispose() {
        state = State.ENDED
    }
}

class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

class RtpSender(val streamIds: List<String>, val track: MediaStreamTrack)

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class RTCStatsReport(val statsMap: Map<String, RTCStats>)

class RTCStats(val type: String, val members: Map<String, Any>)

class PeerConnection(private val observer: Observer) {
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    interface Observer {
        fun onIceGatheringChange(state: IceGatheringState)
    }

    class RTCConfiguration(val iceServers: List<Any>)

    private val senders = mutableListOf<RtpSender>()
    private val remoteReceivers = java.util.concurrent.CopyOnWriteArrayList<RtpReceiver>()
    val receivers: List<RtpReceiver> get() = remoteReceivers

    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set
    var closed = false
        private set

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender =
        RtpSender(streamIds, track).also { senders += it }

    /** An offer with one m-line for each track added. */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        // The observer is called before createOffer returns, whereas the real library delivers the
        // offer later on its own thread.
        val sdp = StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        for (sender in senders) {
            sdp.append("m=${sender.track.kind()} 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 127.0.0.1\r\n")
            sdp.append("a=msid:${sender.streamIds.firstOrNull() ?: "-"} ${sender.track.id()}\r\na=sendrecv\r\n")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp.toString()))
    }

    /** Gathering has nothing to wait for here, so it completes at once. */
    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        localDescription = SessionDescription(description.type, description.description + "a=end-of-candidates\r\n")
        observer.onSetSuccess()
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    /** Takes an answer to our offer; the remote side's audio track then exists. */
    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        // Only an answer after a local description is accepted here; real WebRTC also accepts a
        // remote offer when no local description is set.
        if (closed || localDescription == null || description.type != SessionDescription.Type.ANSWER) {
            observer.onSetFailure("remote description not expected: ${description.type}")
            return
        }
        remoteDescription = description
        remoteReceivers += RtpReceiver(AudioTrack("remote_audio"))
        observer.onSetSuccess()
    }

    fun getStats(callback: RTCStatsCollectorCallback) {
        // The counters are fixed at zero and the callback runs at once, while the real library
        // collects stats from the media engine asynchronously.
        val stats = receivers.associate {
            "inbound-${it.track()?.id()}" to RTCStats(
                "inbound-rtp",
                mapOf("kind" to "audio", "packetsReceived" to 0L, "bytesReceived" to 0L, "packetsLost" to 0),
            )
        }
        callback.onStatsDelivered(RTCStatsReport(stats))
    }

    fun close() {
        closed = true
        receivers.forEach { it.track()?.dispose() }
    }

    fun dispose() {
        close()
    }
}
