// Stand-in for Fabric (crash reporting can't be had here): with() starts no kit and sends
// nothing anywhere; it only logs that crash reporting is off.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Log.i("Fabric", "Stand-in: " + kits.length + " kit(s) given, no crash reports are sent");
        return new Fabric();
    }
}
