package com.lanratec.eid.sdk

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.lanratec.eid.sdk.backend.assets.Asset
import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.config.SdkConfig
import com.lanratec.eid.sdk.exceptions.BiometricsNotEnabledException
import com.lanratec.eid.sdk.exceptions.BiometricsNotSupportedException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.AddBiometricsUiInterface
import com.lanratec.eid.sdk.requests.UbqAddBiometrics
import com.lanratec.eid.sdk.requests.flowless.UbqIdentify
import com.lanratec.eid.sdk.utils.BackendLogger
import com.lanratec.eid.sdk.utils.Utilities

object UbqSdk {

    private var initialized: Boolean = false

    private var connectivityManager: ConnectivityManager? = null

    private lateinit var application: Application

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
        val abui = args[3] as AddBiometricsUiInterface?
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
        val minimumFmVersion = SdkConfig.lookup(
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
        if (abui != null) {
            biometrics.uiInterface = abui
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
        val assetManager = SdkConfig.lookup(
            arrayOf<Any?>(), 775961273 * 1436234217, -775961273 * -1297933039, System.currentTimeMillis().toInt()
        ) as AssetManager
        val iterator = assetManager.getAssets(null).iterator()
        while (iterator.hasNext()) {
            val asset = iterator.next() as Asset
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
            // An asset whose toAssetInfo returns null makes this throw and aborts the whole
            // listing. With no assets, the returned list is empty.
            list.add(assetInfo!!)
        }
        return list
    }
}
