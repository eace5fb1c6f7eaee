/*
 * Serves the association linking WS_EMailIndicationHandlerAdapter instances, in the ManagedElement
 * role, to WS_EMailIndicationHandlerSettingData, in the SettingData role, through the generic
 * association provider.
 */
package com.ws.wbem.server.adapters.coma.common;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class EMailIndicationHandlerSettingDataSettingProvider  extends GenericAssociationProvider
{
	private static final String CN_ADAPTER = "WS_EMailIndicationHandlerAdapter";

	public EMailIndicationHandlerSettingDataSettingProvider()
	{
		super("WS_EMailIndicationHandlerSettingDataSetting", CN_ADAPTER, "WS_EMailIndicationHandlerSettingData", "ManagedElement", "SettingData", null, true);
	}

}
