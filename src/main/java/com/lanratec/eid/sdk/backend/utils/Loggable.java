package com.lanratec.eid.sdk.backend.utils;

/**
 * Implemented by classes that supply their own tag for log output.
 */
public interface Loggable {

    /**
     * Returns tag to be used on log issued by this class.
     * @return Tag to be used in log operations.
     */
    public String getLogTag () ;

}
