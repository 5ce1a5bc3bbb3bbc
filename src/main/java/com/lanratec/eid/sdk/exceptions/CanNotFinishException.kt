/*
 * UbqSdkException for a flow that cannot finish while it still waits for input.
 */
package com.lanratec.eid.sdk.exceptions

class CanNotFinishException(message: String? = null): UbqSdkException("Flow can not be finished yet (waiting for input)", message)
