/*
 * Writes a double under the given key into the plugin context's preferences DataStore, suspending
 * until the edit completes.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

internal suspend fun SharedPreferencesPlugin.storeDouble(key: String, value: Double) {
  val doubleKey = doublePreferencesKey(key)
  context.sharedPreferencesDataStore.edit { it[doubleKey] = value }
}
