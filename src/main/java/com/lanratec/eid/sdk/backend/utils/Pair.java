/*
 * Mutable holder of two public values, both null until assigned.
 */
package com.lanratec.eid.sdk.backend.utils;

public class Pair<S, T> {

	public S fst ;

	public T snd ;

}
