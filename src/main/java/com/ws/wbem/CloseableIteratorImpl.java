package com.ws.wbem;

import java.util.Iterator;

import javax.wbem.CloseableIterator;

/**
 * A CloseableIterator over an Iterator that holds nothing to close.
 */
public class CloseableIteratorImpl<E> implements CloseableIterator<E> {

	private final Iterator<E> mIterator;

	public CloseableIteratorImpl(Iterator<E> pIterator) {
		mIterator = pIterator;
	}

	public boolean hasNext() {
		return mIterator.hasNext();
	}

	public E next() {
		return mIterator.next();
	}

	public void close() {
	}
}
