/*
 * Builds a scrollable call-history screen in code from CallHistoryStorage entries, putting day
 * headers between them and coloring each card by call status. In normal mode a card tap offers
 * call, message and favorite actions, and extra buttons stream a recording over HTTPS or show an
 * AI summary. With the "select_number" extra, a tap instead returns the number to the caller and
 * finishes. Recording playback keeps one MediaPlayer and one dialog in fields. Completion, errors,
 * failures and onStop all end by dismissing that dialog, whose listener releases the player.
 * onResume clears the unread server-missed counter and the missed-call notification.
 */
package net.cyralin.lirawebrtc

import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class HistoryActivity : AppCompatActivity() {
    /**
     * Holds at most one player at a time; it is nulled before release so later identity checks
     * treat it as finished.
     */
    private var recordingPlayer: MediaPlayer? = null
    private var recordingDialog: AlertDialog? = null

    /**
     * Detaches the field before releasing, so a second call (for example from the dismiss
     * listener) finds null and does nothing; exceptions from release are swallowed.
     */
    private fun stopRecordingPlayback() {
        val player = recordingPlayer
        recordingPlayer = null
        if (player != null) {
            try { player.release() } catch (_: Exception) {}
        }
    }

    private fun playRecording(url: String) {
        // Only https URLs are opened, case-insensitively; anything else, including plain http,
        // just shows a toast.
        if (!url.startsWith("https://", ignoreCase = true)) {
            Toast.makeText(this, getString(R.string.lira_recording_invalid_url), Toast.LENGTH_SHORT).show()
            return
        }
        // Tears down any earlier playback before creating the new player and dialog, so two
        // recordings never play together.
        recordingDialog?.dismiss()
        stopRecordingPlayback()
        val player = MediaPlayer()
        recordingPlayer = player
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.lira_recording_title)
            .setMessage(R.string.lira_recording_loading)
            .setNegativeButton(R.string.lira_recording_stop, null)
            .create()
        recordingDialog = dialog
        // The identity checks mean a dismiss listener belonging to an earlier dialog leaves the
        // newer dialog and player untouched. Dismissing this dialog by any path, including the
        // Stop button with its null listener, releases this player.
        dialog.setOnDismissListener {
            if (recordingDialog === dialog) recordingDialog = null
            if (recordingPlayer === player) stopRecordingPlayback()
        }
        // Shown before preparation so the user sees the loading message and can cancel while the
        // stream buffers.
        dialog.show()

        try {
            player.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            // The URL is streamed, and prepareAsync keeps buffering off the UI thread; the
            // prepared listener starts playback.
            player.setDataSource(url)
            player.setOnPreparedListener {
                // Starts only if this player is still current and the dialog still showing, so a
                // stop or a newer recording during loading prevents late playback.
                if (recordingPlayer === player && dialog.isShowing) {
                    dialog.setMessage(getString(R.string.lira_recording_playing))
                    player.start()
                }
            }
            // Dismissal on completion runs the listener, which releases the player.
            player.setOnCompletionListener { dialog.dismiss() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { _, what, extra ->
                Log.e("LiraWebRTC", "Recording playback failed: what=$what extra=$extra")
                Toast.makeText(this, getString(R.string.lira_recording_playback_failed), Toast.LENGTH_LONG).show()
                dialog.dismiss()
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            Log.e("LiraWebRTC", "Recording playback error", e)
            Toast.makeText(this, getString(R.string.lira_recording_open_failed), Toast.LENGTH_LONG).show()
            dialog.dismiss()
        }
    }

    /**
     * Playback never continues once the activity leaves the screen.
     */
    override fun onStop() {
        recordingDialog?.dismiss()
        stopRecordingPlayback()
        super.onStop()
    }

    /**
     * Ignores blank numbers; a blank name falls back to the trimmed number, so name "  " and
     * number " 101 " gives a dialog addressed to "101". Send hands the trimmed text to
     * SignalingService as a foreground-service start; text that is empty after trimming sends
     * nothing.
     */
    private fun showSendMessageDialog(number: String, name: String) {
        val destination = number.trim()
        if (destination.isEmpty()) return
        val displayName = name.trim().ifBlank { destination }

        val input = EditText(this).apply {
            hint = getString(R.string.message)
            minLines = 3
            gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.new_message_to, displayName))
            .setView(input)
            .setPositiveButton(R.string.send) { _, _ ->
                val text = input.text.toString().trim()
                if (text.isNotEmpty()) {
                    val intent = Intent(this, SignalingService::class.java).apply {
                        action = "net.cyralin.lirawebrtc.SEND_NEW_MESSAGE"
                        putExtra("phone_number", destination)
                        putExtra("contact_name", displayName)
                        putExtra("text", text)
                    }
                    ContextCompat.startForegroundService(this, intent)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(16) = 44.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()


    override fun onResume() {
        super.onResume()

        // Если пользователь открыл историю, непрочитанные server-missed считаются просмотренными.
        val prefs = getSharedPreferences("lira_settings", MODE_PRIVATE)
        val unreadBefore = prefs.getInt("unread_server_missed_count", 0)
        // Resets and broadcasts only when the counter was positive, so repeated resumes send
        // nothing; setPackage limits the broadcast to this app.
        if (unreadBefore > 0) {
            prefs.edit().putInt("unread_server_missed_count", 0).apply()
            sendBroadcast(
                Intent("net.cyralin.lirawebrtc.UNREAD_SERVER_MISSED_CHANGED")
                    .setPackage(packageName)
            )
            Log.i("LiraWebRTC", "Server missed counter cleared: $unreadBefore -> 0")
        }

        // HistoryActivity видна пользователю, поэтому уведомление о пропущенных больше не нужно.
        androidx.core.app.NotificationManagerCompat
            .from(this)
            .cancel(SignalingService.MISSED_CALL_NOTIFICATION_ID)
        Log.i("LiraWebRTC", "Missed call notification cancelled - HistoryActivity visible")
    }

    /**
     * Returns "" for today's entries so they get no header; other days become day.month plus the
     * full weekday in the first configured locale, for example "05.03, " followed by the weekday
     * name. The date uses the system time zone.
     */
    private fun formatHistoryDate(timestamp: Long): String {
        val zoneId = java.time.ZoneId.systemDefault()
        val date = java.time.Instant.ofEpochMilli(timestamp)
            .atZone(zoneId)
            .toLocalDate()
        val today = java.time.LocalDate.now()

        if (date == today) return ""

        val locale = resources.configuration.locales[0]
        val dayOfWeek = date.dayOfWeek.getDisplayName(
            java.time.format.TextStyle.FULL,
            locale
        )

        return String.format(
            locale,
            "%02d.%02d, %s",
            date.dayOfMonth,
            date.monthValue,
            dayOfWeek
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When true the screen acts as a number picker: extra buttons are hidden and a card tap
        // returns its number.
        val selectMode = intent.getBooleanExtra("select_number", false)

        val scroll = android.widget.ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }
        scroll.addView(root)

        // A header is added only when the text differs from the previous entry's, so consecutive
        // entries from the same day share one header.
        var lastHistoryDateHeader = ""
        val callHistoryStorage = CallHistoryStorage(applicationContext)

        for (item in callHistoryStorage.getAll()) {
            val historyDateHeader = formatHistoryDate(item.timestamp)
            if (historyDateHeader.isNotEmpty() && historyDateHeader != lastHistoryDateHeader) {
                TextView(this).apply {
                    text = historyDateHeader
                    textSize = 16f
                    setTextColor(0xFF444444.toInt())
                    setPadding(
                        dp(4),
                        dp(8),
                        dp(4),
                        dp(8)
                    )
                    root.addView(this)
                }
                lastHistoryDateHeader = historyDateHeader
            }

            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(16), dp(20), dp(16))

                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(20)
                }

                // Unknown statuses fall back to the neutral card background; the arrow color below
                // follows the same grouping, except that "rejected" gets its own card drawable.
                background = when (item.status) {
                    "completed" -> androidx.core.content.ContextCompat.getDrawable(
                        context,
                        R.drawable.history_card_success
                    )
                    "missed", "cancelled" -> androidx.core.content.ContextCompat.getDrawable(
                        context,
                        R.drawable.history_card_failed
                    )
                    "rejected" -> androidx.core.content.ContextCompat.getDrawable(
                        context,
                        R.drawable.history_card_rejected
                    )
                    else -> androidx.core.content.ContextCompat.getDrawable(
                        context,
                        R.drawable.history_card_background
                    )
                }
            }

            val row1 = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            val arrow = TextView(this).apply {
                // Any direction other than "incoming" is drawn as outgoing.
                text = if (item.direction == "incoming") "↙" else "↗"
                textSize = 22f
                setPadding(0, 0, dp(12), 0)

                setTextColor(
                    when (item.status) {
                        "completed" -> 0xFF2E7D32.toInt()
                        "missed", "cancelled", "rejected" -> 0xFFC62828.toInt()
                        else -> 0xFF888888.toInt()
                    }
                )
            }

            val name = TextView(this).apply {
                text = item.name.ifBlank { getString(R.string.unknown) }
                textSize = 22f

                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }

            val time = TextView(this).apply {
                // Shows the clock time in the default time zone, even for entries from earlier
                // days.
                text = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                    .format(java.util.Date(item.timestamp))

                textSize = 18f
            }

            row1.addView(arrow)
            row1.addView(name)
            row1.addView(time)

            val row2 = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
            }

            val number = TextView(this).apply {
                text = item.number
                textSize = 16f

                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }

            // For example, 125 s gives "02:05"; minutes are not capped, so 3725 s gives "62:05".
            val minutes = item.durationSeconds / 60
            val seconds = item.durationSeconds % 60

            val duration = TextView(this).apply {
                text = String.format("%02d:%02d", minutes, seconds)
                textSize = 14f
            }

            row2.addView(number)
            row2.addView(duration)

            card.addView(row1)
            card.addView(row2)

            // A recording is offered only for completed calls with a non-blank URL, outside picker
            // mode.
            if (!selectMode && item.recordingUrl.isNotBlank() && item.status == "completed") {
                val playRecordingButton = Button(this).apply {
                    text = getString(R.string.lira_play_recording)
                    isAllCaps = false
                    setOnClickListener { playRecording(item.recordingUrl) }
                }
                card.addView(playRecordingButton)
            }

            if (!selectMode && item.aiSummary.isNotBlank()) {
                val aiButton = Button(this).apply {
                    text = getString(R.string.lira_ai_summary_button)
                    isAllCaps = false
                    setOnClickListener {
                        AlertDialog.Builder(this@HistoryActivity)
                            .setTitle(R.string.lira_ai_summary_title)
                            .setMessage(item.aiSummary)
                            .setPositiveButton(R.string.lira_close, null)
                            .show()
                    }
                }
                card.addView(aiButton)
            }

            // In picker mode, the number is returned through the activity result and no action
            // menu is shown.
            card.setOnClickListener {
                if (selectMode) {
                    val result = Intent().apply {
                        putExtra("history_number", item.number)
                    }
                    setResult(RESULT_OK, result)
                    finish()
                    return@setOnClickListener
                }

                AlertDialog.Builder(this)
                    .setTitle(item.name.ifBlank { item.number })
                    .setItems(
                        arrayOf(
                            getString(R.string.call),
                            getString(R.string.send_message),
                            getString(R.string.add_to_favorites)
                        )
                    ) { _, which ->
                        when (which) {
                            // The number is passed to MainActivity, and history closes.
                            0 -> {
                                val intent = Intent(this, MainActivity::class.java)
                                intent.putExtra("history_number", item.number)
                                startActivity(intent)
                                finish()
                            }

                            1 -> {
                                showSendMessageDialog(item.number, item.name)
                            }

                            // A true result means an existing favorite was updated; false means a
                            // new one was added.
                            2 -> {
                                val changed = FavoriteStorage(applicationContext)
                                    .addOrReplaceLocal(item.name, item.number)
                                Toast.makeText(
                                    this,
                                    if (changed) getString(R.string.favorite_updated)
                                    else getString(R.string.favorite_added),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                    .show()
            }

            root.addView(card)
        }

        setContentView(scroll)
    }
}
