/*
 * Moves a row's entrance offset back to zero over 260 ms with FastOutSlowInEasing. This run is 60
 * ms longer than the alpha fade, and callers set the starting offset.
 */
package com.meldenor.bro.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateEntranceOffset(entranceOffset: Animatable<Float, AnimationVector1D>) {
    entranceOffset.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 260,
            easing = FastOutSlowInEasing,
        ),
    )
}

internal suspend fun Animatable<Float, AnimationVector1D>.chatRowOffsetEntrance() = animateEntranceOffset(this)
