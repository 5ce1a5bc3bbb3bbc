/*
 * UbqSdkException for corrupted SDK internal storage, with an optional message.
 */
package com.lanratec.eid.sdk.exceptions

class InternalStorageException(message: String? = null): UbqSdkException("SDK internal storage corrupted", message)
