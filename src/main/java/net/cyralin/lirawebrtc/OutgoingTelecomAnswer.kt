/*
 * Handles Telecom answering an outgoing call by only logging the call type.
 */
package net.cyralin.lirawebrtc

import android.util.Log

internal suspend fun outgoingTelecomAnswer(callType: Int) {
    Log.i("LiraWebRTC", "Outgoing Telecom onAnswer callType=$callType")
}
