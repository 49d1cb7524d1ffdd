/*
 * Holds one message with sender, recipient, names, text, timestamp and direction.
 */
package net.cyralin.lirawebrtc

data class MessageItem(
    val id: Long,
    val from: String,
    val to: String,
    val contactName: String,
    val destName: String,
    val text: String,
    val timestamp: Long,
    val direction: String = "incoming"
)
