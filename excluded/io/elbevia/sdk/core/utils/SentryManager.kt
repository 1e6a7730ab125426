/*
 * Builds a Sentry client from options chosen by the stored initial config, publishes it through
 * the companion `sentry` field, hooks uncaught-exception capture and adds SentryLoggerOutput to
 * WTLogger. Call init before close or any read of `sentry`, since that field is lateinit.
 */
package io.elbevia.sdk.core.utils

import android.content.Context

import io.sentry.Scope
import io.sentry.Scopes
import io.sentry.SentryClient
import io.sentry.SentryOptions
import io.sentry.UncaughtExceptionHandlerIntegration
import io.elbevia.sdk.core.core.WTSDKEnvironment
import io.elbevia.sdk.core.storage.WTStorageManager
import io.elbevia.sdk.core.utils.configs.SecureConfig

class SentryManager(private val context: Context) {
	private val storage = WTStorageManager.getInstance(context)

	companion object {
		lateinit var sentry: Scopes
	}

	fun init() {
		val options = SentryOptions().apply {
			isEnabled = true
			// A missing config or any environment other than PRODUCTION selects the dev DSN.
			dsn = when (storage.getInitialConfig()?.sdkEnvironment) {
				WTSDKEnvironment.PRODUCTION -> SecureConfig.SENTRY_DSN
				else -> SecureConfig.SENTRY_DSN_DEV
			}
			isSendDefaultPii = true
			environment = storage.getInitialConfig()?.sdkEnvironment?.name
			isEnableUncaughtExceptionHandler = true
			release = WTResources.SDK_VERSION 
			setTag("sdk-version", WTResources.SDK_VERSION)
			setTag("sdk-framework", WTResources.SDK_FRAMEWORK)
		}

		// All three scopes share one options object, but only the global scope gets the client
		// bound below.
		val globalScope = Scope(options)
		val isolationScope = Scope(options) 
		val currentScope = Scope(options)

		val client = SentryClient(options)
		globalScope.bindClient(client)

		sentry = Scopes(
			currentScope,
			isolationScope,
			globalScope,
			"MySentry.init"
		)

		// Capture uncaught exceptions
		val exceptionHandlerIntegration = UncaughtExceptionHandlerIntegration()
		options.addIntegration(exceptionHandlerIntegration)
		// Registration uses the freshly assigned `sentry`, so that assignment has to come before
		// this step.
		exceptionHandlerIntegration.register(sentry, options)
		
		// Register Output
		WTLogger.getInstance().addOutput(SentryLoggerOutput)
	}

	fun close() {
		if (sentry.isEnabled) {
			sentry.close()
		}
	}
}
