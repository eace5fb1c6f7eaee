/*
 * Stand-in for the JSR 48 WBEM API interface javax.wbem.provider.InstanceProvider: the instance
 * calls the server package serves and makes.
 */
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public interface InstanceProvider {

	CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException;

	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList,
			String pAssociationName, String pRole, boolean pDeep) throws WBEMException;

	void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException;
}
