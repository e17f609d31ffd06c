/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), which is not served here. Only Fabric.with, which
 * GlobalApplication calls at start-up. It starts none of the kits and sends no data anywhere.
 * This is not the real library.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
