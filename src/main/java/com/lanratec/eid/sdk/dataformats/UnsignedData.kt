/*
 * Wraps a hashed-data string, built either directly or from BLS inputs.
 */
package com.lanratec.eid.sdk.dataformats

import com.lanratec.eid.sdk.utils.Utilities

class UnsignedData(val hashedData : String) {
    /**
     * Derives the string through Utilities.parseBLSToHex.
     */
    constructor(blsHeader : String,
                messageScalars : List<String>,
                generators : List<String>) : this(Utilities.parseBLSToHex(blsHeader, messageScalars, generators))
}
