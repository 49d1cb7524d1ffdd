package net.cyralin.lirawebrtc

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork

/**
 * SignalingService as Android starts it, connected to the signaling server stand-in. Intents the
 * app starts for the service are delivered to onStartCommand, as the system would.
 */
class ServiceHarness {
    val app = RuntimeEnvironment.getApplication()
    val server = SignalingServerStub()
    val prefs = app.getSharedPreferences("lira_settings", Context.MODE_PRIVATE)
    lateinit var controller: ServiceController<SignalingService>
    val service: SignalingService get() = controller.get()

    fun start(token: String = "secret-token", connect: Boolean = true): ServiceHarness {
        val url = server.start()
        prefs.edit().putString("token", token).putString("primary_ws_url", url).commit()
        controller = Robolectric.buildService(SignalingService::class.java).create()
        if (connect) server.await { it.contains("\"connect\"") }
        return this
    }

    fun command(action: String, extras: Intent.() -> Unit = {}) {
        controller.withIntent(Intent(action).apply(extras)).startCommand(0, 0)
        idle()
    }

    /** Sends a server message and waits until the service has handled it. */
    fun serverSends(type: String, values: String = "{}", done: () -> Boolean) {
        server.send(type, values)
        eventually { check(done()) { "$type not handled" } }
    }

    /** Delivers every intent the app started for SignalingService, in order. */
    fun deliverStartedServices() {
        idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == SignalingService::class.java.name && intent.action != null) {
                service.onStartCommand(intent, 0, 0)
                idle()
            }
        }
    }

    /** ConnectivityManager reports a new default network; the service takes the first as its own. */
    fun networkChanges(netId: Int) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(netId)) }
        idle()
    }

    fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    fun sent(predicate: (String) -> Boolean) = server.received.filter(predicate)

    private var stopped = false

    fun shutdown() {
        if (stopped) return
        stopped = true
        if (::controller.isInitialized) controller.destroy()
        server.shutdown()
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Retries the block, running the main looper between tries, until it passes or 5 s pass. */
        fun eventually(block: () -> Unit) {
            val end = System.currentTimeMillis() + 5000
            while (true) {
                idle()
                try {
                    return block()
                } catch (e: Throwable) {
                    if (System.currentTimeMillis() > end) throw e
                    Thread.sleep(20)
                }
            }
        }
    }
}
