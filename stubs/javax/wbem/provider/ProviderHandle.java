/*
 * Stand-in for the JSR 48 WBEM API interface javax.wbem.provider.ProviderHandle: the server as a
 * provider sees it, a client that also reaches the repository without the registered providers.
 */
package javax.wbem.provider;

import javax.wbem.client.WBEMClient;

public interface ProviderHandle extends WBEMClient {

	InstanceProvider getInternalProvider();
}
