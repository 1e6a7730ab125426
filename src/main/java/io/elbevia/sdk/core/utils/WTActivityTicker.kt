package io.elbevia.sdk.core.utils

import android.content.Context

import io.elbevia.sdk.core.storage.WTStorageManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A class that periodically increments the active duration at a specified interval.
 *
 * This class uses coroutines to manage timing and increments the `activeDuration`
 * in `WTStorageManager` while the ticker is not paused.
 *
 * @property context The application context, used for retrieving instances of other services.
 * @property tickerDelay The delay, in milliseconds, between each increment of activeDuration.
 * @property storage An instance of `WTStorageManager` for managing local storage.
 */
class WTActivityTicker private constructor(
	context: Context
) {
	companion object {
		/** Singleton instance of WTActivityTicker */
		@Volatile
		private var instance: WTActivityTicker? = null

		/**
		 * Gets the singleton instance of WTActivityTicker with a specific context.
		 *
		 * @param context The application context.
		 * @return The singleton instance of WTActivityTicker.
		 */
		fun getInstance(context: Context): WTActivityTicker =
			instance ?: synchronized(this) {
				// Only the application context is kept, so the singleton never holds an Activity.
				instance ?: WTActivityTicker(context.applicationContext).also { instance = it }
			}
	}

	/** The delay between ticks, in milliseconds */
	private val tickerDelay: Long = 1000L

	/** The local storage manager instance */
	private val storage: WTStorageManager = WTStorageManager.getInstance(context.applicationContext)

	/** Job for managing the ticker coroutine */
	private var tickerJob: Job? = null

	/** Indicates whether the ticker is paused */
	private var isPaused: Boolean = false

	/**
	 * Starts the ticker to increment `activeDuration` at regular intervals.
	 *
	 * This function creates a coroutine that keeps running until `stop()` is called.
	 * If the ticker is paused, it will skip incrementing the duration.
	 */
	fun start() {
		// A second start() while running is ignored; only one loop ever counts time.
		if (tickerJob != null) return

		// The first increment happens one full delay after start, so stopping within the first
		// second adds nothing.
		tickerJob = SafeScope.launch {
			while (isActive) {
				delay(tickerDelay)
				if (!isPaused) {
					// Holds the wall-clock time, in milliseconds, of the last counted tick.
					storage.lastActiveTime = System.currentTimeMillis()
					// update Active duration
					storage.activeDuration += tickerDelay
				}
			}
		}
	}

	/**
	 * Stops the ticker and cancels the coroutine job.
	 *
	 * This should be called when the ticker is no longer needed to avoid unnecessary coroutine management.
	 */
	fun stop() {
		// After stop(), start() launches a fresh loop because the job reference is cleared.
		tickerJob?.cancel()
		tickerJob = null
	}

	/**
	 * Pauses the ticker, stopping the increment of `activeDuration` until it is resumed.
	 */
	fun pause() {
		// The loop keeps waking every second while paused; it only skips updating the stored
		// values.
		isPaused = true
	}

	/**
	 * Resumes the ticker, allowing `activeDuration` to increment again.
	 */
	fun resume() {
		isPaused = false
	}
}
