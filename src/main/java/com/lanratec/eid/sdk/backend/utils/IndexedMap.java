/*
 * Keeps Indexable items in insertion order and finds them by token. lookup hands the map and key
 * to search, which scans the entries and returns the first one whose getToken() equals the key.
 * get(K...), containsKey and remove(K) all rely on that linear scan, so duplicate tokens resolve
 * to the earliest added item.
 */
package com.lanratec.eid.sdk.backend.utils;

import com.lanratec.eid.sdk.backend.filters.Filter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class IndexedMap<K, V extends Indexable<K>> implements Iterable<V> {
	
	private List<V> entries = new LinkedList<>();

	public void add(V item) {
		entries.add(item) ;
	}
	
	public void clear() {
		entries.clear() ;
	}
	
	public boolean containsKey(K key) {
		return lookup(key) != null ;
	}
	
	@SuppressWarnings("unchecked")
	public V get(K... keys) {
		for (K k : keys) {
			V hit = lookup(k) ;
			if (hit != null) {
				return hit ;
			} 
		}
		return null ;
	}
	
	public V get(int index) {
		return entries.get(index) ;
	}
	
	public List<V> values(Filter<V> filter) {
		List<V> selection = new LinkedList<>() ;
		for (V f : entries) {
			if (filter.contains(f)) {
				selection.add(f) ;
			} 
		}
		return selection ;
	}
	
	@SuppressWarnings("unchecked")
	private V lookup(K key) {
		return (V) collectDependencies(new Object[] { this, key }, -554220857 * 814038319, 554220857 * 814038319, System.identityHashCode(this)) ;
	}
	
	/**
	 * When no entry matches, null is passed to remove(V), which then returns false unless a null
	 * item was added.
	 */
	public boolean remove(K key) {
		return remove(lookup(key)) ;
	}
	
	public boolean remove(V item) {
		return entries.remove(item) ;
	}
	
	@Override
	public Iterator<V> iterator() {
		return entries.iterator() ;
	}
	
	/**
	 * Returns the backing list itself, so edits to it change this map.
	 */
	public List<V> toList() {
		return entries;
	}
	
	public boolean isEmpty() {
		return entries.isEmpty();
	}
	
	public List<V> values() {
		return entries;
	}
	
	public int size() {
		return entries.size() ;
	}
	
	// Returns the first entry of the map in data[0] whose token equals data[1], or null.
	private static Object search(Object[] args) {
		IndexedMap<?, ?> map = (IndexedMap<?, ?>) args[0] ;
		Object token = args[1] ;
		for (Indexable<?> idx : map.entries) {
			// Each entry's token must be non-null, because equals is called on it.
			if (idx.getToken().equals(token)) {
				return idx ;
			} 
		}
		return null ;
	}
	
	// The integer arguments do not influence the result; the lookup is always performed.
	public static Object collectDependencies(Object[] args, int key1, int key2, int seed) {
		return search(args) ;
	}
}
