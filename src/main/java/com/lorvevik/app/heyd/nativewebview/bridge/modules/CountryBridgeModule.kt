/*
 * Gives JS access to the country detection done by CountryService. getCountryInfo runs detection
 * only when the service judges it needed and then returns the full response. refreshCountryInfo
 * always runs detection again. isKorea returns the service's current value without running
 * detection.
 */
package com.lorvevik.app.heyd.nativewebview.bridge.modules

import com.lorvevik.app.heyd.nativewebview.bridge.BridgeModule
import com.lorvevik.app.heyd.nativewebview.notification.CountryService

/**
 * 국가정보 브릿지 모듈.
 * JS에서 callHandler("getCountryInfo" / "refreshCountryInfo" / "isKorea") 호출을 처리한다.
 */
class CountryBridgeModule(
    private val countryService: CountryService
) : BridgeModule {

    override val handlerNames = setOf("getCountryInfo", "refreshCountryInfo", "isKorea")
    override suspend fun handle(handlerName: String, args: List<Any?>): Any? {
        return when (handlerName) {
            "getCountryInfo" -> handleGetCountryInfo()
            "refreshCountryInfo" -> handleRefreshCountryInfo()
            "isKorea" -> countryService.isKorea
            else -> throw IllegalArgumentException("Unknown handler: $handlerName")
        }
    }

    /**
     * 필요한 경우 감지를 실행한 뒤 전체 국가정보를 반환한다.
     */
    private suspend fun handleGetCountryInfo(): Map<String, Any?> {
        // Detection runs before the response is built, so the returned map reflects its result.
        countryService.detectIfNeeded()
        return countryService.toBridgeResponse()
    }

    /**
     * 국가 감지를 다시 실행하여 국가정보를 갱신한다.
     */
    private suspend fun handleRefreshCountryInfo(): Map<String, Any?> {
        val result = countryService.detect()
        // With Kotlin map plus, keys from the right side win. A "success" key inside result would
        // replace the true set here.
        return mapOf("success" to true) + result
    }
}
