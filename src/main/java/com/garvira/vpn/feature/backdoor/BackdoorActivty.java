/*
 * Sets up the activity, runs ActivityInitializer.apply between super.onCreate and setContent, and
 * shows a BackdoorScreen wrapped in ComposableContent. STABILITY is always 0.
 */
package com.garvira.vpn.feature.backdoor;

import android.os.Bundle;

import unnamed.ActivityBase;
import unnamed.ActivityInitializer;
import unnamed.ActivityLauncher;
import unnamed.BackdoorScreen;
import unnamed.ComposableContent;

public final class BackdoorActivty extends ActivityBase {
    public static final int STABILITY;

    static {
        STABILITY = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityInitializer.apply(this);
        BackdoorScreen content = new BackdoorScreen(this, 0);
        ActivityLauncher.setContent(this, new ComposableContent(-1233630051, content, true));
    }
}
