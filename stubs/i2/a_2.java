// Stand-in for the CafeBazaar referrer SDK's (obfuscated) referrer details: field a is a Bundle with
// "install_referrer", "install_begin_timestamp_milliseconds" and "referrer_click_timestamp_milliseconds",
// filled from the referrer a run set via setReferrer.
package i2;

import android.os.Bundle;

public final class a_2 {
    private static volatile a_2 referrer;

    public final Bundle a;

    private a_2(Bundle a) {
        this.a = a;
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
        referrer = new a_2(bundle);
    }

    /** A copy of the referrer that was set, or null when none was. */
    public static a_2 current() {
        a_2 set = referrer;
        return set == null ? null : new a_2(new Bundle(set.a));
    }
}
