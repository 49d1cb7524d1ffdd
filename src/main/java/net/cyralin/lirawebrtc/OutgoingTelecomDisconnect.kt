/*
 * Turns a Telecom disconnect of an outgoing call into a HANGUP_CALL intent for line "1", sent to
 * SignalingService; the cause code is only logged.
 */
package net.cyralin.lirawebrtc

import android.content.Intent
import android.telecom.DisconnectCause
import android.util.Log

internal suspend fun SignalingService.outgoingTelecomDisconnect(
    cause: DisconnectCause,
) {
    Log.i("LiraWebRTC", "Outgoing Telecom onDisconnect code=${cause.code}")
    val intent = Intent(this, SignalingService::class.java)
    intent.action = "net.cyralin.lirawebrtc.HANGUP_CALL"
    intent.putExtra("line", "1")
    intent.putExtra("from_telecom", true)
    startService(intent)
}
