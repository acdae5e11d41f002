package com.zalrinor.android.powerinsight;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The share menus' ShareActionProvider registers a package monitor, which Robolectric's package
 * manager does not support; no package changes here, so nothing to register. Every test has it
 * (robolectric.properties).
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }
}
