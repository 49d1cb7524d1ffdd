/*
 * Lists saved favorite numbers in collapsible groups and returns the tapped entry to the calling
 * activity as a result. onCreate reads one snapshot from FavoriteStorage and builds the whole view
 * tree in code. Each add, edit or delete calls recreate(), so onCreate runs again and redraws from
 * fresh storage data. Whether each group is open is kept in a private SharedPreferences file keyed
 * by the raw group name. Long-pressing an entry can also hand a typed message to SignalingService
 * through a foreground-service intent.
 */
package net.cyralin.lirawebrtc

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class FavoritesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The storage instance is shared with the long-click and add-button handlers. The list is
        // read once here, so any change made later only shows after recreate().
        val storage = FavoriteStorage(this)
        val favorites = storage.getAll()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }

        root.addView(TextView(this).apply {
            text = getString(R.string.favorites_title)
            textSize = 28f
            setTextColor(ContextCompat.getColor(this@FavoritesActivity, R.color.button_primary))
        })

        // groupBy keeps the order in which groups first appear and the order of items inside each
        // group, so sections follow the order getAll() returns.
        val grouped = favorites.groupBy { it.group }
        // Expanded/collapsed state of each group is remembered between launches
        val prefs = getSharedPreferences("favorites_group_state", MODE_PRIVATE)
        for ((groupName, items) in grouped) {
            // Only the displayed label is localized. groupKey below still uses the raw groupName,
            // so a saved open or closed state survives a change of app language.
            val localizedGroupName = if (groupName == "Мої") getString(R.string.my_numbers) else groupName
            val groupKey = "group_$groupName"
            // A group with no saved entry defaults to true, so groups that have never been toggled
            // start expanded.
            val isOpen = prefs.getBoolean(groupKey, true)

            val header = TextView(this).apply {
                text = if (isOpen) "▼ $localizedGroupName" else "▶ $localizedGroupName"
                textSize = 19f
                setPadding(0, dp(24), 0, dp(12))
            }

            val groupContent = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                visibility = if (isOpen) LinearLayout.VISIBLE else LinearLayout.GONE
            }

            for (item in items) {
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(16), dp(12), dp(16), dp(12))

                    background = GradientDrawable().apply {
                        setColor(ContextCompat.getColor(this@FavoritesActivity, R.color.favorite_card))
                        cornerRadius = dp(16).toFloat()
                    }
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = dp(10)
                    }
                }

                row.addView(TextView(this).apply {
                    text = item.name
                    textSize = 18f
                })

                row.addView(TextView(this).apply {
                    text = item.number
                    textSize = 15f
                    setTextColor(ContextCompat.getColor(this@FavoritesActivity, R.color.text_secondary))
                })

                row.isClickable = true
                row.isFocusable = true

                // A tap returns the number and name under the extra keys "favorite_number" and
                // "favorite_name" with RESULT_OK, then closes this screen.
                row.setOnClickListener {
                    val result = android.content.Intent().apply {
                        putExtra("favorite_number", item.number)
                        putExtra("favorite_name", item.name)
                    }
                    setResult(RESULT_OK, result)
                    finish()
                }

                row.setOnLongClickListener {
                    // Only entries whose source is exactly "local" get the edit and delete
                    // options. Entries from any other source can only be messaged.
                    val isLocalNumber = item.source == "local"
                    val options = if (isLocalNumber) {
                        arrayOf(
                            getString(R.string.send_message),
                            getString(R.string.edit),
                            getString(R.string.delete)
                        )
                    } else {
                        arrayOf(getString(R.string.send_message))
                    }

                    AlertDialog.Builder(this)
                        .setTitle(item.name.trim().ifBlank { item.number })
                        .setItems(options) { _, which ->
                            if (isLocalNumber) {
                                // The which index follows the order of the options array: 0 is
                                // send, 1 is edit, 2 is delete. The non-local branch only has
                                // index 0.
                                when (which) {
                                    0 -> showSendMessageDialog(item)
                                    1 -> showEditLocalDialog(storage, item)
                                    // Deletion asks for confirmation first, showing the name and
                                    // number. Cancel leaves storage unchanged.
                                    2 -> AlertDialog.Builder(this)
                                        .setTitle(getString(R.string.delete_question))
                                        .setMessage("${item.name}\n${item.number}")
                                        .setPositiveButton(getString(R.string.delete)) { _, _ ->
                                            storage.deleteLocal(item.id)
                                            // After the row is removed by id, the activity is
                                            // rebuilt so the row and any now-empty group
                                            // disappear.
                                            recreate()
                                        }
                                        .setNegativeButton(getString(R.string.cancel), null)
                                        .show()
                                }
                            } else if (which == 0) {
                                showSendMessageDialog(item)
                            }
                        }
                        .show()

                    // Returning true consumes the long press, so the click listener does not also
                    // fire and finish the activity.
                    true
                }

                groupContent.addView(row)
            }

            header.setOnClickListener {
                // The current visibility decides the toggle, not the isOpen value captured when
                // the screen was built. This keeps repeated taps alternating correctly.
                val nowOpen = groupContent.visibility == LinearLayout.VISIBLE
                if (nowOpen) {
                    groupContent.visibility = LinearLayout.GONE
                    header.text = "▶ $localizedGroupName"
                    // apply() writes the preference in the background, so the UI does not wait on
                    // disk.
                    prefs.edit().putBoolean(groupKey, false).apply()
                } else {
                    groupContent.visibility = LinearLayout.VISIBLE
                    header.text = "▼ $localizedGroupName"
                    prefs.edit().putBoolean(groupKey, true).apply()
                }
            }

            root.addView(header)
            root.addView(groupContent)
        }

        // Opens a two-field dialog for a new local entry. The entry is stored only if a number was
        // typed.
        val addButton = Button(this).apply {
            text = getString(R.string.add_own_number)
            isAllCaps = false
            backgroundTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this@FavoritesActivity, R.color.button_primary))
            setTextColor(Color.WHITE)
            setOnClickListener {
                val layout = LinearLayout(this@FavoritesActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(
                        dp(40), dp(20), dp(40), 0
                    )
                }
                val nameInput = EditText(this@FavoritesActivity).apply {
                    hint = getString(R.string.name)
                }
                val numberInput = EditText(this@FavoritesActivity).apply {
                    hint = getString(R.string.phone_number)
                    inputType = InputType.TYPE_CLASS_PHONE
                }
                layout.addView(nameInput)
                layout.addView(numberInput)

                AlertDialog.Builder(this@FavoritesActivity)
                    .setTitle(getString(R.string.add_favorite_number))
                    .setView(layout)
                    .setPositiveButton(getString(R.string.add)) { _, _ ->
                        val name = nameInput.text.toString().trim()
                        val number = numberInput.text.toString().trim()
                        // An empty number closes the dialog without saving. An empty name is
                        // replaced by the number, so every stored local entry has a non-empty
                        // name.
                        if (number.isNotEmpty()) {
                            storage.addLocal(name.ifEmpty { number }, number)
                            recreate()
                        }
                    }
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show()
            }
        }
        val addButtonParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(32)
        }
        root.addView(addButton, addButtonParams)

        // The ScrollView holds the single root layout, so a long list of groups can scroll.
        setContentView(ScrollView(this).apply {
            addView(root)
        })
    }

    /**
     * Converts density-independent units to pixels and truncates toward zero. For example, at
     * density 2.75, dp(24) gives 66 and dp(10) gives 27.5, which becomes 27.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Works like the add dialog but is prefilled with the entry's current values and updates the
     * existing row by item.id. It is reached only for local entries.
     */
    private fun showEditLocalDialog(storage: FavoriteStorage, item: FavoriteItem) {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }
        val nameInput = EditText(this).apply {
            hint = getString(R.string.name)
            setText(item.name)
        }
        val numberInput = EditText(this).apply {
            hint = getString(R.string.phone_number)
            setText(item.number)
            inputType = InputType.TYPE_CLASS_PHONE
        }
        layout.addView(nameInput)
        layout.addView(numberInput)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.edit_contact))
            .setView(layout)
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                val name = nameInput.text.toString().trim()
                val number = numberInput.text.toString().trim()
                if (number.isNotEmpty()) {
                    // Uses the same empty-name fallback as adding. A cleared number discards the
                    // edit.
                    storage.updateLocal(item.id, if (name.isEmpty()) number else name, number)
                    recreate()
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun showSendMessageDialog(item: FavoriteItem) {
        val messageInput = EditText(this).apply {
            hint = getString(R.string.message)
            minLines = 3
            gravity = android.view.Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }

        // A blank or whitespace-only name falls back to the number. For example, a name of "  "
        // shows the number in the title and is also sent as contact_name.
        val contactName = item.name.trim().ifBlank { item.number }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.new_message_to, contactName))
            .setView(messageInput)
            .setPositiveButton(getString(R.string.send)) { _, _ ->
                val text = messageInput.text.toString().trim()
                // Messages that are empty after trimming are dropped silently, and no service is
                // started.
                if (text.isNotEmpty()) {
                    // The service receives the number, the display name and the trimmed text under
                    // these extra keys. The action string tells it this is a new outgoing message.
                    val intent = Intent(this, SignalingService::class.java).apply {
                        action = "net.cyralin.lirawebrtc.SEND_NEW_MESSAGE"
                        putExtra("phone_number", item.number)
                        putExtra("contact_name", contactName)
                        putExtra("text", text)
                    }
                    // ContextCompat picks startForegroundService on Android 8.0 and later, and
                    // plain startService on older versions.
                    ContextCompat.startForegroundService(this, intent)
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
}
