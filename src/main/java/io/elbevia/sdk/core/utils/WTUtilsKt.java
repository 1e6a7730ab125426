package io.elbevia.sdk.core.utils;

import android.telephony.TelephonyManager;

import h4.i_2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class WTUtilsKt {
    /**
     * Locale.US keeps the digits ASCII. The device's default time zone is used, and ZZZ writes the
     * offset without a colon, such as "+0330".
     */
    public static final String getIsoFormat(Date date) {
        i_2.e(date, "<this>");
        String formatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ", Locale.US).format(date);
        i_2.d(formatted, "format(...)");
        return formatted;
    }

    public static final String getMcc(TelephonyManager telephonyManager) {
        String mcc;
        i_2.e(telephonyManager, "<this>");
        try {
            String networkOperator = telephonyManager.getNetworkOperator();
            // The network operator string is MCC followed by MNC, so "310260" gives "310". A
            // string shorter than 3 characters throws, and that is caught as null.
            if (networkOperator == null || (mcc = networkOperator.substring(0, 3)) == null) {
                return null;
            }
            i_2.d(mcc, "substring(...)");
            return mcc;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static final String getMnc(TelephonyManager telephonyManager) {
        String mnc;
        i_2.e(telephonyManager, "<this>");
        try {
            String networkOperator = telephonyManager.getNetworkOperator();
            // For "310260" this gives "260", and exactly 3 characters give "". An empty or null
            // operator gives null.
            if (networkOperator == null || (mnc = networkOperator.substring(3)) == null) {
                return null;
            }
            i_2.d(mnc, "substring(...)");
            return mnc;
        } catch (Exception ignored) {
            return null;
        }
    }
}
