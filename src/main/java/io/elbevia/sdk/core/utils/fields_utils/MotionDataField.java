package io.elbevia.sdk.core.utils.fields_utils;

import S3.d_2;

import T3.y_2;

import h4.i_2;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Roll, pitch and yaw are read directly from x, y and z.
 */
public final class MotionDataField {
    private final double x;
    private final double y;
    private final double z;

    public MotionDataField(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Locale.US forces '.' as the decimal separator whatever the device locale, so 1.5 becomes
     * "1.50".
     */
    private final String getTwoDecimals(double value) {
        return String.format(Locale.US, "%.2f", Arrays.copyOf(new Object[]{Double.valueOf(value)}, 1));
    }

    public final Map<String, String> getDictRPY() {
        return y_2.O(new d_2[]{new d_2("roll", getTwoDecimals(getRoll())), new d_2("pitch", getTwoDecimals(getPitch())), new d_2("yaw", getTwoDecimals(getYaw()))});
    }

    public final Map<String, String> getDictXYZ() {
        return y_2.O(new d_2[]{new d_2("x", getTwoDecimals(this.x)), new d_2("y", getTwoDecimals(this.y)), new d_2("z", getTwoDecimals(this.z))});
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

    /**
     * Compares the absolute values because -0.004 formats to "-0.00", which would not match
     * "0.00". Anything below 0.005 in size counts as zero.
     */
    public final boolean isZeroValues() {
        return i_2.a(getTwoDecimals(Math.abs(this.x)), "0.00") && i_2.a(getTwoDecimals(Math.abs(this.y)), "0.00") && i_2.a(getTwoDecimals(Math.abs(this.z)), "0.00");
    }

    /**
     * Double.compare makes NaN equal to NaN and 0.0 differ from -0.0. Equality is therefore exact,
     * unlike the rounded check in isZeroValues.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MotionDataField)) {
            return false;
        }
        MotionDataField motionDataField = (MotionDataField) obj;
        if (Double.compare(this.x, motionDataField.x) != 0) {
            return false;
        }
        if (Double.compare(this.y, motionDataField.y) != 0) {
            return false;
        }
        return Double.compare(this.z, motionDataField.z) == 0;
    }

    public int hashCode() {
        return Double.hashCode(this.z) + ((Double.hashCode(this.y) + (Double.hashCode(this.x) * 31)) * 31);
    }

    public String toString() {
        return "MotionDataField(x=" + this.x + ", y=" + this.y + ", z=" + this.z + ')';
    }
}
