// Stand-in for Google Play services' AdvertisingIdClient: answers only when com.google.android.gms
// is installed on the (Robolectric) device, with the advertising id a run set via setAdvertisingId.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import java.io.IOException;

public class AdvertisingIdClient {
    private static volatile Info info;

    /** Sets the id Play services reports; null clears it. */
    public static void setAdvertisingId(String id, boolean limitAdTrackingEnabled) {
        info = id == null ? null : new Info(id, limitAdTrackingEnabled);
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
        Info current = info;
        if (current == null) {
            throw new IOException("No advertising id was set on this device");
        }
        return current;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
