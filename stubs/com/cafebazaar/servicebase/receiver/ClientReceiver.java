// Stand-in for the CafeBazaar SDK's ClientReceiver: only its registry of receiver connections
// (connections, guarded by lock). The stand-in connections answer directly, so no broadcast is involved.
package com.cafebazaar.servicebase.receiver;

import com.cafebazaar.referrersdk.ReceiverConnection;
import java.util.HashSet;
import java.util.Set;

public final class ClientReceiver {
    public static final Object lock = new Object();
    public static final Set<ReceiverConnection> connections = new HashSet<>();

    private ClientReceiver() {
    }
}
