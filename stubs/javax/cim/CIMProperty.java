/*
 * Stand-in for the JSR 48 WBEM API class javax.cim.CIMProperty: a named value that may be a key.
 * The data type is taken and not kept: nothing reads it.
 */
package javax.cim;

public class CIMProperty<E> {

	private final String mName;
	private final E mValue;
	private final boolean mKey;

	public CIMProperty(String pName, CIMDataType pType, E pValue, boolean pKey) {
		mName = pName;
		mValue = pValue;
		mKey = pKey;
	}

	public String getName() {
		return mName;
	}

	public E getValue() {
		return mValue;
	}

	public boolean isKey() {
		return mKey;
	}
}
