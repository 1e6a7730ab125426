/*
 * Immutable install record made of an attempt count and two long timestamps, serialized by Gson as
 * attempt, installed_at and updated_at. Only attempt has a getter. The timestamps are reachable
 * through serialization, equals and toString, and all three fields take part in equality.
 */
package io.elbevia.sdk.core.core.dto;

import com.google.gson.annotations.SerializedName;

public final class WTInstallInfo {
    @SerializedName("attempt")
    private final int attempt;

    @SerializedName("installed_at")
    private final long installedAt;

    @SerializedName("updated_at")
    private final long updatedAt;

    public WTInstallInfo(int attempt, long installedAt, long updatedAt) {
        this.attempt = attempt;
        this.installedAt = installedAt;
        this.updatedAt = updatedAt;
    }

    public final int getAttempt() {
        return attempt;
    }

    public int hashCode() {
        int result = Integer.hashCode(attempt);
        // Folds each long into an int by XORing its high and low 32-bit halves, the same way
        // Long.hashCode works; for example, 0x100000001 gives 1 ^ 1 = 0.
        result = 31 * result + (int) (installedAt ^ (installedAt >>> 32));
        result = 31 * result + (int) (updatedAt ^ (updatedAt >>> 32));
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WTInstallInfo)) {
            return false;
        } else {
            WTInstallInfo other = (WTInstallInfo) obj;
            if (attempt != other.attempt) return false; else if (installedAt != other.installedAt) return false; else if (updatedAt != other.updatedAt) return false; else return true;
        }
    }

    public String toString() {
        return "WTInstallInfo(attempt=" + attempt + ", installedAt=" + installedAt + ", updatedAt=" + updatedAt + ")";
    }
}
