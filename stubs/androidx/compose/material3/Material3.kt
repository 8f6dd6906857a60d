// Stand-in for Compose Material 3 (a renderer; not rebuilt here): each runs its content once.
package androidx.compose.material3

import androidx.compose.ui.Modifier

fun MaterialTheme(content: () -> Unit) = content()

/**
 * The modifier is ignored, while Compose's Surface applies it.
 */
fun Surface(modifier: Modifier = Modifier, content: () -> Unit) = content()
