// Stand-in for Google Play services' GooglePlayServicesRepairableException: the SDK only checks that
// the class is present; the stand-ins never throw it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
