/*
 * Keeps a table from each handler name to the module that owns it, filled by register; route looks
 * up the module for a name and awaits its handle call.
 */
package com.lorvevik.app.heyd.nativewebview.bridge

import android.content.pm.PackageManager
import com.revenuecat.purchases.PurchasesException
import org.json.JSONException

/**
 * Routes incoming JS bridge calls to the appropriate bridge module.
 */
class BridgeRouter {
    private val modules = mutableListOf<BridgeModule>()
    private val handlerMap = mutableMapOf<String, BridgeModule>()

    fun register(module: BridgeModule) {
        modules.add(module)
        // If a name was already claimed by an earlier module, the later module takes it over,
        // although modules still lists both.
        module.handlerNames.forEach { handlerMap[it] = module }
    }

    @Throws(PackageManager.NameNotFoundException::class, PurchasesException::class, JSONException::class)
    suspend fun route(handlerName: String, args: List<Any?>): Any? {
        // An unregistered name raises IllegalArgumentException, which is not among the declared
        // @Throws types.
        val module = handlerMap[handlerName]
            ?: throw IllegalArgumentException("Unknown handler: $handlerName")
        return module.handle(handlerName, args)
    }

    fun hasHandler(handlerName: String): Boolean = handlerMap.containsKey(handlerName)
}
