/*
 * Extends ArrayList with lookups that return null instead of throwing, access to and removal from
 * both ends, bulk adds from arrays and SparseArray, and comparator-based sorting that can drop
 * duplicates. A null result can mean an out-of-range index or a stored null, and getOrThrow keeps
 * the throwing behaviour.
 */
package com.ralrevio.common.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * This is merely an ArrayList with some additional helper methods.
 * 
 * Of note: Unlike ArrayList, the get(index) method will auto sanitize the index to return null rather than throw an Index out of bounds exception.
 * 
 */

public class Array<T> extends ArrayList<T> {
	
	private static final long serialVersionUID = 1L;

	public Array(Collection<T> list) {
		super(list);
	}
	
	public Array(Iterator<T> its) {
		while (its.hasNext()) {
			add(its.next());
		}
	}
	
	public Array() {
		super();
	}
	
	/**
	 * Values are appended in the SparseArray's index order, which is ascending key order, and the
	 * keys are dropped.
	 */
	public Array(SparseArray<T> array) {
		addAll(array);
	}
	
	public Array(T[] array) {
		addAll(array);
	}
	
	public Array<T> addAll(SparseArray<T> array) {
		for (int ii = 0; ii < array.size(); ii++) {
			add(array.valueAt(ii));
		}
		return this;
	}
	
	public Array<T> addAll(T[] array) {
		for (T hd : array) {
			add(hd);
		}
		return this;
	}
	
	@Override
	public T get(int position) {
		if (position < 0 || position >= size())
			return null;
		
		return super.get(position);
	}
	
	public T getOrThrow(int index) {
		if ((index < 0) || (index >= size()))
			throw new ArrayIndexOutOfBoundsException("Index " + index);
		
		return super.get(index);
	}
	
	public T getFirst() {
		T hd = null;
		
		if (size() > 0) {
			hd = get(0);
		}
		
		return hd;
	}
	
	public T getLast() {
		return getLast(0);
	}
	
	/**
	 * Counts back from the end: with size 5, getLast(1) reads index 3, and a count of 5 or more
	 * returns null.
	 */
	public T getLast(int last) {
		T hd = null;
		int size = size();
		if (size > last) {
			int index = size - 1 - last;
			hd = get(index);
		}
		return hd;
	}
	
	public boolean hasElements() {
		return !isEmpty();
	}
	
	public boolean isNotEmpty() {
		return !isEmpty();
	}

	public T popFirst() {
		T first = null;
		
		if (isNotEmpty()) {
			first = remove(0);
		}
		
		return first;
	}
	
	public T popLast() {
		T last = null;
		
		if (isNotEmpty()) {
			last = remove(size() - 1);
		}
		
		return last;
	}
	
	/**
	 * Matches by equals and removes one occurrence per pass until none is left, then returns how
	 * many were removed.
	 */
	public int removeAll(T toRemove) {
		int count = 0;
		while (contains(toRemove)) {
			remove(toRemove);
			count++;
		}
		return count;
	}
	
	public void sortKeepDups(Comparator<T> cmp) {
		Collections.sort(this, cmp);
	}
	
	/**
	 * Duplicates are judged by the comparator, not equals. After the stable sort, each element
	 * that compares equal to the last kept one is removed, so the first element of each run stays.
	 */
	public void sortRemoveDups(Comparator<T> cmp) {
		Collections.sort(this, cmp);
		T last = null;
		final Iterator<T> it = iterator();
		while (it.hasNext()) {
			T next = it.next();
			if ((last != null) && (cmp.compare(last, next) == 0)) {
				it.remove();
			} else {
				last = next;
			}
		}
	}
}
