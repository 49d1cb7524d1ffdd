/*
 * Tests MessagesActivity on three incoming messages stored before each test: two from 380441112233
 * named Olena and one from a number without a name. Cards are the long-clickable views; a card's
 * first text is its header and its second text is the message body. A reply goes through a dialog
 * into MessageReplyStorage as pending and to SignalingService as ACTION_SEND_MESSAGE. One test
 * runs the harness server to watch the pending mark clear.
 */
package net.cyralin.lirawebrtc

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.cyralin.lirawebrtc.ServiceHarness.Companion.eventually
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MessagesActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messages = MessageStorage(app)
    private val replies = MessageReplyStorage(app)

    @Before
    fun setUp() {
        // Timestamps 1000, 2000 and 3000 set the order, so id 3 is listed first.
        messages.add(MessageItem(1, "380441112233", "100", "Olena", "", "First", 1000))
        messages.add(MessageItem(2, "380672223344", "100", "", "", "Other", 2000))
        messages.add(MessageItem(3, "380441112233", "100", "Olena", "", "Second", 3000))
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun open(intent: Intent? = null) = Robolectric.buildActivity(MessagesActivity::class.java, intent).setup()

    /** The message cards, each as its texts. */
    private fun cards(activity: Activity) = views(activity.window.decorView).filter { it.isLongClickable }

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    private fun reply(card: View, text: String) {
        card.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ServiceHarness.idle()
    }

    @Test
    fun listsNewestFirstAndFiltersByNumber() {
        val all = cards(open().get())
        // Cards are sorted by timestamp, newest first, and the header of the sender without a name
        // shows the number.
        assertEquals(listOf("Second", "Other", "First"), all.map { texts(it)[1] })
        assertTrue(texts(all[1])[0].contains("380672223344"))

        // phone_number limits the list to that sender. The header starts with the ↙ incoming mark
        // and the name.
        val filtered = cards(open(Intent().putExtra("phone_number", "380441112233").putExtra("message_id", 3L)).get())
        assertEquals(listOf("Second", "First"), filtered.map { texts(it)[1] })
        assertTrue(texts(filtered[0])[0].startsWith("↙ Olena"))
    }

    @Test
    fun replyIsStoredPendingAndSentUntilTheServiceClearsIt() {
        val h = ServiceHarness().start()
        try {
            val activity = open().get()
            shadowOf(app).clearStartedServices()
            // A blank reply stores nothing and starts no service; peek reads the queue without
            // removing from it.
            reply(cards(activity)[0], "  ")
            assertTrue(replies.getAll().isEmpty())
            assertNull(shadowOf(app).peekNextStartedService())

            // The reply is trimmed and stored against message 3 as pending, and the card shows
            // "(sending)" at once.
            reply(cards(activity)[0], " On my way ")
            val stored = replies.getForMessage(3).single()
            assertEquals("On my way", stored.text)
            assertTrue(stored.pending)
            assertTrue(texts(cards(activity)[0]).contains("↪ On my way (sending)"))

            val send = shadowOf(app).peekNextStartedService()
            assertEquals(SignalingService.ACTION_SEND_MESSAGE, send.action)
            assertEquals(3L, send.getLongExtra("message_id", 0))
            assertEquals(stored.id, send.getLongExtra("reply_id", 0))
            assertEquals("380441112233", send.getStringExtra("phone_number"))

            // Once the harness delivers the start and the server receives the text, the card drops
            // "(sending)" and the stored reply is no longer pending. eventually is used because
            // the card changes after the server sees the text.
            h.deliverStartedServices()
            h.server.await { it.contains("\"text\":\"On my way\"") }
            eventually { assertTrue(texts(cards(activity)[0]).contains("↪ On my way")) }
            assertFalse(replies.getForMessage(3).single().pending)
        } finally {
            h.shutdown()
        }
    }

    @Test
    fun longPressDeletesOnlyAnIncomingSendersConversationWithItsReplies() {
        // Ids 4 and 5 are outgoing and the newest, so the cards run 5, 4, 3, 2, 1. A long press on
        // card 0, an outgoing message, opens no dialog.
        messages.add(MessageItem(4, "100", "380501234567", "", "Taras", "To Taras", 4000, "outgoing"))
        messages.add(MessageItem(5, "100", "380671112233", "", "Mykola", "To Mykola", 5000, "outgoing"))
        replies.add(MessageReplyItem(10, 1, "ok", 1, false))
        replies.add(MessageReplyItem(11, 2, "kept", 1, false))
        val activity = open().get()
        cards(activity)[0].performLongClick()
        assertNull(ShadowDialog.getLatestDialog())

        // Card 2 is message 3 from 380441112233. Confirming deletes it together with message 1
        // from the same number and reply 10 on message 1, which leaves messages 5, 4 and 2 and
        // reply 11.
        cards(activity)[2].performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ServiceHarness.idle()

        assertEquals(listOf(5L, 4L, 2L), messages.getAll().map { it.id })
        assertEquals(listOf(11L), replies.getAll().map { it.id })
        assertEquals(3, cards(activity).size)
    }
}
