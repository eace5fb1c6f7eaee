/*
 * Stand-in for the JSR 48 WBEM API class javax.wbem.client.EnumerateResponse: one batch of a pull
 * enumeration, its context, and whether the enumeration has ended.
 */
package javax.wbem.client;

import javax.wbem.CloseableIterator;

public class EnumerateResponse<T> {

	private final CloseableIterator<T> mResponses;
	private final EnumerationContext mContext;
	private final boolean mEnd;

	public EnumerateResponse(CloseableIterator<T> pResponses, EnumerationContext pContext, boolean pEnd) {
		mResponses = pResponses;
		mContext = pContext;
		mEnd = pEnd;
	}

	public CloseableIterator<T> getResponses() {
		return mResponses;
	}

	public EnumerationContext getContext() {
		return mContext;
	}

	public boolean isEnd() {
		return mEnd;
	}
}
