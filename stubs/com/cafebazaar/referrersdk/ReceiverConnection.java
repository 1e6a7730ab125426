// Stand-in for the CafeBazaar referrer SDK's receiver-based connection, the fallback when binding fails.
// The SDK registers it in ClientReceiver.connections; closing it removes it again.
package com.cafebazaar.referrersdk;

import android.content.Context;
import com.cafebazaar.servicebase.receiver.ClientReceiver;

public final class ReceiverConnection extends ClientConnection {
    public ReceiverConnection(Context context) {
        super(context);
    }

    @Override
    public void close() {
        synchronized (ClientReceiver.lock) {
            ClientReceiver.connections.remove(this);
        }
    }
}
