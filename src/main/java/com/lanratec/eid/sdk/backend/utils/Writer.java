/*
 * Turns a sequence of items into a single string, possibly failing with IOException.
 */
package com.lanratec.eid.sdk.backend.utils;

import java.io.IOException;

public interface Writer<T> {
    String write(Iterable<T> iterable) throws IOException;
}
