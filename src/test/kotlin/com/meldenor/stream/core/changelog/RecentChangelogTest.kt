package com.meldenor.stream.core.changelog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RecentChangelogTest {
    @Test
    fun keepsTheNewestSectionsWithoutTheTitle() {
        val md = "# Changelog\nintro\n\n## 3\n- c\n\n## 2\n- b\n## 1\n- a\n"
        assertEquals("## 3\n- c\n\n## 2\n- b", recentChangelog(md, 2))
        assertEquals("## 3\n- c\n\n## 2\n- b\n\n## 1\n- a", recentChangelog(md, 5))
        assertNull(recentChangelog("# Changelog\nno sections yet\n", 3))
    }
}
