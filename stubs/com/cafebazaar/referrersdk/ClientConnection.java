// Stand-in for the CafeBazaar referrer SDK's connection to the Bazaar app: the common type of its
// bound-service (ServiceConnection) and receiver (ReceiverConnection) connections. Both answer with the
// referrer a run set via ReferrerDetails.setReferrer, and only while Bazaar (com.farsitel.bazaar) is
// installed on the device.
package com.cafebazaar.referrersdk;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class ClientConnection {
    static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";

    final Context context;

    ClientConnection(Context context) {
        this.context = context;
    }

    /** The referrer details Bazaar hands out, or null when it has none. */
    public ReferrerDetails referrer() {
        try {
            context.getPackageManager().getPackageInfo(BAZAAR_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return ReferrerDetails.current();
    }

    /** Releases the connection. */
    public void close() {
    }
}
