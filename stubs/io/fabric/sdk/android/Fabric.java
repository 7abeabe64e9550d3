// Stand-in for Fabric (io.fabric.sdk.android.Fabric): keeps the kits it is given and logs them with
// android.util.Log. No network, nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    /** Starts Fabric once per process; later calls add only kits not yet held. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        for (Kit kit : kits) {
            if (kit != null && !singleton.kits.contains(kit)) {
                singleton.kits.add(kit);
                Log.d(TAG, "kit started: " + kit.getClass().getSimpleName());
            }
        }
        return singleton;
    }
}
