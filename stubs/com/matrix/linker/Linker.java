// Stand-in for the matrix linker SDK: offline, it only records and logs that it was started.
package com.matrix.linker;

import android.content.Context;
import android.util.Log;

public final class Linker {
    private static boolean initialized;

    private Linker() {
    }

    public static synchronized void init(Context context) {
        if (!initialized) {
            initialized = true;
            Log.i("Linker", "init " + context.getPackageName());
        }
    }
}
