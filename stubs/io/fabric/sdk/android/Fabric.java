// Stand-in for Fabric: records the kits it was started with and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric instance;

    private final List<Object> kits;

    private Fabric(List<Object> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (instance == null) {
            // Kits are only stored, never started, while Fabric initializes each kit it is given.
            instance = new Fabric(Arrays.asList(kits));
            Log.i("Fabric", "started with " + instance.kits);
        }
        return instance;
    }
}
