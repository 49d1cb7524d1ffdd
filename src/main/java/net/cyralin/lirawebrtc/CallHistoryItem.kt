/*
 * One call log entry; the three defaulted fields are filled in later by CallHistoryStorage
 * updates.
 */
package net.cyralin.lirawebrtc

data class CallHistoryItem(
    val id: String,
    val number: String,
    val name: String,
    val direction: String,
    val status: String,
    val timestamp: Long,
    val answeredAt: Long,
    val durationSeconds: Long,
    val lvpCallId: String = "",
    val recordingUrl: String = "",
    val aiSummary: String = ""
)
