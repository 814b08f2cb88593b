package com.meldenor.bro.preview

// Derives the poll targets from the monitored streams and the stats flag.
internal fun selectPollTargets(
    monitoredStreams: List<MonitoredStream>,
    statsEnabled: Boolean,
): List<PollTarget> = pollTargetsFor(monitoredStreams, statsEnabled)
