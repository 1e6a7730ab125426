/*
 * Immutable pair of an auth token and an id, which Gson maps to the JSON fields auth_token and
 * wise_id. Both constructor arguments are checked non-null, so equals and hashCode read the fields
 * without null guards.
 */
package io.elbevia.sdk.core.core.dto;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class WTAuth {
    @SerializedName("auth_token")
    private final String authToken;

    @SerializedName("wise_id")
    private final String wiseId;

    public WTAuth(String authToken, String wiseId) {
        Intrinsics.checkNotNullParameter(authToken, "authToken");
        Intrinsics.checkNotNullParameter(wiseId, "wiseId");
        this.authToken = authToken;
        this.wiseId = wiseId;
    }

    public final String getAuthToken() {
        return authToken;
    }

    public final String getWiseId() {
        return wiseId;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WTAuth)) {
            return false;
        } else {
            WTAuth other = (WTAuth) obj;
            if (!Intrinsics.areEqual(authToken, other.authToken)) return false; else if (!Intrinsics.areEqual(wiseId, other.wiseId)) return false; else return true;
        }
    }

    public int hashCode() {
        // Combines the two field hashes with the usual multiplier of 31, so swapping the token and
        // the id generally changes the hash, matching equals, which compares field by field.
        int result = authToken.hashCode();
        result = 31 * result + wiseId.hashCode();
        return result;
    }

    public String toString() {
        return "WTAuth(authToken=" + authToken + ", wiseId=" + wiseId + ")";
    }
}
