/*
 * Splash screen that draws edge to edge behind transparent system bars and shows its layout. It
 * then starts MainActivity right away with a fade. It finishes itself, so Back from MainActivity
 * does not land here.
 */
package com.lorvevik.app.heyd.nativewebview

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_splash)
        goToMain()
    }

    // Splash 只負責最短停留，完成後立刻切到 MainActivity。
    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        applyForwardTransition()
        finish()
    }

    // Splash -> Main 只保留淡入淡出。
    private fun applyForwardTransition() {
        // API 34 and up use overrideActivityTransition. Older versions fall back to
        // overridePendingTransition, which has to run right after startActivity to apply to that
        // launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                R.anim.fade_in,
                R.anim.fade_out,
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }
}
