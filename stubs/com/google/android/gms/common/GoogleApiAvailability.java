// Stand-in for Google Play services' GoogleApiAvailability: Play services count as available exactly
// when the package com.google.android.gms is installed on the (Robolectric) device.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    // Client version of this stand-in. Assigned in a static block, so it is not inlined by the
    // compiler and reading it loads this class, which is what the SDK's presence check relies on.
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE;

    static {
        GOOGLE_PLAY_SERVICES_VERSION_CODE = 1;
    }

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
