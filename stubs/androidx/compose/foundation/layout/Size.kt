// Stand-in for Compose's layout modifiers (a renderer; not rebuilt here).
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier

/**
 * Returns the receiver, whereas Compose appends a fill-size element to the chain.
 */
fun Modifier.fillMaxSize(): Modifier = this
