/*
 * Stand-in for the JSR 48 WBEM API class javax.cim.UnsignedInteger16: a CIM uint16 value.
 */
package javax.cim;

public class UnsignedInteger16 {

	private final int mValue;

	public UnsignedInteger16(int pValue) {
		mValue = pValue;
	}

	public int intValue() {
		return mValue;
	}

	public boolean equals(Object pOther) {
		return pOther instanceof UnsignedInteger16 && ((UnsignedInteger16) pOther).mValue == mValue;
	}

	public int hashCode() {
		return mValue;
	}

	public String toString() {
		return String.valueOf(mValue);
	}
}
