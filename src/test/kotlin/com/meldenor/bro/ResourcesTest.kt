/*
 * Loads the app's string and two library drawables through the aliased R classes under
 * Robolectric, checking both the entry names the ids resolve to and that the drawables load.
 */
package com.meldenor.bro

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.meldenor.stream.core.chat.R as ChatR
import com.meldenor.stream.core.platformlogos.R as LogosR

/** The hand-written R classes resolve against the aapt-built resource package. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun handWrittenIdsResolve() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals("MeldeNor Bro", context.getString(R.string.app_name))
        // Comparing entry names confirms each hand-written id points at the resource of that name,
        // not merely at some valid id.
        assertEquals("ic_kick_badge_moderator", context.resources.getResourceEntryName(ChatR.drawable.ic_kick_badge_moderator))
        assertNotNull(context.getDrawable(ChatR.drawable.ic_kick_badge_moderator))
        assertEquals("ic_platform_twitch", context.resources.getResourceEntryName(LogosR.drawable.ic_platform_twitch))
        assertNotNull(context.getDrawable(LogosR.drawable.ic_platform_twitch))
    }
}
