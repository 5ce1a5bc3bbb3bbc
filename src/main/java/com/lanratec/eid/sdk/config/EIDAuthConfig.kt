package com.lanratec.eid.sdk.config

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.backend.base.CoreApplication
import com.lanratec.eid.sdk.backend.base.GlobalPreferences
import com.lanratec.eid.sdk.backend.base.IEIDAuthConfig
import com.lanratec.eid.sdk.backend.channels.ChannelManager
import com.lanratec.eid.sdk.backend.protocols.RemoteLogger
import com.lanratec.eid.sdk.backend.security.AssetSecMod
import com.lanratec.eid.sdk.backend.security.AssetSecModError
import com.lanratec.eid.sdk.backend.security.AssetSecModFactory
import java.io.InputStream
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import kotlin.text.Charsets

object EIDAuthConfig : IEIDAuthConfig {

    // Application resources, taken from the context on first initialization
    @JvmStatic
    lateinit var resources: Resources
        private set

    /**
     * The JVM names keep this property's accessors from clashing with getChannelManager and
     * setChannelManager declared below. The same applies to the other renamed accessors.
     */
    @JvmStatic
    @get:JvmName("channelManager")
    @set:JvmName("channelManager")
    lateinit var channelManager: ChannelManager
        private set

    @JvmStatic
    @get:JvmName("assetManager")
    @set:JvmName("assetManager")
    lateinit var assetManager: AssetManager
        private set

    private lateinit var remoteLogger: RemoteLogger

    private lateinit var globalPreferences: GlobalPreferences

    @JvmStatic
    @get:JvmName("assetSecMod")
    lateinit var assetSecMod: AssetSecMod
        private set

    // Handler bound to the looper of the thread that loads this object
    @JvmStatic
    val handler = Handler()

    /** The lowest firmware version of an identity provider that biometrics accept. */
    private var minimumFmVersion = 0.0

    @JvmStatic
    val scale = 2.2

    @JvmStatic
    val secondaryScale = 2.2

    /**
     * Created when the object loads and named after the simple class name, so the first background
     * job needs no setup.
     */
    private var executor = CoreApplication.newSerialExecutor(EIDAuthConfig::class.java.simpleName)

    /**
     * Reads the configuration from the stream and initializes the backend with it
     * @param context context used for resources, backend and asset security module
     * @param configStream stream with the configuration, closed afterwards
     * @param backendParameter value handed on to the backend initialization
     */
    fun initialize(context: Context, configStream: InputStream, backendParameter: String)
    {
        // Only the first context's resources are kept, so later calls with another context do not
        // replace them.
        if (!::resources.isInitialized)
            resources = context.resources

        val configText = configStream.use { String(it.readBytes(), Charsets.UTF_8) }

        CoreApplication.initBackend(context, this, configText, backendParameter)
        minimumFmVersion = JSONObject(configText).optDouble("minimum_fm_version", 0.0)

        // If the factory throws AssetSecModError, initialization fails with the property unset, so
        // the next initialize call tries again.
        if (!::assetSecMod.isInitialized) {
            try {
                assetSecMod = AssetSecModFactory.create(context)
            } catch (e: AssetSecModError) {
                // Without an asset security module there is no integrity control
                throw IllegalStateException("No asset security module", e)
            }
        }
    }

    /**
     * The value that a pair of keys names (their sum): 4 the minimum firmware version of the
     * configuration, 5 and 24 the asset manager, 9 and 10 the channel manager.
     */
    @JvmStatic
    fun dispatch(args: Array<out Any?>, key1: Int, key2: Int, seed: Int): Any = when (key1 + key2) {
        4 -> minimumFmVersion
        5, 24 -> assetManager
        9, 10 -> channelManager
        else -> throw IllegalArgumentException("No configuration value ${key1 + key2}")
    }

    /** [dispatch] under the name its callers give it. */
    @JvmStatic
    fun getLayoutId(args: Array<out Any?>, key1: Int, key2: Int, seed: Int): Any = dispatch(args, key1, key2, seed)

    /** The configuration's handler, background executor, asset manager or channel manager. */
    inline fun <reified T> get(): T = when (T::class) {
        Handler::class -> handler
        ExecutorService::class -> backgroundExecutor
        AssetManager::class -> assetManager
        else -> channelManager
    } as T

    /**
     * Set channel to provide data services; only the first one is kept
     * @param manager channel manager to use
     */
    override fun setChannelManager(manager: ChannelManager) {
        // First caller wins, so later calls are ignored rather than replacing the channel in use.
        if (!::channelManager.isInitialized)
            channelManager = manager
    }

    /**
     * Get channel to provide data services
     * @return channel manager currently used
     */
    override fun getChannelManager(): ChannelManager {
        // Throws UninitializedPropertyAccessException if no channel manager has been set yet. The
        // other getters behave the same way.
        return channelManager
    }

    /**
     * Set asset manager to provide data services; only the first one is kept
     * @param manager the new asset manager
     */
    override fun setAssetManager(manager: AssetManager) {
        if (!::assetManager.isInitialized)
            assetManager = manager
    }

    /**
     * Get the asset manager to provide data services
     * @return asset manager currently used
     */
    override fun getAssetManager(): AssetManager {
        return assetManager
    }

    /**
     * Set logs subscriber; only the first one is kept
     * @param logger logs subscriber to use
     */
    override fun setRemoteLogger(logger: RemoteLogger) {
        if (!::remoteLogger.isInitialized)
            remoteLogger = logger
    }

    /**
     * Get currently logs subscriber
     * @return logs subscriber
     */
    override fun getRemoteLogger(): RemoteLogger {
        return remoteLogger
    }

    /**
     * Set global preferences; only the first ones are kept
     * @param preferences global preferences to use
     */
    override fun setGlobalPreferences(preferences: GlobalPreferences) {
        if (!::globalPreferences.isInitialized)
            globalPreferences = preferences
    }

    /**
     * Get global preferences
     * @return global preferences currently used
     */
    override fun getGlobalPreferences(): GlobalPreferences {
        return globalPreferences
    }

    /**
     * Get asset security module
     * @return asset security module currently used
     */
    override fun getAssetSecMod(): AssetSecMod {
        return assetSecMod
    }

    /**
     * Get the log tag for local logs
     */
    override fun getLogTag(): String {
        return "Config"
    }

    /**
     * Get the executor for background jobs, replaced by a new one when two threads are active
     */
    override fun getBackgroundExecutor(): ExecutorService {

        // Only when exactly two tasks run is the executor swapped. shutdown lets already submitted
        // tasks finish on the old executor, and new work goes to a fresh serial executor.
        if (executor.activeCount == 2) {
            executor.shutdown()
            executor = CoreApplication.newSerialExecutor(EIDAuthConfig::class.java.simpleName)
        }

        return executor
    }
}
