/*
 * Immutable record of one entry tied to a parent by parentId.
 */
package net.cyralin.lirawebrtc

data class MessageReplyItem(
    val id: Long,
    val parentId: Long,
    val text: String,
    val timestamp: Long,
    val pending: Boolean
)
