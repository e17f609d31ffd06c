/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which is not served here. Only the
 * constructor GlobalApplication calls to hand a kit to Fabric.with. It reports nothing.
 * This is not the real library.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
