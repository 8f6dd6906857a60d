// Stand-in for the Airbridge SDK (ad attribution service; not served by any registry here).
// It declines every deep link and click, so the app's own fallbacks run; the device id is made once per install.
package co.ab180.airbridge

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import java.util.UUID

class AirbridgeOption internal constructor()

/**
 * Every setter here ignores its argument and build() returns an empty option, unlike the Airbridge
 * SDK, whose option builder carries these settings into initialization.
 */
class AirbridgeOptionBuilder(appName: String, appToken: String) {
    fun setTrackAirbridgeDeeplinkOnlyEnabled(enabled: Boolean): AirbridgeOptionBuilder = this
    fun setTrackMetaDeferredAppLinkEnabled(enabled: Boolean): AirbridgeOptionBuilder = this
    fun setTrackInSessionLifeCycleEventEnabled(enabled: Boolean): AirbridgeOptionBuilder = this
    fun setSessionTimeout(seconds: Long): AirbridgeOptionBuilder = this
    fun build(): AirbridgeOption = AirbridgeOption()
}

object Airbridge {
    object Interface {
        @Volatile
        private var application: Application? = null

        fun initializeSDK(app: Application, option: AirbridgeOption) {
            application = app
        }

        fun setWebInterface(webView: WebView, token: String) {}

        fun fetchDeviceUUID(onSuccess: (String) -> Unit, onFailure: (Throwable) -> Unit): Boolean {
            val app = application ?: run {
                onFailure(IllegalStateException("Airbridge is not initialized"))
                return false
            }
            val prefs = app.getSharedPreferences("airbridge_stand_in", Context.MODE_PRIVATE)
            val id = prefs.getString("device_uuid", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_uuid", it).apply() }
            onSuccess(id)
            return true
        }

        fun handleDeeplink(intent: Intent, onSuccess: (Uri) -> Unit, onFailure: (Throwable) -> Unit): Boolean = false

        fun handleDeferredDeeplink(onSuccess: (Uri?) -> Unit, onFailure: (Throwable) -> Unit): Boolean = false

        fun click(uri: Uri, onSuccess: () -> Unit, onFailure: (Throwable) -> Unit): Boolean = false
    }
}
