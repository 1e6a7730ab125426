// Stand-in for the CafeBazaar SDK's ClientReceiver: only its registry of receiver connections (b,
// guarded by the lock a). The stand-in connections answer directly, so no broadcast is involved.
package com.cafebazaar.servicebase.receiver;

import java.util.HashSet;
import java.util.Set;

public final class ClientReceiver {
    public static final Object a = new Object();
    public static final Set<h2.b_2> b = new HashSet<>();

    private ClientReceiver() {
    }
}
