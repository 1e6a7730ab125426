// Stand-in for the Play Install Referrer library's client: startConnection answers OK when the Play
// Store (com.android.vending) is installed on the (Robolectric) device and a run set a referrer via
// setReferrer; SERVICE_UNAVAILABLE without the Play Store, FEATURE_NOT_SUPPORTED without a referrer.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageManager;

public final class InstallReferrerClient {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static volatile ReferrerDetails referrer;

    private final Context context;
    private volatile ReferrerDetails connected;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    /** Sets the referrer the Play Store reports (timestamps in seconds); null clears it. */
    public static void setReferrer(String installReferrer, long referrerClickTimestampSeconds,
            long installBeginTimestampSeconds) {
        referrer = installReferrer == null ? null
                : new ReferrerDetails(installReferrer, referrerClickTimestampSeconds, installBeginTimestampSeconds);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Calls the listener before returning. */
    public void startConnection(InstallReferrerStateListener listener) {
        ReferrerDetails details = referrer;
        int response;
        if (!isPlayStoreInstalled()) {
            response = InstallReferrerResponse.SERVICE_UNAVAILABLE;
        } else if (details == null) {
            response = InstallReferrerResponse.FEATURE_NOT_SUPPORTED;
        } else {
            connected = details;
            response = InstallReferrerResponse.OK;
        }
        listener.onInstallReferrerSetupFinished(response);
    }

    public void endConnection() {
        connected = null;
    }

    public ReferrerDetails getInstallReferrer() {
        ReferrerDetails details = connected;
        if (details == null) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        return details;
    }

    private boolean isPlayStoreInstalled() {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {
        }
    }
}
