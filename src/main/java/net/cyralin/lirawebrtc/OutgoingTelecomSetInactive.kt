/*
 * Passes Telecom's request to make an outgoing call inactive on as a HOLD_CALL intent for line
 * "1", with no answered check.
 */
package net.cyralin.lirawebrtc

import android.content.Intent
import android.util.Log

internal suspend fun SignalingService.outgoingTelecomSetInactive() {
    Log.i("LiraWebRTC", "Outgoing Telecom onSetInactive")
    val intent = Intent(this, SignalingService::class.java)
    intent.action = "net.cyralin.lirawebrtc.HOLD_CALL"
    intent.putExtra("line", "1")
    intent.putExtra("from_telecom", true)
    startService(intent)
}
