// Stand-in for the RevenueCat SDK's store models (a billing service; not rebuilt here).
package com.revenuecat.purchases.models

import java.util.Date

class Price(val formatted: String, val amountMicros: Long, val currencyCode: String)

/**
 * A plain class here; the SDK's StoreProduct is an interface.
 */
class StoreProduct(val id: String, val title: String, val description: String, val price: Price)

enum class PurchaseState { PURCHASED }

class StoreTransaction(val orderId: String?, val purchaseToken: String, val purchaseTime: Long, val purchaseState: PurchaseState)

class Transaction(val productIdentifier: String, val transactionIdentifier: String, val purchaseDate: Date)
