package com.lanratec.eid.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.backend.assets.IdentityProvider
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.backend.channels.ChannelManager
import com.lanratec.eid.sdk.config.SdkConfig
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.AddBiometricsUiInterface
import com.lanratec.eid.sdk.managers.CryptoManager
import com.lanratec.eid.sdk.requests.UbqAddBiometrics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Process-wide singleton, so the running flag and the stored application are shared by every
 * caller.
 */
object UbqSdk {

    /**
     * Allows one add-biometrics flow at a time. The flow's own completion paths set it back to
     * false; it is not reset on entry.
     */
    private var isRunning = false

    private var connectivityManager: ConnectivityManager? = null
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, which
     * reset() and removeBiometrics() both rely on not happening.
     */
    private lateinit var application: Application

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
        addBiometrics(context = context, ubqAsset = ubqAsset, addBiometricsUiInterface = addBiometricsUiInterface, verifyBiometrics = verifyBiometrics, fragment = null, activity = context, onStarted = onStarted, onStartFailure = onStartFailure)
    }

    /* @param context: on which to launch the addBiometrics activity
    * @param ubqAsset: the asset for which we want to add biometrics
    * @param addBiometricsUiInterface: if set, the addBiometrics activity is launched; if null, no UI is shown
    * @param verifyBiometrics: controls if biometric validation is shown or not. */
    private fun addBiometrics(
        context: Context,
        ubqAsset: UbqAsset,
        addBiometricsUiInterface: AddBiometricsUiInterface? = null,
        verifyBiometrics: Boolean = true,
        fragment: Fragment? = null,
        activity: FragmentActivity? = null,
        onStarted: (UbqAddBiometrics) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {

        // Runs before the running flag is touched, so anything it throws leaves the flag
        // unchanged.
        checkConfig(true)
        if (isRunning) {
            onStartFailure(
                UbqSdkException(
                    ErrorType.GENERIC_ERROR,
                    cause = UbqException(UbqExceptionMessage(message = "An identification process is already running. Cannot start another one."))
                )
            )
            return
        }

        // Set before the coroutine is launched, so a second call made while the first is still
        // queued is rejected.
        isRunning = true
        scope.launch(Dispatchers.IO) {
            if (addBiometricsUiInterface == null) {
                // Without a UI, the asset is given a remote provider keyed by its own apiKeyId
                // before it is registered with the channel manager.
                ubqAsset.internetProvider = RemoteProvider(
                    idApi = RetrofitManager.getIdApi(apiKeyId = ubqAsset.apiKeyId),
                    asset = ubqAsset.asset,
                    printLog = printLog,
                    eIDSdkContext = context
                )


                try {
                    (SdkConfig.channelManager as ChannelManager).add(asset = ubqAsset, onSuccess = {
                        scope.launch {
                            if (verifyBiometrics) {
                                try {
                                    // Uses the application context rather than the caller's, so
                                    // the check does not hold on to the launching activity.
                                    faceHandler!!.verifyFace(
                                        ubqAsset = ubqAsset,
                                        eIDSdkContext = application.applicationContext,
                                        onSuccess = { onStarted(UbqAddBiometrics(ubqAsset, true,
                                            isRunning = isRunning)) },
                                        onFailure = { bioVerificationException ->
                                            onStartFailure(
                                                UbqSdkException(
                                                    ErrorType.FACIAL_RECOGNITION_FAILED,
                                                    cause = UbqException(
                                                        UbqExceptionMessage(
                                                            message = "face " +
                                                                    "lo" +
                                                                    "ck validation on  failure"),
                                                        cause = bioVerificationException
                                                    )
                                                )
                                            )

                                            isRunning = false
                                        }
                                    )
                                } catch (e: Exception) {
                                    onStartFailure(
                                        UbqSdkException(
                                            ErrorType.FACIAL_RECOGNITION_FAILED,
                                            cause = UbqException(
                                                UbqExceptionMessage(message = "face lock validation on  failure"),
                                                cause = e
                                            )
                                        )
                                    )

                                    isRunning = false
                                }
                            } else {
                                // Without verification, the flow reports started with the verified
                                // flag false.
                                onStarted(UbqAddBiometrics(ubqAsset, false,
                                    isRunning = isRunning))
                            }


                        }
                    },
                        onFailure = { channelException -> onStartFailure(channelException) })
                } catch (ubqException: UbqException) {
                    // The reported error type comes from the caught exception's own message type,
                    // not a fixed value.
                    onStartFailure(
                        UbqSdkException(
                            errorType = ubqException.ubqExceptionMessage.type,
                            cause = ubqException
                        )
                    )
                }


            } else {
                // Explicit intent built from the runtime class of the UI interface, so that class
                // has to be a launchable activity.
                val intent =
                    Intent(context, addBiometricsUiInterface::class.java)

                try {
                    workerAddBiometrics = WorkerAddBiometrics(
                        activity,
                        fragment,
                        intent,
                        { result: Int, data: Intent?, requestCode: Int ->
                            scope.launch(Dispatchers.Main) {
                                // Runs on Main before the result is examined, so the observer is
                                // removed whatever the outcome.
                                context.removeOwnersObserver()

                                // Verifying expects RESULT_OK; otherwise success is signalled with
                                // RESULT_FIRST_USER.
                                val expectedResult =
                                    if (verifyBiometrics) Activity.RESULT_OK else AppCompatActivity.RESULT_FIRST_USER
                                // Results carrying any other request code are ignored and leave
                                // the flag as is.
                                if (requestCode == UbqNfcWorker.REQUEST_CODE) {
                                    if (data != null && result == expectedResult) {
                                        // The flag is read before it is cleared, so the started
                                        // object is created with isRunning true.
                                        onStarted(UbqAddBiometrics(ubqAsset, verifyBiometrics,
                                            isRunning = isRunning))
                                        isRunning = false
                                    } else {
                                        // Caso verifyBiometrics és false, estarem als nostres resultats personalitzats
                                        val errorType =
                                            if (verifyBiometrics) ErrorType.FACIAL_RECOGNITION_FAILED else ErrorType.USER_CANCELED
                                        onStartFailure(
                                            UbqSdkException(
                                                errorType,
                                                errorMessage = data!!.getStringExtra(
                                                    WorkerAddBiometrics.ADD_BIOMETRICS_ERROR_RESULT
                                                ),
                                                cause = UbqException()
                                            )
                                        )
                                        isRunning = false
                                    }
                                }
                            }
                        }
                    )
                    // onSuccess is empty because completion is reported through the activity
                    // result callback above.
                    workerAddBiometrics!!.doWork(
                        asset = ubqAsset,
                        verifyBiometrics = verifyBiometrics,
                        eidSdkContext = application.applicationContext,
                        onFailure = { ubqException ->
                            onStartFailure(
                                UbqSdkException(errorType = ErrorType.GENERIC_ERROR, cause = ubqException)
                            )
                        },
                        onSuccess = { }
                    )

                } catch (e: Exception) {
                    // A failure while setting up or starting the worker is reported as a generic
                    // error wrapping ADD_BIOMETRICS_WITHOUT_USER_PRESENT.
                    onStartFailure(
                        UbqSdkException(
                            errorType = ErrorType.GENERIC_ERROR,
                            cause = UbqException(
                                UbqExceptionMessage(type = ErrorType.ADD_BIOMETRICS_WITHOUT_USER_PRESENT),
                                cause = UbqException(exception = e)
                            )
                        )
                    )
                    isRunning = false
                }
            }
        }
    }

    /*
      Removes biometrics from the given [UbqAsset] and saves the updated asset.
  */
    internal fun removeBiometrics(ubqAsset: UbqAsset) {
        checkConfig(false)

        // The key is deleted first, then the disabled flag is written to the in-memory asset and
        // saved. A later failure therefore leaves the key gone.
        CryptoManager.deleteKey(ubqAsset.asset.biometricsKeyAlias)

        ubqAsset.asset.biometricsEnabled = false
        (SdkConfig.storeAssetManager as AssetManager).updateAsset(ubqAsset.asset)
        (SdkConfig.storeAssetManager as AssetManager).save(application.applicationContext)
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
            onSuccess(
                IdentityProvider(nonce = nonce)
            )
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
        (SdkConfig.channelManager as ChannelManager).clear(application.applicationContext)
        (SdkConfig.storeAssetManager as AssetManager).clear(application.applicationContext)
    }

    private fun getStoredAssets(): List<UbqAsset> {
        return (SdkConfig.storeAssetManager as AssetManager).elements
    }
}
