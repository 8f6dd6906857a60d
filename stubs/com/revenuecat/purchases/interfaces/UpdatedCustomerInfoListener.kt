// Stand-in for the RevenueCat SDK's customer-info listener (a billing service; not rebuilt here).
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo

fun interface UpdatedCustomerInfoListener {
    fun onReceived(customerInfo: CustomerInfo)
}
