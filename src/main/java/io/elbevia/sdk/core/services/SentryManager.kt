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
        val env: WTSDKEnvironment = storage.getSdkEnvironment();

        val options = SentryOptions();
        options.isEnabled = enabled

        val dsn =
            if (env === WTSDKEnvironment.PRODUCTION) SecureConfig.SENTRY_DSN else SecureConfig.SENTRY_DSN_DEV;

        options.dsn = dsn;
        options.isSendDefaultPii = true
        options.environment = env.name;
        options.isEnableUncaughtExceptionHandler = true;

        options.release = storage.getSdkVersion()

        options.setTag("sdk-version", storage.getSdkVersion())
        options.setTag("sdk-framework", storage.getSdkFramework())

        // holder1 is passed third to Scopes and is the only scope bound to a client. This Scopes
        // is private to this manager, so the static Sentry API is not initialized here.
        val holder1 = Scope(options);
        val scope1 = Scope(options);
        val scope = Scope(options);
        holder1.bindClient(SentryClient(options));

        sentry = Scopes(scope, scope1, holder1, "MySentry.init");
        val integration = UncaughtExceptionHandlerIntegration();
        options.addIntegration(integration);
        // Registering against this Scopes sends uncaught exceptions through the client bound
        // above.
        integration.register(sentry, options);

        // Added after sentry is assigned, so logger output that reaches Sentry finds it
        // initialized.
        WTLogger.getInstance().addOutput(SentryLoggerOutput);
    }


}
