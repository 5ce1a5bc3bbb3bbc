package com.lanratec.eid.sdk

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.backend.assets.IdentityProvider
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.backend.assets.toAssetInfo
import com.lanratec.eid.sdk.backend.channels.ChannelManager
import com.lanratec.eid.sdk.config.EIDAuthConfig
import com.lanratec.eid.sdk.config.SdkConfig
import com.lanratec.eid.sdk.config.Settings
import com.lanratec.eid.sdk.enums.EntryCodes
import com.lanratec.eid.sdk.exceptions.AssetKeyMaterialInvalidException
import com.lanratec.eid.sdk.exceptions.BiometricsNotEnabledException
import com.lanratec.eid.sdk.exceptions.BiometricsNotSupportedException
import com.lanratec.eid.sdk.exceptions.ConfigurationException
import com.lanratec.eid.sdk.exceptions.InternalStorageException
import com.lanratec.eid.sdk.exceptions.NetworkException
import com.lanratec.eid.sdk.exceptions.NotInitializedException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.AddBiometricsUiInterface
import com.lanratec.eid.sdk.interfaces.ChangePinUiInterface
import com.lanratec.eid.sdk.interfaces.ResetPinUiInterface
import com.lanratec.eid.sdk.interfaces.SubscribeUiInterface
import com.lanratec.eid.sdk.interfaces.TransactionUiInterface
import com.lanratec.eid.sdk.managers.CryptoManager
import com.lanratec.eid.sdk.requests.UbqAddBiometrics
import com.lanratec.eid.sdk.requests.UbqChangePin
import com.lanratec.eid.sdk.requests.UbqResetPin
import com.lanratec.eid.sdk.requests.UbqSubscribe
import com.lanratec.eid.sdk.requests.UbqTransaction
import com.lanratec.eid.sdk.requests.flowless.UbqAssetRemove
import com.lanratec.eid.sdk.requests.flowless.UbqAssetRevoke
import com.lanratec.eid.sdk.requests.flowless.UbqIdentify
import com.lanratec.eid.sdk.requests.flowless.UbqIdentifyProvider
import com.lanratec.eid.sdk.requests.flowless.UbqRequest
import com.lanratec.eid.sdk.utils.BackendLogger
import com.lanratec.eid.sdk.utils.TimberLogImplementation
import com.lanratec.eid.sdk.utils.Utilities
import com.lanratec.eid.sdk.utils.getHash
import org.json.JSONException
import timber.log.Timber
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Locale
import java.util.UUID

/** The subscription once it started, as the app receives it. */
typealias SubscribeStarted = UbqSubscribe

/** The PIN reset once it started, as the app receives it. */
typealias ResetPinStarted = UbqResetPin

/**
 * The main SDK class
 *
 * This class implements the key functionality required to interact with the backend services.
 * It works as a singleton: every entry point packs this, then its parameters in declaration order,
 * into an Any? array, and dispatch gets them by position, so any reordered, added or removed
 * parameter must be matched in the array.
 */
public object UbqSdk {

    /**
     * Read by every flow, so it must be assigned (by initialize) before any runs; otherwise
     * Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var application: Application
    private var connectivityManager: ConnectivityManager? = null

    public val settings: Settings = Settings

    /** The stored assets, from getAssetInfos. */
    public val assets: List<UbqAsset>
        get() = getStoredAssets()

    private var initialized = false

    private var mapperBound: Boolean = false

    /**
     * Allows one add-biometrics flow at a time. The flow's own completion paths set it back to
     * false; it is not reset on entry.
     */
    private var isRunning = false

    /**
     * Captured once when the object is created; later changes to the system default are not
     * picked up.
     */
    private var locale = Locale.getDefault().language
    private var automaticSync: Boolean? = null
    private var deferrable: Deferrable = Deferrable.getInstance()

    public fun initialize(application: Application, configFile: InputStream) {
        this.application = application
        // The configuration is read once, for its hash and for the configuration itself
        val config = configFile.readBytes()
        // SDK identifier and version, followed by a hash of the configuration file
        val keyMaterial = "com.lanratec.eid:2025.0305.1:${config.getHash().invoke()}"
        try {
            EIDAuthConfig.initialize(
                this.application.applicationContext,
                ByteArrayInputStream(config),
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

    public fun checkConfig(performNetworkCheck: Boolean = false) {
        if (!initialized) {
            throw NotInitializedException()
        }
        if (performNetworkCheck) {
            if (!Utilities.networkIsAvailable(connectivityManager)) {
                throw NetworkException()
            }
        }
    }

    /**
     * The two key arguments are Int products, so they wrap on 32-bit overflow. Changing either
     * factor changes the key passed to dispatch.
     */
    internal fun identify(
        asset: UbqAsset,
        nonce: String,
        onSuccess: () -> Unit,
        onFailure: (UbqSdkException) -> Unit
    ) {
        // Forwards the call and its arguments to the shared dispatcher.
        dispatch(
            arrayOf<Any?>(
                this,
                asset,
                nonce,
                onSuccess,
                onFailure
            ),
            -1960793605 * -1823726845,
            1960793605 * -1896599395,
            System.identityHashCode(this)
        )
    }

    private fun identifyInternal(
        asset: UbqAsset,
        nonce: String,
        onSuccess: () -> Unit,
        onFailure: (UbqSdkException) -> Unit
    ) {
        // Passes dispatch the same array layout and the same two keys as identify.
        dispatch(
            arrayOf<Any?>(
                this,
                asset,
                nonce,
                onSuccess,
                onFailure
            ),
            -1960793605 * -1823726845,
            1960793605 * -1896599395,
            System.identityHashCode(this)
        )
    }

    /**
     * Defaulted nulls and false still take their slots, so the array always has seven elements,
     * whichever arguments the caller supplies.
     */
    fun subscribe(
        nonce: String,
        puk: String? = null,
        subscribeUiInterface: SubscribeUiInterface? = null,
        stopBeforeUnlock: Boolean = false,
        onStarted: (UbqSubscribe) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        // Forwards the call and its arguments to the shared dispatcher.
        dispatch(
            arrayOf<Any?>(
                this,
                nonce,
                puk,
                subscribeUiInterface,
                stopBeforeUnlock,
                onStarted,
                onStartFailure
            ),
            146216467 * 597190332,
            -146216467 * -1988251083,
            System.identityHashCode(this)
        )
    }

    private fun subscribeInternal(
        nonce: String,
        puk: String?,
        subscribeUiInterface: SubscribeUiInterface?,
        stopBeforeUnlock: Boolean,
        onStarted: (UbqSubscribe) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        dispatch(
            arrayOf<Any?>(
                this,
                nonce,
                puk,
                subscribeUiInterface,
                stopBeforeUnlock,
                onStarted,
                onStartFailure
            ),
            146216467 * 597190332,
            -146216467 * -1988251083,
            System.identityHashCode(this)
        )
    }

    /**
     * transactionId and otp stay in slots 2 and 3 even when null, because the Any? array keeps
     * null entries in place.
     */
    internal fun transaction(
        ubqAsset: UbqAsset,
        transactionId: UUID? = null,
        otp: String? = null,
        transactionUiInterface: TransactionUiInterface? = null,
        onStarted: (UbqTransaction) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        // Forwards the call and its arguments to the shared dispatcher.
        dispatch(
            arrayOf<Any?>(
                this,
                ubqAsset,
                transactionId,
                otp,
                transactionUiInterface,
                onStarted,
                onStartFailure
            ),
            -437047075 * -492047760,
            437047075 * -1666266373,
            System.identityHashCode(this)
        )
    }

    private fun transactionInternal(
        ubqAsset: UbqAsset,
        transactionId: UUID?,
        otp: String?,
        transactionUiInterface: TransactionUiInterface?,
        onStarted: (UbqTransaction) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        // System.identityHashCode ignores any overridden hashCode, and two distinct instances can
        // share the same value.
        dispatch(
            arrayOf<Any?>(
                this,
                ubqAsset,
                transactionId,
                otp,
                transactionUiInterface,
                onStarted,
                onStartFailure
            ),
            -437047075 * -492047760,
            437047075 * -1666266373,
            System.identityHashCode(this)
        )
    }

    internal fun changePin(
        asset: UbqAsset,
        changePinUiInterface: ChangePinUiInterface? = null,
        onStarted: (UbqChangePin) -> Unit,
        onFailure: (UbqSdkException) -> Unit,
    ) {
        startChangePin(asset, changePinUiInterface, onStarted, onFailure)
    }

    /**
     * The array holds the receiver first, then the parameters in declaration order; reordering
     * either changes what the dispatcher finds in each slot.
     */
    private fun startChangePin(
        asset: UbqAsset,
        changePinUiInterface: ChangePinUiInterface?,
        onStarted: (UbqChangePin) -> Unit,
        onFailure: (UbqSdkException) -> Unit,
    ) {
        // Hands the arguments to the SDK's operation dispatcher, keyed by the two operation codes.
        dispatch(
            arrayOf(this, asset, changePinUiInterface, onStarted, onFailure),
            1682652035 * 293334101,
            -1682652035 * -386613720,
            System.identityHashCode(this)
        )
    }

    /**
     * Only the asset, the PUK and the callbacks are required; transactionId and the UI interface
     * default to null.
     */
    internal fun resetPin(
        ubqAsset: UbqAsset,
        puk: String,
        transactionId: UUID? = null,
        resetPinUiInterface: ResetPinUiInterface? = null,
        onStarted: (UbqResetPin) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit,
    ) {
        startResetPin(ubqAsset, puk, transactionId, resetPinUiInterface, onStarted, onStartFailure)
    }

    /**
     * Uses the same layout as the change-PIN call, so an omitted transactionId or UI interface
     * still takes its slot as null.
     */
    private fun startResetPin(
        asset: UbqAsset,
        puk: String,
        transactionId: UUID?,
        resetPinUiInterface: ResetPinUiInterface?,
        onStarted: (UbqResetPin) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit,
    ) {
        // Hands the arguments to the SDK's operation dispatcher, keyed by the two operation codes.
        dispatch(
            arrayOf(this, asset, puk, transactionId, resetPinUiInterface, onStarted, onStartFailure),
            -1467861117 * 1772802581,
            1467861117 * -1477806317,
            System.identityHashCode(this)
        )
    }

    internal fun addBiometrics(
        context: AppCompatActivity,
        ubqAsset: UbqAsset,
        addBiometricsUiInterface: AddBiometricsUiInterface? = null,
        verifyBiometrics: Boolean = true,
        onStarted: (UbqAddBiometrics) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {

        // The same AppCompatActivity serves as the launch context and as the result-receiving
        // activity, with no fragment.
        dispatch(
            arrayOf<Any?>(this, context, ubqAsset, addBiometricsUiInterface, verifyBiometrics, null, context, onStarted, onStartFailure),
            1000003 * 7,
            -2 * 3500009,
            System.identityHashCode(this)
        )
    }


    /**
     * As above, from a Fragment, which also receives the result; its context launches.
     */
    internal fun addBiometrics(
        context: Fragment,
        ubqAsset: UbqAsset,
        addBiometricsUiInterface: AddBiometricsUiInterface? = null,
        verifyBiometrics: Boolean = true,
        onStarted: (UbqAddBiometrics) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        dispatch(
            arrayOf<Any?>(this, context.requireContext(), ubqAsset, addBiometricsUiInterface, verifyBiometrics, context, null, onStarted, onStartFailure),
            1000003 * 7,
            -2 * 3500009,
            System.identityHashCode(this)
        )
    }

    /*
      Removes biometrics from the given [UbqAsset] and saves the updated asset.
  */
    internal fun removeBiometrics(ubqAsset: UbqAsset) {
        checkConfig(false)

        // The key is deleted first, then the disabled flag is written to the in-memory asset and
        // saved. A later failure therefore leaves the key gone.
        CryptoManager.deleteKey(ubqAsset.asset.biometricsKeyAlias)

        ubqAsset.asset.isBiometricsEnabled = false
        SdkConfig.assetManager.updateAsset(ubqAsset.asset)
        SdkConfig.assetManager.save(application.applicationContext)
    }

    /*
        Returns an [IdentityProvider] for the given nonce on [onSuccess]. <br>
        It returns an [UbqSdkException] on [onFailure] if something goes wrong.
    */
    fun getIdentityProvider(
        nonce: String,
        onSuccess: (IdentityProvider) -> Unit,
        onFailure: (UbqSdkException) -> Unit
    ) {
        requestIdentityProvider(nonce, onSuccess = onSuccess, onFailure = onFailure)
    }

    private fun requestIdentityProvider(
        nonce: String,
        onSuccess: (IdentityProvider) -> Unit,
        onFailure: (UbqSdkException) -> Unit
    ) {
        try {
            // Inside the try, so a configuration failure also reaches onFailure, as
            // NOT_NETWORK_AVAILABLE.
            checkConfig(false)
            // The server names the provider of the code; the app learns it through the callbacks
            val request = UbqIdentifyProvider(onSuccess, onFailure)
            request.application = application
            request.setNonce(nonce)
            request.execute()
        } catch (e: Exception) {
            // Every exception here is reported as NOT_NETWORK_AVAILABLE, whatever its cause.
            onFailure(
                UbqSdkException(
                    errorType = ErrorType.NOT_NETWORK_AVAILABLE,
                    cause = UbqException(
                        UbqExceptionMessage(
                            message = "Error getting nonce from " + "the backend",
                            type = ErrorType.NOT_NETWORK_AVAILABLE
                        ), cause = UbqException(exception = e)
                    )
                )
            )
        }
    }

    /**
     * Clears channels, then stored assets, without a config check; the application must already be
     * set.
     */
    fun reset() {
        SdkConfig.channelManager.clear(application.applicationContext)
        SdkConfig.assetManager.clear(application.applicationContext)
    }


    @Suppress("UNCHECKED_CAST")
    private fun getStoredAssets(): List<UbqAsset> {
        return dispatch(arrayOf<Any?>(this), 1000003 * 7, -3 * 2333339, System.identityHashCode(this)) as List<UbqAsset>
    }

    /**
     * Request a revoke for the given asset
     */
    @Throws(UbqSdkException::class)
    internal fun revokeAsset(
        asset: UbqAsset,
        onRevokeFinished: (() -> Unit)?,
        onRevokeFailure: (UbqSdkException) -> Unit
    ) {
        // Errors here go to the failure callback instead of being thrown, and the request is not
        // executed.
        try {
            checkConfig()
        } catch (e: UbqSdkException) {
            onRevokeFailure.invoke(e)
            return
        }

        val request: UbqRequest = UbqAssetRevoke(onRevokeFinished, onRevokeFailure)
        request.application = application
        try {
            request.setAsset(asset)
        } catch (e: UbqSdkException) {
            onRevokeFailure.invoke(e)
            return
        }
        request.execute()
    }

    private fun startTransaction(
        asset: UbqAsset,
        transactionId: UUID?,
        preKnownOTP: String?,
        uiInterface: TransactionUiInterface?,
        onStarted: ((Any?) -> Unit)?,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        try {
            checkConfig()
        } catch (e: UbqSdkException) {
            onStartFailure.invoke(e)
            return
        }

        val transaction = UbqTransaction()
        with(transaction) {

            // Clearing comes first so the callbacks and values set below are not wiped.
            clearData()
            setOnStarted(onStarted)
            setOnStartFailure(onStartFailure)
            this.application = UbqSdk.application
            try {
                setAsset(asset)
            } catch (e: UbqSdkException) {
                onStartFailure.invoke(e)
                return
            }

            // A null id or OTP keeps whatever the transaction already holds.
            if (transactionId != null) {
                this.transactionId = transactionId
            }

            if (preKnownOTP != null) preKnownOtp = preKnownOTP
            uiInterface?.let { setUiInterface(uiInterface) }
            execute()
        }

    }

    fun getApplication(): Context {
        return application
    }

    fun getLocale(): String {
        return locale
    }

    fun getLocalePretty(): String? {
        // Codes of two or more characters are named in their own language, e.g. "de" gives
        // "Deutsch". Shorter values, including an empty string, are returned unchanged.
        if (getLocale().length >= 2) {
            val locale = Locale.forLanguageTag(getLocale())
            return locale.getDisplayLanguage(locale)
        }
        return getLocale()
    }

    private fun setLocale(locale: String): UbqSdk {
        this.locale = locale
        return this
    }

    /**
     * Removes the given asset, with its channel and keys; the result is passed to the callbacks.
     * With force, the asset goes even when the server can't be told.
     */
    @Throws(UbqSdkException::class)
    internal fun deleteAsset(asset: UbqAsset?, force: Boolean = false, onRemoveSuccess: (() -> Unit)?, onRemoveFailure: ((UbqSdkException) -> Unit)?) {
        // Unlike revokeAsset, config errors are thrown to the caller here rather than passed to
        // onRemoveFailure.
        checkConfig()

        val request = UbqAssetRemove(onRemoveSuccess, onRemoveFailure, force)
        request.application = application
        // A null asset throws NullPointerException after the config check has passed.
        request.setAsset(asset!!)
        request.execute()
    }

    /**
     * This method returns the deferrable instance
     */
    fun getDeferrable(): Deferrable {
        return deferrable
    }

    /**
     * Starts identification process with the provided asset.
     *
     * Arguments: the SDK instance, the asset from which public keys are collected,
     * the nonce supplied by the service provider, the callback invoked when the
     * operation succeeded and the callback invoked when an error occurred.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    private fun identify(args: Array<Any?>): Any? {
        // Arguments are read by position, so a caller must keep this exact order; a wrong type
        // fails here, before any callback can run.
        val sdk = args[0] as UbqSdk
        val asset = args[1] as UbqAsset
        val nonce = args[2] as String?
        val onIdentified = args[3] as () -> Unit
        val onIdentifyFailure = args[4] as (UbqSdkException) -> Unit

        // Config errors go to the failure callback rather than being thrown, and nothing else
        // runs.
        try {
            sdk.checkConfig()
        } catch (e: UbqSdkException) {
            onIdentifyFailure(e)
            return null
        }

        val identify = UbqIdentify(onIdentified, onIdentifyFailure)
        identify.application = application
        try {
            // The nonce may be null; it is set before setAsset so both sit inside the same error
            // handling.
            identify.nonce = nonce
            identify.setAsset(asset, false, false)
        } catch (e: UbqSdkException) {
            onIdentifyFailure(e)
            return null
        }
        // The result arrives only through the callbacks; this method always returns null.
        identify.execute()
        return null
    }

    /**
     * Requesting to add biometrics to an asset.
     *
     * Arguments: the SDK instance, the context from which biometric authentication is
     * incorporated, the asset from which public keys are collected, the optional ui
     * interface implementing add-dialogs, whether the newly added biometrics are verified
     * on start, the optional fragment and fragment activity used for that verification,
     * the callback invoked when the operation started and the callback invoked when it failed.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    private fun addBiometrics(args: Array<Any?>): Any? {
        val sdk = args[0] as UbqSdk
        val context = args[1] as Context
        val asset = args[2] as UbqAsset
        val addBiometricsUiInterface = args[3] as AddBiometricsUiInterface?
        val verifyBiometricsOnStart = args[4] as Boolean
        val verifyFragment = args[5] as Fragment?
        val verifyFragmentActivity = args[6] as FragmentActivity?
        val onStarted = args[7] as (UbqAddBiometrics) -> Unit
        val onStartFailure = args[8] as (UbqSdkException) -> Unit

        try {
            sdk.checkConfig()
        } catch (e: UbqSdkException) {
            onStartFailure(e)
            return null
        }

        // Checks run from hardware to enrolment. A missing secure element or biometric support is
        // reported as not supported, while unenrolled biometrics are reported as not enabled.
        if (!Utilities.checkDeviceSecureElement()) {
            onStartFailure(BiometricsNotSupportedException("Device has no secure element"))
            return null
        }
        if (!Utilities.checkBiometricsSupported(context)) {
            onStartFailure(BiometricsNotSupportedException())
            return null
        }
        if (!Utilities.checkBiometricsAvailable(context)) {
            onStartFailure(BiometricsNotEnabledException())
            return null
        }

        // The identity provider's firmware must be recent enough for biometrics
        val fmVersion = asset.idp.fmVersion
        val minimumFmVersion = SdkConfig.dispatch(
            arrayOf<Any?>(), -1262860349 * 1947355332, 1262860349 * -140720872, System.currentTimeMillis().toInt()
        ) as Double
        // A firmware version equal to the minimum is accepted; only a lower one is rejected.
        if (fmVersion < minimumFmVersion) {
            onStartFailure(BiometricsNotSupportedException("Not yet supported by identity provider"))
            return null
        }

        val biometrics = UbqAddBiometrics()
        // Clear earlier data first so that no previous state carries into this request.
        biometrics.clearData()
        biometrics.onStarted = onStarted
        biometrics.onStartFailure = onStartFailure
        biometrics.application = application
        biometrics.verifyBiometricsOnStart = verifyBiometricsOnStart
        biometrics.verifyFragment = verifyFragment
        biometrics.verifyFragmentActivity = verifyFragmentActivity
        try {
            biometrics.setAsset(asset)
        } catch (e: UbqSdkException) {
            onStartFailure(e)
            return null
        }
        // When no UI interface is given, the existing interface of the new request stays in place.
        if (addBiometricsUiInterface != null) {
            biometrics.uiInterface = addBiometricsUiInterface
        }
        biometrics.execute()
        return null
    }

    /**
     * Get information about all available assets in SDK
     */
    @JvmStatic
    private fun getAssetInfos(args: Array<Any?>): Any? {
        val sdk = args[0] as UbqSdk
        // Unlike identify and addBiometrics, a config failure here is thrown to the caller.
        sdk.checkConfig(false)
        val list: MutableList<UbqAsset> = ArrayList()
        val assetManager = SdkConfig.dispatch(
            arrayOf<Any?>(), 775961273 * 1436234217, -775961273 * -1297933039, System.currentTimeMillis().toInt()
        ) as AssetManager
        val iterator = assetManager.getAssets(null).iterator()
        while (iterator.hasNext()) {
            val asset = iterator.next()
            val assetInfo = asset.toAssetInfo()
            BackendLogger.v(
                "Asset: %s, locked: %s, revoked: %s, destroyed: %s, svm: %s\nAssetInfo: %s, %s, %s",
                asset.label,
                asset.isLocked,
                asset.isRevoked,
                asset.isDestroyed,
                asset.hasSVM(),
                assetInfo,
                asset.masterKeyAlias,
                asset.hasSVM(),
            )
            // With no assets, the returned list is empty.
            list.add(assetInfo)
        }
        return list
    }

    /**
     * Starts a subscription
     * First checkConfig, then check the parameters
     * If it does not throw, start the request
     *
     * @param nonce The nonce
     * @param puk The PUK
     * @param stopBeforeUnlock If the request should stop before the unlock step
     * @param uiInterceptor Interceptor
     * @param onStarted If start, then return instance of subscription step started
     * @param onStartFailed If not start, return exception with error details
     */
    private fun subscribe(
        nonce: String?,
        puk: String?,
        stopBeforeUnlock: Boolean = false,
        uiInterceptor: SubscribeUiInterface? = null,
        onStarted: (SubscribeStarted) -> Unit,
        onStartFailed: (UbqSdkException) -> Unit
    ) {
        // Config is checked before any request object exists, so a bad config reaches the caller
        // through onStartFailed instead of being thrown.
        try {
            checkConfig()
        } catch (e: UbqSdkException) {
            onStartFailed(e)
            return
        }

        // create subscribe object
        val subscribe = UbqSubscribe()

        // clear data
        subscribe.clearData()

        // set listeners
        subscribe.setOnStarted(onStarted)
        subscribe.setOnStartFailure(onStartFailed)

        // set application
        subscribe.setApplication(application)

        // Each failed check reports once to onStartFailed and returns, so execute is reached only
        // when every check passed.
        try {
            subscribe.setNonce(nonce)
        } catch (exception: UbqSdkException) {
            onStartFailed(exception)

            return
        }

        // PUK is optional here: null skips both the format check and setPuk. The format is checked
        // before the value is stored.
        puk?.let {
            try {
                // check PUK has a valid format. If not, throw exception
                EntryCodes.hasValidPukFormat(puk)
                subscribe.setPuk(puk)
            } catch (exception: UbqSdkException) {
                onStartFailed(exception)

                return
            }
        }

        // False leaves the request's default stop point unchanged.
        if (stopBeforeUnlock)
            subscribe.setStopBeforeUnlock()

        uiInterceptor?.let {
            subscribe.setUiInterface(it)
        }

        subscribe.execute()
    }

    /**
     * Starts a reset PIN
     * First checkConfig, then check the parameters
     * If it does not throw, start the request
     *
     * @param asset The [UbqAsset] the PIN belongs
     * @param puk The PUK
     * @param transactionId Transaction Id of the request
     * @param uiInterceptor Interceptor
     * @param onStarted If start, then return instance of reset PIN step started
     * @param onStartFailed If not start, return exception with error details
     */
    private fun resetPin(
        asset: UbqAsset?,
        puk: String?,
        transactionId: UUID? = null,
        uiInterceptor: ResetPinUiInterface? = null,
        onStarted: (ResetPinStarted) -> Unit,
        onStartFailed: (UbqSdkException) -> Unit
    ) {
        try {
            checkConfig()
        } catch (e: UbqSdkException) {
            onStartFailed(e)
            return
        }

        // create reset object
        val pin = UbqResetPin()

        // clear data
        pin.clearData()

        // set listeners
        pin.setOnStarted(onStarted)
        pin.setOnStartFailure(onStartFailed)

        // set application
        pin.setApplication(application)

        // check parameters
        try {
            // Unlike subscribe, a null PUK is still passed to setPuk, so that call decides whether
            // it is accepted.
            pin.setAsset(asset, checkState = false)
            pin.setPuk(puk)
        } catch (exception: UbqSdkException) {
            onStartFailed(exception)

            return
        }

        // Set only when given; null leaves the request's own value.
        transactionId?.let {
            pin.setTransactionId(transactionId)
        }

        uiInterceptor?.let {
            pin.setUiInterface(it)
        }

        pin.execute()
    }


    /**
     * Starts a change of the PIN, as resetPin starts a reset: first checkConfig, then the asset
     * (a locked asset can't change its PIN); if nothing throws, the request starts.
     *
     * Arguments: the SDK instance, the asset, the optional ui interface, the callback invoked when
     * the change started and the callback invoked when it failed.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    private fun changePin(args: Array<Any?>): Any? {
        val sdk = args[0] as UbqSdk
        val asset = args[1] as UbqAsset
        val uiInterceptor = args[2] as ChangePinUiInterface?
        val onStarted = args[3] as (UbqChangePin) -> Unit
        val onStartFailed = args[4] as (UbqSdkException) -> Unit
        try {
            sdk.checkConfig()
        } catch (e: UbqSdkException) {
            onStartFailed(e)
            return null
        }
        val change = UbqChangePin()
        change.clearData()
        change.setOnStarted(onStarted)
        change.setOnStartFailure(onStartFailed)
        change.setApplication(application)
        try {
            change.setAsset(asset)
        } catch (exception: UbqSdkException) {
            onStartFailed(exception)
            return null
        }
        uiInterceptor?.let {
            change.setUiInterface(it)
        }
        change.execute()
        return null
    }

    /**
     * The handlers of the entry points, by the sum of their keys: 1 transaction, 2 identify,
     * 3 addBiometrics, 4 getAssetInfos, 5 subscribe, 6 resetPin, 7 changePin. Each unpacks the
     * array in the order its packer filled it.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    private fun dispatch(args: Array<Any?>, key1: Int, key2: Int, seed: Int): Any? = when (key1 + key2) {
        1 -> startTransaction(
            args[1] as UbqAsset, args[2] as UUID?, args[3] as String?, args[4] as TransactionUiInterface?,
            args[5] as (Any?) -> Unit, args[6] as (UbqSdkException) -> Unit
        )
        2 -> identify(args)
        3 -> addBiometrics(args)
        4 -> getAssetInfos(args)
        5 -> subscribe(
            args[1] as String?, args[2] as String?, args[4] as Boolean, args[3] as SubscribeUiInterface?,
            args[5] as (SubscribeStarted) -> Unit, args[6] as (UbqSdkException) -> Unit
        )
        6 -> resetPin(
            args[1] as UbqAsset?, args[2] as String?, args[3] as UUID?, args[4] as ResetPinUiInterface?,
            args[5] as (ResetPinStarted) -> Unit, args[6] as (UbqSdkException) -> Unit
        )
        7 -> changePin(args)
        else -> throw IllegalArgumentException("No operation ${key1 + key2}")
    }
}
