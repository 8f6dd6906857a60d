/*
 * A full-screen WebView activity that loads the offerwall URL from its intent and signals a
 * waiting coroutine when the user leaves. The deferred lives in the companion, set through
 * setCompletionDeferred before launch, so it survives activity recreation. onDestroy completes and
 * clears it only when the activity is really finishing.
 */
package com.lorvevik.app.heyd.nativewebview.offerwall

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.lorvevik.app.heyd.nativewebview.R
import kotlinx.coroutines.CompletableDeferred

/**
 * Shows the offerwall page; completes the waiting deferred once when it closes for good.
 */
class OfferwallActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offerwall)
        webView = findViewById(R.id.offerwallWebView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps every link the page follows inside this WebView.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the offerwall's own history before closing the activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // A configuration change recreates the page; only a real close resolves the caller.
        if (isFinishing) {
            completionDeferred?.complete(Unit)
            completionDeferred = null
        }
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "offerwall_url"

        @Volatile
        private var completionDeferred: CompletableDeferred<Unit>? = null

        /**
         * Replaces any deferred already held. Call it before launch so the finishing onDestroy
         * completes the right one.
         */
        fun setCompletionDeferred(deferred: CompletableDeferred<Unit>) {
            completionDeferred = deferred
        }

        fun launch(activity: Activity, url: String) {
            activity.startActivity(Intent(activity, OfferwallActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }
}
