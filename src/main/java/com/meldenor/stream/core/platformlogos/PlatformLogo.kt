/*
 * Maps each chat platform to its logo drawable and display label, and draws that logo at a given
 * square size with the label as its accessibility description.
 */
package com.meldenor.stream.core.platformlogos

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.meldenor.stream.core.chat.ChatPlatform

/** The platform's brand logo, [size] square. */
@Composable
fun PlatformLogo(platform: ChatPlatform, size: Dp) {
    Image(
        painter = painterResource(platformLogoRes(platform)),
        contentDescription = platform.platformLabel(),
        modifier = Modifier.size(size),
    )
}

/**
 * The when has a branch for every ChatPlatform entry, so adding a platform fails to compile until
 * it gets a drawable here and a label below.
 */
fun platformLogoRes(platform: ChatPlatform): Int = when (platform) {
    ChatPlatform.KICK -> R.drawable.ic_platform_kick
    ChatPlatform.TWITCH -> R.drawable.ic_platform_twitch
    ChatPlatform.YOUTUBE -> R.drawable.ic_platform_youtube
    ChatPlatform.RUMBLE -> R.drawable.ic_platform_rumble
}

fun ChatPlatform.platformLabel(): String = when (this) {
    ChatPlatform.KICK -> "Kick"
    ChatPlatform.TWITCH -> "Twitch"
    ChatPlatform.YOUTUBE -> "YouTube"
    ChatPlatform.RUMBLE -> "Rumble"
}
