/*
 * Keeps MessageItem records as one JSON array string in private SharedPreferences. Each operation
 * reads the whole list with getAll, filters or extends it, and writes the full list back through
 * saveAll. add puts new items first, so the stored order is most recently added first.
 * deleteByFrom reports the ids it removed so callers can act on them.
 */
package net.cyralin.lirawebrtc

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class MessageStorage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun deleteByFrom(from: String): List<Long> {
        val existing = getAll()
        val removed = existing.filter { it.from == from }.map { it.id }
        // With no matching sender it returns without rewriting storage.
        if (removed.isEmpty()) return emptyList()
        saveAll(existing.filterNot { it.from == from })
        return removed
    }

    fun add(item: MessageItem) {
        val list = getAll().toMutableList()
        // Inserting at index 0 keeps the most recently added item at the front of the stored
        // array.
        list.add(0, item)
        saveAll(list)
    }

    fun nextId(): Long {
        val now = System.currentTimeMillis()
        val maxId = getAll().maxOfOrNull { it.id } ?: 0L
        // With now=1000 and a stored max id of 1500 this gives 1501, so ids stay above existing
        // ones even when the clock lags.
        return maxOf(now, maxId + 1)
    }

    fun getAll(): List<MessageItem> {
        // A missing key is read as an empty array.
        val raw = prefs.getString(KEY_ITEMS, "[]") ?: "[]"
        val arr = JSONArray(raw)
        val out = ArrayList<MessageItem>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                MessageItem(
                    id = o.optLong("id"),
                    from = o.optString("from"),
                    to = o.optString("to"),
                    contactName = o.optString("contactName"),
                    destName = o.optString("destName"),
                    text = o.optString("text"),
                    timestamp = o.optLong("timestamp"),
                    direction = o.optString("direction", "incoming")
                )
            )
        }
        return out
    }

    private fun saveAll(items: List<MessageItem>) {
        val arr = JSONArray()
        for (i in items) {
            val o = JSONObject()
            o.put("id", i.id)
            o.put("from", i.from)
            o.put("to", i.to)
            o.put("contactName", i.contactName)
            o.put("destName", i.destName)
            o.put("text", i.text)
            o.put("timestamp", i.timestamp)
            o.put("direction", i.direction)
            arr.put(o)
        }
        // apply commits to memory at once and writes to disk asynchronously.
        prefs.edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    companion object {
        private const val PREFS_NAME = "messages_storage"
        private const val KEY_ITEMS = "messages"
    }
}
