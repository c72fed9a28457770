/*
 * Shows the main screen and passes both the launching intent and any later intents to the push
 * recall manager, which the application builds before any activity is created.
 */
package com.garvira.vpn

import android.content.Intent
import android.os.Bundle
import unnamed.ActivityBase
import unnamed.ActivityInitializer
import unnamed.AppGraph
import unnamed.ActivityLauncher
import unnamed.MainScreen

class MainActivity : ActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityInitializer.initialize(this)
        AppGraph.pushRecallManager.handleAction(intent)
        ActivityLauncher.launch(this, MainScreen.content)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this newest intent
        // instead of the one that first launched the activity.
        setIntent(intent)
        AppGraph.pushRecallManager.handleAction(intent)
    }
}
