/*
 * Pairs a subscription length in months with its badge image URL.
 */
package com.meldenor.stream.core.chat

data class SubscriberBadgeTier(val months: Int, val imageUrl: String)
