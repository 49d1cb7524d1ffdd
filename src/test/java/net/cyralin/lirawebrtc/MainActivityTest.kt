/*
 * Tests MainActivity under Robolectric: its start-up rules around the stored token, its link to
 * SignalingService, and its hand-offs to settings and favorites. The screen reaches the service
 * only through started service intents that carry an action and extras, and the tests read these
 * back from the shadow application in order. The service reaches the screen through broadcasts
 * named under net.cyralin.lirawebrtc, which change the texts the tests check. Two tests run
 * ServiceHarness so that a token reset and a new token can be followed through to the connect
 * message the server receives.
 */
package net.cyralin.lirawebrtc

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("lira_settings", Context.MODE_PRIVATE)

    /**
     * The token is committed before setup, because without one the activity opens settings and
     * finishes. The services started during start-up are then cleared, so each test sees only the
     * intents its own actions produce.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        prefs.edit().putString("token", "secret-token").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(app).clearStartedServices()
        return controller
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun Activity.button(text: String) = views(window.decorView).filterIsInstance<Button>().single { it.text == text }
    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun Activity.numberField() = views(window.decorView).filterIsInstance<EditText>().single()

    /**
     * The action gets the app's prefix and the intent is limited to the app package. idle follows
     * so the screen's receivers run before the caller reads any text.
     */
    private fun broadcast(action: String, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent("net.cyralin.lirawebrtc.$action").setPackage(app.packageName).apply(extras))
        ServiceHarness.idle()
    }

    /**
     * Drains the queue of started services in order; nextStartedService returns null when the
     * queue is empty, which ends generateSequence.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun withoutATokenSettingsAskForOne() {
        // Only create runs, and no token is stored.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component?.className)
        assertTrue(settings.getBooleanExtra("require_token", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withATokenTheServiceIsStartedAndTheExitForgotten() {
        // A normal launch with a token resets explicit_exit to false.
        prefs.edit().putString("token", "secret-token").putBoolean("explicit_exit", true).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(SignalingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertFalse(prefs.getBoolean("explicit_exit", true))
    }

    @Test
    fun isVisibleOnlyBetweenResumeAndPause() {
        prefs.edit().putString("token", "secret-token").commit()
        // resume makes isVisible true, and the last service started asks for the call state; pause
        // makes it false again.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        controller.resume()
        assertTrue(MainActivity.isVisible())
        assertEquals(SignalingService.ACTION_REQUEST_CALL_STATE, startedServices().last().action)
        controller.pause()
        assertFalse(MainActivity.isVisible())
    }

    @Test
    fun notificationAndHistoryIntentsReachTheService() {
        // Launch extras for an incoming call are shown as one line built from the contact name and
        // the number.
        val controller = launch(Intent().putExtra("incoming_call", true).putExtra("ani_num", "380441112233").putExtra("contact_name", "Olena"))
        assertTrue(controller.get().texts().contains("Incoming call: Olena (380441112233)"))

        // A new ACCEPT_CALL intent is forwarded as the same action with its call_id. A
        // history_number extra becomes MAKE_CALL with that number.
        controller.newIntent(Intent(SignalingService.ACTION_ACCEPT_CALL).putExtra("call_id", "c7").putExtra("ani_num", "380441112233"))
        val accept = startedServices().single()
        assertEquals(SignalingService.ACTION_ACCEPT_CALL, accept.action)
        assertEquals("c7", accept.getStringExtra("call_id"))

        controller.newIntent(Intent().putExtra("history_number", "380501234567"))
        val call = startedServices().single()
        assertEquals(SignalingService.ACTION_MAKE_CALL, call.action)
        assertEquals("380501234567", call.getStringExtra("number"))
    }

    @Test
    fun controlsSendTheirActions() {
        val activity = launch().get()
        // With an empty number field, Call starts nothing.
        activity.button("Call").performClick()
        assertTrue(startedServices().isEmpty())

        // The spaces around the number are trimmed before Call and Transfer send it.
        activity.numberField().setText(" 380501234567 ")
        activity.button("Call").performClick()
        activity.button("Transfer").performClick()
        // The labels are clicked in this order, so the expected list below must match it one to
        // one. Each expected name is the action's suffix after its last dot.
        for (label in listOf(
            "Hang up", "Answer", "Reject", "Silence", "Mute microphone", "Unmute microphone", "Hold", "Resume",
            "Speaker", "Speaker off", "End transfer", "Forward", "Conference", "End conference", "Ready", "Do not disturb",
        )) activity.button(label).performClick()
        val sent = startedServices()
        assertEquals("380501234567", sent[0].getStringExtra("number"))
        assertEquals("380501234567", sent[1].getStringExtra("number"))
        assertEquals(
            listOf(
                "MAKE_CALL", "MAKE_TRANSFER_CALL", "HANGUP_CALL", "ACCEPT_CALL", "REJECT_CALL", "SILENCE_RINGTONE",
                "MIC_OFF", "MIC_ON", "HOLD_CALL", "UNHOLD_CALL", "SPEAKER_ON", "SPEAKER_OFF", "HANGUP_TRANSFER_CALL",
                "FORWARD_CALL", "ACTION_CONFERENCE_ON", "ACTION_CONFERENCE_OFF", "STATUS_READY", "STATUS_DND",
            ),
            sent.map { it.action!!.substringAfterLast('.') },
        )

        // Exit sends EXIT_APP and finishes the screen.
        activity.button("Exit").performClick()
        assertEquals(SignalingService.ACTION_EXIT_APP, startedServices().single().action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun serviceBroadcastsUpdateTheScreen() {
        // The History button shows the unread count in brackets when it is above zero and plain
        // "History" at zero. The count is read again when UNREAD_SERVER_MISSED_CHANGED arrives.
        prefs.edit().putInt(SignalingService.PREF_UNREAD_SERVER_MISSED_COUNT, 2).commit()
        val activity = launch().get()
        assertTrue(activity.texts().contains("History (2)"))
        prefs.edit().putInt(SignalingService.PREF_UNREAD_SERVER_MISSED_COUNT, 0).commit()
        broadcast("UNREAD_SERVER_MISSED_CHANGED")
        assertTrue(activity.texts().contains("History"))

        // Connection state and user status share one line, and status "3" reads as Do not disturb.
        broadcast("CONNECTION_STATE") { putExtra("connected", true) }
        broadcast("USER_STATUS") { putExtra("status", "3") }
        assertTrue(activity.texts().contains("Connected · Do not disturb"))

        broadcast("CALL_STATE") {
            putExtra("line1_active", true)
            putExtra("line1_accepted", true)
            putExtra("current_call_number", "380501234567")
            putExtra("current_call_name", "Taras")
        }
        assertTrue(activity.texts().contains("Talking: Taras"))
        broadcast("CALL_NUMBER_CHANGED") {
            putExtra("line", "1")
            putExtra("number", "380671112233")
        }
        assertTrue(activity.texts().contains("Call: 380671112233"))
    }

    @Test
    fun anEndedCallLeavesTheOpenScreen() {
        val activity = launch().get()
        // STOP_WEBRTC returns the status to "No call" after an accepted call.
        broadcast("CALL_ACCEPTED") { putExtra("line", "1") }
        assertTrue(activity.texts().contains("Call accepted, line 1"))
        broadcast("STOP_WEBRTC")
        assertTrue(activity.texts().contains("No call"))
    }

    @Test
    fun isOneInstanceForEveryStart() {
        // With singleTask, later starts reach the existing instance through onNewIntent, which the
        // tests above drive with controller.newIntent.
        val info = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), 0)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode)
    }

    @Test
    fun aNewTokenAfterUserResetLogsIn() {
        // shutdown runs in finally, so the harness stops even when a wait or an assertion fails.
        val h = ServiceHarness().start()
        try {
            val activity = launch().get()
            // user_reset leads the service to broadcast ACTION_TOKEN_INVALID. The screen then
            // starts SettingsActivity, which is built here from that started intent.
            h.serverSends("user_reset", """{"reset":"1"}""") { h.broadcasts(SignalingService.ACTION_TOKEN_INVALID).isNotEmpty() }
            ServiceHarness.idle()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            views(settings.window.decorView).filterIsInstance<EditText>().single().setText("new-token")
            settings.button("Save").performClick()
            // Save starts the service again. Delivering that start must produce a connect message
            // with the new token as password.
            h.deliverStartedServices()
            h.server.await { it.contains("\"connect\"") && it.contains("\"password\":\"new-token\"") }
        } finally {
            h.shutdown()
        }
    }

    @Test
    fun pickedFavoriteFillsTheNumberField() {
        val activity = launch().get()
        activity.button("Favorites").performClick()
        // Favorites opens for a result with select_number true. The returned favorite_number fills
        // the field and starts no service.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FavoritesActivity::class.java.name, request.intent.component?.className)
        assertTrue(request.intent.getBooleanExtra("select_number", false))

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("favorite_number", "200"))
        assertEquals("200", activity.numberField().text.toString())
        assertNull(shadowOf(app).nextStartedService)
    }
}
