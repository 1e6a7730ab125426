// Stand-in for the CafeBazaar referrer SDK's (obfuscated) receiver-based connection, the fallback when
// binding fails. The SDK registers it in ClientReceiver.b; closing it removes it again.
package h2;

import android.content.Context;
import com.cafebazaar.servicebase.receiver.ClientReceiver;

public final class b_2 extends a_2 {
    public b_2(Context context) {
        super(context);
    }

    @Override
    public void close() {
        synchronized (ClientReceiver.a) {
            ClientReceiver.b.remove(this);
        }
    }
}
