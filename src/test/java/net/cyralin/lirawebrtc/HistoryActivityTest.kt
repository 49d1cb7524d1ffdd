/*
 * Tests HistoryActivity against entries written straight into CallHistoryStorage. Each entry comes
 * from item(), with a number and a name built from its id and optional recording link and AI
 * summary. A card is found two levels above the TextView holding its name. Tapping a card returns
 * the number in select mode; otherwise it opens an action list with call at 0, message at 1 and
 * add to favorites at 2. The checks read Toast texts, started services and activities, and the
 * preference and notification state cleared on resume.
 */
package net.cyralin.lirawebrtc

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val history = CallHistoryStorage(app)
    private val now = System.currentTimeMillis()
    private val day = 24 * 3600 * 1000L

    /**
     * The number is "38050" plus the id, so item "1" has 380501. 125 is the value shown as 02:05,
     * that is 2 minutes 5 seconds.
     */
    private fun item(id: String, status: String, timestamp: Long = now, recordingUrl: String = "", aiSummary: String = "") =
        CallHistoryItem(id, "38050$id", "Name $id", "incoming", status, timestamp, 0, 125, "L$id", recordingUrl, aiSummary)

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun Activity.view(text: String) = views(window.decorView).filterIsInstance<TextView>().single { it.text == text }
    private fun Activity.card(name: String) = view(name).parent.parent as View

    private fun open(select: Boolean = false) =
        Robolectric.buildActivity(HistoryActivity::class.java, Intent().putExtra("select_number", select)).setup().get()

    /**
     * which is the position in the action list. performItemClick gets no view, only that position
     * and the same value as id.
     */
    private fun chooseAction(activity: Activity, name: String, which: Int) {
        activity.card(name).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, which, which.toLong())
        ServiceHarness.idle()
    }

    @Test
    fun cardsShowDateHeadersAndStatusBackgrounds() {
        history.add(item("1", "rejected", now - 3 * day))
        history.add(item("2", "missed", now - 3 * day))
        history.add(item("3", "completed"))
        val activity = open()

        val texts = activity.texts()
        // Only one text matches the dd.MM, weekday pattern, shared by the two entries from three
        // days ago. "Name 3", from today, comes before any text containing ", ", so the newest
        // entries are listed first.
        assertEquals(1, texts.count { Regex("""\d\d\.\d\d, \w+""").matches(it) })
        assertTrue(texts.indexOf("Name 3") < texts.indexOfFirst { it.contains(", ") } )
        assertTrue(texts.contains("02:05"))
        // Backgrounds follow status: completed uses the success card, missed the failed card and
        // rejected the rejected card.
        val backgrounds = listOf("Name 3", "Name 2", "Name 1").map { shadowOf(activity.card(it).background).createdFromResId }
        assertEquals(listOf(R.drawable.history_card_success, R.drawable.history_card_failed, R.drawable.history_card_rejected), backgrounds)
    }

    @Test
    fun selectModeReturnsTheNumber() {
        history.add(item("1", "completed"))
        val activity = open(select = true)
        activity.card("Name 1").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("380501", shadowOf(activity).resultIntent.getStringExtra("history_number"))
    }

    @Test
    fun actionsCallMessageAndAddToFavorites() {
        history.add(item("1", "completed"))
        val activity = open()

        // Adding the same number a second time updates the existing favorite, and the single
        // stored entry confirms there is no duplicate.
        chooseAction(activity, "Name 1", 2)
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast())
        chooseAction(activity, "Name 1", 2)
        assertEquals("Favorite updated", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Name 1" to "380501"), FavoriteStorage(app).getAll().map { it.name to it.number })

        // A blank message starts nothing, so only "Call me" reaches the service, and the queue of
        // started services is empty after it.
        for (text in listOf(" ", "Call me")) {
            chooseAction(activity, "Name 1", 1)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ServiceHarness.idle()
        }
        val message = shadowOf(app).nextStartedService
        assertEquals(SignalingService.ACTION_SEND_NEW_MESSAGE, message.action)
        assertEquals("Call me", message.getStringExtra("text"))
        assertNull(shadowOf(app).nextStartedService)

        // Call starts MainActivity with history_number and finishes the history screen.
        chooseAction(activity, "Name 1", 0)
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, call.component?.className)
        assertEquals("380501", call.getStringExtra("history_number"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recordingPlaysOnlyHttpsAndSummaryOpensADialog() {
        history.add(item("1", "completed", recordingUrl = "http://rec/1.mp3"))
        history.add(item("2", "completed", recordingUrl = "https://rec/2.mp3", aiSummary = "They agreed"))
        history.add(item("3", "missed", recordingUrl = "https://rec/3.mp3"))
        val activity = open()
        // The missed entry gets no play button even with an https link, so only the two completed
        // entries show one.
        assertEquals(2, activity.texts().count { it == "Play recording" })

        (activity.card("Name 1").let { views(it) }.single { it is TextView && it.text == "Play recording" }).performClick()
        // An http link is refused with a Toast rather than played.
        assertEquals("Invalid recording link", ShadowToast.getTextOfLatestToast())

        // Robolectric's media player needs media info (here a 1000 ms duration and no preparation
        // delay) registered for a data source before the player can use it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://rec/2.mp3"), ShadowMediaPlayer.MediaInfo(1000, 0))
        (activity.card("Name 2").let { views(it) }.single { it is TextView && it.text == "Play recording" }).performClick()
        ServiceHarness.idle()
        val player = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(player.isShowing)
        assertTrue(views(player.window!!.decorView).any { it is TextView && it.text == "Playing…" })
        player.dismiss()

        (activity.card("Name 2").let { views(it) }.single { it is TextView && it.text == "AI summary" }).performClick()
        val summary = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(views(summary.window!!.decorView).any { it is TextView && it.text == "They agreed" })
    }

    @Test
    fun resumeClearsTheUnreadServerMissedCallsAndTheirNotification() {
        val prefs = app.getSharedPreferences("lira_settings", Context.MODE_PRIVATE)
        // Sets up three unread server missed calls and a posted missed-call notification; channel
        // "x" only satisfies the builder. Opening the screen must zero the count, broadcast
        // ACTION_UNREAD_SERVER_MISSED_CHANGED exactly once and cancel the notification.
        prefs.edit().putInt(SignalingService.PREF_UNREAD_SERVER_MISSED_COUNT, 3).commit()
        val manager = app.getSystemService(NotificationManager::class.java)
        manager.notify(SignalingService.MISSED_CALL_NOTIFICATION_ID, NotificationCompat.Builder(app, "x").build())

        open()
        assertEquals(0, prefs.getInt(SignalingService.PREF_UNREAD_SERVER_MISSED_COUNT, -1))
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.action == SignalingService.ACTION_UNREAD_SERVER_MISSED_CHANGED })
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
