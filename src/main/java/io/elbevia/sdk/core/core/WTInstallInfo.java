/*
 * Immutable value of an int attempt and two long timestamps, serialized by Gson under the
 * snake_case keys in SerializedName; equals, hashCode and toString all use these three fields.
 */
package io.elbevia.sdk.core.core;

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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Rejects null and other types; the class is final, so no subclass can make equality
        // asymmetric.
        if (!(obj instanceof WTInstallInfo)) {
            return false;
        }
        WTInstallInfo other = (WTInstallInfo) obj;
        return this.attempt == other.attempt && this.installedAt == other.installedAt && this.updatedAt == other.updatedAt;
    }

    public final int getAttempt() {
        return this.attempt;
    }

    public int hashCode() {
        // Same as (attempt*31 + hash(installedAt))*31 + hash(updatedAt); e.g. attempt 1 with both
        // timestamps 0 gives 31*31 = 961.
        return Long.hashCode(this.updatedAt) + ((Long.hashCode(this.installedAt) + (this.attempt * 31)) * 31);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("WTInstallInfo(attempt=");
        sb.append(this.attempt);
        sb.append(", installedAt=");
        sb.append(this.installedAt);
        sb.append(", updatedAt=");
        sb.append(this.updatedAt);
        sb.append(')');
        return sb.toString();
    }
}
