/*
 * Builds, once at class load, a table indexed by enum ordinal that gives DEFAULT case 1 and
 * REVENUE case 2.
 */
package elbevia.flutter;

import io.elbevia.sdk.core.models.WTEventType;

/**
 * Switch table that maps {@code WTEventType} constants to case numbers.
 */
public abstract class WTEventTypeMap {
    public static final int[] $SwitchMap$io$elbevia$sdk$core$models$WTEventType;

    static {
        int[] table = new int[WTEventType.values().length];
        // A constant missing at runtime throws NoSuchFieldError, leaving its slot 0 instead of
        // failing class setup.
        try {
            table[WTEventType.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            table[WTEventType.REVENUE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$io$elbevia$sdk$core$models$WTEventType = table;
    }
}
