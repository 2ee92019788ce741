// Stand-in for the Fabric SDK (its repository is not reached here): plain, no-op.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
