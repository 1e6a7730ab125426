// Stand-in for Huawei HMS Ads' AdvertisingIdClient: answers only on a Huawei device
// (android.os.Build.MANUFACTURER), with the OAID a run set via setAdvertisingId.
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.os.Build;
import java.io.IOException;

public class AdvertisingIdClient {
    private static volatile Info info;

    /** Sets the OAID HMS reports; null clears it. */
    public static void setAdvertisingId(String id, boolean limitAdTrackingEnabled) {
        info = id == null ? null : new Info(id, limitAdTrackingEnabled);
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (!"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new IOException("HMS is not available on a device made by " + Build.MANUFACTURER);
        }
        Info current = info;
        if (current == null) {
            throw new IOException("No OAID was set on this device");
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
