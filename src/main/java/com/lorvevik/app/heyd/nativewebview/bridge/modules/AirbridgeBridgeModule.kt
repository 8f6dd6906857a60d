package com.lorvevik.app.heyd.nativewebview.bridge.modules

import com.lorvevik.app.heyd.nativewebview.bridge.BridgeModule

/**
 * postMessage 호출을 받지만 별도 처리 없이 null을 반환한다.
 */
class AirbridgeBridgeModule : BridgeModule {
    override val handlerNames = setOf("postMessage")

    /**
     * The arguments are ignored and every call resolves to null.
     */
    override suspend fun handle(handlerName: String, args: List<Any?>): Any? {
        return null
    }
}
