/*
 * Wraps a stored Asset record as the app-facing asset, exposing its UUID, state and identity
 * provider while keeping the record internal. Most public operations pass the asset itself to the
 * matching UbqSdk call and hand results back through the caller's callbacks. The key-status
 * properties hold no cached value: each read asks CryptoManager about the record's key aliases
 * again. The derived-asset methods run UbqSdk.checkConfig first, then build a DerivedAssetTask
 * from the configured channel manager and the channel chosen by the asset's token, and turn
 * failures into SDK exceptions. The toAssetInfo extension builds an asset from a stored record,
 * taking the UUID from its token and the state from its flags.
 */
package com.lanratec.eid.sdk.backend.assets

import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.lanratec.eid.sdk.UbqSdk
import com.lanratec.eid.sdk.backend.channels.ChannelException
import com.lanratec.eid.sdk.backend.channels.ChannelManager
import com.lanratec.eid.sdk.backend.channels.DerivedAssetTask
import com.lanratec.eid.sdk.config.SdkConfig
import com.lanratec.eid.sdk.enums.CryptoTypes
import com.lanratec.eid.sdk.enums.UbqAssetState
import com.lanratec.eid.sdk.exceptions.CouldNotReachServerException
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.exceptions.InternalStorageException
import com.lanratec.eid.sdk.exceptions.InvalidArgumentException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.AddBiometricsUiInterface
import com.lanratec.eid.sdk.interfaces.ChangePinUiInterface
import com.lanratec.eid.sdk.interfaces.ResetPinUiInterface
import com.lanratec.eid.sdk.interfaces.TransactionUiInterface
import com.lanratec.eid.sdk.managers.CryptoManager
import com.lanratec.eid.sdk.requests.UbqAddBiometrics
import com.lanratec.eid.sdk.requests.UbqChangePin
import com.lanratec.eid.sdk.requests.UbqResetPin
import com.lanratec.eid.sdk.requests.UbqTransaction
import com.lanratec.eid.sdk.utils.BackendLogger
import com.lanratec.eid.sdk.utils.StringUtil
import com.lanratec.eid.sdk.utils.Utilities

import java.util.UUID

import kotlin.ReplaceWith

import timber.log.Timber

/**
 * Entity of an asset (master-key).
 */
class UbqAsset internal constructor
    (
    val uuid: UUID,
    val state: UbqAssetState,
    val idp: UbqIdentityProvider,
    internal val asset: Asset
) {
    // True only when CryptoManager confirms the biometrics key alias and the record's biometrics
    // flag is also set; a set flag with a failed key check gives false.
    val biometricsEnabled: Boolean
        get() {
            // removeBiometrics is passed to the key check as a callback, so reading this property
            // can lead into UbqSdk.removeBiometrics for this asset, depending on what the check
            // does with it.
            if (CryptoManager.checkPrivateKeyAliasExistenceAndValid(asset.biometricsKeyAlias) { removeBiometrics() }) {
                if (asset.isBiometricsEnabled) {
                    return true
                }
            }
            return false
        }

    // Same two-step rule as biometricsEnabled, for the device key, but it checks only that the
    // alias exists, with no validity check and no callback.
    internal val deviceKeyEnabled: Boolean
        get() {
            if (CryptoManager.checkAliasExistence(asset.deviceKeyAlias)) {
                if (asset.isDeviceKeyEnabled) {
                    return true
                }
            }
            return false
        }

    @Deprecated(
        "Will always return default labels (idp name + count).",
        ReplaceWith("")
    )
    // Returns the record's stored label unchanged.
    fun getLabel(): String {
        return asset.label
    }

    // The log message reads both key-status properties, so building any UbqAsset runs both
    // CryptoManager checks, including the biometrics check with its removeBiometrics callback.
    init {
        Timber.i(
            "IDP of asset: $idp, devicekey: $deviceKeyEnabled, biometricsEnabled: $biometricsEnabled"
        )
    }

    /**
     * Transaction "identifyAsset"
     *
     * @param nonce Nonce of the identification
     * @param onSuccess Success callback of the transaction
     * @param onFailure Failure callback according to [UbqSdkException]
     */
    fun identify(
        nonce: String,
        onSuccess: () -> Unit,
        onFailure: (UbqSdkException) -> Unit
    ) {
        // Like the other operations below, this passes the asset itself to UbqSdk and keeps no
        // state of its own, so the outcome arrives only through the callbacks.
        UbqSdk.identify(this, nonce, onSuccess, onFailure)
    }

    /**
     * @see [com.lanratec.eid.sdk.UbqSdk.transaction]
     */
    @Suppress("unused")
    fun transaction(
        transactionId: UUID? = null,
        otp: String? = null,
        transactionUiInterface: TransactionUiInterface? = null,
        onStarted: (UbqTransaction) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        UbqSdk.transaction(
            this,
            transactionId,
            otp,
            transactionUiInterface,
            onStarted,
            onStartFailure
        )
    }

    /**
     * @see [com.lanratec.eid.sdk.UbqSdk.changePin]
     */
    @Suppress("unused")
    fun changePin(
        changePinUiInterface: ChangePinUiInterface? = null,
        onStarted: (UbqChangePin) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        UbqSdk.changePin(this, changePinUiInterface, onStarted, onStartFailure)
    }

    /**
     * @see [com.lanratec.eid.sdk.UbqSdk.resetPin]
     */
    @Suppress("unused")
    fun resetPin(
        puk: String,
        transactionId: UUID? = null,
        resetPinUiInterface: ResetPinUiInterface? = null,
        onStarted: (UbqResetPin) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        UbqSdk.resetPin(
            this,
            puk,
            transactionId,
            resetPinUiInterface,
            onStarted,
            onStartFailure
        )
    }

    /**
     * @see [com.lanratec.eid.sdk.UbqSdk.revokeAsset]
     */
    @Suppress("unused")
    fun revoke(
        onSuccess: () -> Unit,
        onFailure: (UbqSdkException) -> Unit
    ) {
        UbqSdk.revokeAsset(this, onSuccess, onFailure)
    }

    /**
     * @see [com.lanratec.eid.sdk.UbqSdk.addBiometrics]
     */
    @Suppress("unused")
    fun addBiometrics(
        context: AppCompatActivity,
        verifyBiometrics: Boolean = true,
        addBiometricsUiInterface: AddBiometricsUiInterface? = null,
        onStarted: (UbqAddBiometrics) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        // UbqSdk.addBiometrics takes the UI interface before verifyBiometrics, which is the
        // reverse of this method's parameter order, so both values must stay in this order when
        // the call is edited.
        UbqSdk.addBiometrics(
            context,
            this,
            addBiometricsUiInterface,
            verifyBiometrics,
            onStarted,
            onStartFailure
        )
    }

    /**
     * @see [com.lanratec.eid.sdk.UbqSdk.addBiometrics]
     */
    @Suppress("unused")
    fun addBiometrics(
        context: Fragment,
        verifyBiometrics: Boolean = true,
        addBiometricsUiInterface: AddBiometricsUiInterface? = null,
        onStarted: (UbqAddBiometrics) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        // A Fragment that is not attached has a null context. In that case the failure callback
        // runs and the method returns without calling UbqSdk, so onStarted never runs.
        if (context.context == null) {
            onStartFailure(InvalidArgumentException("Context missing"))
            return
        }
        // Reached only with an attached Fragment. The argument order matches the activity overload
        // above.
        UbqSdk.addBiometrics(
            context,
            this,
            addBiometricsUiInterface,
            verifyBiometrics,
            onStarted,
            onStartFailure
        )
    }

    /**
     * @see [com.lanratec.eid.sdk.UbqSdk.removeBiometrics]
     */
    @Suppress("unused")
    fun removeBiometrics() {
        UbqSdk.removeBiometrics(this)
    }

    /**
     * @see [com.lanratec.eid.sdk.UbqSdk.deleteAsset]
     */
    @Suppress("unused")
    fun delete(
        force: Boolean = false,
        onSuccess: () -> Unit,
        onFailure: (UbqSdkException) -> Unit
    ) {
        UbqSdk.deleteAsset(this, force, onSuccess, onFailure)
    }

    /**
     * Checks if biometrics are supported and registered on the device
     * and supported by the identity provider of this asset.
     */
    @Suppress("unused")
    fun biometricsAvailable(context: Context): Boolean {
        // Check secure hw
        if (!Utilities.checkDeviceSecureElement()) return false

        // Check biometrics support
        if (!Utilities.checkBiometricsSupported(context)) return false

        // Check biometrics registration
        if (!Utilities.checkBiometricsAvailable(context)) return false

        // Check asset support: minimum FM version taken from the SDK configuration
        // The cast assumes the configuration value is a Double. A provider whose fmVersion equals
        // the minimum passes; only a strictly lower version returns false.
        return !(idp.fmVersion < (SdkConfig.dispatch(
            arrayOf<Any?>(),
            -1262860349 * 1947355332,
            1262860349 * -140720872,
            System.currentTimeMillis().toInt()
        ) as Double))
    }

    /**
     * Checks key material of asset.
     *
     * @return true if the asset has SVM or a valid master key
     */
    internal fun verifyKeyMaterial(): Boolean {
        // An asset with SVM counts as valid without any key lookup. Otherwise the result depends
        // only on the master key alias passing CryptoManager's validity check for the given cipher
        // transformation.
        return if (asset.hasSVM()) {
            true // asset has SVM - no key material needed
        } else {
            CryptoManager.checkKeyValidity(asset.masterKeyAlias, "AES/ECB/NoPadding")
        }
    }

    /**
     * List available derived assets
     *
     * @param context Context
     */
    @Suppress("unused")
    fun listDerivedAssets(
        context: Context
    ): List<UbqDerivedAsset> {
        // Runs the configuration check before any channel work, so a configuration problem comes
        // from this call and not from the task.
        UbqSdk.checkConfig(false)

        try {
            // The channel manager is taken from SdkConfig.dispatch and cast. A wrong result type
            // throws ClassCastException, which is a RuntimeException and so surfaces as
            // InternalException.
            val channelManager = SdkConfig.dispatch(
                arrayOf<Any?>(),
                -339766361 * 568331805,
                339766361 * -868145865,
                System.currentTimeMillis().toInt()
            ) as ChannelManager
            // The channel is chosen by the asset's token. The task uses the channel manager and
            // that channel together to fetch the list.
            return DerivedAssetTask(
                channelManager,
                context,
                (SdkConfig.dispatch(
                    arrayOf<Any?>(),
                    -339766361 * 568331805,
                    339766361 * -868145865,
                    System.currentTimeMillis().toInt()
                ) as ChannelManager).getChannel(asset.token),
                this
            ).retrieve()
        } catch (runtimeException: RuntimeException) {
            // Catch order decides the mapping. A RuntimeException is logged and rethrown as
            // InternalException with its message.
            BackendLogger.i(runtimeException)
            throw InternalException(runtimeException.message)
        } catch (channelException: ChannelException) {
            // The ChannelException's own message is dropped in favour of a fixed text.
            throw CouldNotReachServerException("Could not handle response")
        } catch (exception: Exception) {
            // Any other checked exception is reported as InternalStorageException with no message.
            throw InternalStorageException()
        }
    }

    /**
     * Create derived asset
     *
     * @param context Context
     */
    @Suppress("unused")
    fun createDerivedAsset(
        context: Context,
        cryptoType: CryptoTypes
    ): UbqDerivedAsset {
        // Same precondition as listDerivedAssets: the configuration check runs before anything is
        // created.
        UbqSdk.checkConfig(false)

        // Follows the same construction and exception mapping as listDerivedAssets, but ends with
        // create for the requested crypto type, so the two methods should be changed together.
        return try {
            val channelManager = SdkConfig.dispatch(
                arrayOf<Any?>(),
                -339766361 * 568331805,
                339766361 * -868145865,
                System.currentTimeMillis().toInt()
            ) as ChannelManager
            // The task is given two channel manager lookups: one passed in directly and one used
            // only to pick the channel for this asset's token.
            DerivedAssetTask(
                channelManager,
                context,
                (SdkConfig.dispatch(
                    arrayOf<Any?>(),
                    -339766361 * 568331805,
                    339766361 * -868145865,
                    System.currentTimeMillis().toInt()
                ) as ChannelManager).getChannel(asset.token),
                this
            ).create(cryptoType)
        } catch (runtimeException: RuntimeException) {
            BackendLogger.i(runtimeException)
            throw InternalException(runtimeException.message)
        } catch (channelException: ChannelException) {
            throw CouldNotReachServerException("Could not handle response")
        } catch (exception: Exception) {
            throw InternalStorageException()
        }
    }

    // Omits the internal record and the device-key flag. Printing still reads biometricsEnabled,
    // so it runs the key check and its callback.
    override fun toString(): String {
        return "UbqAsset(uuid=$uuid, state=$state, idp=$idp, biometricsEnabled=$biometricsEnabled)"
    }
}

/**
 * This asset as the app sees it: revoked when it is revoked or compromised, locked when it is
 * locked, else active.
 */
internal fun Asset.toAssetInfo(): UbqAsset = UbqAsset(
    StringUtil.toUuid(token.asString()),
    when {
        // Revocation is tested first, so a record that is both revoked and locked maps to REVOKED.
        // LOCKED applies only to records that are not revoked in either way.
        isRevoked || isRevokedCompromised -> UbqAssetState.REVOKED
        // A record with none of the three flags set maps to ACTIVE.
        isLocked -> UbqAssetState.LOCKED
        else -> UbqAssetState.ACTIVE
    },
    UbqIdentityProvider.fromIdentityProvider(provider),
    this
)
