// Stand-in for the CafeBazaar referrer SDK's bound-service connection: connect() succeeds when the
// device resolves a Bazaar referrer service (action REFERRER_SERVICE_ACTION in com.farsitel.bazaar) and
// then, like a real binding, reports the connection later through the callback on another thread.
package com.cafebazaar.referrersdk;

import android.content.Context;
import android.content.Intent;

public final class ServiceConnection extends ClientConnection {
    public static final String REFERRER_SERVICE_ACTION = "com.farsitel.bazaar.referrer.BIND";

    private final ReferrerClientCall onConnected;

    public ServiceConnection(Context context, ReferrerClientCall onConnected) {
        super(context);
        this.onConnected = onConnected;
    }

    public boolean connect() {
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
