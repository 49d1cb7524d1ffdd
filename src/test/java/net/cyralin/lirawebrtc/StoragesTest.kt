/*
 * Checks, on a Robolectric application context, the app's stored lists of call history, messages
 * and message replies. Each test builds a storage over `app`, fills it through its add methods and
 * then reads the result back with `getAll`. The tests pin down how many items are kept, the order
 * they come back in, how updates find their item by id, and what the update and delete methods
 * return.
 */
package net.cyralin.lirawebrtc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoragesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds an outgoing item in state "calling" whose sixth field is the id parsed as a number,
     * so item "50" carries 50 there; the id must be numeric or toLong throws.
     */
    private fun call(id: String, lvpCallId: String = "") =
        CallHistoryItem(id, "100", "", "outgoing", "calling", id.toLong(), 0, 0, lvpCallId)

    @Test
    fun historyKeepsThe100NewestAndUpdatesById() {
        val history = CallHistoryStorage(app)
        // 101 items go in, so the oldest, "1", is dropped and the list runs newest first from
        // "101" down to "2".
        for (i in 1..101) history.add(call("$i"))
        val all = history.getAll()
        assertEquals(100, all.size)
        assertEquals("101", all.first().id)
        assertEquals("2", all.last().id)

        history.updateStatus("50", "completed")
        history.updateAnsweredAt("50", 7)
        history.updateDuration("50", 65)
        history.updateName("50", "Olena")
        // Item "1" is no longer stored, so this update changes nothing and only item "50" ends up
        // completed.
        history.updateStatus("1", "completed")
        // The four updates all land on the same item, and its other fields keep the values the
        // helper gave.
        assertEquals(CallHistoryItem("50", "100", "Olena", "outgoing", "completed", 50, 7, 65), history.getAll().single { it.id == "50" })
        assertEquals(1, history.getAll().count { it.status == "completed" })
    }

    @Test
    fun recordingNeedsBothValuesAndSummaryGoesToTheNewestCallWithThatId() {
        val history = CallHistoryStorage(app)
        history.add(call("1"))
        history.add(call("2"))
        // A blank label, an empty URL and an unknown call id are each rejected with false.
        assertFalse(history.updateRecording("1", " ", "https://rec/1"))
        assertFalse(history.updateRecording("1", "L1", ""))
        assertFalse(history.updateRecording("9", "L1", "https://rec/1"))
        assertTrue(history.updateRecording("1", "L1", "https://rec/1"))
        // Both calls now carry label L1, so the summary below has two candidates.
        assertTrue(history.updateRecording("2", "L1", "https://rec/2"))

        assertFalse(history.updateAiSummary("L2", "text"))
        // Only the newest call with L1, item "2", which is first in the list, gets the summary;
        // the older one keeps an empty summary.
        assertTrue(history.updateAiSummary("L1", "Summary"))
        assertEquals(listOf("Summary", ""), history.getAll().map { it.aiSummary })
        assertEquals("https://rec/1", history.getAll().last().recordingUrl)
    }

    @Test
    fun messagesAreNewestFirstWithRisingIdsAndDeleteBySender() {
        val messages = MessageStorage(app)
        // Ids sit a minute ahead of the clock, to show that nextId follows the largest stored id
        // rather than the current time.
        val future = System.currentTimeMillis() + 60_000
        messages.add(MessageItem(future, "A", "me", "", "", "one", 1))
        assertEquals(future + 1, messages.nextId())
        // This is the only message given a direction; the test expects the others to come back as
        // "incoming".
        messages.add(MessageItem(future + 1, "B", "me", "", "", "two", 2, "outgoing"))
        messages.add(MessageItem(future + 2, "A", "me", "", "", "three", 3))

        assertEquals(listOf("three", "two", "one"), messages.getAll().map { it.text })
        assertEquals(listOf("incoming", "outgoing", "incoming"), messages.getAll().map { it.direction })
        // Deleting returns the removed ids newest first, and a repeat call returns an empty list.
        assertEquals(listOf(future + 2, future), messages.deleteByFrom("A"))
        assertEquals(emptyList<Long>(), messages.deleteByFrom("A"))
        assertEquals(listOf("two"), messages.getAll().map { it.text })
    }

    @Test
    fun repliesFollowTheirMessage() {
        val replies = MessageReplyStorage(app)
        // With nothing stored, the first id is expected to be at or near the current time.
        assertTrue(replies.nextId() >= System.currentTimeMillis() - 1000)
        replies.add(MessageReplyItem(1, 10, "a", 1, true))
        replies.add(MessageReplyItem(2, 20, "b", 2, true))
        replies.add(MessageReplyItem(3, 10, "c", 3, true))
        replies.setPending(3, false)

        // Replies come back oldest first: reply 1 is still pending and reply 3 was cleared.
        assertEquals(listOf(true, false), replies.getForMessage(10).map { it.pending })
        // This removes replies 1 and 3, so only reply 2 is left.
        replies.deleteForMessages(setOf(10))
        assertEquals(listOf(2L), replies.getAll().map { it.id })
    }
}
