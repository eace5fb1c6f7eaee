/*
 * Checks how getRepeatNotificationPolicy maps a filter's uint16 RepeatNotificationPolicy value: 2,
 * 3 and 4 give None, Suppress and Delay. An unmapped value, a filter without the property, and a
 * null filter each throw WBEMException with CIM_ERR_FAILED.
 */
package com.ws.wbem.server.adapters.coma.common;

import static com.ws.wbem.server.adapters.coma.common.Instances.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.cim.CIMInstance;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;

class RepeatNotificationPolicyTest {

	private static CIMInstance filter(CIMProperty<?>... pProperties) {
		return new CIMInstance(path("CIM_IndicationFilter"), pProperties);
	}

	@Test
	void filterValuesGiveThePolicy() throws Exception {
		assertEquals(RepeatNotificationPolicy.None,
				RepeatNotificationPolicy.getRepeatNotificationPolicy(filter(uint16("RepeatNotificationPolicy", 2))));
		assertEquals(RepeatNotificationPolicy.Suppress,
				RepeatNotificationPolicy.getRepeatNotificationPolicy(filter(uint16("RepeatNotificationPolicy", 3))));
		assertEquals(RepeatNotificationPolicy.Delay,
				RepeatNotificationPolicy.getRepeatNotificationPolicy(filter(uint16("RepeatNotificationPolicy", 4))));
	}

	@Test
	void otherValuesMissingPropertyOrFilterFail() {
		// 5 is the first value past the mapped range, and filter() builds an instance with no
		// properties at all.
		for (CIMInstance lFilter : new CIMInstance[] { filter(uint16("RepeatNotificationPolicy", 5)), filter(), null }) {
			WBEMException lFailed = assertThrows(WBEMException.class,
					() -> RepeatNotificationPolicy.getRepeatNotificationPolicy(lFilter));
			assertEquals(WBEMException.CIM_ERR_FAILED, lFailed.getID());
		}
	}
}
