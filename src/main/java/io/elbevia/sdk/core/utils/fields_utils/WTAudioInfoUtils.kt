/*
 * Takes a snapshot of the music stream's volume as a whole percentage and the device's reported
 * output sample rate, using an AudioManager obtained on each call.
 */
package io.elbevia.sdk.core.utils.fields_utils

import android.content.Context
import android.media.AudioManager

abstract class WTAudioInfoUtils {
    data class AudioInfo(val volume: Int, val sampleRate: Int?)

    companion object {
        fun build(context: Context): AudioInfo {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Integer division truncates, so a current volume of 7 out of a max of 15 gives 700 /
            // 15 = 46.
            val volume = (currentVolume * 100) / maxVolume


            val sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            // The property arrives as text, or null when unreported; parsing through Double then
            // truncating turns "48000" into 48000, and missing or unparseable text gives null.
            val sampleRate = sampleRateStr?.toDoubleOrNull()?.toInt()

            return AudioInfo(
                volume = volume,
                sampleRate = sampleRate
            )
        }

    }


}
