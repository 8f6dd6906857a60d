// Stand-in for the RevenueCat SDK's virtual currencies (a billing service; not rebuilt here).
package com.revenuecat.purchases.virtualcurrencies

class VirtualCurrency(val code: String, val balance: Int)

class VirtualCurrencies(val all: Map<String, VirtualCurrency>)
