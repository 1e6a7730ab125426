/*
 * Three-axis reading kept as doubles widened from the float arguments. It can be read either as
 * x/y/z or as roll/pitch/yaw, which are the same three numbers under other names. Both map forms
 * format each value to two decimals, and isZeroValues uses that same formatting to decide whether
 * a reading counts as zero.
 */
package io.elbevia.sdk.core.utils.fields_utils;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import java.util.Locale;
import java.util.Map;

public final class MotionDataField {
    private final double x;
    private final double y;
    private final double z;

    public MotionDataField(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private final String getTwoDecimals(double value) {
        // Locale.US fixes the decimal separator as a dot, so output such as "1.23" does not vary
        // with the device locale.
        return String.format(Locale.US, "%.2f", value);
    }

    public final Map<String, String> getDictRPY() {
        return MapsKt.mapOf(new Pair[]{new Pair<>("roll", getTwoDecimals(getRoll())), new Pair<>("pitch", getTwoDecimals(getPitch())), new Pair<>("yaw", getTwoDecimals(getYaw()))});
    }

    public final Map<String, String> getDictXYZ() {
        return MapsKt.mapOf(new Pair[]{new Pair<>("x", getTwoDecimals(this.x)), new Pair<>("y", getTwoDecimals(this.y)), new Pair<>("z", getTwoDecimals(this.z))});
    }

    public final double getPitch() {
        return this.y;
    }

    public final double getRoll() {
        return this.x;
    }

    public final double getYaw() {
        return this.z;
    }

    public final boolean isZeroValues() {
        // abs is needed because -0.004 formats as "-0.00", which would fail the match. With it,
        // any component that rounds to 0.00 at two places, such as 0.004, counts as zero.
        return "0.00".equals(getTwoDecimals(Math.abs(this.x))) && "0.00".equals(getTwoDecimals(Math.abs(this.y))) && "0.00".equals(getTwoDecimals(Math.abs(this.z)));
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MotionDataField)) {
            return false;
        }
        MotionDataField other = (MotionDataField) obj;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which is consistent with
        // Double.hashCode.
        if (Double.compare(this.x, other.x) != 0) {
            return false;
        }
        if (Double.compare(this.y, other.y) != 0) {
            return false;
        }
        return Double.compare(this.z, other.z) == 0;
    }

    public int hashCode() {
        return Double.hashCode(this.z) + ((Double.hashCode(this.y) + (Double.hashCode(this.x) * 31)) * 31);
    }

    public String toString() {
        return "MotionDataField(x=" + this.x + ", y=" + this.y + ", z=" + this.z + ')';
    }
}
