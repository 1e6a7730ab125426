package io.elbevia.sdk.core.storage;

import android.content.SharedPreferences;

public abstract class WTStorageManagerKt {
    /**
     * The contains check separates a stored 0 from a missing key, which returns null. A value
     * stored as some other type makes getLong throw.
     */
    static final Long getLongOrNull(SharedPreferences sharedPreferences, String key) {
        if (sharedPreferences.contains(key)) {
            return Long.valueOf(sharedPreferences.getLong(key, 0L));
        }
        return null;
    }
}
