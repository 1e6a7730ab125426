// Stand-in for the CafeBazaar referrer SDK's state listener: told that the connection is ready or why
// it failed.
package com.cafebazaar.referrersdk;

public interface ReferrerStateListener {
    void onReady();

    void onError(ClientError error);
}
