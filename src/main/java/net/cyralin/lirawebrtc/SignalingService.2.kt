package net.cyralin.lirawebrtc

import android.Manifest
import android.app.Service
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import kotlin.io.use
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SignalingService : Service() {
    /**
     * SupervisorJob keeps one failed Telecom task from cancelling the others. Main keeps the
     * fields on the main thread.
     */
    private val telecomCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal var telecomCallScope: CallControlScope? = null

    lateinit var audioManager: AudioManager

    private var telecomEndpointsJob: Job? = null

    internal var telecomAutoHoldLine1 = false
    internal var manualHoldLine1 = false
    internal var telecomResumePending = false

    // Compares digits only; numbers with at least 10 digits match on their last 10.
    private fun phoneNumbersMatch(number1: String, number2: String): Boolean {
        val digits1 = number1.filter(Char::isDigit)
        val digits2 = number2.filter(Char::isDigit)

        // Example: "+1 (555) 123-4567" and "555-123-4567" reduce to "15551234567" and
        // "5551234567", and both end in "5551234567", so they match. Shorter numbers must match in
        // full, so "911" does not match "0911".
        return if (digits1.length >= 10 && digits2.length >= 10) {
            digits1.takeLast(10) == digits2.takeLast(10)
        } else {
            digits1 == digits2
        }
    }

    /**
     * Lookup order is favorites, then the contacts phone lookup, then a scan of every contact
     * phone row. The first non-blank name wins, and an empty string means nothing was found.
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

        // Falls back to a full scan that uses phoneNumbersMatch, for numbers the platform lookup
        // did not match. The cost grows with the number of stored phone rows.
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

                    // If either column is missing, the loop never runs.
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

        // Set before launching, so a second trigger is rejected by the check above while the
        // setActive request is still in flight.
        telecomResumePending = true
        Log.i("LiraWebRTC", "Telecom auto-resume: requesting setActive")

        telecomCoroutineScope.launch {
            resumeAutoHoldTask(callScope, this@SignalingService)
        }
    }

    internal fun clearTelecomCallState(
        reason: String,
        expectedScope: CallControlScope? = null,
    ) {
        // Identity check: cleanup from a scope that is no longer current is ignored, so a finished
        // call cannot wipe the state of the call that replaced it. Without expectedScope, cleanup
        // always runs.
        if (expectedScope != null && telecomCallScope !== expectedScope) {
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

    private fun setTelecomPrivateAudio() {
        val callScope = telecomCallScope

        // With no Telecom call, routing goes straight through AudioManager.
        if (callScope == null) {
            Log.w("LiraWebRTC", "No active Telecom call, using AudioManager private fallback")

            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices

                for (device in devices) {
                    Log.i("LiraWebRTC", "Private fallback device: type=${device.type} name=${device.productName}")
                }

                // Headsets are preferred over the earpiece, and the speaker is never chosen. If
                // nothing matches, routing is left unchanged.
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
                // Before Android S no communication device can be chosen, so turning off the
                // speakerphone is the only step.
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false

                Log.i("LiraWebRTC", "Legacy private fallback: speakerphoneOn=${audioManager.isSpeakerphoneOn}")
            }

            return
        }

        for (endpoint in telecomAvailableEndpoints) {
            Log.i("LiraWebRTC", "Telecom cached private endpoint: type=${endpoint.type} name=${endpoint.name}")
        }

        // Uses the cached endpoint list from the observer. It is empty until the observer reports
        // endpoints, and then nothing is switched.
        val targetEndpoint =
            telecomAvailableEndpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_BLUETOOTH }
                ?: telecomAvailableEndpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_WIRED_HEADSET }
                ?: telecomAvailableEndpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_EARPIECE }

        if (targetEndpoint == null) {
            Log.w("LiraWebRTC", "Telecom private endpoint not found in cache")
            return
        }

        telecomCoroutineScope.launch {
            setTelecomPrivateAudioTask(callScope, targetEndpoint, this@SignalingService)
        }
    }

    internal fun startTelecomEndpointObserver(callScope: CallControlScope) {
        // Cancelling first keeps only one observer writing the endpoint cache.
        telecomEndpointsJob?.cancel()

        // Launched in the call's own scope, so the observer ends when the call does.
        telecomEndpointsJob = callScope.launch {
            observeTelecomEndpointsTask(callScope, this@SignalingService)
        }
    }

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
            setTelecomSpeakerTask(callScope, speakerEndpoint, this@SignalingService)
        }
    }

    internal var telecomCurrentEndpoint: CallEndpointCompat? = null

    internal var telecomAvailableEndpoints: List<CallEndpointCompat> = emptyList()

    private fun addIncomingTelecomCall(number: String, name: String) {
        // Only one Telecom call is tracked. A second incoming call is not registered while
        // telecomCallScope is set.
        if (telecomCallScope != null) {
            Log.w("LiraWebRTC", "Telecom call already exists")
            return
        }

        telecomCallAnswered = false

        // A blank name shows the number instead.
        val displayName = name.trim().ifEmpty { number }

        // On API 27 and below the address uses the sip scheme, and newer versions use tel.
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

        // A mutable holder the task can fill in with a Job reference.
        val telecomJob = Ref.ObjectRef<Job?>()

        telecomCoroutineScope.launch {
            addIncomingTelecomCallTask(number, displayName, this@SignalingService, attributes, telecomJob)
        }
    }

    internal var telecomCallAnswered = false
    /**
     * Lines are keyed by string. The auto-resume logic checks line "1" only.
     */
    internal val activeLines = mutableSetOf<String>()
    internal val acceptedLines = mutableSetOf<String>()
}
