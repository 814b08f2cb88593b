/*
 * Joins both duty texts with a bullet, otherwise returns whichever is non-null, or null.
 */
package com.meldenor.bro.chat

fun combinedDutyText(chatDutyText: String?, audioDutyText: String?): String? {
    return when {
        chatDutyText != null && audioDutyText != null -> "$chatDutyText • $audioDutyText"
        chatDutyText != null -> chatDutyText
        else -> audioDutyText
    }
}
