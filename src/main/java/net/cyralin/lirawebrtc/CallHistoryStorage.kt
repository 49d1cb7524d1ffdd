/*
 * Keeps up to 100 CallHistoryItem records as a single JSON array string under the "items" key of
 * the "call_history" preferences. Every read and write goes through a lock shared by all instances
 * in the process. Each change reads the whole list, changes it in memory and writes the whole list
 * back. Entries are stored newest first, so lookups by id or lvpCallId find the most recently
 * added match.
 */
package net.cyralin.lirawebrtc

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class CallHistoryStorage(private val context: Context) {
    companion object {
        /**
         * This lives in the companion object, so separate CallHistoryStorage instances still
         * serialize against each other.
         */
        private val historyLock = Any()
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("call_history", Context.MODE_PRIVATE)

    fun add(item: CallHistoryItem) {
        synchronized(historyLock) {
            // getAll locks the same monitor again, which is allowed because Kotlin synchronized is
            // reentrant. With 100 stored items, the new one goes to index 0 and take(100) drops
            // the oldest.
            val items = getAll().toMutableList()
            items.add(0, item)
            saveAll(items.take(100))
        }
    }

    fun getAll(): List<CallHistoryItem> {
        synchronized(historyLock) {
            val items = mutableListOf<CallHistoryItem>()

            // A missing key parses as an empty list. Malformed JSON makes JSONArray throw, and
            // that exception reaches the caller.
            val raw = prefs.getString("items", "[]") ?: "[]"
            val array = JSONArray(raw)

            for (i in 0 until array.length()) {
                // Fields missing from an object fall back to optString's "" and optLong's 0.
                val obj = array.getJSONObject(i)

                items.add(
                    CallHistoryItem(
                        id = obj.optString("id"),
                        number = obj.optString("number"),
                        name = obj.optString("name"),
                        direction = obj.optString("direction"),
                        status = obj.optString("status"),
                        timestamp = obj.optLong("timestamp"),
                        answeredAt = obj.optLong("answeredAt"),
                        durationSeconds = obj.optLong("durationSeconds"),
                        lvpCallId = obj.optString("lvpCallId", ""),
                        recordingUrl = obj.optString("recordingUrl", ""),
                        aiSummary = obj.optString("aiSummary", "")
                    )
                )
            }

            return items
        }
    }

    /**
     * Returns false for an empty id or an unknown id. Otherwise it replaces only the first match
     * and saves, so callers can tell whether anything changed.
     */
    private fun updateItem(
        id: String,
        update: (CallHistoryItem) -> CallHistoryItem
    ): Boolean {
        synchronized(historyLock) {
            if (id.isEmpty()) return false

            val items = getAll().toMutableList()
            val index = items.indexOfFirst { it.id == id }
            if (index == -1) return false

            items[index] = update(items[index])
            saveAll(items)
            return true
        }
    }

    /**
     * These field updaters ignore updateItem's result, so an unknown id is silently a no-op.
     */
    fun updateAnsweredAt(id: String, answeredAt: Long) {
        updateItem(id) { item ->
            item.copy(answeredAt = answeredAt)
        }
    }

    fun updateDuration(id: String, durationSeconds: Long) {
        updateItem(id) { item ->
            item.copy(durationSeconds = durationSeconds)
        }
    }

    fun updateName(id: String, name: String) {
        updateItem(id) { item ->
            item.copy(name = name)
        }
    }

    fun updateStatus(id: String, status: String) {
        updateItem(id) { item ->
            item.copy(status = status)
        }
    }

    fun updateRecording(
        historyId: String,
        lvpCallId: String,
        recordingUrl: String
    ): Boolean {
        // A blank id or URL returns false before any read. Because this check runs outside the
        // lock, it never touches storage.
        if (lvpCallId.isBlank() || recordingUrl.isBlank()) {
            return false
        }
        return updateItem(historyId) { item ->
            item.copy(lvpCallId = lvpCallId, recordingUrl = recordingUrl)
        }
    }

    fun updateAiSummary(lvpCallId: String, summary: String): Boolean {
        synchronized(historyLock) {
            if (lvpCallId.isBlank()) return false
            val items = getAll().toMutableList()
            // Matches on lvpCallId rather than id, so only an entry that already went through
            // updateRecording can receive a summary.
            val index = items.indexOfFirst { it.lvpCallId == lvpCallId }
            if (index == -1) return false
            items[index] = items[index].copy(aiSummary = summary)
            saveAll(items)
            return true
        }
    }

    /**
     * This is not locked itself and is only called from inside historyLock. apply() updates the
     * in-memory preferences right away, so the next getAll sees the change, while the disk write
     * finishes in the background.
     */
    private fun saveAll(items: List<CallHistoryItem>) {
        val array = JSONArray()

        items.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("number", item.number)
                    put("name", item.name)
                    put("direction", item.direction)
                    put("status", item.status)
                    put("timestamp", item.timestamp)
                    put("answeredAt", item.answeredAt)
                    put("durationSeconds", item.durationSeconds)
                    put("lvpCallId", item.lvpCallId)
                    put("recordingUrl", item.recordingUrl)
                    put("aiSummary", item.aiSummary)
                }
            )
        }

        prefs.edit()
            .putString("items", array.toString())
            .apply()
    }
}
