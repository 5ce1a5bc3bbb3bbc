package com.lanratec.eid.sdk.exceptions

/**
 * Exception thrown when a configuration file has an invalid structure
 */
class ConfigurationException(message: String? = null): UbqSdkException("Invalid configuration file structure", message)
