/*
 * Tests the entry points outside the screens that start SignalingService: BootReceiver,
 * CallActionReceiver and the Firebase messaging service. Each is called directly, and its effect
 * is read from the next service or activity the shadow application recorded, where null means
 * nothing was started. The last test swaps in a context shadow whose startForegroundService throws
 * the exception Android uses for background starts. It checks that a new token is still stored in
 * that case.
 */
package net.cyralin.lirawebrtc

import android.app.ForegroundServiceStartNotAllowedException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("lira_settings", Context.MODE_PRIVATE)
    /**
     * A getter, so each read removes the next started service from the queue.
     */
    private val nextService get() = shadowOf(app).nextStartedService

    @Test
    fun bootStartsTheServiceOnlyWithAutostartAndAToken() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // A blank token counts as missing, and then autostart false also blocks the start. Only
        // ACTION_BOOT_COMPLETED starts the service; LOCKED_BOOT_COMPLETED does not.
        prefs.edit().putString("token", "  ").commit()
        BootReceiver().onReceive(app, boot)
        assertNull(nextService)

        prefs.edit().putString("token", "secret").putBoolean("autostart", false).commit()
        BootReceiver().onReceive(app, boot)
        assertNull(nextService)

        prefs.edit().putBoolean("autostart", true).commit()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(nextService)
        BootReceiver().onReceive(app, boot)
        assertEquals(SignalingService::class.java.name, nextService.component?.className)
    }

    @Test
    fun callActionsGoToTheServiceAndAnswerOpensTheApp() {
        // Reject is forwarded with its call_id and opens no activity; accept also brings up
        // MainActivity.
        CallActionReceiver().onReceive(app, Intent(SignalingService.ACTION_REJECT_CALL).putExtra("call_id", "c1"))
        val reject = nextService
        assertEquals(SignalingService.ACTION_REJECT_CALL, reject.action)
        assertEquals("c1", reject.getStringExtra("call_id"))
        assertNull(shadowOf(app).nextStartedActivity)

        CallActionReceiver().onReceive(app, Intent(SignalingService.ACTION_ACCEPT_CALL).putExtra("call_id", "c2"))
        assertEquals("c2", nextService.getStringExtra("call_id"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun fcmWakesTheServiceForCallsAndPassesNewTokens() {
        val fcm = Robolectric.buildService(LiraFirebaseMessagingService::class.java).create().get()
        fun message(vararg data: Pair<String, String>) =
            RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })

        // Only the type incoming_call wakes the service, as ACTION_FCM_INCOMING_CALL with the
        // call_id.
        fcm.onMessageReceived(message("type" to "chat"))
        assertNull(nextService)
        fcm.onMessageReceived(message("type" to "incoming_call", "call_id" to "c9"))
        val wake = nextService
        assertEquals(SignalingService.ACTION_FCM_INCOMING_CALL, wake.action)
        assertEquals("c9", wake.getStringExtra("call_id"))

        // A new token is saved to fcm_token and passed on with ACTION_UPDATE_FCM_TOKEN. When
        // explicit_exit is set, it is only saved.
        fcm.onNewToken("token-1")
        assertEquals("token-1", prefs.getString("fcm_token", ""))
        assertEquals(SignalingService.ACTION_UPDATE_FCM_TOKEN, nextService.action)

        prefs.edit().putBoolean("explicit_exit", true).commit()
        fcm.onNewToken("token-2")
        assertEquals("token-2", prefs.getString("fcm_token", ""))
        assertNull(nextService)
    }

    @Implements(className = ShadowContextImpl.CLASS_NAME)
    class BackgroundContext : ShadowContextImpl() {
        @Implementation
        override fun startForegroundService(service: Intent?): ComponentName? =
            throw ForegroundServiceStartNotAllowedException("app is in the background")
    }

    @Test
    @Config(shadows = [BackgroundContext::class])
    fun aNewTokenInTheBackgroundIsKeptWithoutStartingTheService() {
        // onNewToken returns normally despite the exception, and the token is still stored.
        Robolectric.buildService(LiraFirebaseMessagingService::class.java).create().get().onNewToken("token-3")
        assertEquals("token-3", prefs.getString("fcm_token", ""))
        assertNull(nextService)
    }
}
