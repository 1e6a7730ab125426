// Stand-in for the CafeBazaar referrer SDK's client. The SDK drives it through its public fields: the
// state listener, the connection state, the open connection to Bazaar and the context.
package com.cafebazaar.referrersdk;

import android.content.Context;

public class ReferrerClient {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int CLOSED = 3;

    public ReferrerStateListener stateListener;
    public int clientState = DISCONNECTED;
    public ClientConnection connection;
    public final Context context;

    public ReferrerClient(Context context) {
        this.context = context;
    }

    /** Ends the connection; calling it again does nothing more. */
    public synchronized void endConnection() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        clientState = CLOSED;
    }
}
