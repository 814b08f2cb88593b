/*
 * Fades an entrance alpha to fully opaque over 200 ms with the default tween easing. Callers set
 * the starting value on the Animatable.
 */
package com.meldenor.bro.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateEntranceAlpha(entranceAlpha: Animatable<Float, AnimationVector1D>) {
    entranceAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 200),
    )
}

internal suspend fun Animatable<Float, AnimationVector1D>.chatRowAlphaEntrance() = animateEntranceAlpha(this)
