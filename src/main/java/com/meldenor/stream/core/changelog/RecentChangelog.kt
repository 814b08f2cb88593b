package com.meldenor.stream.core.changelog

/**
 * The first [count] sections of a changelog in [markdown], newest first as the file lists them.
 * A section starts at a `## ` heading and runs to the next one; text before the first heading (the
 * file's title) is dropped. Null when the text has no section.
 */
fun recentChangelog(markdown: String, count: Int): String? {
    val sections = mutableListOf<StringBuilder>()
    for (line in markdown.lines()) {
        if (line.startsWith("## ")) sections += StringBuilder()
        sections.lastOrNull()?.appendLine(line)
    }
    if (sections.isEmpty()) return null
    return sections.take(count).joinToString("\n\n") { it.toString().trim() }
}
