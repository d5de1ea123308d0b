package com.talsatro.perfectgym

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.talsatro.perfectgym.util.currentActivity

/** The launcher activity. No screens are part of this project, so it shows the name of the screen the app navigated to. */
class MainActivity : FragmentActivity() {
    private lateinit var screenView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screenView = TextView(this)
        setContentView(screenView)
        currentActivity = this
        screen?.let(::show)
        DI.provideEventLogger(this).logAppOpen()
    }

    override fun onDestroy() {
        if (currentActivity == this) currentActivity = null
        super.onDestroy()
    }

    companion object {
        /** The screen the app navigated to last. */
        var screen: Screen? = null
            private set

        fun show(screen: Screen) {
            this.screen = screen
            (currentActivity as? MainActivity)?.screenView?.text = screen.name
        }
    }
}
