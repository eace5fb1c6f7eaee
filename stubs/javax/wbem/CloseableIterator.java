/*
 * Stand-in for the JSR 48 WBEM API interface javax.wbem.CloseableIterator: an iterator over a
 * server's answer that the caller may close before its end.
 */
package javax.wbem;

import java.util.Iterator;

public interface CloseableIterator<E> extends Iterator<E> {

	void close();
}
