package com.lanratec.eid.sdk.config

import com.lanratec.eid.sdk.exceptions.InvalidPinPolicyException
import timber.log.Timber

/** Singleton class wrapping runtime configuration settings for the SDK. */
object Settings {

  /** Internal polling interval. */
  internal var pollingInterval: Int = 1000
  /** Internal maximum polling time. */
  internal var pollingMaxTime: Int = 60

  /** List of five-digit pin codes that are rejected by [verifyPinPolicy]. */
  var pinPolicy: List<String> = listOf()
    set(value) {
      // verify: the pin policy is correct
      val incorrectPinPolicies: MutableList<String> = mutableListOf()
      // matches() needs the whole entry to be exactly five digits, so "1234" or "123456" is
      // collected as incorrect.
      value.forEach { if (!it.matches("[0-9]{5}".toRegex())) incorrectPinPolicies.add(it) }
      if (incorrectPinPolicies.isEmpty()) {
        field = value
        Timber.i("Applied pin policy")
      } else {
        // One bad entry rejects the whole list, and the previous policy stays in place.
        throw InvalidPinPolicyException("The following pin policies are incorrect: $incorrectPinPolicies")
      }
    }

  /** Returns false only when the pin is listed in the pin policy. */
  internal fun verifyPinPolicy(pin: String): Boolean {
    if (pinPolicy.isEmpty()) return true
    else return !pinPolicy.contains(pin)
  }
}
