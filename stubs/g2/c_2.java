// Stand-in for the CafeBazaar referrer SDK's (obfuscated) client. The SDK drives it through its public
// fields: a = listener, b = connection state, c = open connection to Bazaar, d = context.
package g2;

import android.content.Context;

public class c_2 {
    static final int DISCONNECTED = 0;
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;
    static final int CLOSED = 3;

    public l2.b_2 a;
    public int b = DISCONNECTED;
    public h2.a_2 c;
    public final Context d;

    public c_2(Context context) {
        this.d = context;
    }

    /** Ends the connection; calling it again does nothing more. */
    public synchronized void a() {
        if (c != null) {
            c.close();
            c = null;
        }
        b = CLOSED;
    }
}
