/*
 * Immutable holder for a single deeplink string, which Gson reads from the JSON field deeplink.
 * The constructor rejects null. equals and hashCode depend only on that string, so two lookups
 * with the same deeplink are equal.
 */
package io.elbevia.sdk.core.core.dto;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class WTDeferredLookup {
    @SerializedName("deeplink")
    private final String deeplink;

    public WTDeferredLookup(String deeplink) {
        Intrinsics.checkNotNullParameter(deeplink, "deeplink");
        this.deeplink = deeplink;
    }

    public final String getDeeplink() {
        return deeplink;
    }

    public String toString() {
        return "WTDeferredLookup(deeplink=" + deeplink + ")";
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WTDeferredLookup)) {
            return false;
        } else {
            WTDeferredLookup other = (WTDeferredLookup) obj;
            if (!Intrinsics.areEqual(deeplink, other.deeplink)) return false; else return true;
        }
    }

    /**
     * Delegates to String.hashCode, consistent with equals.
     */
    public int hashCode() {
        return deeplink.hashCode();
    }
}
