// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: thrown by the
// stand-ins when com.google.android.gms is not installed on the device.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available, status " + errorCode);
        this.errorCode = errorCode;
    }
}
