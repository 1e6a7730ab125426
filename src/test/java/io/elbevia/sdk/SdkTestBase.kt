package io.elbevia.sdk

import android.app.Application
import android.os.Looper
import io.elbevia.backend.BackendServer
import io.elbevia.sdk.core.ElbeVia
import io.elbevia.sdk.core.models.WTInitialConfig
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the SDK inside the Robolectric app against the backend stand-in. The SDK keeps its parts in
 * singletons, so each test starts them anew.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    protected lateinit var server: BackendServer
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        resetWorkManager()
        // The host's part: Android creates the manifest's providers when the app starts, which
        // starts WorkManager and the process lifecycle; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        server = BackendServer().start()
        server.addApp(TOKEN, SECRET)
        System.setProperty("elbevia.baseUrl", server.baseUrl())
        System.setProperty("elbevia.sentryDsn", server.sentryDsn())
    }

    /** Forgets WorkManager and androidx.startup, as in a process whose providers have not run. */
    protected fun resetWorkManager() {
        listOf(
            WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            AppInitializer::class.java to "sInstance"
        ).forEach {
            it.first.getDeclaredField(it.second).apply {
                isAccessible = true
                set(null, null)
            }
        }
    }

    @After
    fun stopAll() {
        if (ElbeVia.isInitialized) ElbeVia.destroy()
        server.stop()
        resetSingletons()
    }

    protected fun config(startTracking: Boolean = false) =
        WTInitialConfig(TOKEN, SECRET, startTrackerAutomatically = startTracking)

    protected fun initialize(initialConfig: WTInitialConfig = config()) {
        ElbeVia.initialize(app, initialConfig)
        await { ElbeVia.isInitialized }
    }

    /** Waits for [condition], running the main looper meanwhile. */
    protected fun await(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    protected fun received(endpoint: String, count: Int = 1) =
        server.awaitReceived(endpoint, count, 30_000).also {
            assertTrue("$endpoint: ${it.size} of $count", it.size >= count)
        }

    companion object {
        const val TOKEN = "app-token"
        const val SECRET = "client-secret"

        private val singletons = listOf(
            "core.ElbeVia", "core.WTConfigure", "core.WTTracker", "core.network.WTApiClient",
            "core.network.WTNetworkManager", "core.storage.WTStorageManager",
            "core.services.WTLifecycleObserver", "core.network.caching.RequestQueueManager",
            "core.services.HeartbeatManager", "core.core.fields_builder.WTAppInfoBuilder"
        )

        fun resetSingletons() {
            // Lets a destroy unregister its lifecycle observer, and the process lifecycle see the
            // app leave the foreground.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            singletons.forEach { name ->
                Class.forName("io.elbevia.sdk.$name").getDeclaredField("instance").apply {
                    isAccessible = true
                    set(null, null)
                }
            }
            Class.forName("io.elbevia.sdk.core.resources.WTLogger").getDeclaredField("shared").apply {
                isAccessible = true
                set(null, null)
            }
            listOf("utils.adid.WTGpsAdIdService", "utils.adid.WTOAIdService", "utils.referrer.WTReferrerService")
                .forEach { name ->
                    Class.forName("io.elbevia.sdk.core.$name").getDeclaredField("isInitialized").apply {
                        isAccessible = true
                        setBoolean(null, false)
                    }
                }
        }
    }
}
