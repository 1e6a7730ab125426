/*
 * Singleton that turns stored string literals into configuration strings when they are asked for.
 * Every getter passes its literal to decode, which Base64-decodes it, XORs each byte and reads the
 * result as UTF-8 text. Nothing is cached, so each getter call decodes again and returns a new
 * String. The private constructor keeps INSTANCE the only object.
 */
package io.elbevia.sdk.core.core.configs;

import android.util.Base64;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.Charsets;

public final class SecureConfig {
    public static final SecureConfig INSTANCE = new SecureConfig();

    private SecureConfig() {}

    private final String decode(String encoded) {
        String str = encoded;
        // Flag 0 is Base64.DEFAULT; input that is not valid Base64 makes Android's decoder throw
        // IllegalArgumentException, which decode does not catch.
        byte[] decodedBytes = Base64.decode(str, 0);

        Intrinsics.checkNotNull(decodedBytes);

        // Each decoded byte is XOR-ed with a fixed single-byte key
        List<Byte> decodedList = new ArrayList<>(decodedBytes.length);
        for (byte b : decodedBytes) {
            decodedList.add((byte) (b ^ 0x5a));
        }
        // The boxed list is copied back into a primitive array in the same order, because the
        // String constructor needs a byte[].
        byte[] decryptedBytes = new byte[decodedList.size()];
        int index = 0;
        for (byte b : decodedList) {
            decryptedBytes[index++] = b;
        }

        // Bytes that are not valid UTF-8 after the XOR step become replacement characters in the
        // result rather than raising an error.
        return new String(decryptedBytes, Charsets.UTF_8);
    }

    /**
     * Each getter below has this same shape, one fresh decode per call.
     */
    public final String getSTAGE_BASE_URL() {
        return decode("");
    }

    public final String getLOCAL_BASE_URL() {
        return decode("");
    }

    public final String getDEBUG_BASE_URL() {
        return decode("");
    }

    public final String getPRODUCTION_BASE_URL() {
        return decode("");
    }

    public final String getSENTRY_DSN() {
        return decode("");
    }

    public final String getSENTRY_DSN_DEV() {
        return decode("");
    }

    public final String getATTRIBUTIONS_PATH() {
        return decode("");
    }

    public final String getAUTH_PATH() {
        return decode("");
    }

    public final String getCONFIG_PATH() {
        return decode("");
    }

    public final String getDEFERRED_LOOKUP_PATH() {
        return decode("");
    }

    public final String getCLICK_MATCH_PATH() {
        return decode("");
    }

    public final String getEVENTS_PATH() {
        return decode("");
    }

    public final String getHEARTBEAT_PATH() {
        return decode("");
    }

    public final String getPACKAGE_INFO_PATH() {
        return decode("");
    }

    public final String getPUSH_TOKEN_PATH() {
        return decode("");
    }

    public final String getSDK_CLICKS_PATH() {
        return decode("");
    }

    public final String getSESSIONS_PATH() {
        return decode("");
    }

    public final String getNOTIFICATION_KEY() {
        return decode("");
    }
}
