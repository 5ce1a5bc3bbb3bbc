/*
 * Feeds unlock credentials to the unlock request processor by reading them from the stored
 * subscription object and handing them over through the input holder.
 */
package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.backend.processors.Rejectable
import com.lanratec.eid.sdk.backend.processors.RejectionReason
import com.lanratec.eid.sdk.backend.processors.UnlockRequestProcessor
import com.lanratec.eid.sdk.backend.utils.Pair

class StatePreprocessUnlockInputSource(
    private val subscribe: UbqSubscribe
) : UnlockRequestProcessor.InputSource {

    override fun share(
        input: Rejectable<Pair<String, String>, RejectionReason>,
        otp: ByteArray?,
        puk: CharArray?
    ) {
        // The first slot carries the PUK and the second carries the PIN.
        val pair = Pair<String, String>()
        pair.fst = subscribe.puk
        pair.snd = subscribe.pin
        input.set(pair)
    }
}
