package io.elbevia.sdk.core.services

import android.content.Context

import io.sentry.Scope
import io.sentry.Scopes
import io.sentry.SentryClient
import io.sentry.SentryOptions
import io.sentry.UncaughtExceptionHandlerIntegration
import io.elbevia.sdk.core.core.WTSDKEnvironment
import io.elbevia.sdk.core.core.configs.SecureConfig
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.storage.WTStorageManager

class SentryManager(private val context: Context) {

    private val storage = WTStorageManager.getInstance(context);

    companion object {
        private var enabled = true
        /**
         * Calling close() before init() throws UninitializedPropertyAccessException.
         */
        lateinit var sentry: Scopes
    }

    fun close() {
        if (sentry.isEnabled) {
            sentry.close();
        }
    }

    fun init() {
        val env: WTSDKEnvironment = storage.sdkEnvironment;

        val options = SentryOptions();
        options.isEnabled = enabled

        // The system property elbevia.sentryDsn, when set, takes the place of the environment's DSN.
        val dsn = System.getProperty("elbevia.sentryDsn")
            ?: if (env === WTSDKEnvironment.PRODUCTION) SecureConfig.INSTANCE.getSENTRY_DSN() else SecureConfig.INSTANCE.getSENTRY_DSN_DEV();

        options.dsn = dsn;
        options.isSendDefaultPii = true
        options.environment = env.name;
        options.isEnableUncaughtExceptionHandler = true;

        options.release = storage.sdkVersion

        options.setTag("sdk-version", storage.sdkVersion)
        options.setTag("sdk-framework", storage.sdkFramework)

        // The global scope is the only one bound to a client. This Scopes is private to this
        // manager, so the static Sentry API is not initialized here.
        val globalScope = Scope(options);
        val isolationScope = Scope(options);
        val scope = Scope(options);
        globalScope.bindClient(SentryClient(options));

        sentry = Scopes(scope, isolationScope, globalScope, "MySentry.init");
        val integration = UncaughtExceptionHandlerIntegration();
        options.addIntegration(integration);
        // Registering against this Scopes sends uncaught exceptions through the client bound
        // above.
        integration.register(sentry, options);

        // Added after sentry is assigned, so logger output that reaches Sentry finds it
        // initialized.
        WTLogger.getInstance().addOutput(SentryLoggerOutput.INSTANCE);
    }


}
