/*
 * Keeps the SDK's state in one private SharedPreferences file, reached through a single shared
 * instance, and exposes each stored value as a property whose getter reads and whose setter writes
 * one WTStorageKeys entry. Numbers, flags and strings use the typed SharedPreferences calls
 * directly. Structured values are stored as JSON strings through one Gson instance that is set up
 * with a WTStoreName adapter. Nullable timestamps tell a missing key apart from a stored zero, and
 * the deep link list is kept as one comma-joined string. Every write ends with apply, so reads in
 * the same process see the new value at once.
 */
package io.elbevia.sdk.core.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.elbevia.sdk.core.core.WTSDKEnvironment
import io.elbevia.sdk.core.core.dto.WTConfig
import io.elbevia.sdk.core.core.dto.WTDeferredLookup
import io.elbevia.sdk.core.core.dto.WTInstallInfo
import io.elbevia.sdk.core.models.WTInitialConfig
import io.elbevia.sdk.core.models.WTStoreName
import io.elbevia.sdk.core.models.WTStoreNameTypeAdapter
import io.elbevia.sdk.core.network.caching.RequestRecord
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.resources.WTResources
import io.elbevia.sdk.core.utils.adid.WTAdIdInfo
import io.elbevia.sdk.core.utils.referrer.WTReferrerInfo
import java.lang.reflect.Type

/**
 * Checks contains first because getLong alone cannot tell a missing key from a stored 0. An unset
 * key yields null, while a stored 0 yields 0.
 */
internal fun SharedPreferences.getLongOrNull(key: String): Long? =
    if (contains(key)) getLong(key, 0L) else null

/**
 * The constructor is private, so instances come only from getInstance, and all callers share one
 * prefs handle and one Gson.
 */
@SuppressLint("UseKtx")
class WTStorageManager private constructor(context: Context) {

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to threads that read it on
         * the unlocked fast path.
         */
        @Volatile
        private var instance: WTStorageManager? = null

        fun getInstance(context: Context): WTStorageManager {
            // The first check skips locking once an instance exists. The second check, inside
            // synchronized, stops two threads that both saw null from each building one.
            return instance ?: synchronized(this) {
                // Stores the application context, so later calls ignore their context argument and
                // the singleton holds no Activity or Service context.
                instance ?: WTStorageManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * MODE_PRIVATE makes the file readable only by this app.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("ElbeViaPrefs", Context.MODE_PRIVATE)

    /**
     * The registered adapter writes and reads WTStoreName values inside any stored object, so JSON
     * written here parses back only while the same adapter is used on both sides.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(WTStoreName::class.java, WTStoreNameTypeAdapter())
        .create()

    // ---------------- Generic object storage ----------------

    private fun <T> setObject(key: WTStorageKeys, value: T?) {
        val editor = prefs.edit()
        // A null value removes the key instead of storing JSON null, so a later getObject returns
        // null through its missing-key path.
        if (value == null) {
            editor.remove(key.rawValue)
        } else {
            // Gson serializes using the runtime class of value, so the write side needs no type
            // token even for lists.
            val jsonString = gson.toJson(value)
            editor.putString(key.rawValue, jsonString)
        }
        // apply updates the in-memory map immediately and queues the disk write.
        editor.apply()
    }

    /**
     * Passes the erased Class of T, which suits plain classes. A parameterized type such as a list
     * must use the Type overload with a TypeToken instead, as requestRecords does.
     */
    private inline fun <reified T> getObject(key: WTStorageKeys): T? = getObject(key, T::class.java)

    private fun <T> getObject(key: WTStorageKeys, type: Type): T? {
        // A missing key returns null without trying to parse anything.
        val json = prefs.getString(key.rawValue, null) ?: return null
        // Any failure thrown while parsing, including Errors, is logged with the key's enum name
        // and turned into null. A corrupt entry therefore reads like an absent one and stays
        // stored until it is overwritten.
        return try {
            gson.fromJson<T>(json, type)
        } catch (e: Throwable) {
            WTLogger.instance.error("Error in JsonDecoding for key '${key.name}': $e", throwable = e)
            null
        }
    }

    // ---------------- Clear ----------------

    fun clear() {
        // Removes every key in this file at once. Afterwards each getter returns its default, for
        // example sessionCount 1, sdkFramework "native" and requestRecords empty.
        prefs.edit().clear().apply()
    }

    // ---------------- Properties ----------------

    var activeDuration: Long
        get() = prefs.getLong(WTStorageKeys.ACTIVE_DURATION.rawValue, 0L)
        set(value) { prefs.edit().putLong(WTStorageKeys.ACTIVE_DURATION.rawValue, value).apply() }

    var appDeepLink: String?
        get() = prefs.getString(WTStorageKeys.APP_DEEPLINK.rawValue, null)
        set(value) { prefs.edit().putString(WTStorageKeys.APP_DEEPLINK.rawValue, value).apply() }

    /**
     * Read-only in this class: there is no setter for the app set id or its scope.
     */
    val appSetId: String?
        get() = prefs.getString(WTStorageKeys.GPS_APP_SET_ID.rawValue, null)

    val appSetIdScope: String?
        get() = prefs.getString(WTStorageKeys.GPS_APP_SET_SCOPE.rawValue, null)

    /**
     * A null value removes the key, so the getter returns null again through getLongOrNull rather
     * than a leftover number. The other nullable timestamps follow the same pattern.
     */
    var appStartTime: Long?
        get() = prefs.getLongOrNull(WTStorageKeys.APP_START_TIME.rawValue)
        set(value) {
            val editor = prefs.edit()
            if (value != null) editor.putLong(WTStorageKeys.APP_START_TIME.rawValue, value)
            else editor.remove(WTStorageKeys.APP_START_TIME.rawValue)
            editor.apply()
        }

    var authToken: String?
        get() = prefs.getString(WTStorageKeys.AUTH_TOKEN.rawValue, null)
        set(value) { prefs.edit().putString(WTStorageKeys.AUTH_TOKEN.rawValue, value).apply() }

    var clientSessionId: String?
        get() = prefs.getString(WTStorageKeys.CLIENT_SESSION_ID.rawValue, null)
        set(value) { prefs.edit().putString(WTStorageKeys.CLIENT_SESSION_ID.rawValue, value).apply() }

    /**
     * Backed by JSON. If the stored text no longer fits WTConfig, getObject logs the error and the
     * property reads as null.
     */
    var config: WTConfig?
        get() = getObject(WTStorageKeys.CONFIG)
        set(value) = setObject(WTStorageKeys.CONFIG, value)

    var deferredData: WTDeferredLookup?
        get() = getObject(WTStorageKeys.DEFERRED_DATA)
        set(value) = setObject(WTStorageKeys.DEFERRED_DATA, value)

    var deferredLinkHandled: Boolean
        get() = prefs.getBoolean(WTStorageKeys.DEFERRED_LINK_HANDLED.rawValue, false)
        set(value) { prefs.edit().putBoolean(WTStorageKeys.DEFERRED_LINK_HANDLED.rawValue, value).apply() }

    var deviceId: String?
        get() = prefs.getString(WTStorageKeys.DEVICE_ID.rawValue, null)
        set(value) { prefs.edit().putString(WTStorageKeys.DEVICE_ID.rawValue, value).apply() }

    /**
     * Starts at 0 when nothing is stored, unlike the session counters.
     */
    var eventCount: Int
        get() = prefs.getInt(WTStorageKeys.EVENT_COUNT.rawValue, 0)
        set(value) { prefs.edit().putInt(WTStorageKeys.EVENT_COUNT.rawValue, value).apply() }

    var fcmToken: String?
        get() = prefs.getString(WTStorageKeys.FCM_TOKEN.rawValue, null)
        set(value) { prefs.edit().putString(WTStorageKeys.FCM_TOKEN.rawValue, value).apply() }

    var firebaseId: String?
        get() = prefs.getString(WTStorageKeys.FIREBASE_ID.rawValue, null)
        set(value) { prefs.edit().putString(WTStorageKeys.FIREBASE_ID.rawValue, value).apply() }

    var firstSessionSubmit: Boolean
        get() = prefs.getBoolean(WTStorageKeys.FIRST_SESSION_SUBMIT.rawValue, false)
        set(value) { prefs.edit().putBoolean(WTStorageKeys.FIRST_SESSION_SUBMIT.rawValue, value).apply() }

    /**
     * The four WTAdIdInfo properties use separate keys, so the current and old values of the ga
     * and oa entries are stored and cleared independently.
     */
    var gaIdInfo: WTAdIdInfo?
        get() = getObject(WTStorageKeys.GAID_INFO)
        set(value) = setObject(WTStorageKeys.GAID_INFO, value)

    var inactiveDuration: Long
        get() = prefs.getLong(WTStorageKeys.INACTIVE_DURATION.rawValue, 0L)
        set(value) { prefs.edit().putLong(WTStorageKeys.INACTIVE_DURATION.rawValue, value).apply() }

    var inactiveTime: Long?
        get() = prefs.getLongOrNull(WTStorageKeys.INACTIVE_TIME.rawValue)
        set(value) {
            val editor = prefs.edit()
            if (value != null) editor.putLong(WTStorageKeys.INACTIVE_TIME.rawValue, value)
            else editor.remove(WTStorageKeys.INACTIVE_TIME.rawValue)
            editor.apply()
        }

    var initialConfig: WTInitialConfig?
        get() = getObject(WTStorageKeys.INITIAL_CONFIG)
        set(value) = setObject(WTStorageKeys.INITIAL_CONFIG, value)

    var installInfo: WTInstallInfo?
        get() = getObject(WTStorageKeys.INSTALL_INFO)
        set(value) = setObject(WTStorageKeys.INSTALL_INFO, value)

    var lastActiveTime: Long?
        get() = prefs.getLongOrNull(WTStorageKeys.LAST_ACTIVE_TIME.rawValue)
        set(value) {
            val editor = prefs.edit()
            if (value != null) editor.putLong(WTStorageKeys.LAST_ACTIVE_TIME.rawValue, value)
            else editor.remove(WTStorageKeys.LAST_ACTIVE_TIME.rawValue)
            editor.apply()
        }

    var lastHeartbeat: Long?
        get() = prefs.getLongOrNull(WTStorageKeys.LAST_HEARTBEAT.rawValue)
        set(value) {
            val editor = prefs.edit()
            if (value != null) editor.putLong(WTStorageKeys.LAST_HEARTBEAT.rawValue, value)
            else editor.remove(WTStorageKeys.LAST_HEARTBEAT.rawValue)
            editor.apply()
        }

    var lastSessionStart: String?
        get() = prefs.getString(WTStorageKeys.LAST_SESSION_START.rawValue, null)
        set(value) { prefs.edit().putString(WTStorageKeys.LAST_SESSION_START.rawValue, value).apply() }

    var nextClientSessionId: String?
        get() = prefs.getString(WTStorageKeys.NEXT_CLIENT_SESSION_ID.rawValue, null)
        set(value) { prefs.edit().putString(WTStorageKeys.NEXT_CLIENT_SESSION_ID.rawValue, value).apply() }

    var oaIdInfo: WTAdIdInfo?
        get() = getObject(WTStorageKeys.OAID_INFO)
        set(value) = setObject(WTStorageKeys.OAID_INFO, value)

    var oldGaIdInfo: WTAdIdInfo?
        get() = getObject(WTStorageKeys.OLD_GAID_INFO)
        set(value) = setObject(WTStorageKeys.OLD_GAID_INFO, value)

    var oldOaIdInfo: WTAdIdInfo?
        get() = getObject(WTStorageKeys.OLD_OAID_INFO)
        set(value) = setObject(WTStorageKeys.OLD_OAID_INFO, value)

    var packagesInfoHash: String?
        get() = prefs.getString(WTStorageKeys.PACKAGES_INFO_HASH.rawValue, null)
        set(value) { prefs.edit().putString(WTStorageKeys.PACKAGES_INFO_HASH.rawValue, value).apply() }

    var referrerInfo: WTReferrerInfo?
        get() = getObject(WTStorageKeys.REFERRER_INFO)
        set(value) = setObject(WTStorageKeys.REFERRER_INFO, value)

    var requestRecords: List<RequestRecord>
        get() {
            // The anonymous TypeToken subclass keeps List<RequestRecord> at runtime. Without it,
            // Gson would not parse the elements as RequestRecord.
            val type = object : TypeToken<List<RequestRecord>>() {}.type
            // An absent or unreadable queue reads as an empty list, never null. Writing an empty
            // list stores "[]".
            return getObject(WTStorageKeys.REQUEST_QUEUE, type) ?: emptyList()
        }
        set(value) = setObject(WTStorageKeys.REQUEST_QUEUE, value)

    var sdkClickSubmit: Boolean
        get() = prefs.getBoolean(WTStorageKeys.SDK_CLICK_SUBMIT.rawValue, false)
        set(value) { prefs.edit().putBoolean(WTStorageKeys.SDK_CLICK_SUBMIT.rawValue, value).apply() }

    /**
     * Defaults to false, so a fresh or cleared file reads as disabled until true is written.
     */
    var sdkEnabled: Boolean
        get() = prefs.getBoolean(WTStorageKeys.SDK_ENABLED.rawValue, false)
        set(value) { prefs.edit().putBoolean(WTStorageKeys.SDK_ENABLED.rawValue, value).apply() }

    var sdkEnvironment: WTSDKEnvironment
        get() {
            // With nothing stored, the getter returns WTResources.Sdk.ENVIRONMENT without saving
            // it, so that default applies on every read until a value is set.
            val name = prefs.getString(WTStorageKeys.SDK_ENVIRONMENT.rawValue, null) ?: return WTResources.Sdk.ENVIRONMENT
            // The setter stores the constant's name, which valueOf maps back to the same constant.
            return WTSDKEnvironment.valueOf(name)
        }
        set(value) { prefs.edit().putString(WTStorageKeys.SDK_ENVIRONMENT.rawValue, value.name).apply() }

    /**
     * Because the default is not null, getString returns "native" for a missing key, and the !!
     * relies on that.
     */
    var sdkFramework: String
        get() = prefs.getString(WTStorageKeys.SDK_FRAMEWORK.rawValue, "native")!!
        set(value) { prefs.edit().putString(WTStorageKeys.SDK_FRAMEWORK.rawValue, value).apply() }

    /**
     * Derived rather than stored. With no framework saved, this yields "android_native".
     */
    val sdkInitiatedBy: String
        get() = "android_${sdkFramework}"

    var sdkVersion: String
        get() = prefs.getString(WTStorageKeys.SDK_VERSION.rawValue, "2.3.1")!!
        set(value) { prefs.edit().putString(WTStorageKeys.SDK_VERSION.rawValue, value).apply() }

    /**
     * Counts start at 1 rather than 0 when nothing is stored.
     */
    var sessionCount: Int
        get() = prefs.getInt(WTStorageKeys.SESSION_COUNT.rawValue, 1)
        set(value) { prefs.edit().putInt(WTStorageKeys.SESSION_COUNT.rawValue, value).apply() }

    var subSessionCount: Int
        get() = prefs.getInt(WTStorageKeys.SUB_SESSION_COUNT.rawValue, 1)
        set(value) { prefs.edit().putInt(WTStorageKeys.SUB_SESSION_COUNT.rawValue, value).apply() }

    var unmatchedDeepLinks: List<String>
        get() {
            // A missing key reads as an empty list.
            val csv = prefs.getString(WTStorageKeys.UNMATCHED_DEEPLINKS.rawValue, null) ?: return emptyList()
            // Splitting, trimming and dropping blanks turns " a , ,b" into [a, b]. An empty
            // string, which is what an empty list is stored as, reads back as an empty list.
            return csv.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        }
        set(value) {
            // Each entry is trimmed before joining, so ["x ", " y"] is stored as "x,y".
            prefs.edit().putString(WTStorageKeys.UNMATCHED_DEEPLINKS.rawValue, value.joinToString(",") { it.trim() }).apply()
        }

    var wiseId: String?
        get() = prefs.getString(WTStorageKeys.WISE_ID.rawValue, null)
        set(value) { prefs.edit().putString(WTStorageKeys.WISE_ID.rawValue, value).apply() }

}
