/*
 * Stand-in for the JSR 48 WBEM API interface javax.wbem.provider.Provider: what the server calls
 * on each provider it loads.
 */
package javax.wbem.provider;

public interface Provider {

	void initialize(ProviderHandle pHandle);
}
