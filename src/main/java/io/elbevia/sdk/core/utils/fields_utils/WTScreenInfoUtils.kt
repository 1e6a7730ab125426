/*
 * Gathers a snapshot of the display into an immutable ScreenInfo, drawing on the context's
 * resource configuration, display metrics, two system settings and the window manager's display.
 * build reads configuration and metrics first and derives dp sizes and category strings from them.
 * It then calls private helpers for the brightness mode, the screen-off timeout and the refresh
 * rate. Nothing is cached, so each build call re-reads every source.
 */
package io.elbevia.sdk.core.utils.fields_utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import kotlin.math.max

abstract class WTScreenInfoUtils {
    /**
     * dpi is private, so callers cannot read it, but as a primary-constructor property of a data
     * class it still counts in equals, hashCode and toString.
     */
    data class ScreenInfo(
        val widthDp: Float,
        val heightDp: Float,
        val widthPx: Int,
        val heightPx: Int,
        private val dpi: Int,
        val density: String?,
        val screenSizeCategory: String?,
        val screenFormat: String?,
        val uiMode: String,
        val uiStyle: String,
        val fontScaleCategory: Int,
        val softwareDimming: Boolean,
        val screenAlwaysOn: Boolean,
        val refreshRate: Float,
        val orientation: Int
    )

    companion object {
        private fun getMaximumFramesPerSecond(context: Context): Float {
            // Get the display
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // The elvis covers a null default display, returning 60 before any mode or rate is
            // read.
            val display = windowManager.defaultDisplay ?: return 60f // Without a display, 60 Hz is the default

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11 (API 30) and up
                val supportedModes = display.supportedModes
                if (supportedModes.isNotEmpty()) {
                    // Seeding with the first mode means the loop's max always has a real rate to
                    // compare against, for example modes of 60, 90 and 120 yield 120.
                    var maxRefreshRate = supportedModes[0].refreshRate
                    for (mode in supportedModes) { // Find the highest refresh rate among the supported modes
                        maxRefreshRate = max(maxRefreshRate, mode.refreshRate)
                    }
                    return maxRefreshRate
                }
            }

            // Below API 30, or with an empty mode list, this is the display's current rate rather
            // than its highest supported one.
            return display.refreshRate // Without supportedModes, the current value is used
        }

        fun build(context: Context) : ScreenInfo {
            val configuration = context.resources.configuration
            val metrics = context.resources.displayMetrics

            val screenLayout = configuration.screenLayout
            val screenWidthPixels = metrics.widthPixels
            val screenHeightPixels = metrics.heightPixels
            val screenDpi = metrics.densityDpi
            val screenDensity = metrics.density
            // Pixels divided by the density scale give dp as an unrounded float, for example 1080
            // px at density 2.625 gives about 411.4 dp.
            val screenWidthDp = screenWidthPixels / screenDensity
            val screenHeightDp = screenHeightPixels / screenDensity
            val screenDensityString = getScreenDensity(metrics)

            // Screen size
            val screenSizeCategory = when (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
                Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
                Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
                else -> null
            }

            // Screen layout
            val screenFormat = when (screenLayout and Configuration.SCREENLAYOUT_LONG_MASK) {
                Configuration.SCREENLAYOUT_LONG_NO -> "normal"
                Configuration.SCREENLAYOUT_LONG_YES -> "long"
                else -> null
            }

            // UI style (Dark/Light)
            val uiStyle = if ((configuration.uiMode and
                Configuration.UI_MODE_NIGHT_YES) != 0)
                "dark" else "light"


            // Font scale level
            val fontScale = configuration.fontScale.toDouble()
            // Each upper bound is inclusive and the first match wins, so 1.0 gives 3, 1.15 gives
            // 4, 1.2 gives 4 and 2.0 gives 0.
            val fontScaleCategory = when {
                fontScale <= 0.7 -> 1  // Very small (70% or less)
                fontScale <= 0.9 -> 2  // Small
                fontScale <= 1.1 -> 3  // Normal
                fontScale <= 1.2 -> 4  // Slightly large
                fontScale <= 1.4 -> 5  // Large
                fontScale <= 1.6 -> 6  // Very large
                fontScale <= 1.8 -> 7  // Largest
                else -> 0              // Out of range (above 180%)
            }

            // Check automatic brightness (Adaptive Brightness)
            val softwareDimming = isAdaptiveBrightnessEnabled(context)

            // Check whether the screen stays always on (Always On)
            val screenAlwaysOn = isScreenAlwaysOn(context)

            // Get the screen refresh rate
            val refreshRate = getMaximumFramesPerSecond(context)

            // uiMode is the raw configuration bit field as a decimal string, read again from the
            // context rather than from the local configuration. orientation is likewise the raw
            // configuration constant.
            return ScreenInfo(
                widthDp = screenWidthDp,
                heightDp = screenHeightDp,
                widthPx = screenWidthPixels,
                heightPx = screenHeightPixels,
                dpi = screenDpi,
                density = screenDensityString,
                screenSizeCategory = screenSizeCategory,
                screenFormat = screenFormat,
                uiMode = context.resources.configuration.uiMode.toString(),
                uiStyle = uiStyle,
                fontScaleCategory = fontScaleCategory,
                softwareDimming = softwareDimming,
                screenAlwaysOn = screenAlwaysOn,
                refreshRate = refreshRate,
                orientation = configuration.orientation
            )
        }

        /**
         * Maps densityDpi to three buckets with 0 as unknown, so 120 gives "low", 160 gives
         * "medium", 200 stays "medium" and 240 gives "high".
         */
        private fun getScreenDensity(metrics: DisplayMetrics): String? {
            val densityDpi = metrics.densityDpi
            return when {
                densityDpi == 0 -> null
                densityDpi < 140 -> "low"
                densityDpi > 200 -> "high"
                else -> "medium"
            }
        }

        // Checks Adaptive Brightness (automatic brightness)
        private fun isAdaptiveBrightnessEnabled(context: Context): Boolean {
            return try {
                Settings.System.getInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE
                ) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
            } catch (e: Settings.SettingNotFoundException) {
                // A missing setting counts as manual brightness.
                false
            }
        }

        // Checks whether the screen stays always on (Always On Screen)
        private fun isScreenAlwaysOn(context: Context): Boolean {
            // Only a timeout of exactly Int.MAX_VALUE counts as always on, so any finite timeout
            // gives false, as does a missing setting.
            return try {
                Settings.System.getInt(
                    context.contentResolver,
                    Settings.System.SCREEN_OFF_TIMEOUT
                ) == Int.MAX_VALUE
            } catch (e: Settings.SettingNotFoundException) {
                false
            }
        }
    }
}
