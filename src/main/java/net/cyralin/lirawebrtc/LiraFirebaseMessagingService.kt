/*
 * Receives FCM data messages and token refreshes and forwards both to SignalingService as
 * foreground-service starts. Only messages whose data type is "incoming_call" are acted on, and
 * their call id goes along, empty if absent. A new token is first saved in "lira_settings". The
 * service is woken only if the explicit-exit flag is not set, and a refused start leaves the saved
 * token for the next service start.
 */
package net.cyralin.lirawebrtc

import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class LiraFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        Log.i("LiraWebRTC", "FCM message received: from=${message.from} data=${message.data}")

        // Messages of any other type are only logged.
        val type = message.data["type"]
        if (type == "incoming_call") {
            Log.i("LiraWebRTC", "FCM incoming_call -> waking SignalingService")
            val intent = Intent(this, SignalingService::class.java).apply {
                action = "net.cyralin.lirawebrtc.FCM_INCOMING_CALL"
                putExtra("call_id", message.data["call_id"] ?: "")
            }
            ContextCompat.startForegroundService(this, intent)
        }
    }

    override fun onNewToken(token: String) {
        getSharedPreferences("lira_settings", MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .apply()
        Log.i("LiraWebRTC", "FCM new token saved, length=${token.length}")

        // Read after the token is saved, so the token is kept even when the service is not woken.
        val explicitExit = getSharedPreferences("lira_settings", MODE_PRIVATE)
            .getBoolean("explicit_exit", false)

        if (explicitExit) {
            Log.i("LiraWebRTC", "FCM token changed, but application was explicitly exited; SignalingService will not be started")
            return
        }

        val intent = Intent(this, SignalingService::class.java).apply {
            action = "net.cyralin.lirawebrtc.UPDATE_FCM_TOKEN"
        }

        // In the background Android 12+ refuses a foreground start; the saved token is then
        // loaded when the service next starts.
        try {
            ContextCompat.startForegroundService(this, intent)
        } catch (error: IllegalStateException) {
            Log.w("LiraWebRTC", "FCM token saved, SignalingService not started now: ${error.message}")
        }
    }

}
