/*
 * Keeps MessageReplyItem records as one JSON array string in private SharedPreferences. Every
 * public operation loads the whole list through getAll, changes it in memory and hands the full
 * result to saveAll, so each change rewrites all stored entries. getForMessage and nextId only
 * read.
 */
package net.cyralin.lirawebrtc

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class MessageReplyStorage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun deleteForMessages(parentIds: Set<Long>) {
        // An empty set returns at once and skips a full rewrite.
        if (parentIds.isEmpty()) return
        saveAll(getAll().filterNot { parentIds.contains(it.parentId) })
    }

    fun add(item: MessageReplyItem) {
        val list = getAll().toMutableList()
        list.add(item)
        saveAll(list)
    }

    fun getAll(): List<MessageReplyItem> {
        // If the key is missing, parsing starts from an empty array, so the result is an empty
        // list.
        val arr = JSONArray(prefs.getString(KEY_ITEMS, "[]") ?: "[]")
        val out = ArrayList<MessageReplyItem>()
        for (i in 0 until arr.length()) {
            // getJSONObject throws JSONException if an element is not an object.
            val o = arr.getJSONObject(i)
            out.add(
                MessageReplyItem(
                    id = o.optLong("id"),
                    parentId = o.optLong("parentId"),
                    text = o.optString("text"),
                    timestamp = o.optLong("timestamp"),
                    pending = o.optBoolean("pending", false)
                )
            )
        }
        return out
    }

    fun setPending(id: Long, pending: Boolean) {
        // An unknown id leaves every item unchanged, but the list is still saved.
        val updated = getAll().map { if (it.id == id) it.copy(pending = pending) else it }
        saveAll(updated)
    }

    fun getForMessage(parentId: Long): List<MessageReplyItem> {
        return getAll().filter { it.parentId == parentId }
    }

    fun nextId(): Long {
        val now = System.currentTimeMillis()
        val maxId = getAll().maxOfOrNull { it.id } ?: 0L
        // Taking the larger value keeps ids rising even if the clock is behind: with now=1000 and
        // a stored max of 1500, the result is 1501.
        return maxOf(now, maxId + 1)
    }

    private fun saveAll(items: List<MessageReplyItem>) {
        val arr = JSONArray()
        for (i in items) {
            val o = JSONObject()
            o.put("id", i.id)
            o.put("parentId", i.parentId)
            o.put("text", i.text)
            o.put("timestamp", i.timestamp)
            o.put("pending", i.pending)
            arr.put(o)
        }
        // apply updates the in-memory preferences right away and writes to disk in the background.
        prefs.edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    companion object {
        private const val PREFS_NAME = "message_replies_storage"
        private const val KEY_ITEMS = "replies"
    }
}
