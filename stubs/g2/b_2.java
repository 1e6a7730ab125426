// Stand-in for the CafeBazaar referrer SDK's (obfuscated) client call. Variant 0 fetches the referrer
// details (i2.a_2, or null) over the client's open connection; variant 1 is the callback a bound-service
// connection runs once connected, which marks the client connected and tells its listener.
package g2;

public final class b_2 {
    private final c_2 client;
    private final int variant;

    public b_2(c_2 client, int variant) {
        this.client = client;
        this.variant = variant;
    }

    public Object invoke() {
        return variant == 0 ? fetchReferrer() : onServiceConnected();
    }

    private i2.a_2 fetchReferrer() {
        h2.a_2 connection;
        synchronized (client) {
            connection = client.b == c_2.CONNECTED ? client.c : null;
        }
        if (connection == null) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        return connection.referrer();
    }

    private Object onServiceConnected() {
        l2.b_2 listener;
        synchronized (client) {
            if (client.b != c_2.CONNECTING || client.c == null) {
                return null; // ended meanwhile
            }
            client.b = c_2.CONNECTED;
            listener = client.a;
        }
        if (listener != null) {
            listener.onReady();
        }
        return null;
    }
}
