/*
 * Provides the shared test harness: each test gets a MainActivity built from a clean state and
 * talks to it as the page would. It posts JSON to the NativeBridge JavaScript interface and reads
 * answers from the scripts the app evaluates. RecordingWebView keeps every evaluated script in one
 * list, which call, reply, events and awaitEvent search by prefix. waitFor ties this together by
 * idling the main looper and polling until a probe returns non-null, so replies produced on
 * background threads are picked up.
 */
package com.lorvevik.app.heyd.nativewebview

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import backend.BackendServer
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.lorvevik.app.heyd.nativewebview.bridge.NativeBridgeInterface
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Purchases
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowWebView

/** Records every script a WebView evaluates (Robolectric keeps only the last one). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        evaluated += script
    }

    companion object {
        /**
         * Shared by all WebViews, including popups, and cleared at the start of each test; a
         * copy-on-write list can be read while new scripts are appended.
         */
        val evaluated = CopyOnWriteArrayList<String>()
    }
}

/** Loads the backend stand-in once for the JVM, not once per sandbox, so one server and its records serve every test. */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("backend.").build()
}

data class Reply(val result: Any?, val error: String?) {
    /**
     * Casts the result, so using it on a non-object or null result fails the test with a cast
     * exception.
     */
    val map: JSONObject get() = result as JSONObject
}

/** Starts MainActivity as the app does and talks to it the way the page does. */
@RunWith(AppTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class AppTest {
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    protected val webView: WebView get() = activity.findViewById(R.id.webView)
    private var callbackCounter = 0

    @Before
    fun startApp() {
        // Backend records, recorded scripts, sign-in state, offerings and the billing catalog are
        // all reset before the activity is built, so startup work runs against an empty state.
        BackendServer.start()
        BackendServer.pushTokens.clear()
        RecordingWebView.evaluated.clear()
        FirebaseAuth.getInstance().signOut()
        Purchases.setOfferingsForTesting(Offerings(null, emptyMap()))
        BillingClient.setCatalogForTesting(emptyList())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    @After
    fun closeApp() {
        // A test may already have destroyed the activity, so it is torn down only while still
        // alive.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        idle()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun post(json: String) =
        (shadowOf(webView).getJavascriptInterface("NativeBridge") as NativeBridgeInterface).postMessage(json)

    /** Sends `handler(args)` as the shim does and waits for its resolve call. */
    protected fun call(handler: String, vararg args: Any?): Reply {
        // Ids count up from cb_1 in each test instance; tests that post by hand use ids like
        // cb_800 to stay clear of them. JSONObject.wrap turns maps and lists into JSON and a
        // Kotlin null into JSONObject.NULL, so call("login", null) sends args [null].
        val id = "cb_${++callbackCounter}"
        post(JSONObject().put("callbackId", id).put("handlerName", handler).put("args", JSONArray(args.map { JSONObject.wrap(it) })).toString())
        return reply(id)
    }

    protected fun reply(id: String, timeoutMs: Long = 10_000): Reply {
        val prefix = "window.__resolveNativeBridgeCallback('$id', "
        val script = waitFor(timeoutMs) { RecordingWebView.evaluated.firstOrNull { it.startsWith(prefix) } }
        // Turns the script's argument tail into a JSON array: for example "...('cb_3', true,
        // null)" becomes [true, null], giving Reply(true, null) because JSONObject.NULL is mapped
        // to Kotlin null.
        val parts = JSONArray("[" + script.removePrefix(prefix).removeSuffix(")") + "]")
        return Reply(parts.opt(0).takeUnless { it == JSONObject.NULL }, parts.opt(1).takeUnless { it == JSONObject.NULL } as String?)
    }

    /** Payloads sent to `window.fn` so far. */
    protected fun events(fn: String): List<JSONObject> {
        val prefix = "if(typeof $fn==='function'){$fn("
        // Payloads are taken from scripts of the form if(typeof fn==='function'){fn(json)}, in the
        // order they were evaluated.
        return RecordingWebView.evaluated.filter { it.startsWith(prefix) }.map { JSONObject(it.removePrefix(prefix).removeSuffix(")}")) }
    }

    protected fun awaitEvent(fn: String): JSONObject = waitFor { events(fn).lastOrNull() }

    protected fun <T> waitFor(timeoutMs: Long = 10_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            probe()?.let { return it }
            // The short sleep gives background threads time to post their work before the next
            // idle.
            Thread.sleep(10)
        }
        // fail always throws, but its declared type does not tell the compiler so; the throw lets
        // the function type-check.
        fail("Timed out")
        throw AssertionError()
    }
}
