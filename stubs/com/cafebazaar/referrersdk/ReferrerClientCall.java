// Stand-in for the CafeBazaar referrer SDK's client call. Variant 0 fetches the referrer details
// (ReferrerDetails, or null) over the client's open connection; variant 1 is the callback a bound-service
// connection runs once connected, which marks the client connected and tells its listener.
package com.cafebazaar.referrersdk;

public final class ReferrerClientCall {
    private final ReferrerClient client;
    private final int variant;

    public ReferrerClientCall(ReferrerClient client, int variant) {
        this.client = client;
        this.variant = variant;
    }

    public Object invoke() {
        return variant == 0 ? fetchReferrer() : onServiceConnected();
    }

    private ReferrerDetails fetchReferrer() {
        ClientConnection connection;
        synchronized (client) {
            connection = client.clientState == ReferrerClient.CONNECTED ? client.connection : null;
        }
        if (connection == null) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        return connection.referrer();
    }

    private Object onServiceConnected() {
        ReferrerStateListener listener;
        synchronized (client) {
            if (client.clientState != ReferrerClient.CONNECTING || client.connection == null) {
                return null; // ended meanwhile
            }
            client.clientState = ReferrerClient.CONNECTED;
            listener = client.stateListener;
        }
        if (listener != null) {
            listener.onReady();
        }
        return null;
    }
}
