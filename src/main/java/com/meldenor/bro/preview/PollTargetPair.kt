package com.meldenor.bro.preview

import kotlin.Pair

// Pairs one target with its polled `TileLiveInfo`.
internal suspend fun MultiPreviewViewModel.pollTargetPair(
    target: PollTarget,
): Pair<String, TileLiveInfo> = target.id to pollOne(target)
