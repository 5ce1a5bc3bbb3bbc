/*
 * Holds a numeric code and a text description, built only through the static factory since the
 * constructor is private. Equality and hash depend on the number alone, so two codes with the same
 * value but different descriptions compare equal.
 */
package com.lanratec.eid.sdk.backend.protocols;

import com.lanratec.eid.sdk.backend.utils.Loggable;

public final class StatusCode implements Loggable {

    public final int value;
    public final String description;


    public static StatusCode create(int value, String description) {
        return new StatusCode(value, description);
    }


    @Override
    public final String toString() {
        // Prints the description, then the value in parentheses, e.g. a code 5 described as
        // "Failed" prints "Failed (5)".
        return description + " (" + value + ")";
    }


    @Override
    public final boolean equals(Object that) {
        if (that instanceof StatusCode) {
            return ((StatusCode) that).value == this.value;
        }


        return false;
    }


    @Override
    public final int hashCode() {
        return this.value;
    }


    @Override
    public final String getLogTag() {
        return this.getClass().getSimpleName();

    }


    private StatusCode(int value, String description) {
        this.value = value;
        this.description = description;
    }
}
