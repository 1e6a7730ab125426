/*
 * Enumerates fixed string keys, each prefixed "WT.", and exposes each one through getRawValue.
 * Renaming a constant leaves its string unchanged, while editing a string changes what every
 * caller of getRawValue receives.
 */
package io.elbevia.sdk.core.storage;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WTStorageKeys {
    SDK_FRAMEWORK("WT.SdkFramework"),
    SDK_ENVIRONMENT("WT.SdkEnvironment"),
    SDK_VERSION("WT.SdkVersion"),
    DEVICE_ID("WT.DeviceId"),
    INITIAL_CONFIG("WT.InitialConfigs"),
    CONFIG("WT.Configs"),
    SDK_CLICK_SUBMIT("WT.SdkClickSubmit"),
    SESSION_COUNT("WT.SessionCount"),
    ACTIVE_DURATION("WT.SessionLength"),
    SUB_SESSION_COUNT("WT.SubSessionCount"),
    INACTIVE_DURATION("WT.LastInterval"),
    SDK_ENABLED("WT.SdkEnabled"),
    INACTIVE_TIME("WT.ActiveTime"),
    APP_START_TIME("WT.AppStartTime"),
    LAST_ACTIVE_TIME("WT.InactiveTime"),
    REQUEST_QUEUE("WT.RequestQueue"),
    INSTALL_INFO("WT.InstallInfo"),
    FIRST_SESSION_SUBMIT("WT.FirstSessionSubmit"),
    EVENT_COUNT("WT.EventCount"),
    FCM_TOKEN("WT.FcmToken"),
    GPS_APP_SET_ID("WT.GpsAppSetId"),
    GPS_APP_SET_SCOPE("WT.GpsAppSetIdScope"),
    FIREBASE_ID("WT.FirebaseId"),
    OAID_INFO("WT.OaIdInfo"),
    GAID_INFO("WT.GaIdInfo"),
    OLD_GAID_INFO("WT.OldGaIdInfo"),
    OLD_OAID_INFO("WT.OldOaIdInfo"),
    REFERRER_INFO("WT.ReferrerInfo"),
    PACKAGES_INFO_HASH("WT.PackagesInfoHash"),
    LAST_HEARTBEAT("WT.LastHeartbeat"),
    WISE_ID("WT.WiseId"),
    CLIENT_SESSION_ID("WT.CSId"),
    NEXT_CLIENT_SESSION_ID("WT.NextCSId"),
    LAST_SESSION_START("WT.LastSessionStart"),
    AUTH_TOKEN("WT.AuthToken"),
    DEFERRED_DATA("WT.DeferredData"),
    APP_DEEPLINK("WT.AppDeeplink"),
    DEFERRED_LINK_HANDLED("WT.IsDeferredLinkHandled"),
    UNMATCHED_DEEPLINKS("WT.UnmatchedDeepLinks");

    private static final EnumEntries<WTStorageKeys> ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Several strings do not mirror their constant names: INACTIVE_TIME holds "WT.ActiveTime",
     * LAST_ACTIVE_TIME holds "WT.InactiveTime", ACTIVE_DURATION holds "WT.SessionLength" and
     * CLIENT_SESSION_ID holds "WT.CSId". When tracing a key, search by the string rather than by
     * the name.
     */
    private final String rawValue;

    WTStorageKeys(String rawValue) {
        this.rawValue = rawValue;
    }

    public final String getRawValue() {
        return this.rawValue;
    }
}
