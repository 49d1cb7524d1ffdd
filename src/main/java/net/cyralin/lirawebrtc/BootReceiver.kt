/*
 * Starts SignalingService as a foreground service once the device finishes booting, but only when
 * the "lira_settings" preferences allow autostart and hold a non-blank token. Every exit path,
 * whether skipped, started or failed, is logged under the "LiraWebRTC" tag.
 */
package net.cyralin.lirawebrtc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        Log.i("LiraWebRTC", "BOOT_COMPLETED received")

        val prefs = context.getSharedPreferences("lira_settings", Context.MODE_PRIVATE)
        // The default is true, so a device that has never saved this setting still autostarts.
        if (!prefs.getBoolean("autostart", true)) {
            Log.i("LiraWebRTC", "Autostart disabled in Settings")
            return
        }

        // A missing token, a null value or one made only of whitespace all become an empty string
        // here and skip autostart.
        val token = prefs.getString("token", "")?.trim().orEmpty()
        if (token.isEmpty()) {
            Log.i("LiraWebRTC", "Autostart skipped: token is empty")
            return
        }

        // Any exception from starting the service is logged and swallowed, so onReceive always
        // returns normally.
        try {
            val serviceIntent = Intent(context, SignalingService::class.java)
            ContextCompat.startForegroundService(context, serviceIntent)
            Log.i("LiraWebRTC", "SignalingService autostart requested")
        } catch (e: Exception) {
            Log.e("LiraWebRTC", "SignalingService autostart failed", e)
        }
    }
}
