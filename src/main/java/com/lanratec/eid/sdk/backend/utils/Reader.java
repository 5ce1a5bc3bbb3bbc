/*
 * Turns raw bytes into a list of items or throws ParseError.
 */
package com.lanratec.eid.sdk.backend.utils;

import com.lanratec.eid.sdk.backend.assets.ParseError;

import java.util.List;

public interface Reader<T> {

	public abstract List<T> read(byte[] raw) throws ParseError ;

}
