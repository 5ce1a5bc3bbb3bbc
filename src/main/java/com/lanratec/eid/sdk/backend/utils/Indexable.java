/*
 * Generic over the token type K, so each implementing item chooses the type of its token.
 */
package com.lanratec.eid.sdk.backend.utils;

/**
 * An item that an IndexedMap finds by its token.
 */
public interface Indexable<K> {

    K getToken();
}
