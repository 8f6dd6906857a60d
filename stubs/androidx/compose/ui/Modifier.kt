// Stand-in for Compose's Modifier (a renderer; not rebuilt here): a plain value.
package androidx.compose.ui

/**
 * Declares none of Compose's members, such as then or foldIn.
 */
interface Modifier {
    companion object : Modifier
}
