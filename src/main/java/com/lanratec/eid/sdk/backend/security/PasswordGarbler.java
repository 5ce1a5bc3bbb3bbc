/*
 * Supplies a password's length and, on demand, its plain characters.
 */
package com.lanratec.eid.sdk.backend.security;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface PasswordGarbler {
    int getLength();
    char[] ungarble() throws IOException, GeneralSecurityException;
}
