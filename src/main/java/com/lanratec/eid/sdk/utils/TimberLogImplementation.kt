/*
 * Wraps Timber's debug tree so only messages at or above a configured android.util.Log priority
 * are logged.
 */
package com.lanratec.eid.sdk.utils

import android.util.Log
import timber.log.Timber

class TimberLogImplementation(
    /**
     * Configured Logging Level
     * */
    val loggingLevel: Int
) : Timber.DebugTree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Only the android.util.Log priorities VERBOSE..ASSERT are valid levels
        if (loggingLevel !in Log.VERBOSE..Log.ASSERT) {
            throw IllegalArgumentException("INCORRECT LOGGING LEVEL")
        }
        // For example, with loggingLevel Log.WARN (5), an INFO (4) message is dropped and an ERROR
        // (6) one is logged.
        if (priority >= loggingLevel) {
            super.log(priority, tag, message, t)
        }
    }
}
