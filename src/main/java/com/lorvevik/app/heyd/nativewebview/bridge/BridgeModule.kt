package com.lorvevik.app.heyd.nativewebview.bridge

import android.content.pm.PackageManager
import com.revenuecat.purchases.PurchasesException
import org.json.JSONException

/**
 * Single bridge module interface.
 * Each module declares the handler names it owns and handles calls directly.
 */
interface BridgeModule {
    /**
     * These are the names the router maps to this module. If two modules list the same name, the
     * one registered last receives it.
     */
    val handlerNames: Set<String>

    /**
     * The handler name is passed so one module can serve several names.
     */
    @Throws(PackageManager.NameNotFoundException::class, PurchasesException::class, JSONException::class)
    suspend fun handle(handlerName: String, args: List<Any?>): Any?
}
