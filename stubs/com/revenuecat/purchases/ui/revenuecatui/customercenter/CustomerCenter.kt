// Stand-in for RevenueCat's Customer Center composable (a billing service; not rebuilt here).
// It shows nothing and never calls back; the host reports a dismissal when it closes.
package com.revenuecat.purchases.ui.revenuecatui.customercenter

import androidx.compose.ui.Modifier

fun CustomerCenter(modifier: Modifier = Modifier, onDismiss: () -> Unit) {}
