/*
 * Renders the open-source licenses screen as a lazy list: a back bar, then one row for each entry
 * of the fixed OSS_LIBRARIES list. The items() call receives the list's size, a key lambda that
 * reads names, and LicenseItemNoContentType, which answers null for every entry. Each index goes
 * to the itemContent built from the same list. Tapping a LicenseRow hands its URL to openUrl.
 */
package com.meldenor.bro.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Shared by every entry below, so each row's license label reads the same.
 */
private const val APACHE_2 = "Apache License 2.0"

/** The libraries the app ships with, grouped by project. */
private val OSS_LIBRARIES: List<OssLibrary> =
    listOf(
        OssLibrary(
            "Jetpack Compose (Runtime, UI, Foundation, Animation, Material 3, Material Icons)",
            APACHE_2,
            "https://developer.android.com/jetpack/androidx/releases/compose",
        ),
        OssLibrary(
            "AndroidX (Activity, Annotation, AppCompat Resources, Arch Core, Autofill, Collection, Concurrent, " +
                "Core, CustomView, Emoji2, ExifInterface, Graphics, Interpolator, Lifecycle, ProfileInstaller, " +
                "SavedState, Startup, Tracing, VectorDrawable, VersionedParcelable)",
            APACHE_2,
            "https://developer.android.com/jetpack/androidx",
        ),
        OssLibrary("AndroidX DataStore", APACHE_2, "https://developer.android.com/jetpack/androidx/releases/datastore"),
        OssLibrary("AndroidX Media3 (ExoPlayer, HLS)", APACHE_2, "https://github.com/androidx/media"),
        OssLibrary("Coil", APACHE_2, "https://github.com/coil-kt/coil"),
        OssLibrary("Accompanist Drawable Painter", APACHE_2, "https://github.com/google/accompanist"),
        OssLibrary("OkHttp", APACHE_2, "https://square.github.io/okhttp/"),
        OssLibrary("Okio", APACHE_2, "https://square.github.io/okio/"),
        OssLibrary("Guava", APACHE_2, "https://github.com/google/guava"),
        OssLibrary("Kotlin Standard Library", APACHE_2, "https://github.com/JetBrains/kotlin"),
        OssLibrary("kotlinx.coroutines", APACHE_2, "https://github.com/Kotlin/kotlinx.coroutines"),
        OssLibrary("kotlinx.serialization", APACHE_2, "https://github.com/Kotlin/kotlinx.serialization"),
        OssLibrary("kotlinx-atomicfu", APACHE_2, "https://github.com/Kotlin/kotlinx-atomicfu"),
        OssLibrary("JetBrains Java Annotations", APACHE_2, "https://github.com/JetBrains/java-annotations"),
    )

/** The open-source libraries with their licenses; tapping one opens its project page. */
@Composable
fun LicensesSettingsScreen(onBack: () -> Unit) {
    // contentPadding insets the items but lets them scroll through the 16dp border; spacedBy puts
    // 12dp between every pair of items.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The back bar is its own item ahead of the items() block, so indexes in that block start
        // at 0 for the first library.
        item { SettingsBackBar("Open-source licenses", onBack) }
        // Built from the same list that sets count below, so both work from the same entries.
        val itemContent = LicenseItemContent(OSS_LIBRARIES)
        // LazyColumn rejects two items with the same key. The key lambda reads each library's
        // name, and every name listed above is distinct, so a new entry needs a name of its own.
        // The lambda casts to OssLibrary and only fits that type.
        items(
            count = OSS_LIBRARIES.size,
            key = LicenseItemKey({ (it as OssLibrary).name }, OSS_LIBRARIES),
            contentType = LicenseItemContentType(LicenseItemNoContentType, OSS_LIBRARIES),
        ) { index -> itemContent(this, index) }
    }
}

@Composable
internal fun LicenseRow(library: OssLibrary) {
    // Read here during composition, because the click lambda below runs outside composition and
    // cannot read composition locals.
    val context = LocalContext.current
    // The whole column is the tap target. openUrl adds FLAG_ACTIVITY_NEW_TASK when this context is
    // not an Activity and swallows ActivityNotFoundException, so a tap with no app to open the URL
    // does nothing.
    Column(modifier = Modifier.fillMaxWidth().clickable { openUrl(context, library.url) }) {
        Text(library.name, style = MaterialTheme.typography.bodyLarge)
        Text(library.license, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(library.url, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
    }
}
