/*
 * Forwards each notification action and its "call_id" extra to SignalingService, which is started
 * as a foreground service. An Answer action additionally brings MainActivity to the front.
 */
package net.cyralin.lirawebrtc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("LiraWebRTC", "CallActionReceiver action=${intent.action}")

        val action = intent.action
        val callId = intent.getStringExtra("call_id")

        // The action string and call id are passed through unchanged. If the incoming intent has
        // no "call_id", the forwarded extra is null, and SignalingService decides what each action
        // means.
        val serviceIntent = Intent(context, SignalingService::class.java).apply {
            this.action = action
            putExtra("call_id", callId)
        }
        ContextCompat.startForegroundService(context, serviceIntent)

        // The activity is launched only after the service has been asked to handle the accept.
        // NEW_TASK is needed because a receiver Context is not an Activity. CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
        if (action == "net.cyralin.lirawebrtc.ACCEPT_CALL") {
            Log.i("LiraWebRTC", "Opening MainActivity after notification Answer")
            val activityIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            context.startActivity(activityIntent)
        }
    }
}
