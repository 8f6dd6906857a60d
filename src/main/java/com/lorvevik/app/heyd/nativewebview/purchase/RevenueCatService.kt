/*
 * Wraps the RevenueCat Purchases SDK in a process-wide singleton that configures it once, caches
 * the latest CustomerInfo and turns that cache into plain maps for a WebView. initialize must run
 * before any other method here that touches Purchases.sharedInstance. It registers this object as
 * the CustomerInfo listener, and both the initial fetch and every listener update go through
 * recordCustomerInfoSuccess and then broadcastCurrentState. broadcastCurrentState pushes
 * currentSubscriptionState to JS only after setJSEvaluator has supplied an evaluator. Purchase,
 * restore, login and logout also refresh the cache, while the offering lookups hand the fetched
 * offerings to StorePriceReporter, and the two dart-offering lookups record their failures for
 * getLastDartOfferingError.
 */
package com.lorvevik.app.heyd.nativewebview.purchase

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.lorvevik.app.heyd.nativewebview.airbridge.AirbridgeService
import com.lorvevik.app.heyd.nativewebview.bridge.WebViewJSEvaluator
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.PurchaseResult
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.PurchasesException
import com.revenuecat.purchases.PurchasesTransactionException
import com.revenuecat.purchases.awaitCustomerInfo
import com.revenuecat.purchases.awaitGetVirtualCurrencies
import com.revenuecat.purchases.awaitLogIn
import com.revenuecat.purchases.awaitLogOut
import com.revenuecat.purchases.awaitOfferings
import com.revenuecat.purchases.awaitPurchase
import com.revenuecat.purchases.awaitRestore
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * RevenueCat SDK wrapper service for Android
 */
object RevenueCatService : UpdatedCustomerInfoListener {

    /**
     * Runs the one-time background fetch started by initialize on the IO dispatcher; it is private
     * and nothing in this object cancels it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO)
    private const val TAG = "RevenueCatService"

    /**
     * Passed unchanged to PurchasesConfiguration.Builder in initialize.
     */
    private const val API_KEY = "YOUR_REVENUECAT_ANDROID_API_KEY"

    /**
     * The backslash stops Kotlin from reading the dollar sign as a string template;
     * getMonthlyPackage matches this identifier only when the offering's monthly slot is empty.
     */
    private const val MONTHLY_PACKAGE_ID = "\$rc_monthly"
    /**
     * Becomes true only after configure and listener registration succeed, so a configure that
     * throws leaves it false and the next initialize call tries again.
     */
    private var isInitialized = false
    /**
     * Latest CustomerInfo from any fetch, purchase, restore, login, logout or listener update;
     * isSubscriptionActive and currentSubscriptionState read only this cache. Nothing clears it,
     * so a failed refresh leaves the previous value in place.
     */
    private var customerInfo: CustomerInfo? = null
    /**
     * Set by failed customer-info fetches and cleared by the next success; while it is non-null,
     * availabilityForCachedCustomerInfo reports cache_fallback or unavailable whatever the
     * entitlement says.
     */
    private var lastCustomerInfoError: Exception? = null
    /**
     * Written only by getDartOffering and getStorefrontOfferings: cleared as soon as offerings
     * load, set when the fetch throws.
     */
    private var lastDartOfferingError: Exception? = null

    /** RevenueCat dashboard의 Offering ID */
    const val DART_OFFERING_ID = "dart_packages"

    /** RevenueCat virtual currency code */
    const val DART_VIRTUAL_CURRENCY_CODE = "DRT"

    /**
     * WebView로 JS를 주입하기 위한 콜백.
     */
    @Volatile
    private var jsEvaluator: WebViewJSEvaluator? = null

    /**
     * Clearing the error here makes the availability label depend on the entitlement again instead
     * of on a past failure.
     */
    internal fun recordCustomerInfoSuccess(info: CustomerInfo) {
        customerInfo = info
        lastCustomerInfoError = null
    }

    /**
     * Leaves customerInfo untouched, so callers keep the last good value as a fallback.
     */
    internal fun recordCustomerInfoFailure(error: Exception) {
        lastCustomerInfoError = error
    }

    /**
     * Null both after a successful offerings load and before either dart-offering lookup has run.
     */
    fun getLastDartOfferingError(): Exception? = lastDartOfferingError

    /**
     * SDK exceptions give the enum name of their PurchasesErrorCode, and other errors give their
     * class's simple name. For example, an IOException gives "IOException", while an anonymous
     * exception class, whose simpleName is empty, gives unknown_error.
     */
    fun errorCode(error: Throwable): String = when (error) {
        is PurchasesTransactionException -> error.code.name
        is PurchasesException -> error.code.name
        else -> error.javaClass.simpleName.ifEmpty { "unknown_error" }
    }

    /**
     * A recorded error wins: with a cached CustomerInfo the label is cache_fallback, without one
     * it is unavailable. With no error, true gives available, false gives inactive, and null falls
     * back to whether anything is cached. For example, an initial fetch that fails before any
     * success leaves customerInfo null and the error set, so the label is unavailable.
     */
    private fun availabilityForCachedCustomerInfo(hasPremiumEntitlement: Boolean?): String {
        if (lastCustomerInfoError != null) {
            return if (customerInfo != null) "cache_fallback" else "unavailable"
        }
        return when (hasPremiumEntitlement) {
            true -> "available"
            false -> "inactive"
            // currentSubscriptionState passes null only when customerInfo is null, so from there
            // this branch yields inactive.
            null -> if (customerInfo != null) "available" else "inactive"
        }
    }

    /**
     * Adds the availability label and, when the last customer-info fetch failed, that error's
     * message and code, so the JS side can tell a truly inactive state from a stale or missing
     * one.
     */
    private fun appendAvailabilityMetadata(
        map: MutableMap<String, Any?>,
        availability: String
    ) {
        map["availability"] = availability
        lastCustomerInfoError?.let { error ->
            map["error"] = error.message ?: "RevenueCat customer info unavailable"
            map["errorCode"] = errorCode(error)
        }
    }

    /**
     * SDK 초기화
     *
     * 초기화 후 CustomerInfo 리스너를 등록하고
     * 백그라운드에서 CustomerInfo 와 offerings 를 1회 조회
     */
    fun initialize(context: Context) {
        // A second call only logs; configure and listener registration happen at most once per
        // process for this singleton.
        if (isInitialized) {
            Log.d(TAG, "Already initialized")
            return
        }

        try {
            Purchases.configure(
                PurchasesConfiguration.Builder(context, API_KEY).build()
            )

            // 광고/분석 identifier 자동 수집 + Airbridge device 매칭.
            try {
                // Each of the two linking steps has its own try, so a failure in one is only
                // logged and neither stops configuration; both run after configure because they
                // use sharedInstance.
                Purchases.sharedInstance.collectDeviceIdentifiers()
                AirbridgeService.linkRevenueCatDeviceId()
            } catch (e: Exception) {
                Log.w(TAG, "Airbridge device id linking failed", e)
            }
            try {
                // Firebase app_instance_id 를 RevenueCat 에 주입.
                FirebaseAnalytics.getInstance(context).appInstanceId
                    .addOnSuccessListener { id ->
                        if (id != null) {
                            Purchases.sharedInstance.setFirebaseAppInstanceID(id)
                            Log.d(TAG, "Firebase app instance id linked")
                        }
                    }
            } catch (e: Exception) {
                Log.w(TAG, "Firebase app instance id linking failed", e)
            }

            // CustomerInfo 변경 실시간 수신 리스너 등록
            Purchases.sharedInstance.updatedCustomerInfoListener = this
            // The flag is set only after the listener is attached, so a configured SDK without the
            // listener is never marked initialized.
            isInitialized = true
            Log.d(TAG, "SDK initialized successfully, listener attached")

            // CustomerInfo 백그라운드 fetch + offering price 미러.
            serviceScope.launch {
                // The fetch result or error is recorded before broadcasting, and the broadcast
                // runs in both cases, so JS gets a first state even when the fetch fails.
                try {
                    val info = Purchases.sharedInstance.awaitCustomerInfo()
                    recordCustomerInfoSuccess(info)
                    Log.d(TAG, "Initial customerInfo fetched, active=${isSubscriptionActive()}")
                } catch (e: Exception) {
                    recordCustomerInfoFailure(e)
                    Log.w(TAG, "Initial customerInfo fetch failed", e)
                }
                // WebView JS 에 현재 구독 상태 반영
                broadcastCurrentState("configure")

                // Offerings are fetched here only to mirror prices; a failure is logged at debug
                // level and does not touch lastDartOfferingError.
                try {
                    val offerings = Purchases.sharedInstance.awaitOfferings()
                    // listOfNotNull drops whichever of the current and dart offerings is missing,
                    // so the report may get zero, one or two offerings.
                    StorePriceReporter.report(
                        "https://store.example",
                        listOfNotNull(
                            offerings.current,
                            offerings.all[DART_OFFERING_ID]
                        )
                    )
                } catch (e: Exception) {
                    Log.d(TAG, "Initial offerings fetch for price mirror failed", e)
                }
            }
        } catch (e: Exception) {
            // An exception from configure lands here and leaves isInitialized false.
            Log.e(TAG, "Failed to initialize SDK", e)
        }
    }

    /**
     * SDK callback for CustomerInfo changes; it refreshes the cache and pushes state to JS with
     * source "delegate", so updates the SDK reports on its own also reach the WebView.
     */
    override fun onReceived(customerInfo: CustomerInfo) {
        recordCustomerInfoSuccess(customerInfo)
        Log.d(TAG, "onReceived customerInfo update: active=${isSubscriptionActive()}")
        broadcastCurrentState("delegate")
    }

    /**
     * 기기 간 구독 상태 동기화를 위한 userId 설정
     * 로그인 시 호출하면 RevenueCat이 해당 userId 기준으로 구독 상태 관리
     */
    suspend fun login(userId: String): CustomerInfo {
        Log.d(TAG, "Logging in user: $userId")

        // awaitLogIn throws on failure; that exception propagates without being recorded, and the
        // cache keeps the previous user's info.
        val result = Purchases.sharedInstance.awaitLogIn(userId)
        recordCustomerInfoSuccess(result.customerInfo)
        Log.d(TAG, "Login successful, created=${result.created}")

        // Login does not broadcast by itself, so JS sees the new user's state only at the next
        // broadcastCurrentState call.
        return result.customerInfo
    }

    /**
     * 로그아웃
     */
    suspend fun logout(): CustomerInfo {
        Log.d(TAG, "Logging out user")

        // Like login, a failure propagates unrecorded, and no broadcast follows a success.
        val info = Purchases.sharedInstance.awaitLogOut()
        recordCustomerInfoSuccess(info)
        Log.d(TAG, "Logout successful")

        return info
    }

    /**
     * 전체 Offerings 조회
     */
    suspend fun getOfferings(): Offerings {
        Log.d(TAG, "Fetching offerings")

        val offerings = Purchases.sharedInstance.awaitOfferings()
        Log.d(TAG, "Current offering: ${offerings.current?.identifier}")

        return offerings
    }

    /**
     * 현재 offering 의 월간 구독 패키지 조회
     */
    suspend fun getMonthlyPackage(): Package? {
        // getOfferings propagates exceptions, so a failed load throws here; null means only that
        // the current offering or its monthly package is missing.
        val current = getOfferings().current
        if (current == null) {
            Log.w(TAG, "No current offering available")
            return null
        }

        // Prefers the package the SDK placed in the monthly slot.
        current.monthly?.let { return it }

        // monthly 슬롯이 비어 있으면 패키지 식별자로 찾는다
        for (pkg in current.availablePackages) {
            if (pkg.identifier == MONTHLY_PACKAGE_ID) return pkg
        }

        Log.w(TAG, "Monthly package not found")
        return null
    }

    /**
     * 월간 구독 구매
     */
    suspend fun purchaseMonthlySubscription(activity: Activity): Map<String, Any?> {
        // Returns a failure map without starting a purchase when no monthly package exists;
        // exceptions from the lookup still propagate.
        val pkg = getMonthlyPackage()
            ?: return mapOf(
                "success" to false,
                "error" to "Monthly subscription package not found"
            )
        return purchasePackage(activity, pkg)
    }

    /**
     * 패키지 구매
     */
    suspend fun purchasePackage(activity: Activity, pkg: Package): Map<String, Any?> {
        Log.d(TAG, "Starting purchase: ${pkg.identifier} (${pkg.product.price.formatted})")

        return try {
            val params = PurchaseParams.Builder(activity, pkg).build()
            // Suspends until the billing flow started from this Activity ends.
            val result: PurchaseResult = Purchases.sharedInstance.awaitPurchase(params)
            // The cache is updated first because isSubscriptionActive reads only the cache;
            // otherwise isActive would reflect the state before the purchase.
            recordCustomerInfoSuccess(result.customerInfo)
            val isActive = isSubscriptionActive()
            Log.d(TAG, "Purchase successful, subscription active=$isActive")

            // The entitlement field is always the first ID in PREMIUM_ENTITLEMENT_CANDIDATES,
            // whichever candidate findPremiumEntitlement matches. Only
            // PurchasesTransactionException is caught below, so any other exception reaches the
            // caller.
            mapOf(
                "success" to true,
                "isActive" to isActive,
                "productId" to pkg.product.id,
                "price" to pkg.product.price.formatted,
                "entitlement" to PREMIUM_ENTITLEMENT_CANDIDATES.first(),
                "transactionId" to result.storeTransaction.orderId,
                "originalAppUserId" to result.customerInfo.originalAppUserId
            )
        } catch (e: PurchasesTransactionException) {
            // Either flag counts as a cancel, and the result carries cancelled=true and no
            // errorCode, so callers can tell it apart from a failure.
            if (e.userCancelled || e.code == PurchasesErrorCode.PurchaseCancelledError) {
                Log.d(TAG, "Purchase cancelled by user")
                mapOf(
                    "success" to false,
                    "cancelled" to true,
                    "error" to "Purchase cancelled"
                )
            } else {
                // Other transaction failures return the SDK message and the error-code enum name,
                // and do not touch lastCustomerInfoError.
                Log.e(TAG, "Purchase failed: ${e.code} - ${e.message}")
                mapOf(
                    "success" to false,
                    "error" to (e.message ?: "Purchase failed"),
                    "errorCode" to e.code.name
                )
            }
        }
    }

    /**
     * 구매 복원
     */
    suspend fun restorePurchases(): Map<String, Any?> {
        Log.d(TAG, "Restoring purchases")

        return try {
            val info = Purchases.sharedInstance.awaitRestore()
            recordCustomerInfoSuccess(info)
            val isActive = isSubscriptionActive()
            Log.d(TAG, "Restore successful, subscription active=$isActive")

            // Availability here comes straight from isActive, not from
            // availabilityForCachedCustomerInfo, which the success has just reset anyway.
            mapOf(
                "success" to true,
                "source" to "revenuecat",
                "availability" to if (isActive) "available" else "inactive",
                "isActive" to isActive,
                "originalAppUserId" to info.originalAppUserId
            )
        } catch (e: PurchasesException) {
            // Only PurchasesException is caught, and anything else propagates. The recorded
            // failure makes later currentSubscriptionState calls report cache_fallback or
            // unavailable until a fetch succeeds.
            recordCustomerInfoFailure(e)
            Log.e(TAG, "Restore failed", e)
            mapOf(
                "success" to false,
                "source" to "revenuecat",
                "availability" to "unavailable",
                "isActive" to false,
                "error" to (e.message ?: "Restore failed"),
                "errorCode" to errorCode(e)
            )
        }
    }

    /**
     * 현재 사용자 정보 조회
     */
    suspend fun getCustomerInfo(): CustomerInfo {
        // Records the outcome either way and rethrows, so callers must handle failure;
        // refreshCustomerInfo is the variant that returns null instead.
        return try {
            Purchases.sharedInstance.awaitCustomerInfo()
                .also(::recordCustomerInfoSuccess)
        } catch (e: Exception) {
            recordCustomerInfoFailure(e)
            throw e
        }
    }

    suspend fun refreshCustomerInfo(): CustomerInfo? {
        return try {
            Purchases.sharedInstance.awaitCustomerInfo()
                .also(::recordCustomerInfoSuccess)
        } catch (e: Exception) {
            recordCustomerInfoFailure(e)
            Log.w(TAG, "refreshCustomerInfo failed", e)
            null
        }
    }

    /**
     * 프리미엄 권한으로 인정하는 entitlement 식별자 후보. 앞에서부터 순서대로 조회한다.
     */
    val PREMIUM_ENTITLEMENT_CANDIDATES = listOf(
        "glaze_premium",
        "GLAZE Premium",
        "premium",
        "Premium"
    )

    /**
     * Searches entitlements.all, which includes inactive entitlements, and returns the first
     * candidate ID present, whether or not it is active. This lets currentSubscriptionState report
     * expired, and null means none of the IDs exist.
     */
    fun findPremiumEntitlement(customerInfo: CustomerInfo): EntitlementInfo? {
        for (id in PREMIUM_ENTITLEMENT_CANDIDATES) {
            val ent = customerInfo.entitlements.all[id]
            if (ent != null) return ent
        }
        return null
    }

    /**
     * 구독 활성 여부 확인
     */
    fun isSubscriptionActive(): Boolean {
        // Reads only the cache, so it stays false until a fetch, listener update or purchase fills
        // it.
        val info = customerInfo ?: return false
        val entitlement = findPremiumEntitlement(info)
        return entitlement?.isActive == true
    }

    /**
     * SDK 가 채운 구독 관리(managementURL) 주소 반환. 없으면 null.
     */
    fun getManagementURL(): String? = customerInfo?.managementURL?.toString()

    /**
     * 현재 구독 상태를 명세 포맷으로 조회한다.
     */
    fun currentSubscriptionState(source: String = "unknown"): Map<String, Any?> {
        // The quoted Z and the UTC zone give an ISO-8601 UTC timestamp of this call, not of when
        // the CustomerInfo was fetched.
        val nowIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

        val info = customerInfo
        // There are three result shapes: no cache, a cache without any candidate entitlement, and
        // an entitlement found. Only the last adds productId, platform, dates and billingIssue.
        if (info == null) {
            val map = mutableMapOf<String, Any?>(
                "isActive" to false,
                "status" to "inactive",
                "willRenew" to false,
                "source" to source,
                "lastSyncedAt" to nowIso
            )
            appendAvailabilityMetadata(
                map,
                availabilityForCachedCustomerInfo(hasPremiumEntitlement = null)
            )
            return map
        }

        // The return inside run exits the whole function with the no-entitlement map.
        val entitlement = findPremiumEntitlement(info)
            ?: run {
                val map = mutableMapOf<String, Any?>(
                    "isActive" to false,
                    "status" to "inactive",
                    "willRenew" to false,
                    "source" to source,
                    "lastSyncedAt" to nowIso,
                    "originalAppUserId" to info.originalAppUserId
                )
                appendAvailabilityMetadata(
                    map,
                    availabilityForCachedCustomerInfo(hasPremiumEntitlement = false)
                )
                return map
            }

        // The entitlement branch always sets platform to google_play.
        val status = deriveStatus(entitlement)
        val map = mutableMapOf<String, Any?>(
            "isActive" to entitlement.isActive,
            "status" to status,
            "willRenew" to entitlement.willRenew,
            "productId" to entitlement.productIdentifier,
            "platform" to "google_play",
            "source" to source,
            "lastSyncedAt" to nowIso,
            "originalAppUserId" to info.originalAppUserId
        )
        // expiresAt is left out when the SDK gives no expiration date; expiresAt and cancelledAt
        // use the same UTC pattern as lastSyncedAt.
        entitlement.expirationDate?.let {
            map["expiresAt"] = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(it)
        }
        entitlement.unsubscribeDetectedAt?.let {
            map["cancelledAt"] = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(it)
        }
        // billingIssue is always present in this shape, true with a timestamp or false without
        // one.
        entitlement.billingIssueDetectedAt?.let {
            map["billingIssue"] = true
            map["billingIssueDetectedAt"] = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(it)
        } ?: run {
            map["billingIssue"] = false
        }

        // Passing true gives available unless a fetch error is recorded, even for an expired
        // entitlement; status carries the expiry.
        appendAvailabilityMetadata(
            map,
            availabilityForCachedCustomerInfo(hasPremiumEntitlement = true)
        )
        return map
    }

    /**
     * Checks run in order. An active entitlement with a billing issue gives grace_period even if
     * unsubscribed; any inactive one gives expired; an active one with an unsubscribe time gives
     * canceled; otherwise active.
     */
    private fun deriveStatus(ent: EntitlementInfo): String = when {
        ent.billingIssueDetectedAt != null && ent.isActive -> "grace_period"
        !ent.isActive -> "expired"
        ent.unsubscribeDetectedAt != null -> "canceled"
        else -> "active"
    }

    /**
     * JS 실행 callback 주입.
     */
    fun setJSEvaluator(evaluator: WebViewJSEvaluator?) {
        // jsEvaluator is volatile, so this write is visible to broadcastCurrentState running on an
        // IO coroutine.
        jsEvaluator = evaluator
        Log.d(TAG, "JS evaluator attached: ${evaluator != null}")
    }

    /** callback 해제 */
    fun clearJSEvaluator() {
        jsEvaluator = null
        Log.d(TAG, "JS evaluator cleared")
    }

    /**
     * 현재 구독 상태를 window.onSubscriptionStateChanged 로 브로드캐스트.
     * jsEvaluator 가 아직 attach 되지 않은 상태면 조용히 스킵.
     */
    fun broadcastCurrentState(source: String) {
        // Reading the field once into a local means a clearJSEvaluator call between the check and
        // the use cannot leave eval null.
        val eval = jsEvaluator
        if (eval == null) {
            Log.d(TAG, "broadcastCurrentState skipped: jsEvaluator null (source=$source)")
            return
        }
        // The state is built at broadcast time from the cache, so the source label is its only
        // input besides the cache.
        val map = currentSubscriptionState(source)
        eval.callJSFunction("window.onSubscriptionStateChanged", map)
        Log.d(
            TAG,
            "broadcast onSubscriptionStateChanged (source=$source, isActive=${map["isActive"]}, status=${map["status"]})"
        )
    }

    /**
     * 현재 Offering 조회
     */
    suspend fun getCurrentOffering(): Offering? {
        // Returns only the current offering but reports prices for both; failures are logged and
        // turned into null, and lastDartOfferingError is not touched.
        return try {
            val offerings = Purchases.sharedInstance.awaitOfferings()
            val current = offerings.current
            if (current != null) {
                Log.d(TAG, "Current offering: ${current.identifier}")
            } else {
                Log.w(TAG, "No current offering set in dashboard")
            }
            val dartOffering = offerings.all[DART_OFFERING_ID]
            StorePriceReporter.report(
                "https://store.example",
                listOfNotNull(current, dartOffering)
            )
            current
        } catch (e: Exception) {
            Log.e(TAG, "getCurrentOffering failed", e)
            null
        }
    }

    /**
     * Dart 재화 패키지 offering 조회
     */
    suspend fun getDartOffering(): Offering? {
        return try {
            val offerings = Purchases.sharedInstance.awaitOfferings()
            // Cleared as soon as offerings load, even if the dart offering is absent. So a null
            // result with a null error means the offering is missing, while a non-null error means
            // the fetch failed.
            lastDartOfferingError = null
            val dartOffering = offerings.all[DART_OFFERING_ID]
            if (dartOffering != null) {
                Log.d(TAG, "Dart offering loaded: ${dartOffering.identifier}, packages=${dartOffering.availablePackages.size}")
            } else {
                Log.w(TAG, "Dart offering '$DART_OFFERING_ID' not found")
            }

            val current = offerings.current
            // Same report as getCurrentOffering but with the dart offering listed first.
            StorePriceReporter.report(
                "https://store.example",
                listOfNotNull(dartOffering, current)
            )
            dartOffering
        } catch (e: Exception) {
            lastDartOfferingError = e
            Log.e(TAG, "getDartOffering failed", e)
            null
        }
    }

    /**
     * 스토어 화면용 offering 묶음.
     *
     * @return Pair(currentOffering, dartOffering)
     */
    suspend fun getStorefrontOfferings(): Pair<Offering?, Offering?> {
        return try {
            // One fetch serves both offerings; a failure records the error and yields Pair(null,
            // null), so callers cannot tell which offering is missing from which failed.
            val offerings = Purchases.sharedInstance.awaitOfferings()
            lastDartOfferingError = null
            val current = offerings.current
            val dartOffering = offerings.all[DART_OFFERING_ID]

            if (current != null) {
                Log.d(TAG, "Current offering: ${current.identifier}")
            } else {
                Log.w(TAG, "No current offering set in dashboard")
            }

            if (dartOffering != null) {
                Log.d(TAG, "Dart offering loaded: ${dartOffering.identifier}, packages=${dartOffering.availablePackages.size}")
            } else {
                Log.w(TAG, "Dart offering '$DART_OFFERING_ID' not found")
            }

            StorePriceReporter.report(
                "https://store.example",
                listOfNotNull(current, dartOffering)
            )
            Pair(current, dartOffering)
        } catch (e: Exception) {
            lastDartOfferingError = e
            Log.e(TAG, "getStorefrontOfferings failed", e)
            Pair(null, null)
        }
    }

    /**
     * RevenueCat virtual currency balance 조회
     */
    suspend fun getVirtualCurrencyBalance(code: String = DART_VIRTUAL_CURRENCY_CODE): Int? {
        return try {
            val vcInfo = Purchases.sharedInstance.awaitGetVirtualCurrencies()
            // A currency missing from the response and a failed fetch both return null; the two
            // catch blocks differ only in their log message.
            val vc = vcInfo.all[code]
            if (vc == null) {
                Log.w(TAG, "Virtual currency '$code' not found")
                null
            } else {
                Log.d(TAG, "Virtual currency $code balance=${vc.balance}")
                vc.balance
            }
        } catch (e: PurchasesException) {
            Log.e(TAG, "getVirtualCurrencyBalance failed", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "getVirtualCurrencyBalance unexpected error", e)
            null
        }
    }

    /**
     * RevenueCat에 설정된 전체 virtual currency 잔액 조회
     */
    suspend fun getAllVirtualCurrencyBalances(): Map<String, Int> {
        return try {
            // Returns an empty map both on failure and when no virtual currencies come back.
            Purchases.sharedInstance.awaitGetVirtualCurrencies().all
                .mapValues { it.value.balance }
        } catch (e: Exception) {
            Log.e(TAG, "getAllVirtualCurrencyBalances failed", e)
            emptyMap()
        }
    }

    fun invalidateVirtualCurrenciesCache() {
        try {
            // Failures are only logged, so callers get no signal that the invalidation did not
            // happen.
            Purchases.sharedInstance.invalidateVirtualCurrenciesCache()
        } catch (e: Exception) {
            Log.w(TAG, "invalidateVirtualCurrenciesCache failed", e)
        }
    }

    /**
     * CustomerInfo 캐시를 무효화해
     * 다음 fetch가 stale 데이터를 돌려주지 않도록 한다.
     */
    fun invalidateCustomerInfoCache() {
        try {
            // This invalidates the SDK's cache only; this object's customerInfo field keeps its
            // value until the next fetch records a new one.
            Purchases.sharedInstance.invalidateCustomerInfoCache()
        } catch (e: Exception) {
            Log.w(TAG, "invalidateCustomerInfoCache failed", e)
        }
    }

    /**
     * RC offering을 web-shape 맵 목록으로 변환.
     *
     * web-shape 필드:
     *   - id, title, description: 상품 메타
     *   - price (str), rawPrice (number): 화폐 포맷 + 금액(micros/1e6)
     *   - currencyCode, currencySymbol: ISO 4217
     *   - source: "revenuecat"
     *   - availability: 가용 상태
     *   - packageLookupKey: 패키지 식별자
     *   - offeringMetadata: offering 메타데이터
     */
    fun transformOfferingToWebShape(offering: Offering): List<Map<String, Any>> {
        // The same offering metadata is attached to every package's map.
        val metadata = offering.metadata
        return offering.availablePackages.map { pkg ->
            val product = pkg.product
            val price = product.price
            val currencyCode = price.currencyCode
            val currencySymbol = try {
                // Currency.getInstance throws for codes it does not know, and the code itself is
                // then used as the symbol. The symbol follows the default locale, so USD can show
                // as "$" or "US$".
                Currency.getInstance(currencyCode).symbol
            } catch (_: Exception) {
                currencyCode
            }

            mapOf(
                "id" to product.id,
                "title" to product.title,
                "description" to product.description,
                "price" to price.formatted,
                "rawPrice" to (price.amountMicros / 1_000_000.0),
                "currencyCode" to currencyCode,
                "currencySymbol" to currencySymbol,
                "source" to "revenuecat",
                "availability" to "available",
                "packageLookupKey" to pkg.identifier,
                "offeringMetadata" to metadata
            )
        }
    }
}
