/*
 * Passes Telecom's request to make an outgoing call active on as an UNHOLD_CALL intent for line
 * "1", with no answered check.
 */
package net.cyralin.lirawebrtc

import android.content.Intent
import android.util.Log

internal suspend fun SignalingService.outgoingTelecomSetActive() {
    Log.i("LiraWebRTC", "Outgoing Telecom onSetActive")
    val intent = Intent(this, SignalingService::class.java)
    intent.action = "net.cyralin.lirawebrtc.UNHOLD_CALL"
    intent.putExtra("line", "1")
    intent.putExtra("from_telecom", true)
    startService(intent)
}
