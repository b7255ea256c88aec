// Stand-in for Fabric, which starts the Crashlytics crash-reporting service; that service can't
// be had here, so there is nothing to start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric SINGLETON = new Fabric();

    public static Fabric with(Context context, Object... kits) {
        // The kits are ignored, unlike Fabric, which starts them.
        return SINGLETON;
    }
}
