// Stand-in for Google Play services' AppSet: its client answers only when com.google.android.gms is
// installed on the (Robolectric) device, with the app set id a run set via setAppSetId; otherwise the
// returned Task has failed.
package com.google.android.gms.appset;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.tasks.Tasks;

public final class AppSet {
    private static volatile AppSetIdInfo info;

    private AppSet() {
    }

    /** Sets the id and scope (AppSetIdInfo.SCOPE_APP / SCOPE_DEVELOPER) Play services reports; null id clears it. */
    public static void setAppSetId(String id, int scope) {
        info = id == null ? null : new AppSetIdInfo(id, scope);
    }

    public static AppSetIdClient getClient(Context context) {
        return () -> {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (status != ConnectionResult.SUCCESS) {
                return Tasks.forException(new GooglePlayServicesNotAvailableException(status));
            }
            AppSetIdInfo current = info;
            if (current == null) {
                return Tasks.forException(new IllegalStateException("No app set id was set on this device"));
            }
            return Tasks.forResult(current);
        };
    }
}
