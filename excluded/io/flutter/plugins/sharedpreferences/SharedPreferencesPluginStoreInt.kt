/*
 * Writes a Long under a long-typed preferences key in the plugin context's DataStore, suspending
 * until the edit completes.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

internal suspend fun SharedPreferencesPlugin.storeInt(key: String, value: Long) {
  val intKey = longPreferencesKey(key)
  context.sharedPreferencesDataStore.edit { it[intKey] = value }
}
