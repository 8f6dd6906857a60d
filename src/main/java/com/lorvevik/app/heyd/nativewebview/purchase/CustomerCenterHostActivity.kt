/*
 * Shows the RevenueCat Customer Center full screen and reports at most one result per Activity
 * instance to a listener. Callers go through launch, which stores the listener weakly in a
 * companion field and starts the Activity. The Activity reads that same field when it emits. An
 * atomic flag lets only the first of the in-UI dismiss and the later onDestroy report.
 */
package com.lorvevik.app.heyd.nativewebview.purchase

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.revenuecat.purchases.ui.revenuecatui.customercenter.CustomerCenter
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hosts the RevenueCat `CustomerCenter` Composable in a ComponentActivity and
 * reports the outcome through [ResultListener].
 */
class CustomerCenterHostActivity : ComponentActivity() {

    /**
     * Receives the result of the hosted Customer Center without needing
     * ActivityResult contracts.
     */
    interface ResultListener {
        fun onResult(result: CustomerCenterPresenter.Result)
    }

    /**
     * Set by the first emit and never reset, so later emits on this instance return without
     * calling the listener.
     */
    private val resolved = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The dismiss callback reports Dismissed before finish(), so the onDestroy
                    // that follows finds the flag already set and does not report a second time.
                    CustomerCenter(
                        modifier = Modifier.fillMaxSize(),
                        onDismiss = {
                            emit(CustomerCenterPresenter.Result.Dismissed)
                            finish()
                        },
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // Back gesture / system dismiss.
        if (!resolved.get()) {
            emit(CustomerCenterPresenter.Result.Dismissed)
        }
        // Cleared only after the emit above, so a back-gesture dismissal can still reach the
        // listener.
        listenerRef = null
        super.onDestroy()
    }

    private fun emit(result: CustomerCenterPresenter.Result) {
        if (!resolved.compareAndSet(false, true)) return
        // If the listener was collected or the field was cleared, the result is silently dropped.
        listenerRef?.get()?.onResult(result)
    }

    companion object {
        private const val TAG = "CustomerCenterHost"

        /**
         * One field shared by every instance; each launch replaces it, and the weak hold means the
         * caller must keep the listener reachable itself.
         */
        private var listenerRef: WeakReference<ResultListener>? = null

        fun launch(from: ComponentActivity, listener: ResultListener) {
            listenerRef = WeakReference(listener)
            try {
                val intent = Intent(from, CustomerCenterHostActivity::class.java)
                from.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to launch CustomerCenterHostActivity", e)
                // No Activity exists to emit, so the failure goes straight to the listener.
                listener.onResult(CustomerCenterPresenter.Result.Failed(e))
                listenerRef = null
            }
        }
    }
}
