// Stand-in for the CafeBazaar referrer SDK's (obfuscated) connection to the Bazaar app: the common
// type of its bound-service (h2.c_2) and receiver (h2.b_2) connections. Both answer with the referrer a
// run set via i2.a_2.setReferrer, and only while Bazaar (com.farsitel.bazaar) is installed on the device.
package h2;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class a_2 {
    static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";

    final Context context;

    a_2(Context context) {
        this.context = context;
    }

    /** The referrer details Bazaar hands out, or null when it has none. */
    public i2.a_2 referrer() {
        try {
            context.getPackageManager().getPackageInfo(BAZAAR_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return i2.a_2.current();
    }

    /** Releases the connection. */
    public void close() {
    }
}
