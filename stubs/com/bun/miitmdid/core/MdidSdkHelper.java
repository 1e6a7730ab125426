// Stand-in for the MSA (MIIT mdid) SDK's MdidSdkHelper: InitCert accepts a PEM certificate; InitSdk
// then hands the OAID a run set via setOaid to the listener, or returns the SDK's error codes
// (certificate not accepted, or no OAID on this device).
package com.bun.miitmdid.core;

import android.content.Context;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public final class MdidSdkHelper {
    public static final int INIT_OK = 0;
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    public static final int INIT_ERROR_CERT_ERROR = 1008616;

    private static volatile boolean certAccepted;
    private static volatile IdSupplier supplier;

    private MdidSdkHelper() {
    }

    /** Sets the OAID the device reports; null clears it. */
    public static void setOaid(String oaid, boolean limited) {
        supplier = oaid == null ? null : new SetOaid(oaid, limited);
    }

    public static boolean InitCert(Context context, String cert) {
        certAccepted = cert != null && cert.contains("-----BEGIN ");
        return certAccepted;
    }

    /** Calls the listener before returning INIT_OK. */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        if (!certAccepted) {
            return INIT_ERROR_CERT_ERROR;
        }
        IdSupplier current = supplier;
        if (current == null) {
            return INIT_ERROR_DEVICE_NOSUPPORT;
        }
        listener.onSupport(current);
        return INIT_OK;
    }

    private record SetOaid(String oaid, boolean limited) implements IdSupplier {
        @Override
        public String getOAID() {
            return oaid;
        }

        @Override
        public boolean isLimited() {
            return limited;
        }
    }
}
