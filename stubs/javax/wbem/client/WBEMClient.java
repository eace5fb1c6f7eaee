/*
 * Stand-in for the JSR 48 WBEM API interface javax.wbem.client.WBEMClient: the client calls that
 * the server package makes, in the form it makes them.
 */
package javax.wbem.client;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public interface WBEMClient {

	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList)
			throws WBEMException;

	/** Opens a pull enumeration that hands out at most pMaxObjects instances a call. */
	EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList,
			String pQueryLanguage, String pQuery, UnsignedInteger32 pTimeout, boolean pContinueOnError,
			UnsignedInteger32 pMaxObjects) throws WBEMException;

	EnumerateResponse<CIMInstance> getInstances(CIMObjectPath pPath, EnumerationContext pContext,
			UnsignedInteger32 pMaxObjects) throws WBEMException;

	void closeEnumeration(CIMObjectPath pPath, EnumerationContext pContext) throws WBEMException;

	CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath pPath, String pAssociationClass,
			String pResultClass, String pRole, String pResultRole, String[] pPropertyList) throws WBEMException;

	void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException;

	void deleteInstance(CIMObjectPath pPath) throws WBEMException;

	Object invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInParameters,
			CIMArgument<?>[] pOutParameters) throws WBEMException;
}
