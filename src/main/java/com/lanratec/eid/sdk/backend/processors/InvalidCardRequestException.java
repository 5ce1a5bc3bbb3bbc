/*
 * Signals a rejected asset request; BaseProcessor.process sets status RE with a null response,
 * then rethrows it.
 */
package com.lanratec.eid.sdk.backend.processors;

import java.security.GeneralSecurityException;

public class InvalidCardRequestException extends GeneralSecurityException
{
    public InvalidCardRequestException(String message)
    {
        super(message);
    }
}
