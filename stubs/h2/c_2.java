// Stand-in for the CafeBazaar referrer SDK's (obfuscated) bound-service connection: c() succeeds when
// the device resolves a Bazaar referrer service (action REFERRER_SERVICE_ACTION in com.farsitel.bazaar)
// and then, like a real binding, reports the connection later through the callback on another thread.
package h2;

import android.content.Context;
import android.content.Intent;

public final class c_2 extends a_2 {
    public static final String REFERRER_SERVICE_ACTION = "com.farsitel.bazaar.referrer.BIND";

    private final g2.b_2 onConnected;

    public c_2(Context context, g2.b_2 onConnected) {
        super(context);
        this.onConnected = onConnected;
    }

    public boolean c() {
        Intent intent = new Intent(REFERRER_SERVICE_ACTION).setPackage(BAZAAR_PACKAGE);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            return false;
        }
        Thread thread = new Thread(onConnected::invoke, "bazaar-referrer-connection");
        thread.setDaemon(true);
        thread.start();
        return true;
    }
}
