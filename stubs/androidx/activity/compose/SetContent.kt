// Stand-in for Compose's setContent (a renderer; its compiler plugin can't run through kotlin-maven-plugin here).
// It gives the activity a plain empty content view and runs the content function once.
package androidx.activity.compose

import android.widget.FrameLayout
import androidx.activity.ComponentActivity

/**
 * Takes no parent CompositionContext argument, which the Compose version accepts.
 */
fun ComponentActivity.setContent(content: () -> Unit) {
    setContentView(FrameLayout(this))
    content()
}
