package net.cyralin.lirawebrtc

/**
 * source is "local" for numbers added on this phone and "server" for the server's list.
 */
data class FavoriteItem(
    val id: String,
    val name: String,
    val number: String,
    val group: String,
    val source: String
)
