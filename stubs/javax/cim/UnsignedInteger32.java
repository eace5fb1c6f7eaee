/*
 * Stand-in for the JSR 48 WBEM API class javax.cim.UnsignedInteger32: a CIM uint32 value.
 */
package javax.cim;

public class UnsignedInteger32 {

	private final long mValue;

	public UnsignedInteger32(long pValue) {
		mValue = pValue;
	}

	public int intValue() {
		return (int) mValue;
	}

	public long longValue() {
		return mValue;
	}

	public boolean equals(Object pOther) {
		return pOther instanceof UnsignedInteger32 && ((UnsignedInteger32) pOther).mValue == mValue;
	}

	public int hashCode() {
		return Long.hashCode(mValue);
	}

	public String toString() {
		return String.valueOf(mValue);
	}
}
