/*
 * Runs the app start end to end under Robolectric and prints what results. It stores a token and
 * the harness server's URL, builds MainActivity, then creates SignalingService from the intent the
 * activity started. It then waits for the connect message and delivers pending service starts. The
 * server sends a user id and an online status, and the test prints every non-blank text on the
 * main screen and every message the server received.
 */
package net.cyralin.lirawebrtc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not part of the test run): the app as Android starts it here, with
 * the signaling server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartExample {
    @Test
    fun start() {
        val h = ServiceHarness()
        val url = h.server.start()
        // commit writes the preferences before MainActivity is built, because with no token the
        // activity opens settings instead (see MainActivityTest).
        h.prefs.edit().putString("token", "example-token").putString("primary_ws_url", url).commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Android starts the service MainActivity asked for.
        h.controller = Robolectric.buildService(SignalingService::class.java, shadowOf(h.app).nextStartedService).create()
        h.server.await { it.contains("\"connect\"") }
        h.deliverStartedServices()
        h.serverSends("myuser_id", """{"myuser_id":"42"}""") { true }
        // The wait ends only once the service has broadcast USER_STATUS in reply to the online
        // status.
        h.serverSends("user_online", """{"user_id":"42","status":"1"}""") {
            h.broadcasts("net.cyralin.lirawebrtc.USER_STATUS").isNotEmpty()
        }
        ServiceHarness.idle()

        println("Main screen:")
        printTexts(activity.window.decorView)
        println("Server received:")
        h.server.received.forEach { println("  $it") }
        h.shutdown()
    }

    /**
     * Walks the view tree depth first, so the texts print in layout order.
     */
    private fun printTexts(view: View) {
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
