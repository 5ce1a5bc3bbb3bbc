/*
 * Holds stateless helpers the SDK calls for device checks and hashing: network reachability
 * through ConnectivityManager, whether the Android key store provider is registered, two levels of
 * biometric readiness from BiometricManager, and a SHA-256 over hex inputs. None of them keeps
 * state, so they can be called in any order.
 */
package com.lanratec.eid.sdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.biometric.BiometricManager
import java.security.MessageDigest
import java.security.Security

object Utilities {

    /** For the default members of the UI interfaces that an app did not implement. */
    fun logNotImplemented(name: String) {
        // Only logs at warning level and returns, so an app that leaves such a member
        // unimplemented keeps running.
        BackendLogger.w("%s is not implemented", name)
    }

    fun networkIsAvailable(connectivityManager: ConnectivityManager?): Boolean {
        // A null manager and a missing active network both give false before any capabilities are
        // read.
        val network = connectivityManager?.activeNetwork ?: return false
        // Capabilities can be null for a network that has just gone away, and comparing with true
        // turns that null into false. INTERNET is the declared capability, not proof that a server
        // can be reached.
        return connectivityManager.getNetworkCapabilities(network)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /** Whether the device keeps keys in its own key store, where the SDK's keys live. */
    fun checkDeviceSecureElement(): Boolean = Security.getProvider("AndroidKeyStore") != null

    /** Whether the device has biometric hardware, enrolled or not. */
    fun checkBiometricsSupported(context: Context): Boolean =
        when (BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            // Only these three codes mean there is no usable hardware. Every other code, including
            // none enrolled, counts as supported.
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> false
            else -> true
        }

    /** Whether biometrics are enrolled and ready to use. */
    fun checkBiometricsAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** The SHA-256, in hex, of the BLS header followed by the message scalars and the generators, each given in hex. */
    fun parseBLSToHex(blsHeader: String, messageScalars: List<String>, generators: List<String>): String {
        // Each string is turned into bytes and fed in the order header, scalars, generators, so
        // reordering the lists changes the hash. Empty lists add nothing.
        val digest = MessageDigest.getInstance("SHA-256")
        (listOf(blsHeader) + messageScalars + generators).forEach { digest.update(StringUtil.asByte(it)) }
        return StringUtil.asHex(digest.digest())
    }
}
