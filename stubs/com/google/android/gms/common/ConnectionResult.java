// Stand-in for Google Play services' ConnectionResult: the status codes the SDK compares against.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int DRIVE_EXTERNAL_STORAGE_REQUIRED = 1500;

    private ConnectionResult() {
    }
}
