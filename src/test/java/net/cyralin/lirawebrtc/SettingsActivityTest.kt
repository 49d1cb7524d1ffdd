/*
 * Drives SettingsActivity under Robolectric and checks what each control writes to the
 * lira_settings preferences and to the local stores. Views are found by walking the decor view
 * tree, so every lookup by type expects exactly one matching view, and buttons are matched by
 * their visible text. Actions guarded by a dialog go through confirm: it clicks the button, then
 * the latest alert dialog's positive or negative button, then runs the main looper so posted work
 * settles before the asserts.
 */
package net.cyralin.lirawebrtc

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same file and mode that ServiceHarness uses, so these asserts read exactly what the
     * activity stored.
     */
    private val prefs = app.getSharedPreferences("lira_settings", Context.MODE_PRIVATE)

    /**
     * A depth-first, pre-order flattening: the view itself comes first, then each child's subtree
     * in child index order. A leaf gives a one-element list.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * single() throws on zero or several views of T, so a second Spinner, EditText or SwitchCompat
     * on the screen would break these lookups.
     */
    private inline fun <reified T : View> Activity.one() = views(window.decorView).filterIsInstance<T>().single()
    /**
     * Matches on the displayed text, so the tests depend on the English labels. A missing or
     * duplicated label throws.
     */
    private fun Activity.button(text: String) = views(window.decorView).filterIsInstance<Button>().single { it.text == text }

    /**
     * require_token is false unless asked for. setup() takes the activity through create, start
     * and resume, so its views exist before any click.
     */
    private fun open(requireToken: Boolean = false) =
        Robolectric.buildActivity(SettingsActivity::class.java, Intent().putExtra("require_token", requireToken)).setup().get()

    private fun confirm(activity: Activity, button: String, positive: Boolean = true) {
        activity.button(button).performClick()
        // Takes the most recently shown dialog, so the button click must have just opened one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(if (positive) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        // Lets the deletions, toasts and broadcasts posted to the main looper run before the
        // caller asserts.
        ServiceHarness.idle()
    }

    @Test
    fun languageAndBusyMissedSwitchesAreStored() {
        val activity = open()
        // Selecting index 1 both stores "en" and applies it as the app-wide locale, which is why
        // both values are checked.
        activity.one<Spinner>().setSelection(1)
        ServiceHarness.idle()
        assertEquals("en", prefs.getString("language", ""))
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        // One click flips the switch from its off default to on.
        activity.one<SwitchCompat>().performClick()
        assertTrue(prefs.getBoolean("notify_server_missed_calls", false))
    }

    @Test
    fun tokenIsRequiredAndReloadedOrReopensTheApp() {
        var activity = open()
        // Whitespace alone counts as empty. The field shows an error and no service is started.
        activity.one<EditText>().setText("   ")
        activity.button("Save").performClick()
        assertEquals("Enter the token", activity.one<EditText>().error)
        assertNull(shadowOf(app).nextStartedService)

        // The surrounding spaces are trimmed before storing. Saving then sends ACTION_RELOAD_TOKEN
        // to the service and finishes the screen.
        activity.one<EditText>().setText(" new-token ")
        activity.button("Save").performClick()
        assertEquals("new-token", prefs.getString("token", ""))
        assertEquals(SignalingService.ACTION_RELOAD_TOKEN, shadowOf(app).nextStartedService.action)
        assertTrue(activity.isFinishing)

        // In require_token mode the stored token fills the field, so Save passes without typing.
        // It then restarts MainActivity as a fresh task instead of sending the reload intent.
        activity = open(requireToken = true)
        activity.button("Save").performClick()
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun eachCleanupDeletesOnlyAfterItsConfirm() {
        // Seeds every store that a cleanup button touches, plus the unread missed counter and a
        // collapsed group flag, so each confirm can be checked against data it must remove.
        CallHistoryStorage(app).add(CallHistoryItem("1", "100", "", "incoming", "missed", 1, 0, 0))
        prefs.edit().putInt(SignalingService.PREF_UNREAD_SERVER_MISSED_COUNT, 2).commit()
        MessageStorage(app).add(MessageItem(5, "100", "me", "", "", "hi", 1))
        MessageReplyStorage(app).add(MessageReplyItem(6, 5, "ok", 1, false))
        FavoriteStorage(app).addLocal("Me", "100")
        FavoriteStorage(app).replaceServerFavorites(listOf(FavoriteItem("s1", "Office", "200", "Work", "server")))
        app.getSharedPreferences("favorites_group_state", Context.MODE_PRIVATE).edit().putBoolean("group_Work", false).commit()
        val activity = open()

        // Cancelling first proves that nothing is deleted before a positive answer.
        confirm(activity, "Clear call history", positive = false)
        assertEquals(1, CallHistoryStorage(app).getAll().size)
        confirm(activity, "Clear call history")
        assertTrue(CallHistoryStorage(app).getAll().isEmpty())
        // The counter is set to 0 rather than removed; a removed key would read as the -1 default.
        assertEquals(0, prefs.getInt(SignalingService.PREF_UNREAD_SERVER_MISSED_COUNT, -1))
        assertEquals("Data deleted", ShadowToast.getTextOfLatestToast())

        confirm(activity, "Clear messages")
        assertTrue(MessageStorage(app).getAll().isEmpty())
        assertTrue(MessageReplyStorage(app).getAll().isEmpty())
        // Clearing messages empties both the message and reply stores and announces it with the
        // messages-changed broadcast.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == SignalingService.ACTION_MESSAGES_CHANGED })

        confirm(activity, "Clear favorites")
        assertTrue(FavoriteStorage(app).getAll().isEmpty())
        // Clearing favorites removes local and server entries and also the stored group expand
        // state.
        assertFalse(app.getSharedPreferences("favorites_group_state", Context.MODE_PRIVATE).contains("group_Work"))
    }
}
