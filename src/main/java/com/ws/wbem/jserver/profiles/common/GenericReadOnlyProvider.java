package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableIteratorImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.provider.MethodProvider;

/**
 * Provider for a class whose instances live in the repository and that clients only read. Every
 * instance handed out passes verifyInstance.
 */
public class GenericReadOnlyProvider extends WSBaseProvider implements InstanceProvider, MethodProvider {

	public CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException {
		return verifyInstance(cleanInstance(mInternalProvider.getInstance(cleanPath(pPath), pPropertyList)));
	}

	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList,
			String pAssociationName, String pRole, boolean pDeep) throws WBEMException {
		List<CIMInstance> lInstances = new ArrayList<CIMInstance>();
		for (Iterator<CIMInstance> lIter = mInternalProvider.enumerateInstances(cleanPath(pPath), pPropertyList,
				pAssociationName, pRole, pDeep); lIter.hasNext();) {
			lInstances.add(verifyInstance(cleanInstance(lIter.next())));
		}
		return new CloseableIteratorImpl<CIMInstance>(lInstances.iterator());
	}

	/**
	 * Refused: clients only read. A subclass that allows it overrides this.
	 */
	public void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "modifyInstance");
	}

	public Object invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInParameters,
			CIMArgument<?>[] pOutParameters) throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, pMethodName);
	}

	/**
	 * The hook every returned instance passes.
	 * @return pInstance, unchanged
	 */
	public CIMInstance verifyInstance(CIMInstance pInstance) {
		return pInstance;
	}
}
