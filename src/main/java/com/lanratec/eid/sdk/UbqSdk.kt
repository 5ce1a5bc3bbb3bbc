package com.lanratec.eid.sdk

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.config.ConfigLoader
import com.lanratec.eid.sdk.config.Settings
import com.lanratec.eid.sdk.exceptions.AssetKeyMaterialInvalidException
import com.lanratec.eid.sdk.exceptions.ConfigurationException
import com.lanratec.eid.sdk.exceptions.InternalStorageException
import com.lanratec.eid.sdk.exceptions.NetworkException
import com.lanratec.eid.sdk.exceptions.NotInitializedException
import com.lanratec.eid.sdk.utils.TimberLogImplementation
import com.lanratec.eid.sdk.utils.Utilities
import com.lanratec.eid.sdk.utils.getHash
import org.json.JSONException
import timber.log.Timber
import java.io.InputStream

public object UbqSdk {

    private lateinit var application: Application
    private var connectivityManager: ConnectivityManager? = null

    public val settings: Settings = Settings

    public var assets: List<UbqAsset> = emptyList()
        private set

    private var initialized = false

    public fun initialize(application: Application, configFile: InputStream) {
        this.application = application
        // SDK identifier and version, followed by a hash of the configuration file
        val keyMaterial = "com.lanratec.eid:2025.0305.1:${configFile.readBytes().getHash().invoke()}"
        // The stream was read to the end for hashing, so it must be rewound before ConfigLoader
        // reads it. Streams without mark/reset support throw IOException here, outside the try.
        configFile.reset()
        try {
            ConfigLoader.load(
                this.application.applicationContext,
                configFile,
                keyMaterial,
            )
            connectivityManager =
                this.application.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        } catch (e: JSONException) {
            throw ConfigurationException("File has incorrect structure")
        } catch (e: RuntimeException) {
            Timber.e("Error: %s", e.message)
            throw InternalStorageException()
        } catch (e: Exception) {
            throw ConfigurationException()
        }
        // This is set before asset verification, so checkConfig passes even when the assets check
        // below throws.
        initialized = true
        // Assets whose key material no longer verifies
        val invalidAssets = this.assets
            .filterNot { asset -> asset.verifyKeyMaterial() }
        if (invalidAssets.isNotEmpty()) {
            // All failing assets are reported together rather than stopping at the first.
            throw AssetKeyMaterialInvalidException(invalidAssets)
        }
        Timber.i("Correctly built UbqSdk.")
    }

    public fun enableLogging(logLevel: Int) {
        // Only the first planted tree counts, so a later call with another log level has no
        // effect.
        val timberInitialized = Timber.treeCount > 0
        if (timberInitialized) {
            Timber.d("Timber already initialized")
            return
        }
        Timber.plant(TimberLogImplementation(logLevel))
    }

    public fun checkConfig(performNetworkCheck: Boolean) {
        if (!initialized) {
            throw NotInitializedException()
        }
        if (performNetworkCheck) {
            if (!Utilities.networkIsAvailable(connectivityManager)) {
                throw NetworkException()
            }
        }
    }
}
