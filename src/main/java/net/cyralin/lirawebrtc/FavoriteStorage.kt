/*
 * Keeps the favorites list as one JSON array string under "items" in the "favorites" preferences,
 * mixing entries added on this phone with entries from the server, told apart by source. Each
 * change reads the whole array with getAll, edits it in memory and writes it back with saveAll,
 * all under one lock shared by every instance, so a read and its write-back cannot interleave with
 * another change. JVM monitors are reentrant, so addOrReplaceLocal can call addLocal and
 * updateLocal while already holding the lock.
 */
package net.cyralin.lirawebrtc

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class FavoriteStorage(private val context: Context) {
    companion object {
        /**
         * Shared by every FavoriteStorage instance, like the history lock.
         */
        private val favoritesLock = Any()

        private const val LOCAL_GROUP = "Мої"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    fun getAll(): List<FavoriteItem> {
        synchronized(favoritesLock) {
            val items = mutableListOf<FavoriteItem>()
            // A missing key reads as "[]", which gives an empty list.
            val array = JSONArray(prefs.getString("items", "[]") ?: "[]")

            for (i in 0 until array.length()) {
                // optString turns a missing field into an empty string, so no item field is ever
                // null.
                val obj = array.getJSONObject(i)

                items.add(
                    FavoriteItem(
                        id = obj.optString("id"),
                        name = obj.optString("name"),
                        number = obj.optString("number"),
                        group = obj.optString("group"),
                        source = obj.optString("source")
                    )
                )
            }

            return items
        }
    }

    fun addLocal(name: String, number: String) {
        synchronized(favoritesLock) {
            val items = getAll().toMutableList()
            // The id joins the current millis with the list size, for example "local-<millis>-3"
            // when three items exist, so two adds within one millisecond still get different ids.
            items.add(FavoriteItem("local-${System.currentTimeMillis()}-${items.size}", name, number, LOCAL_GROUP, "local"))
            saveAll(items)
        }
    }

    fun updateLocal(id: String, name: String, number: String) {
        synchronized(favoritesLock) {
            // Only a local item with this id changes; a server item with the same id is left as it
            // is, and an unknown id rewrites the list unchanged.
            saveAll(getAll().map { item ->
                if (item.id == id && item.source == "local") item.copy(name = name, number = number) else item
            })
        }
    }

    fun deleteLocal(id: String) {
        synchronized(favoritesLock) {
            // Server items are never removed here, even if their id matches.
            saveAll(getAll().filterNot { it.id == id && it.source == "local" })
        }
    }

    /**
     * Returns true when a local item with this number took the new name, false when a new local
     * item was added.
     */
    fun addOrReplaceLocal(name: String, number: String): Boolean {
        synchronized(favoritesLock) {
            val items = getAll()
            // Numbers are matched as exact strings, so differently formatted forms of one number
            // count as different entries.
            val existing = items.firstOrNull { it.source == "local" && it.number == number }

            if (existing == null) {
                // A blank name falls back to the number, so a new entry never shows an empty name.
                addLocal(name.ifBlank { number }, number)
                return false
            }

            // A blank name keeps the name already stored, so only the number field is rewritten.
            updateLocal(existing.id, name.ifBlank { existing.name }, number)
            return true
        }
    }

    /**
     * Server items are replaced as a whole; local items stay, ahead of them.
     */
    fun replaceServerFavorites(list: List<FavoriteItem>) {
        synchronized(favoritesLock) {
            // Every incoming item is forced to source "server"; its id and group are kept as
            // given.
            saveAll(getAll().filter { it.source == "local" } + list.map { it.copy(source = "server") })
        }
    }

    /**
     * This takes no lock itself; each caller above already holds favoritesLock.
     */
    private fun saveAll(items: List<FavoriteItem>) {
        val array = JSONArray()

        items.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("name", item.name)
                    put("number", item.number)
                    put("group", item.group)
                    put("source", item.source)
                }
            )
        }

        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // getAll already sees this list.
        prefs.edit()
            .putString("items", array.toString())
            .apply()
    }
}
