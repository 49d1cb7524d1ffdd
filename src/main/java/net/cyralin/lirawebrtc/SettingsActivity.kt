/*
 * Builds the settings screen in code and wires it to stored preferences, runtime permission checks
 * and manual cleanup of local data. onCreate lays out the views in a scroll container, restores
 * the language, the missed-call switch and the token from the "lira_settings" preferences, and
 * attaches the handlers. The permission check runs as a chain: checkPermissions fills a queue,
 * requestNextPermission asks for one entry at a time, and the launcher callback calls it again
 * until the queue is empty. After that, a re-check decides between a dialog pointing to app
 * settings and the full-screen notification check. Each cleanup button first shows a confirmation
 * dialog, and only then runs one clear routine inside a try block that turns exceptions into a
 * failure toast.
 */
package net.cyralin.lirawebrtc

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat

class SettingsActivity : AppCompatActivity() {

    /**
     * Queue of permissions still to request in this run, consumed from the front by
     * requestNextPermission and refilled by checkPermissions.
     */
    private val pendingPermissions = mutableListOf<String>()

    /**
     * Registered as a field initializer, so it exists before the activity is started, as the
     * Activity Result API requires. The callback ignores whether the permission was granted:
     * denied permissions are caught later by the re-check in requestNextPermission.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->

        Log.i(
            "LiraWebRTC",
            "Settings permission result=$granted"
        )

        // Moves to the next queued permission, so only one system request is open at a time.
        requestNextPermission()
    }

    /**
     * The order of the returned list is the order in which permissions are requested: audio, then
     * notifications, then contacts. The list is empty when everything is already granted.
     */
    private fun getMissingPermissions(): List<String> {

        val missing = mutableListOf<String>()

        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            missing += Manifest.permission.RECORD_AUDIO
        }

        // POST_NOTIFICATIONS is only a runtime permission from API 33 on, so on older devices it
        // is never reported missing.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            missing += Manifest.permission.POST_NOTIFICATIONS
        }

        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            missing += Manifest.permission.READ_CONTACTS
        }

        return missing
    }

    /**
     * Answers whether incoming-call notifications may take the full screen.
     */
    private fun canUseFullScreenCallNotification(): Boolean {

        // Below API 34 there is no runtime check for this, so it is treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true
        }

        return getSystemService(NotificationManager::class.java)
            .canUseFullScreenIntent()
    }

    /**
     * Opens the system page where the user can allow full-screen intents for this package.
     */
    private fun openFullScreenIntentSettings() {

        // That settings action only exists from API 34 on, so older devices get no screen at all
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return
        }

        // If the system has no activity for this action, startActivity throws, and the catch falls
        // back to the general app details page.
        try {

            val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                data = Uri.parse("package:$packageName")
            }

            startActivity(intent)

        } catch (e: Exception) {

            Log.e(
                "LiraWebRTC",
                "Cannot open full-screen intent settings",
                e
            )

            openApplicationSettings()
        }
    }

    /**
     * Opens this app's details page in system settings, identified by a "package:" URI.
     */
    private fun openApplicationSettings() {

        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
        }

        startActivity(intent)
    }

    /**
     * Entry point of the permission chain, started by the "check permissions" button.
     */
    private fun checkPermissions() {

        // Clearing first drops anything left from an earlier run that never finished, so a
        // permission cannot be queued twice.
        pendingPermissions.clear()

        pendingPermissions.addAll(
            getMissingPermissions()
        )

        // When requests are needed, the full-screen check is deferred to the end of the chain in
        // requestNextPermission, which is why this branch returns.
        if (pendingPermissions.isNotEmpty()) {
            requestNextPermission()
            return
        }

        checkFullScreenPermission()
    }

    /**
     * Called once by checkPermissions and then once per launcher result. For example, with audio
     * and contacts missing: the first call launches audio, its result launches contacts, and the
     * third call finds the queue empty and moves to the re-check.
     */
    private fun requestNextPermission() {

        if (pendingPermissions.isNotEmpty()) {

            // Taking from the front keeps the order set by getMissingPermissions.
            val permission = pendingPermissions.removeAt(0)

            Log.i(
                "LiraWebRTC",
                "Requesting permission: $permission"
            )

            // The result arrives asynchronously in the launcher callback, which re-enters this
            // method, so nothing more is done here.
            permissionLauncher.launch(permission)

            return
        }

        // The queue is empty now, but some requests may have been denied, so the grants are read
        // again instead of trusting the queue.
        val stillMissing = getMissingPermissions()

        // Any denial stops the chain here: the user is sent to app settings and the full-screen
        // check is not reached.
        if (stillMissing.isNotEmpty()) {

            Log.w(
                "LiraWebRTC",
                "Permissions still missing: $stillMissing"
            )

            AlertDialog.Builder(this)
                .setTitle(
                    getString(R.string.permissions_missing_title)
                )
                .setMessage(
                    getString(R.string.permissions_missing_message)
                )
                .setPositiveButton(
                    getString(R.string.open_settings)
                ) { _, _ ->

                    openApplicationSettings()
                }
                .setNegativeButton(
                    getString(R.string.cancel),
                    null
                )
                .show()

            return
        }

        // Reached only when every runtime permission is granted.
        checkFullScreenPermission()
    }

    /**
     * Last step of the chain. It shows either a dialog leading to full-screen settings or, when
     * nothing is missing, a confirmation toast.
     */
    private fun checkFullScreenPermission() {

        if (!canUseFullScreenCallNotification()) {

            AlertDialog.Builder(this)
                .setTitle(
                    getString(R.string.full_screen_permission_title)
                )
                .setMessage(
                    getString(R.string.full_screen_permission_message)
                )
                .setPositiveButton(
                    getString(R.string.open_settings)
                ) { _, _ ->

                    openFullScreenIntentSettings()
                }
                .setNegativeButton(
                    getString(R.string.cancel),
                    null
                )
                .show()

            return
        }

        // Only reached when the runtime permissions and the full-screen permission are both in
        // place.
        Toast.makeText(
            this,
            getString(R.string.all_permissions_granted),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Converts density-independent pixels to pixels, truncating the fraction. For example, at
     * density 2.75, dp(14) is 38.5, stored as 38.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Shared confirmation for every cleanup button. Cancel does nothing. Delete runs the action
     * and shows the success toast only if the action returns normally.
     */
    private fun confirmDataDeletion(titleRes: Int, messageRes: Int, action: () -> Unit) {

        AlertDialog.Builder(this)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.lira_data_delete) { _, _ ->

                try {

                    // Clear routines signal a failed write by throwing, so the exception lands in
                    // the catch below and the success toast is skipped.
                    action()

                    Toast.makeText(
                        this,
                        R.string.lira_data_deleted,
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {

                    // The exception is caught here instead of crashing the screen, and the user
                    // gets the longer failure toast.
                    Log.e("LiraWebRTC", "Data cleanup failed", e)

                    Toast.makeText(
                        this,
                        R.string.lira_data_delete_failed,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            .show()
    }

    /**
     * Местная история звонков — только реестр в телефоне. Серверные пропуски на сервере не удаляются.
     */
    private fun clearCallHistoryData() {

        // commit writes synchronously and reports success, unlike apply, so a failed write can be
        // detected before anything else is touched.
        val written = getSharedPreferences("call_history", MODE_PRIVATE)
            .edit()
            .remove("items")
            .commit()

        // Throwing stops the method before the counter reset, the notification cancel and the
        // broadcast, and makes confirmDataDeletion show its failure toast.
        if (!written) {
            throw IllegalStateException("Failed to clear call_history")
        }

        // Resets the unread counter in the same preferences file that onCreate reads. apply
        // returns at once and its result is not checked.
        getSharedPreferences(
            "lira_settings",
            MODE_PRIVATE
        )
            .edit()
            .putInt("unread_server_missed_count", 0)
            .apply()

        // The missed-call notification is cancelled together with the history and the unread
        // counter.
        NotificationManagerCompat.from(this)
            .cancel(SignalingService.MISSED_CALL_NOTIFICATION_ID)

        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(
            Intent("net.cyralin.lirawebrtc.UNREAD_SERVER_MISSED_CHANGED")
                .setPackage(packageName)
        )

        Log.i("LiraWebRTC", "Call history cleared by user")
    }

    /**
     * Removes locally stored messages, their stored replies and their notifications, then tells
     * the app's receivers that messages changed.
     */
    private fun clearMessageData() {

        // Удаляем локальные сообщения вместе с сохранёнными ответами на них.
        val storage = MessageStorage(applicationContext)

        // The ids are collected before the messages key is removed, because afterwards they can no
        // longer be read. toSet drops duplicate ids.
        val messageIds = storage.getAll()
            .map { message -> message.id }
            .toSet()

        // Reply storage is only touched when there was at least one message.
        if (messageIds.isNotEmpty()) {

            MessageReplyStorage(applicationContext)
                .deleteForMessages(messageIds)
        }

        // Same synchronous commit check as for call history: on failure the method throws and
        // confirmDataDeletion reports it.
        val written = getSharedPreferences("messages_storage", MODE_PRIVATE)
            .edit()
            .remove("messages")
            .commit()

        if (!written) {
            throw IllegalStateException("Failed to clear messages_storage")
        }

        val notificationManager = NotificationManagerCompat.from(this)

        // Each message notification is cancelled by the hash code of its message id, so two
        // messages with equal ids share one notification slot. The shared message notification
        // id is cancelled as well.
        messageIds.forEach { messageId ->

            notificationManager.cancel(
                messageId.hashCode()
            )
        }

        // The shared message notification is cancelled even when there were no messages.
        notificationManager.cancel(
            SignalingService.MESSAGE_NOTIFICATION_ID
        )

        // Sent only after a successful commit, so listeners never hear about a clear that did not
        // happen.
        sendBroadcast(
            Intent("net.cyralin.lirawebrtc.MESSAGES_CHANGED")
                .setPackage(packageName)
        )

        Log.i(
            "LiraWebRTC",
            "Messages cleared by user: count=${messageIds.size}"
        )
    }

    /**
     * Local favorites are deleted one at a time, and server favorites are dropped by replacing
     * their stored copy with an empty list. The saved group state is wiped as well.
     */
    private fun clearFavoriteData() {

        val storage = FavoriteStorage(applicationContext)

        // Only entries whose source is exactly "local" go through deleteLocal. Any other source is
        // covered by the replace call below.
        val localFavorites = storage.getAll()
            .filter { favorite ->
                favorite.source == "local"
            }

        localFavorites.forEach { favorite ->
            storage.deleteLocal(favorite.id)
        }

        // Для server favorites удаляем локальную копию.
        storage.replaceServerFavorites(emptyList())

        // clear removes every key in this file, and apply writes it in the background without a
        // result to check.
        getSharedPreferences(
            "favorites_group_state",
            Context.MODE_PRIVATE
        ).edit()
            .clear()
            .apply()

        Log.i(
            "LiraWebRTC",
            "Favorites cleared by user: local=${localFavorites.size}"
        )
    }

    /**
     * Each call appends a button to the end of the layout, so the order of calls is the order on
     * screen.
     */
    private fun addCleanupButton(
        layout: LinearLayout,
        textRes: Int,
        onClick: () -> Unit
    ) {

        val button = Button(this).apply {

            text = getString(textRes)
            isAllCaps = false

            setOnClickListener {
                onClick()
            }
        }

        // Full width with an 8dp gap above keeps the cleanup buttons stacked evenly.
        layout.addView(
            button,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(8)
            }
        )
    }

    /**
     * The whole view tree is built here without an XML layout. Views are added to contentLayout
     * top to bottom in call order, and handlers that read prefs are attached after setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The same preferences file holds the language, the token, the missed-call switch and the
        // unread counter reset by clearCallHistoryData.
        val prefs = getSharedPreferences(
            "lira_settings",
            MODE_PRIVATE
        )

        /*
        Если настройки открыты с требованием токена,
        после сохранения заново открываем MainActivity.
        */
        val tokenRequired =
            intent.getBooleanExtra(
                "require_token",
                false
            )

        // ScrollView защищает весь блок настроек от вылезания за экран.
        val root = ScrollView(this).apply {

            // Stretches the content to at least the viewport height, so a short form still fills
            // the screen.
            isFillViewport = true
        }

        // Single vertical column holding every control, with 32dp padding on all sides.
        val contentLayout = LinearLayout(this).apply {

            orientation = LinearLayout.VERTICAL

            setPadding(
                dp(32),
                dp(32),
                dp(32),
                dp(32)
            )
        }

        root.addView(
            contentLayout,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        val titleView = TextView(this).apply {

            text = getString(R.string.settings_title)
            textSize = 28f
            setTextColor(
                ContextCompat.getColor(
                    this@SettingsActivity,
                    R.color.button_primary
                )
            )
        }

        val languageTitle = TextView(this).apply {

            text = getString(R.string.language)
            textSize = 18f
        }

        /*
        Спиннер языка оборачиваем в карточку с закруглёнными краями.
        Стандартная спиннер-отрисовка сохранена, меняется подложка.
        */
        val languageCard = LinearLayout(this).apply {

            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))

            background = GradientDrawable().apply {

                setColor(
                    ContextCompat.getColor(
                        this@SettingsActivity,
                        R.color.favorite_card
                    )
                )

                // The corner radius is converted to pixels first, because GradientDrawable expects
                // pixels as a float.
                cornerRadius = dp(14).toFloat()
            }
        }

        val languageSpinner = Spinner(this)

        // The array index is the contract for the language code: 0 means "uk" and 1 means "en",
        // both in setSelection and in onItemSelected below.
        val languageNames = arrayOf(
            "Українська",
            "English"
        )

        val spinnerAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            languageNames
        )

        spinnerAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        )

        languageSpinner.adapter = spinnerAdapter

        // The password variation masks the token as it is typed.
        val tokenInput = EditText(this).apply {

            hint = getString(R.string.token_hint)
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD

            setPadding(dp(16), dp(16), dp(16), dp(16))
        }

        val saveButton = Button(this).apply {

            text = getString(R.string.save)
            isAllCaps = false
            setTextColor(Color.WHITE)

            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    this@SettingsActivity,
                    R.color.button_success
                )
            )
        }

        val notifyBusyMissedSwitch = SwitchCompat(this).apply {

            text = getString(R.string.lira_notify_busy_missed)
            textSize = 16f

            // The saved value is set before the listener is attached, so restoring the state does
            // not write it back or log it.
            isChecked = prefs.getBoolean(
                "notify_server_missed_calls",
                false
            )

            // Each toggle is saved right away and is independent of the Save button.
            setOnCheckedChangeListener { _, checked ->

                prefs.edit().putBoolean(
                    "notify_server_missed_calls",
                    checked
                ).apply()

                Log.i("LiraWebRTC", "Server missed notifications enabled=$checked")
            }
        }

        val checkPermissionsButton = Button(this).apply {

            text = getString(R.string.check_permissions)
            isAllCaps = false
        }

        contentLayout.addView(titleView)

        contentLayout.addView(
            languageTitle,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(32)
            }
        )

        // The spinner gets a fixed 52dp height inside the rounded card.
        languageCard.addView(
            languageSpinner,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(52)
            )
        )

        contentLayout.addView(
            languageCard,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(8)
                bottomMargin = dp(24)
            }
        )

        contentLayout.addView(
            notifyBusyMissedSwitch,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(8)
                bottomMargin = dp(16)
            }
        )

        contentLayout.addView(
            tokenInput,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(32)
            }
        )

        contentLayout.addView(
            saveButton,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(24)
            }
        )

        contentLayout.addView(
            checkPermissionsButton,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(16)
            }
        )

        /*
        Ручная очистка локальных данных. Каждый диалог явно
        называет область удаления и не затрагивает серверные данные.
        */
        val cleanupTitle = TextView(this).apply {

            text = getString(R.string.lira_data_cleanup_title)
            textSize = 20f
            setTextColor(
                ContextCompat.getColor(
                    this@SettingsActivity,
                    R.color.button_primary
                )
            )
        }

        contentLayout.addView(
            cleanupTitle,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(32)
            }
        )

        contentLayout.addView(
            TextView(this).apply {

                text = getString(R.string.lira_data_cleanup_description)
                textSize = 14f
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(8)
                bottomMargin = dp(12)
            }
        )

        addCleanupButton(
            contentLayout,
            R.string.lira_data_clear_calls
        ) {

            confirmDataDeletion(
                R.string.lira_data_clear_calls,
                R.string.lira_data_clear_calls_confirm
            ) {

                clearCallHistoryData()
            }
        }

        addCleanupButton(
            contentLayout,
            R.string.lira_data_clear_messages
        ) {

            confirmDataDeletion(
                R.string.lira_data_clear_messages,
                R.string.lira_data_clear_messages_confirm
            ) {

                clearMessageData()
            }
        }

        addCleanupButton(
            contentLayout,
            R.string.lira_data_clear_favorites
        ) {

            confirmDataDeletion(
                R.string.lira_data_clear_favorites,
                R.string.lira_data_clear_favorites_confirm
            ) {

                clearFavoriteData()
            }
        }

        // The view tree is fully built at this point, and setContentView attaches it to the
        // activity.
        setContentView(root)

        checkPermissionsButton
            .setOnClickListener {

                checkPermissions()
            }

        // Текущий язык
        val currentLang = prefs.getString("language", "uk") ?: "uk"

        // Any stored value other than "en", including the "uk" default, selects position 0.
        languageSpinner.setSelection(
            if (currentLang == "en") {
                1
            } else {
                0
            }
        )

        // The listener is attached after setSelection. Any callback for the preselected position
        // is stopped by the equality guard below.
        languageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                // Maps the spinner position back to a language code, so any position other than 1
                // becomes "uk".
                val selectedLang = if (position == 1) {
                    "en"
                } else {
                    "uk"
                }

                // currentLang is captured once when the screen is created, so choosing the
                // language already in use writes nothing and does not reset the locale.
                if (selectedLang == currentLang) return

                prefs.edit()
                    .putString("language", selectedLang)
                    .apply()

                // The code is stored in prefs and also handed to AppCompat as the app locale,
                // which AppCompat applies to the app's activities.
                val localeList = LocaleListCompat.forLanguageTags(
                    selectedLang
                )

                AppCompatDelegate
                    .setApplicationLocales(localeList)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // An empty string is shown when no token has been saved yet.
        tokenInput.setText(
            prefs.getString("token", "")
        )

        // Validates and stores the token, then either restarts the main screen or asks the service
        // to reload the token, depending on how this screen was opened.
        saveButton.setOnClickListener {

            val token = tokenInput.text
                .toString()
                .trim()

            // Whitespace-only input counts as empty: an error is shown on the field and nothing is
            // saved.
            if (token.isEmpty()) {

                tokenInput.error = getString(R.string.token_required)
                tokenInput.requestFocus()

                return@setOnClickListener
            }

            // The trimmed value is stored, so spaces around a pasted token are not kept.
            prefs.edit()
                .putString("token", token)
                .apply()

            // Set from the "require_token" extra when the screen opens, false when the extra is
            // missing.
            if (tokenRequired) {

                val intent = Intent(this, MainActivity::class.java).apply {

                    // CLEAR_TASK only takes effect together with NEW_TASK, and together they start
                    // MainActivity as the only activity in a fresh task.
                    flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                }

                startActivity(intent)
                finish()

                return@setOnClickListener
            }

            // Просим SignalingService перечитать токен
            val intent = Intent(
                this,
                SignalingService::class.java
            ).apply {

                action =
                    "net.cyralin.lirawebrtc.RELOAD_TOKEN"
            }

            // Uses startForegroundService so the start is allowed while the app may be in the
            // background. The platform then expects the service to enter the foreground within its
            // time limit.
            ContextCompat.startForegroundService(
                this,
                intent
            )

            // The screen closes without waiting for the service to handle the reload.
            finish()
        }
    }
}
