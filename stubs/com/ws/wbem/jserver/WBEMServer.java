/*
 * Stand-in for the CIM server that loads the server package's classes (a host, not rebuilt): an
 * in-memory repository with a provider registry. Each client call goes to the provider registered
 * for the path's class, else to the repository.
 */
package com.ws.wbem.jserver;

import com.ws.wbem.CloseableIteratorImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.client.EnumerationContext;
import javax.wbem.provider.AssociatorProvider;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.provider.MethodProvider;
import javax.wbem.provider.Provider;
import javax.wbem.provider.ProviderHandle;

public class WBEMServer implements ProviderHandle {

	private final Map<String, Object> mProviders = new ConcurrentHashMap<String, Object>();
	private final Repository mRepository = new Repository();
	/** What open pull enumerations have still to hand out. */
	private final Map<EnumerationContext, Iterator<CIMInstance>> mEnumerations = new ConcurrentHashMap<EnumerationContext, Iterator<CIMInstance>>();

	/** Loads the instance into the repository. */
	public void createInstance(CIMInstance pInstance) {
		mRepository.put(pInstance);
	}

	/** Registers a provider for a class or association class, and initializes a Provider. */
	public void register(String pClassName, Object pProvider) {
		mProviders.put(pClassName.toLowerCase(), pProvider);
		if (pProvider instanceof Provider) {
			((Provider) pProvider).initialize(this);
		}
	}

	private <T> T provider(String pClassName, Class<T> pType) {
		Object lProvider = mProviders.get(pClassName.toLowerCase());
		return pType.isInstance(lProvider) ? pType.cast(lProvider) : null;
	}

	private InstanceProvider instanceProvider(CIMObjectPath pPath) {
		InstanceProvider lProvider = provider(pPath.getObjectName(), InstanceProvider.class);
		return null == lProvider ? mRepository : lProvider;
	}

	public InstanceProvider getInternalProvider() {
		return mRepository;
	}

	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList)
			throws WBEMException {
		return instanceProvider(pPath).enumerateInstances(pPath, pPropertyList, null, null, true);
	}

	public EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList,
			String pQueryLanguage, String pQuery, UnsignedInteger32 pTimeout, boolean pContinueOnError,
			UnsignedInteger32 pMaxObjects) throws WBEMException {
		return pull(new EnumerationContext() {}, enumerateInstances(pPath, pPropertyList), pMaxObjects);
	}

	public EnumerateResponse<CIMInstance> getInstances(CIMObjectPath pPath, EnumerationContext pContext,
			UnsignedInteger32 pMaxObjects) throws WBEMException {
		return pull(pContext, mEnumerations.get(pContext), pMaxObjects);
	}

	/** Hands out at most pMaxObjects instances and keeps the rest under pContext. */
	private EnumerateResponse<CIMInstance> pull(EnumerationContext pContext, Iterator<CIMInstance> pRest,
			UnsignedInteger32 pMaxObjects) {
		List<CIMInstance> lBatch = new ArrayList<CIMInstance>();
		while (pRest.hasNext() && lBatch.size() < pMaxObjects.longValue()) {
			lBatch.add(pRest.next());
		}
		if (pRest.hasNext()) {
			mEnumerations.put(pContext, pRest);
		}
		else {
			mEnumerations.remove(pContext);
		}
		return new EnumerateResponse<CIMInstance>(new CloseableIteratorImpl<CIMInstance>(lBatch.iterator()), pContext,
				!pRest.hasNext());
	}

	public void closeEnumeration(CIMObjectPath pPath, EnumerationContext pContext) {
		mEnumerations.remove(pContext);
	}

	public CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath pPath, String pAssociationClass,
			String pResultClass, String pRole, String pResultRole, String[] pPropertyList) throws WBEMException {
		AssociatorProvider lProvider = provider(pAssociationClass, AssociatorProvider.class);
		if (null == lProvider) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "No provider for " + pAssociationClass);
		}
		return lProvider.associators(pPath, null, pAssociationClass, pResultClass, pRole, false, pPropertyList);
	}

	public void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException {
		instanceProvider(pInstance.getObjectPath()).modifyInstance(pInstance, pPropertyList);
	}

	public void deleteInstance(CIMObjectPath pPath) throws WBEMException {
		mRepository.remove(pPath);
	}

	public Object invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInParameters,
			CIMArgument<?>[] pOutParameters) throws WBEMException {
		MethodProvider lProvider = provider(pPath.getObjectName(), MethodProvider.class);
		if (null == lProvider) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "No provider for " + pPath.getObjectName());
		}
		return lProvider.invokeMethod(pPath, pMethodName, pInParameters, pOutParameters);
	}

	/** The instances, in the order they were created. */
	private static class Repository implements InstanceProvider {

		private final Map<CIMObjectPath, CIMInstance> mInstances = new LinkedHashMap<CIMObjectPath, CIMInstance>();

		synchronized void put(CIMInstance pInstance) {
			mInstances.put(pInstance.getObjectPath(), pInstance);
		}

		synchronized void remove(CIMObjectPath pPath) throws WBEMException {
			if (null == mInstances.remove(pPath)) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, pPath.toString());
			}
		}

		public synchronized CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException {
			CIMInstance lInstance = mInstances.get(pPath);
			if (null == lInstance) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, pPath.toString());
			}
			return lInstance;
		}

		public synchronized CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath,
				String[] pPropertyList, String pAssociationName, String pRole, boolean pDeep) {
			List<CIMInstance> lFound = new ArrayList<CIMInstance>();
			for (CIMInstance lInstance : mInstances.values()) {
				CIMObjectPath lPath = lInstance.getObjectPath();
				if (String.valueOf(pPath.getNamespace()).equals(String.valueOf(lPath.getNamespace()))
						&& pPath.getObjectName().equalsIgnoreCase(lPath.getObjectName())) {
					lFound.add(lInstance);
				}
			}
			return new CloseableIteratorImpl<CIMInstance>(lFound.iterator());
		}

		/** Sets the listed properties, all when the list is null. */
		public synchronized void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException {
			CIMInstance lStored = getInstance(pInstance.getObjectPath(), null);
			List<CIMProperty<?>> lChanged = new ArrayList<CIMProperty<?>>();
			for (CIMProperty<?> lProperty : pInstance.getProperties()) {
				if (null == pPropertyList || contains(pPropertyList, lProperty.getName())) {
					lChanged.add(lProperty);
				}
			}
			put(lStored.deriveInstance(lChanged.toArray(new CIMProperty<?>[lChanged.size()])));
		}

		private static boolean contains(String[] pNames, String pName) {
			for (String lName : pNames) {
				if (lName.equalsIgnoreCase(pName)) {
					return true;
				}
			}
			return false;
		}
	}
}
