package com.lanratec.eid.sdk.backend.security;

/**
 * The Class SimplePasswordGarbler.
 */
public class SimplePasswordGarbler implements PasswordGarbler {
    /** The password. */
    private final char [] password;

    /**
     * Instantiates a new simple password garbler.
     *
     * @param password the password
     */
    public SimplePasswordGarbler(char [] password) {
        // The caller's array is kept without a copy, so clearing it afterwards also clears it
        // here.
        this.password = password;
    }

    /* (non-Javadoc)
     * @see com.lanratec.eid.sdk.backend.security.PasswordGarbler#ungarble()
     */
    @Override
    public char[] ungarble() {
        // Nothing is ungarbled. The held array is returned as is.
        return password;
    }

    /* (non-Javadoc)
     * @see com.lanratec.eid.sdk.backend.security.PasswordGarbler#getLength()
     */
    @Override
    public int getLength() {
        return password.length;
    }
}
