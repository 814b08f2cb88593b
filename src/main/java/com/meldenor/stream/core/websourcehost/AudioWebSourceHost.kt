package com.meldenor.stream.core.websourcehost

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.meldenor.stream.core.websource.RecreateDecision
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceRecreatePolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Hosts one `WebView` per enabled [WebSource] so the pages' audio keeps playing,
 * backed by a foreground service while sources are hosted. WebViews whose
 * renderer dies are recreated with back-off, and all pages are reloaded after
 * a network reconnect.
 */
class AudioWebSourceHost(
    private val context: Context,
    private val audioSources: Flow<List<WebSource>>,
    private val notificationConfig: AudioWebSourceNotificationConfig,
    private val serviceController: AudioWebSourceServiceController =
        DefaultAudioWebSourceServiceController(),
) {

    /**
     * SupervisorJob keeps one failed child, such as a retry job, from cancelling the source
     * collection.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private val hosted = LinkedHashMap<String, Hosted>()
    private var bound = false
    private var appVisible = false
    private var serviceRunning = false
    private var lastSources: List<WebSource> = emptyList()

    private val recreatePolicy = WebSourceRecreatePolicy(onGiveUp = {
        Log.e(TAG, "source gave up after repeated crashes")
    })
    private val givenUp = HashSet<String>()
    private val pendingRecreates = HashSet<String>()
    private val retryJobs = HashMap<String, Job>()
    private val lastUrls = HashMap<String, String>()

    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var reconnectReloadJob: Job? = null
    @Volatile private var sawInitialDefault = false
    private companion object {
        const val RECONNECT_DEBOUNCE_MS = 3_000L
        const val TAG = "MeldeNorStream"
    }

    private data class Hosted(val webView: WebView, val url: String)

    fun bind() {
        if (bound) return
        bound = true
        registerNetworkReconnect()
        mainScope.launch {
            audioSources
                .map { list -> list.groupBy { it.id }.mapValues { (_, v) -> v.first() } }
                .distinctUntilChanged()
                .collect { byId ->
                    lastSources = byId.values.toList()
                    applySync()
                }
        }
    }
    fun setAppVisible(visible: Boolean) {
        appVisible = visible
        // Hiding the app tears nothing down; only becoming visible triggers a sync.
        if (visible) applySync()
    }
    private fun applySync() {
        val enabled = lastSources.filter { it.enabled }
        val enabledIds = enabled.map { it.id }.toSet()

        // 1) Retire sources that are no longer enabled or no longer listed.
        (hosted.keys + lastUrls.keys + pendingRecreates + givenUp)
            .filter { it !in enabledIds }
            .toSet()
            .forEach { id ->
                if (id in hosted) destroy(id) else recreatePolicy.forget(id)
                // Also covers ids that only have bookkeeping left, e.g. a source removed while
                // given up or pending.
                retryJobs.remove(id)?.cancel()
                pendingRecreates.remove(id)
                givenUp.remove(id)
                lastUrls.remove(id)
            }

        // 2) Create only when app visible or service running; URL bookkeeping
        //    and cancellations happen regardless.
        val lifecycleOk = appVisible || serviceRunning
        for (s in enabled) {
            // The first sighting of an id has no previous URL, so its crash history is kept.
            val previous = lastUrls.put(s.id, s.url)
            // URL changed: forget crash history, drop the give-up flag and
            // cancel any pending recreate.
            if (previous != null && previous != s.url) {
                recreatePolicy.forget(s.id)
                givenUp.remove(s.id)
                retryJobs.remove(s.id)?.cancel()
                pendingRecreates.remove(s.id)
            }
            val h = hosted[s.id]
            when {
                // Given-up and pending sources are skipped here; only a URL change or a toggle off
                // and on clears those flags.
                h == null -> if (lifecycleOk && s.id !in givenUp && s.id !in pendingRecreates) create(s)
                // A URL change on a live WebView reloads in place rather than recreating it.
                h.url != s.url -> { h.webView.loadUrl(s.url); hosted[s.id] = h.copy(url = s.url) }
            }
        }

        // 3) Start or stop the foreground service to match.
        reconcileService()
    }

    /**
     * Starts the service while sources are hosted and the app is visible; stops
     * it once nothing is hosted or pending a recreate.
     */
    private fun reconcileService() {
        if (hosted.isNotEmpty() && appVisible && !serviceRunning) {
            // If start reports failure, serviceRunning stays false and the next sync tries again.
            serviceRunning = serviceController.start(context, notificationConfig)
        } else if (hosted.isEmpty() && pendingRecreates.isEmpty() && serviceRunning) {
            serviceController.stop(context)
            serviceRunning = false
        }
    }

    /** Creates and loads a `WebView` for [s]; a setup failure only skips that source. */
    private fun create(s: WebSource) {
        try {
            val wv = WebView(context).apply {
                webViewClient = SourceWebViewClient(s.id)
                // Page scripts and media must run without a user gesture.
                settings.apply {
                    javaScriptEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    domStorageEnabled = true
                    allowFileAccess = false
                    allowContentAccess = false
                }
                // Make sure the page and its JS timers are running before loading.
                onResume()
                resumeTimers()
                loadUrl(s.url)
            }
            hosted[s.id] = Hosted(wv, s.url)
        } catch (e: Exception) {
            // Per-source isolation: one failing WebView must not break the sync.
            Log.e(TAG, "WebView setup failed for source ${s.id}", e)
        }
    }

    private fun destroy(id: String) {
        recreatePolicy.forget(id)
        // The page is unloaded and paused before destroy so its audio stops first.
        hosted.remove(id)?.webView?.let { wv ->
            wv.loadUrl("about:blank"); wv.onPause(); wv.destroy()
        }
    }

    /** Reloads every hosted `WebView` on the main thread. */
    fun reloadAll() {
        // WebView calls must run on the main thread, so the reload is posted there from any
        // caller.
        mainScope.launch { hosted.values.forEach { h -> h.webView.reload() } }
    }

    /**
     * Full teardown for app exit: destroy every hosted `WebView`, cancel retry
     * jobs, stop the foreground service if running.
     */
    fun shutdownForExit() {
        // Copied because destroy removes from hosted while iterating.
        for (id in hosted.keys.toList()) destroy(id)
        for (job in retryJobs.values) job.cancel()
        retryJobs.clear()
        pendingRecreates.clear()
        givenUp.clear()
        lastUrls.clear()
        if (serviceRunning) {
            serviceController.stop(context)
            serviceRunning = false
        }
    }

    private inner class SourceWebViewClient(private val id: String) : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            // Only https navigations are allowed inside the WebView.
            return !request.url.scheme.equals("https", ignoreCase = true)
        }

        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail?,
        ): Boolean {
            Log.w(TAG, "WebView renderer gone for source $id (crashed=${detail?.didCrash()})")
            val current = hosted[id]
            // Identity check: a renderer-gone event for a replaced or destroyed WebView must not
            // remove the live entry under the same id.
            if (current == null || current.webView !== view) {
                // Not the live WebView (stale teardown) — just clean up.
                view.destroy()
                return true
            }
            hosted.remove(id)
            view.destroy()

            val src = lastSources.firstOrNull { it.id == id && it.enabled }
                ?.takeIf { appVisible || serviceRunning }
            if (src == null) {
                reconcileService()
                return true
            }
            when (val d = recreatePolicy.onRendererGone(id)) {
                is RecreateDecision.Retry -> {
                    Log.w(TAG, "source $id: renderer crashed (#${recreatePolicy.failureCount(id)}); " +
                                "recreating in ${d.delayMs}ms")
                    // Cancel any earlier retry so a repeated renderer-gone
                    // event can't schedule two recreates.
                    retryJobs.remove(id)?.cancel()
                    // Keeps the service alive during back-off and blocks applySync from creating
                    // this source early.
                    pendingRecreates.add(id)
                    retryJobs[id] = mainScope.launch {
                        delay(d.delayMs)
                        retryJobs.remove(id)
                        pendingRecreates.remove(id)
                        // Sources may have changed during the delay, so the source is looked up
                        // again. The hosted check stops a second WebView if a sync already created
                        // one.
                        val cur = lastSources.firstOrNull { it.id == id && it.enabled }
                        if (cur != null && cur.id !in hosted && (appVisible || serviceRunning)) create(cur)
                        reconcileService()
                    }
                }
                RecreateDecision.GiveUp -> {
                    // Permanently disable: user can edit URL / toggle off-on to retry.
                    givenUp.add(id)
                    Log.e(
                        TAG,
                        "source $id kept crashing its renderer; disabling it (edit its URL or toggle it off/on to retry)"
                    )
                    // No recreate left → the service can stop if this was the last.
                    reconcileService()
                }
            }
            return true
        }
    }

    private fun registerNetworkReconnect() {
        val cm = connectivity ?: return
        if (networkCallback != null) return
        // The first onAvailable after registering reports the current network,
        // not a reconnect, so it is skipped when a network is already active.
        // Registration may throw.
        sawInitialDefault = cm.activeNetwork == null
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Runs on the ConnectivityManager callback thread, not main, which is why the flag
                // is volatile and the reload is handed to mainScope.
                if (!sawInitialDefault) {
                    sawInitialDefault = true
                } else {
                    scheduleDebouncedReload()
                }
            }
        }
        // On failure networkCallback stays null, so reconnect reloads are simply off.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
            .onSuccess { networkCallback = cb }
            .onFailure { Log.w(TAG, "registerDefaultNetworkCallback failed: ${it.message}") }
    }

    private fun scheduleDebouncedReload() {
        // Keep job bookkeeping on the main thread.
        mainScope.launch {
            reconnectReloadJob?.cancel()
            // Each reconnect cancels the pending reload and starts a fresh 3 s wait, so a burst of
            // network changes yields one reload, 3 s after the last of them.
            reconnectReloadJob = launch {
                delay(RECONNECT_DEBOUNCE_MS)
                reloadAll() // launches on mainScope itself
            }
        }
    }
}
