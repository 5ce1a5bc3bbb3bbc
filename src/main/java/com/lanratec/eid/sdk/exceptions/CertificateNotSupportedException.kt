/*
 * UbqSdkException for a certificate that does not end with a newline.
 */
package com.lanratec.eid.sdk.exceptions

class CertificateNotSupportedException(message: String? = null): UbqSdkException("Your certificate does not end with a newline", message)
