package com.ws.wbem.jserver.profiles.common;

import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.provider.Provider;
import javax.wbem.provider.ProviderHandle;

/**
 * Base of the server's providers: keeps the server's handle and its repository.
 */
public abstract class WSBaseProvider implements Provider {

	/** Static, so that the providers' static helpers log through it too. */
	protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	protected ProviderHandle mHandle;
	/** The repository, reached without the registered providers. */
	protected InstanceProvider mInternalProvider;

	public void initialize(ProviderHandle pHandle) {
		mHandle = pHandle;
		mInternalProvider = pHandle.getInternalProvider();
	}

	/**
	 * @return a copy of pInstance with pProperties set: same-named ones replaced, the others added
	 */
	public CIMInstance deriveInstance(CIMInstance pInstance, CIMProperty<?>[] pProperties) {
		return pInstance.deriveInstance(pProperties);
	}

	/**
	 * @return the path as the repository keys it: namespace, class name and keys
	 */
	protected CIMObjectPath cleanPath(CIMObjectPath pPath) {
		return new CIMObjectPath(null, null, null, pPath.getNamespace(), pPath.getObjectName(), pPath.getKeys());
	}

	/**
	 * @return the instance with its path cleaned; null stays null
	 */
	protected CIMInstance cleanInstance(CIMInstance pInstance) {
		return null == pInstance ? null : new CIMInstance(cleanPath(pInstance.getObjectPath()), pInstance.getProperties());
	}
}
