/*
 * Stand-in for the JSR 48 WBEM API class javax.wbem.WBEMException: an error with its DMTF CIM
 * status code.
 */
package javax.wbem;

public class WBEMException extends Exception {

	public static final int CIM_ERR_FAILED = 1;
	public static final int CIM_ERR_NOT_FOUND = 6;
	public static final int CIM_ERR_NOT_SUPPORTED = 7;
	public static final int CIM_ERR_METHOD_NOT_FOUND = 17;

	private final int mID;

	public WBEMException(int pID, String pMessage) {
		super(pMessage);
		mID = pID;
	}

	public int getID() {
		return mID;
	}
}
