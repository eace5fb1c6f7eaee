/*
 * Stand-in for the JSR 48 WBEM API interface javax.wbem.provider.MethodProvider: extrinsic method
 * calls.
 */
package javax.wbem.provider;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public interface MethodProvider {

	Object invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInParameters,
			CIMArgument<?>[] pOutParameters) throws WBEMException;
}
