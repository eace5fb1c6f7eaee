package com.ws.wbem.server.adapters.coma.common;

import com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Provider for WS_EMailIndicationHandlerSettingData
 */
public class EMailIndicationHandlerSettingDataProvider extends GenericReadOnlyProvider
{
	private static final String SMTPPASSWORD = "smtpPassword";
	/**
	 * This fixed mask is returned in place of any non-null smtpPassword.
	 */
	private static final String MASKEDPASSWORD = "*****";
	
	public EMailIndicationHandlerSettingDataProvider()
	{
		super();
	}

	
	/**
	 * Stores the instance through the internal provider.
	 */
	public synchronized void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException
	{
	    // A password sent back as the mask keeps the stored one. Synchronized makes
	    // modifications through this provider run one at a time.
	    CIMInstance lInstance = pInstance;
	    if (MASKEDPASSWORD.equals(pInstance.getPropertyValue(SMTPPASSWORD)))
	    {
	        Object lStored = mInternalProvider.getInstance(pInstance.getObjectPath(), null).getPropertyValue(SMTPPASSWORD);
	        lInstance = pInstance.deriveInstance(new CIMProperty[] {new CIMProperty(SMTPPASSWORD, CIMDataType.STRING_T, lStored, pInstance.getProperty(SMTPPASSWORD).isKey())});
	    }
	    mInternalProvider.modifyInstance(lInstance, pPropertyList);
	}


	/**
	 * if the request contains smtpPassword, then replace it with a masked value so that it is not returned to client.
	 */
	public CIMInstance verifyInstance(CIMInstance pInstance) 
	{
		CIMInstance rc = pInstance;
		// A null instance, or one without a password, is returned as it is. Otherwise a derived
		// copy carries the mask and keeps the key flag of the original property.
		if ((null != pInstance) && (null != pInstance.getPropertyValue(SMTPPASSWORD)))
		{
			CIMProperty lOrigProperty = pInstance.getProperty(SMTPPASSWORD);
			rc = rc.deriveInstance(new CIMProperty[] {new CIMProperty(SMTPPASSWORD, CIMDataType.STRING_T, MASKEDPASSWORD, lOrigProperty.isKey())});
		}
		return rc;
	}

}
