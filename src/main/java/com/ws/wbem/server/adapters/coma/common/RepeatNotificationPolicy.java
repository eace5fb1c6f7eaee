/*
 * Maps the RepeatNotificationPolicy numbers 2, 3 and 4 of an indication filter to enum constants,
 * and maps constants back to those numbers.
 */
package com.ws.wbem.server.adapters.coma.common;

import javax.cim.CIMInstance;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public enum RepeatNotificationPolicy {
    None(2),
    Suppress(3),
    Delay(4);
    
    private static final String CPN_REPEATNOTIFICATIONPOLICY = "RepeatNotificationPolicy";
    private final UnsignedInteger16 mPolicyValue;
    
    RepeatNotificationPolicy(int policyValue) {
	mPolicyValue = new UnsignedInteger16(policyValue);
    }
    
    /**
     * A null filter instance or a missing property leaves the value null, which matches no
     * constant and so throws.
     */
    public static RepeatNotificationPolicy getRepeatNotificationPolicy(CIMInstance indicationFilterInstance)
	throws WBEMException {
    	UnsignedInteger16 policyUI16 = null;
    	
    	if (null != indicationFilterInstance) {
		policyUI16 = (UnsignedInteger16)indicationFilterInstance.getPropertyValue(CPN_REPEATNOTIFICATIONPOLICY);
    	}
    	return getRepeatNotificationPolicy(policyUI16);
    }
    
	
    /**
     * Matches by equality against each constant's UnsignedInteger16; any value other than 2, 3 or
     * 4 yields a CIM_ERR_FAILED exception.
     */
    public static RepeatNotificationPolicy getRepeatNotificationPolicy(UnsignedInteger16 ui16) 
    	throws WBEMException {
    	for (RepeatNotificationPolicy policy: RepeatNotificationPolicy.values()) {
    		if (policy.getRepeatNotificationPolicyValue().equals(ui16)) {
    			return policy;
    		}
    	}
		throw new WBEMException(WBEMException.CIM_ERR_FAILED,
				"Invalid RepeatNotificationValue of "+ui16);
    }
    
    public UnsignedInteger16 getRepeatNotificationPolicyValue() {
    	return mPolicyValue;
    }
    
}
