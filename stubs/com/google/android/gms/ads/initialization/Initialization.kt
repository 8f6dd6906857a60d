// Stand-in for Google Mobile Ads initialization types (an ad service; not rebuilt here).
package com.google.android.gms.ads.initialization

class InitializationStatus internal constructor(val adapterStatusMap: Map<String, Any>)

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
