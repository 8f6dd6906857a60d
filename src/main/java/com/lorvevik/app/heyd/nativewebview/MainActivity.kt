/*
 * Hosts the web front end in a WebView and connects the native services to it through a JavaScript
 * bridge. onCreate configures the WebView, initializes the SDK services in a fixed order, and
 * registers every bridge module on one BridgeRouter. It then exposes that router to page scripts
 * as NativeBridge and routes the launch intent. Later intents, resumes and back presses act on the
 * same WebView, and a page-opened window lives in the single activePopupWebView overlay above it.
 * Coroutines run on activityScope, which onDestroy cancels after releasing the services it
 * created.
 */
package com.lorvevik.app.heyd.nativewebview

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.amplitude.android.Amplitude
import com.amplitude.android.Configuration
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lorvevik.app.heyd.nativewebview.ad.AdMobService
import com.lorvevik.app.heyd.nativewebview.airbridge.AirbridgeService
import com.lorvevik.app.heyd.nativewebview.auth.AuthManager
import com.lorvevik.app.heyd.nativewebview.bridge.BridgeJavaScript
import com.lorvevik.app.heyd.nativewebview.bridge.BridgeRouter
import com.lorvevik.app.heyd.nativewebview.bridge.NativeBridgeInterface
import com.lorvevik.app.heyd.nativewebview.bridge.WebViewJSEvaluator
import com.lorvevik.app.heyd.nativewebview.bridge.modules.AdMobBridgeModule
import com.lorvevik.app.heyd.nativewebview.bridge.modules.AirbridgeBridgeModule
import com.lorvevik.app.heyd.nativewebview.bridge.modules.AnalyticsBridgeModule
import com.lorvevik.app.heyd.nativewebview.bridge.modules.AppBridgeModule
import com.lorvevik.app.heyd.nativewebview.bridge.modules.AuthBridgeModule
import com.lorvevik.app.heyd.nativewebview.bridge.modules.CountryBridgeModule
import com.lorvevik.app.heyd.nativewebview.bridge.modules.NoOpPaywallResultListener
import com.lorvevik.app.heyd.nativewebview.bridge.modules.NotificationBridgeModule
import com.lorvevik.app.heyd.nativewebview.bridge.modules.OfferwallBridgeModule
import com.lorvevik.app.heyd.nativewebview.bridge.modules.PurchaseBridgeModule
import com.lorvevik.app.heyd.nativewebview.bridge.modules.ReviewBridgeModule
import com.lorvevik.app.heyd.nativewebview.deeplink.DeepLinkRouter
import com.lorvevik.app.heyd.nativewebview.notification.CountryService
import com.lorvevik.app.heyd.nativewebview.notification.PushTokenManager
import com.lorvevik.app.heyd.nativewebview.offerwall.OfferwallService
import com.lorvevik.app.heyd.nativewebview.offerwall.TapjoyService
import com.lorvevik.app.heyd.nativewebview.purchase.CustomerCenterPresenter
import com.lorvevik.app.heyd.nativewebview.purchase.InAppPurchaseService
import com.lorvevik.app.heyd.nativewebview.purchase.PaywallPresenter
import com.lorvevik.app.heyd.nativewebview.purchase.RevenueCatService
import com.lorvevik.app.heyd.nativewebview.system.ScreenWakeController
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Main screen: the web front end in a WebView, served by the native bridge.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Origin for every page load. The home page, relative push paths and the auth and
         * push-token modules all build on it.
         */
        private const val BASE_URL = "https://app.example"
        private const val AMPLITUDE_API_KEY = "YOUR_AMPLITUDE_API_KEY"

        /** One Amplitude per process, so a recreated activity does not start another. */
        private var amplitude: Amplitude? = null

        /**
         * Creates the client on first call and caches it in the companion, so later activity
         * instances reuse it. The application context keeps the client from holding on to a
         * destroyed activity. An empty key yields null, and the analytics module then receives
         * null for Amplitude.
         */
        private fun amplitudeFor(context: Context): Amplitude? {
            if (AMPLITUDE_API_KEY.isEmpty()) return null
            return amplitude ?: Amplitude(
                Configuration(apiKey = AMPLITUDE_API_KEY, context = context.applicationContext)
            ).also { amplitude = it }
        }
    }

    /**
     * SupervisorJob keeps one failed launch (remote config, token registration, resume refresh)
     * from cancelling the others. The Main dispatcher lets these coroutines touch views directly.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Turns incoming deep link strings into a load target. A result prefixed "external:" is opened
     * outside the app by loadRouted instead of in the WebView.
     */
    private val deepLinkRouter = DeepLinkRouter(BASE_URL, setOf("app.example"))

    /**
     * Assigned in onCreate. onBackPressed, onResume and onDestroy assume onCreate has already run.
     */
    private lateinit var webView: WebView
    private lateinit var bridgeInterface: NativeBridgeInterface
    private lateinit var adMobService: AdMobService
    private lateinit var authManager: AuthManager
    private lateinit var iapService: InAppPurchaseService
    private lateinit var pushTokenManager: PushTokenManager

    /**
     * A 1×1 bitmap created on first use and starting fully transparent. It is returned as the
     * video poster so no default poster image is drawn.
     */
    private val videoPoster by lazy { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }
    /**
     * Non-null only while a permission dialog is pending. The launcher callback completes it and
     * then clears it, so a later result cannot complete an old request.
     */
    private var permissionResult: CompletableDeferred<Boolean>? = null
    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the activity is started.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            permissionResult?.complete(granted)
            permissionResult = null
        }

    /**
     * The one window the page has opened, if any. Back presses close it first, and onCreateWindow
     * replaces it.
     */
    var activePopupWebView: WebView? = null
    /**
     * Read at the moment each paywall result arrives, so a caller can install its own receiver for
     * one flow. While the no-op default is in place, results are dropped.
     */
    var paywallResultListener: (PaywallResult) -> Unit = NoOpPaywallResultListener

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        val bannerContainer: FrameLayout = findViewById(R.id.bannerContainer)

        // JavaScript and DOM storage are needed by the web app and the bridge shim. The
        // multiple-windows pair makes window.open reach onCreateWindow instead of replacing the
        // main page.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)
        webView.webViewClient = MainWebViewClient()
        webView.webChromeClient = MainWebChromeClient()

        // Airbridge first: RevenueCat links its device id during initialize.
        AirbridgeService.initialize(this)
        RevenueCatService.initialize(this)
        // Attaches Airbridge's script interface to the main WebView before any page is loaded.
        AirbridgeService.createWebInterface(webView)
        OfferwallService.initialize()
        TapjoyService.connect(this)
        ScreenWakeController.acquireBaselineIfNeeded(this)

        // One evaluator on the main WebView, shared by the purchase, ad and offerwall modules to
        // push results back into the page.
        val jsEvaluator = WebViewJSEvaluator(webView)
        val countryService = CountryService(this)
        authManager = AuthManager()
        pushTokenManager = PushTokenManager(this, BASE_URL)
        // Both services are started before the modules that use them are registered. onDestroy
        // undoes them with destroy and stop.
        adMobService = AdMobService(this).apply { initialize() }
        iapService = InAppPurchaseService(this).apply { start() }
        // The launcher is built during onCreate. Its lambda reads paywallResultListener each time
        // a result comes in, not once at construction.
        val paywallPresenter = PaywallPresenter(PaywallActivityLauncher(this) { result -> paywallResultListener(result) })

        // All modules are registered before the interface is added at the end, so the page never
        // reaches a partly filled router.
        val router = BridgeRouter()
        // The auth module can navigate the main WebView itself through this lambda.
        router.register(AuthBridgeModule(this, authManager, BASE_URL, RevenueCatService, pushTokenManager) { url -> webView.loadUrl(url) })
        router.register(
            PurchaseBridgeModule(
                this, iapService, jsEvaluator, BASE_URL, RevenueCatService, authManager,
                paywallPresenter, CustomerCenterPresenter(this)
            )
        )
        router.register(AdMobBridgeModule(adMobService, jsEvaluator, bannerContainer, webView))
        router.register(AnalyticsBridgeModule(FirebaseAnalytics.getInstance(this), amplitudeFor(this)))
        router.register(NotificationBridgeModule(this, countryService, pushTokenManager))
        router.register(CountryBridgeModule(countryService))
        router.register(OfferwallBridgeModule(this, authManager, jsEvaluator))
        router.register(ReviewBridgeModule(this))
        router.register(AirbridgeBridgeModule())
        // Page requests to open a link go through openExternal, the same path used for non-web
        // URLs and for routed "external:" targets.
        router.register(AppBridgeModule(this) { url -> openExternal(url) })

        bridgeInterface = NativeBridgeInterface(webView, router)
        // Added before handleIntent loads the first page, because a JavaScript interface only
        // appears in pages loaded after it is added.
        webView.addJavascriptInterface(bridgeInterface, "NativeBridge")

        activityScope.launch { initRemoteConfig(FirebaseRemoteConfig.getInstance(), this@MainActivity) }
        activityScope.launch {
            try {
                // await suspends on the main dispatcher until Firebase Messaging hands back the
                // token. Any failure, whether fetching or registering, is only logged, and the app
                // carries on without a registered token.
                pushTokenManager.registerToken(FirebaseMessaging.getInstance().token.await())
            } catch (e: Exception) {
                Log.w(TAG, "FCM token registration failed", e)
            }
        }

        // isLaunch=true lets a link-less start load BASE_URL and check for a deferred deep link.
        handleIntent(intent, isLaunch = true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the newest intent. With isLaunch=false, an
        // intent with nothing to route leaves the current page as it is.
        setIntent(intent)
        handleIntent(intent, isLaunch = false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first one right after onCreate.
        activityScope.launch { refreshRevenueCatOnResume() }
        pushTokenManager.heartbeat()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Order matters. An open popup takes the press before the main history does, and the
        // activity closes only when neither applies.
        when {
            activePopupWebView != null -> closeActivePopup()
            webView.canGoBack() -> webView.goBack()
            else -> {
                @Suppress("DEPRECATION")
                super.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        // The popup goes first, then the bridge and the services. The scope is cancelled last,
        // just before super, so no coroutine launched here outlives the activity.
        closeActivePopup()
        bridgeInterface.destroy()
        adMobService.destroy()
        authManager.destroy()
        iapService.stop()
        RevenueCatService.clearJSEvaluator()
        activityScope.cancel()
        super.onDestroy()
    }

    /**
     * Asks for POST_NOTIFICATIONS and answers whether it was granted.
     */
    suspend fun requestNotificationPermission(): Boolean {
        val permission = Manifest.permission.POST_NOTIFICATIONS
        // If the permission is already granted, the answer is true without showing any UI.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true
        val result = CompletableDeferred<Boolean>()
        // The deferred is stored for the launcher callback, and the call suspends until the dialog
        // answers with the contract's granted flag.
        permissionResult = result
        notificationPermissionLauncher.launch(permission)
        return result.await()
    }

    fun openExternal(url: String) {
        try {
            // NEW_TASK starts the target in its own task. When no app handles the URI, the failure
            // is only logged and the caller gets no signal.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No app can open $url")
        }
    }

    fun closeActivePopup() {
        // The field is cleared before destroy, so a second call (for example from onBackPressed
        // and then onDestroy) returns here doing nothing.
        val popup = activePopupWebView ?: return
        activePopupWebView = null
        (popup.parent as? ViewGroup)?.removeView(popup)
        popup.destroy()
    }

    fun getTransparentVideoPoster(): Bitmap? = videoPoster

    /**
     * Push extras first (delivery_id, deeplink_path), then intent data; a launch without a link
     * loads the base URL and may later get a deferred deep link.
     */
    private fun handleIntent(intent: Intent?, isLaunch: Boolean) {
        // Any non-empty delivery_id is recorded as a push open, whether or not a link follows.
        intent?.getStringExtra("delivery_id")?.takeIf { it.isNotEmpty() }?.let { pushTokenManager.recordOpen(it) }
        val deeplinkPath = intent?.getStringExtra("deeplink_path")?.trim()?.takeIf { it.isNotEmpty() }
        when {
            // A path containing "://" goes through DeepLinkRouter. Otherwise it is joined to
            // BASE_URL with exactly one slash: "news/1" and "/news/1" both become BASE_URL +
            // "/news/1".
            deeplinkPath != null -> loadRouted(
                if (deeplinkPath.contains("://")) {
                    deepLinkRouter.processDeepLink(deeplinkPath)
                } else {
                    BASE_URL + if (deeplinkPath.startsWith("/")) deeplinkPath else "/$deeplinkPath"
                }
            )
            // Airbridge resolves the intent's URI and calls back with it; the URI is then routed
            // like any other deep link.
            intent?.data != null -> AirbridgeService.handleDeeplink(intent) { uri ->
                loadRouted(deepLinkRouter.processDeepLink(uri.toString()))
            }
            // Only a fresh launch with no link loads the home page.
            isLaunch -> {
                webView.loadUrl(BASE_URL)
                // The home page loads first; if a deferred link turns up later, it replaces that
                // page.
                AirbridgeService.handleDeferredDeeplink { uri -> loadRouted(deepLinkRouter.processDeepLink(uri.toString())) }
            }
        }
    }

    private fun loadRouted(target: String) {
        // Router output marked with this prefix opens in another app with the prefix removed. For
        // example, "external:" followed by a URL opens just that URL.
        if (target.startsWith("external:")) {
            openExternal(target.removePrefix("external:"))
        } else {
            webView.loadUrl(target)
        }
    }

    private inner class MainWebViewClient : WebViewClient() {
        // The shim is written to be injected twice: early for scripts that run at once, again
        // when the page has finished.
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            view.evaluateJavascript(BridgeJavaScript.BRIDGE_SHIM, null)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            view.evaluateJavascript(BridgeJavaScript.BRIDGE_SHIM, null)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // Airbridge tracking links are checked first and consumed. Their callback opens the
            // link outside the app.
            if (AirbridgeService.clickTrackingLink(uri) { openExternal(uri.toString()) }) return true
            // The scheme is lowercased, so "HTTPS" counts as web. A null scheme fails both
            // comparisons and is opened externally, as are intent:, tel: and similar schemes.
            val scheme = uri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") {
                openExternal(uri.toString())
                return true
            }
            // false lets the WebView load http and https itself.
            return false
        }
    }

    private inner class MainWebChromeClient : WebChromeClient() {
        override fun getDefaultVideoPoster(): Bitmap? = getTransparentVideoPoster()

        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            // Without a WebViewTransport there is nothing to hand the new window to, so the
            // request is refused.
            val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
            // Only one popup exists at a time; any earlier one is closed before the new one is
            // built.
            closeActivePopup()
            val popup = WebView(this@MainActivity)
            popup.settings.javaScriptEnabled = true
            popup.settings.domStorageEnabled = true
            popup.webViewClient = PopupWebViewClient(this@MainActivity)
            popup.webChromeClient = PopupWebChromeClient(this@MainActivity)
            (webView.parent as ViewGroup).addView(
                popup,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            // Recorded after it is added over the main WebView at full size, so back presses and
            // onDestroy can find it.
            activePopupWebView = popup
            transport.webView = popup
            // The transport must hold the popup before the message is sent, because sendToTarget
            // is what hands it to the opener. true tells the WebView the window was created.
            resultMsg.sendToTarget()
            return true
        }
    }
}
