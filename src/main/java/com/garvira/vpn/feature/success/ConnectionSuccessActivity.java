/*
 * After super.onCreate and ActivityInitializer.apply, sets the content to a SuccessScreen wrapped
 * in ComposableContent. The static STABILITY field is always 0.
 */
package com.garvira.vpn.feature.success;

import android.os.Bundle;

import unnamed.ActivityBase;
import unnamed.ActivityInitializer;
import unnamed.ActivityLauncher;
import unnamed.ComposableContent;
import unnamed.SuccessScreen;

public final class ConnectionSuccessActivity extends ActivityBase {
    public static final int STABILITY;

    static {
        STABILITY = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityInitializer.apply(this);
        SuccessScreen content = new SuccessScreen(this, 0);
        ActivityLauncher.setContent(this, new ComposableContent(-421556411, content, true));
    }
}
