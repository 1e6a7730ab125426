// Stand-in for the CafeBazaar referrer SDK's referrer details: field bundle is a Bundle with
// "install_referrer", "install_begin_timestamp_milliseconds" and "referrer_click_timestamp_milliseconds",
// filled from the referrer a run set via setReferrer.
package com.cafebazaar.referrersdk;

import android.os.Bundle;

public final class ReferrerDetails {
    private static volatile ReferrerDetails referrer;

    public final Bundle bundle;

    private ReferrerDetails(Bundle bundle) {
        this.bundle = bundle;
    }

    /** Sets the referrer Bazaar reports (timestamps in milliseconds); null clears it. */
    public static void setReferrer(String installReferrer, long referrerClickTimestampMillis,
            long installBeginTimestampMillis) {
        if (installReferrer == null) {
            referrer = null;
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", installReferrer);
        bundle.putLong("referrer_click_timestamp_milliseconds", referrerClickTimestampMillis);
        bundle.putLong("install_begin_timestamp_milliseconds", installBeginTimestampMillis);
        referrer = new ReferrerDetails(bundle);
    }

    /** A copy of the referrer that was set, or null when none was. */
    public static ReferrerDetails current() {
        ReferrerDetails set = referrer;
        return set == null ? null : new ReferrerDetails(new Bundle(set.bundle));
    }
}
