/*
 * Shows stored messages as cards, newest first, optionally narrowed to one phone number, each with
 * its stored replies beneath it. The list is rebuilt from storage on create, on a new intent, on
 * start and on every MESSAGES_CHANGED broadcast while the screen is visible. Tapping a card opens
 * a reply dialog that stores the reply as pending and then sends ACTION_SEND_MESSAGE to
 * SignalingService; a long press on an incoming card deletes every message from that sender
 * together with their replies.
 */
package net.cyralin.lirawebrtc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MessagesActivity : AppCompatActivity() {
    private lateinit var root: LinearLayout

    /**
     * Any MESSAGES_CHANGED broadcast redraws the whole list.
     */
    private val messagesChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showMessages()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }
        setContentView(ScrollView(this).apply { addView(root) })
        showMessages()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent is needed because showMessages reads its filter and marked id from intent.
        setIntent(intent)
        showMessages()
    }

    /**
     * The list follows MESSAGES_CHANGED only while the screen is shown.
     */
    override fun onStart() {
        super.onStart()
        ContextCompat.registerReceiver(
            this,
            messagesChangedReceiver,
            IntentFilter(SignalingService.ACTION_MESSAGES_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Redraws so changes made while the screen was stopped show up.
        showMessages()
    }

    override fun onStop() {
        // Pairs with the registration in onStart, so the receiver is registered only between them.
        unregisterReceiver(messagesChangedReceiver)
        super.onStop()
    }

    /**
     * Newest first, as stored. With phone_number only that number's messages, sent or received;
     * message_id marks the one a notification was opened for.
     */
    private fun showMessages() {
        val phoneNumber = intent.getStringExtra("phone_number")?.trim().orEmpty()
        // Defaults to 0, so no card is marked unless a message id was passed.
        val markedId = intent.getLongExtra("message_id", 0L)
        val replyStorage = MessageReplyStorage(applicationContext)

        // Each call rebuilds the whole view tree from scratch.
        root.removeAllViews()
        root.addView(TextView(this).apply {
            text = getString(R.string.messages)
            textSize = 28f
            setTextColor(ContextCompat.getColor(this@MessagesActivity, R.color.button_primary))
        })

        val messages = MessageStorage(applicationContext).getAll()
            .filter { phoneNumber.isEmpty() || it.from == phoneNumber || it.to == phoneNumber }

        if (messages.isEmpty()) {
            root.addView(TextView(this).apply { text = getString(R.string.no_messages) })
        }

        for (item in messages) {
            val outgoing = item.direction == "outgoing"
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(16), dp(20), dp(16))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(16)
                }
                // The marked message gets the success card background; every other card gets the
                // plain one.
                background = ContextCompat.getDrawable(
                    context,
                    if (item.id == markedId) R.drawable.history_card_success else R.drawable.history_card_background
                )
            }

            // Outgoing cards show the recipient's name or number, incoming cards the contact name
            // or sender number.
            val who = if (outgoing) item.destName.ifBlank { item.to } else item.contactName.ifBlank { item.from }
            // Day, month, hours and minutes with no year, in the device's default locale.
            val time = java.text.SimpleDateFormat("dd.MM HH:mm", java.util.Locale.getDefault())
                .format(java.util.Date(item.timestamp))

            card.addView(TextView(this).apply {
                text = "${if (outgoing) "↗" else "↙"} $who · ${getString(if (outgoing) R.string.message_outgoing else R.string.message_incoming)} · $time"
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
            })
            card.addView(TextView(this).apply {
                text = item.text
                textSize = 18f
            })

            // Replies are looked up by the message id; a pending one is labelled as such.
            for (reply in replyStorage.getForMessage(item.id)) {
                card.addView(TextView(this).apply {
                    text = if (reply.pending) "↪ ${reply.text} (${getString(R.string.reply_pending)})" else "↪ ${reply.text}"
                    textSize = 16f
                    setPadding(dp(16), dp(4), 0, 0)
                    setTextColor(ContextCompat.getColor(this@MessagesActivity, R.color.text_secondary))
                })
            }

            card.setOnClickListener { showReplyDialog(item, who) }
            card.setOnLongClickListener {
                // Outgoing cards carry the user's own id in from, so only incoming ones can be deleted.
                if (outgoing) return@setOnLongClickListener false
                AlertDialog.Builder(this)
                    .setTitle(R.string.delete_conversation_question)
                    .setMessage(who)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        val removed = MessageStorage(applicationContext).deleteByFrom(item.from)
                        MessageReplyStorage(applicationContext).deleteForMessages(removed.toSet())
                        // Redrawn at once so the deleted cards disappear.
                        showMessages()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                true
            }

            root.addView(card)
        }
    }

    /**
     * The reply is stored as pending before it is sent; the service clears pending once the
     * server took it.
     */
    private fun showReplyDialog(item: MessageItem, who: String) {
        val input = EditText(this).apply {
            hint = getString(R.string.message)
            minLines = 3
            gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.new_message_to, who))
            .setView(input)
            .setPositiveButton(R.string.send) { _, _ ->
                val text = input.text.toString().trim()
                // A trimmed empty text stores and sends nothing.
                if (text.isNotEmpty()) {
                    val replyStorage = MessageReplyStorage(applicationContext)
                    val replyId = replyStorage.nextId()
                    // Stored with pending true before the service is asked to send, so the reply
                    // shows even if sending has not happened yet.
                    replyStorage.add(MessageReplyItem(replyId, item.id, text, System.currentTimeMillis(), true))

                    val intent = Intent(this, SignalingService::class.java).apply {
                        action = SignalingService.ACTION_SEND_MESSAGE
                        putExtra("message_id", item.id)
                        putExtra("reply_id", replyId)
                        // The reply goes to the other party: the recipient for an outgoing
                        // message, the sender for an incoming one.
                        putExtra("phone_number", if (item.direction == "outgoing") item.to else item.from)
                        putExtra("text", text)
                    }
                    ContextCompat.startForegroundService(this, intent)
                    // Redrawn so the new pending reply appears under its card right away.
                    showMessages()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Converts dp to pixels, truncating the result, as in the main screen.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
