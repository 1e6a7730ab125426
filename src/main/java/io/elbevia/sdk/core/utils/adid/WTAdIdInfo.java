/*
 * Immutable value for an advertising identifier result: a nullable id, a required source string, a
 * tracking flag and an attempt counter, which Gson writes under the keys id, src, tracking_enabled
 * and attempt. equals, hashCode and toString cover all four fields, so two results compare equal
 * only when every field matches.
 */
package io.elbevia.sdk.core.utils.adid;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class WTAdIdInfo {
    @SerializedName("id")
    private final String id;
    @SerializedName("src")
    private final String src;
    @SerializedName("tracking_enabled")
    private final boolean trackingEnabled;
    @SerializedName("attempt")
    private final int attempt;

    public WTAdIdInfo(String id, String src, boolean trackingEnabled, int attempt) {
        Intrinsics.checkNotNullParameter(src, "src");
        this.id = id;
        this.src = src;
        this.trackingEnabled = trackingEnabled;
        this.attempt = attempt;
    }

    public final int getAttempt() {
        return this.attempt;
    }

    public final String getId() {
        return this.id;
    }

    public final String getSrc() {
        return this.src;
    }

    public final boolean getTrackingEnabled() {
        return this.trackingEnabled;
    }

    public int hashCode() {
        String id = this.id;
        // The hash chains the fields in declaration order with multiplier 31, counting a null id
        // as 0 and the flag as 1 or 0. For example, id null, src hash s, tracking true and attempt
        // 2 give ((0*31+s)*31+1)*31+2 = 961s+33, and int overflow wraps.
        int prefixHash = ((id == null ? 0 : id.hashCode()) * 31 + this.src.hashCode()) * 31;
        int trackingHash = this.trackingEnabled ? 1 : 0;
        return Integer.hashCode(this.attempt) + ((prefixHash + trackingHash) * 31);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WTAdIdInfo)) {
            return false;
        }
        WTAdIdInfo other = (WTAdIdInfo) obj;
        // areEqual treats two null ids as equal.
        return Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.src, other.src) && this.trackingEnabled == other.trackingEnabled && this.attempt == other.attempt;
    }

    public String toString() {
        return "WTAdIdInfo(id=" + this.id + ", src=" + this.src + ", trackingEnabled=" + this.trackingEnabled + ", attempt=" + this.attempt + ')';
    }
}
