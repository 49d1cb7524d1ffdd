/*
 * Tests favorite numbers in FavoriteStorage and in FavoritesActivity under Robolectric. Views are
 * found by walking the window's view tree and matching a TextView's exact text, and a favorite's
 * row is that text's parent. Dialogs are filled by writing values into their EditTexts in tree
 * order and pressing the positive button. Group open or closed state is kept in a separate
 * preferences file that the tests set and read directly.
 */
package net.cyralin.lirawebrtc

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = FavoriteStorage(app)

    /**
     * Returns the view followed by all its descendants in depth-first order, so the single calls
     * in the helpers fail when a text is missing or appears twice.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun Activity.text(text: String) = views(window.decorView).filterIsInstance<TextView>().single { it.text == text }

    /** The row whose first text is the name. */
    private fun Activity.row(name: String) = text(name).parent as View

    /**
     * zip stops at the shorter list, so passing fewer values than fields leaves the later fields
     * as they were. ServiceHarness.idle runs after the click and before the caller asserts.
     */
    private fun fillDialog(vararg values: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ServiceHarness.idle()
    }

    @Test
    fun storageKeepsLocalAndServerItemsApart() {
        storage.addLocal("Me", "100")
        // addOrReplaceLocal returns false for a new number. It returns true when the number
        // already exists, and then the name is replaced, so "Me" at 100 becomes "Mine".
        assertFalse(storage.addOrReplaceLocal("Work phone", "200"))
        assertTrue(storage.addOrReplaceLocal("Mine", "100"))
        storage.replaceServerFavorites(listOf(FavoriteItem("s1", "Office", "300", "Work", "server")))
        // The second call leaves only "Desk", so server favorites are replaced as a whole, not
        // merged.
        storage.replaceServerFavorites(listOf(FavoriteItem("s2", "Desk", "400", "Work", "server")))

        val all = storage.getAll()
        // Local items come first in the group "Мої", and server items keep the group they were
        // given.
        assertEquals(listOf("Mine", "Work phone", "Desk"), all.map { it.name })
        assertEquals(listOf("Мої", "Мої", "Work"), all.map { it.group })

        // Server items are neither edited nor deleted as local ones.
        storage.updateLocal("s2", "Changed", "1")
        storage.deleteLocal("s2")
        storage.deleteLocal(all[1].id)
        storage.updateLocal(all[0].id, "Me again", "101")
        assertEquals(listOf("Me again" to "101", "Desk" to "400"), storage.getAll().map { it.name to it.number })
    }

    @Test
    fun groupsRememberWhetherTheyAreOpen() {
        storage.addLocal("Me", "100")
        storage.replaceServerFavorites(listOf(FavoriteItem("s1", "Office", "300", "Work", "server")))
        // Open state is stored under "group_" plus the group name, and false makes Work start
        // collapsed.
        app.getSharedPreferences("favorites_group_state", 0).edit().putBoolean("group_Work", false).commit()

        val activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.row("Me").visibility)
        // A row sits inside its group's container, so the container's visibility shows whether the
        // group is open.
        assertEquals(View.GONE, (activity.row("Office").parent as View).visibility)

        // The header shows ▼ when the group is open and ▶ when it is closed. A click toggles the
        // group and stores the new state, so "group_Мої" becomes false and "group_Work" becomes
        // true.
        activity.text("▼ My numbers").performClick()
        assertEquals(View.GONE, (activity.row("Me").parent as View).visibility)
        assertFalse(app.getSharedPreferences("favorites_group_state", 0).getBoolean("group_Мої", true))
        activity.text("▶ Work").performClick()
        assertTrue(app.getSharedPreferences("favorites_group_state", 0).getBoolean("group_Work", false))
    }

    @Test
    fun selectingAFavoriteReturnsItsNumberAndName() {
        storage.addLocal("Me", "100")
        val activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        activity.row("Me").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("100", shadowOf(activity).resultIntent.getStringExtra("favorite_number"))
        assertEquals("Me", shadowOf(activity).resultIntent.getStringExtra("favorite_name"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addNeedsANumberAndANameDefaultsToIt() {
        val activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        activity.text("Add own number").performClick()
        // The fields are name then number. A blank number (" ") stores nothing, and an empty name
        // falls back to the number, giving 555 to 555.
        fillDialog("Nobody", " ")
        assertTrue(storage.getAll().isEmpty())

        activity.text("Add own number").performClick()
        fillDialog("", "555")
        assertEquals(listOf("555" to "555"), storage.getAll().map { it.name to it.number })
    }

    @Test
    fun longPressEditsDeletesAndMessagesALocalNumber() {
        storage.addLocal("Me", "100")
        storage.replaceServerFavorites(listOf(FavoriteItem("s1", "Office", "300", "Work", "server")))
        var activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()

        activity.row("Office").performLongClick()
        // A server item's long-press menu has one entry. A local item's menu has message at 0,
        // edit at 1 and delete at 2.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().listView.adapter.count)

        activity.row("Me").performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // The text " See you " is trimmed and sent to SignalingService as ACTION_SEND_NEW_MESSAGE
        // with the favorite's number.
        fillDialog(" See you ")
        val message = shadowOf(app).nextStartedService
        assertEquals(SignalingService.ACTION_SEND_NEW_MESSAGE, message.action)
        assertEquals("100", message.getStringExtra("phone_number"))
        assertEquals("See you", message.getStringExtra("text"))

        activity.row("Me").performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        fillDialog("Home", "101")
        assertEquals("Home" to "101", storage.getAll().first().let { it.name to it.number })

        // The activity is rebuilt and the row is looked up by its new name "Home". Delete then
        // waits for the confirmation dialog's positive button.
        activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        activity.row("Home").performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ServiceHarness.idle()
        assertEquals(listOf("Office"), storage.getAll().map { it.name })
    }
}
