/*
 * Stand-in for the JSR 48 WBEM API interface javax.wbem.provider.AssociatorProvider: the
 * associators call in the form the server package serves it.
 */
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public interface AssociatorProvider {

	CloseableIterator<CIMInstance> associators(CIMObjectPath pSource, CIMObjectPath pTarget,
			String pAssociationFilter, String pClassName, String pRole, boolean pIncludeQualifiers,
			String[] pPropertyList) throws WBEMException;
}
