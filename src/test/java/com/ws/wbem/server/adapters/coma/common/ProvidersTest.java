/*
 * Registers the setting data, association, TLS and read-only providers in a WBEMServer, loads
 * instances through Instances.create, and calls the providers through the server's client methods.
 * Each client call goes to the provider registered for the path's class, or else to the server's
 * repository. So getInternalProvider shows what is actually stored, while the provider shows what
 * a client sees. JUnit creates a new instance for each test, so mServer and mLog start fresh each
 * time, and tearDown detaches the log handler.
 */
package com.ws.wbem.server.adapters.coma.common;

import static com.ws.wbem.server.adapters.coma.common.Instances.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.provider.MethodProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The setting data, association and TLS providers, registered in the WBEMServer stand-in and
 * called as a client calls them.
 */
class ProvidersTest {

	private static final String CN_SETTINGDATA = "WS_EMailIndicationHandlerSettingData";
	private static final String CN_ELEMENTSETTINGDATA = "WS_EMailIndicationHandlerSettingDataSetting";
	private static final String CN_TLS = "WS_TLSSettingData";
	private static final String CN_ADAPTER = "CIM_ObjectManagerAdapter";
	private final WBEMServer mServer = new WBEMServer();
	private final Log mLog = new Log();
	/**
	 * Kept in a field so tests can call getInstance on it directly and compare the result with
	 * what the repository holds.
	 */
	private final EMailIndicationHandlerSettingDataProvider mSettingDataProvider = new EMailIndicationHandlerSettingDataProvider();

	@AfterEach
	void tearDown() {
		mLog.close();
	}

	private static List<CIMInstance> list(Iterator<CIMInstance> pIterator) {
		List<CIMInstance> lInstances = new ArrayList<CIMInstance>();
		// Drains the iterator into a list in the order the provider hands instances out. The tests
		// index the result by that position.
		pIterator.forEachRemaining(lInstances::add);
		return lInstances;
	}

	private static CIMProperty<String[]> strings(String pName, String... pValues) {
		return new CIMProperty<String[]>(pName, CIMDataType.STRING_ARRAY_T, pValues, false);
	}

	private CIMInstance emailSettings() {
		mServer.register(CN_SETTINGDATA, mSettingDataProvider);
		mServer.register(CN_ELEMENTSETTINGDATA, new EMailIndicationHandlerSettingDataSettingProvider());
		// The instances are stored in creation order: index 0 has no password and index 1 has one.
		// The tests rely on this order when they index enumerated results.
		create(mServer, CN_SETTINGDATA, key("InstanceID", "WS:NoPassword"), string("smtpHost", "mail"));
		return create(mServer, CN_SETTINGDATA, key("InstanceID", "WS:EMail"), string("smtpHost", "mail"),
				string("smtpPassword", "secret"));
	}

	@Test
	void settingDataHandsOutTheMaskedPassword() throws Exception {
		CIMObjectPath lPath = emailSettings().getObjectPath();
		List<CIMInstance> lAll = list(mServer.enumerateInstances(path(CN_SETTINGDATA), null));

		// A missing password stays null rather than being masked, so the mask only replaces a
		// value that is present.
		assertNull(lAll.get(0).getPropertyValue("smtpPassword"));
		assertEquals("*****", lAll.get(1).getPropertyValue("smtpPassword"));
		assertEquals("mail", lAll.get(1).getPropertyValue("smtpHost"));
		assertEquals("*****", mSettingDataProvider.getInstance(lPath, null).getPropertyValue("smtpPassword"));
		// The repository still holds the clear value. Only what the provider hands out is masked.
		assertEquals("secret", mServer.getInternalProvider().getInstance(lPath, null).getPropertyValue("smtpPassword"));
	}

	@Test
	void settingDataModifyStoresWhereReadOnlyRefuses() throws Exception {
		CIMObjectPath lPath = emailSettings().getObjectPath();
		CIMInstance lMasked = mSettingDataProvider.getInstance(lPath, null);
		// Writes back a copy of the masked instance with a new host. The assertions below expect
		// the stored password to remain the clear value, so the mask the provider handed out is
		// not stored over it.
		mServer.modifyInstance(lMasked.deriveInstance(new CIMProperty<?>[] { string("smtpHost", "mail2") }), null);
		CIMInstance lStored = mServer.getInternalProvider().getInstance(lPath, null);
		assertEquals("mail2", lStored.getPropertyValue("smtpHost"));
		assertEquals("secret", lStored.getPropertyValue("smtpPassword"));

		// With GenericReadOnlyProvider registered for the class, modifyInstance goes to it instead
		// of the repository, and it refuses with CIM_ERR_NOT_SUPPORTED.
		mServer.register(CN_TLS, new GenericReadOnlyProvider());
		CIMInstance lTls = create(mServer, CN_TLS, key("InstanceID", "WS:TLS"));
		WBEMException lRefused = assertThrows(WBEMException.class, () -> mServer.modifyInstance(lTls, null));
		assertEquals(WBEMException.CIM_ERR_NOT_SUPPORTED, lRefused.getID());
	}

	@Test
	void associationGivesTheAdaptersSettingData() throws Exception {
		emailSettings();
		// The adapter goes into the repository under its own class, and no provider is registered
		// for that class.
		CIMObjectPath lAdapter = create(mServer, "WS_EMailIndicationHandlerAdapter", key("Name", "EMail")).getObjectPath();

		// ManagedElement is the adapter's role and SettingData the result role. With these, the
		// provider returns both setting data instances in creation order, with the password
		// masked.
		List<CIMInstance> lFound = list(mServer.associatorInstances(lAdapter, CN_ELEMENTSETTINGDATA, CN_SETTINGDATA,
				"ManagedElement", "SettingData", null));
		assertEquals(2, lFound.size());
		assertEquals("*****", lFound.get(1).getPropertyValue("smtpPassword"));

		// Each of these yields no result: swapping the role, asking for CIM_SettingData as the
		// result class, or starting from a setting data instance instead of the adapter.
		assertFalse(mServer.associatorInstances(lAdapter, CN_ELEMENTSETTINGDATA, CN_SETTINGDATA, "SettingData", null, null).hasNext());
		assertFalse(mServer.associatorInstances(lAdapter, CN_ELEMENTSETTINGDATA, "CIM_SettingData", null, null, null).hasNext());
		assertFalse(mServer.associatorInstances(path(CN_SETTINGDATA, key("InstanceID", "WS:EMail")), CN_ELEMENTSETTINGDATA,
				null, null, null, null).hasNext());
		// Called on the provider directly, with CIM_ElementSettingData as the association class
		// instead of the class it is registered for, it also returns nothing.
		assertFalse(new EMailIndicationHandlerSettingDataSettingProvider().associators(lAdapter, null, "CIM_ElementSettingData",
				null, null, false, null).hasNext());
	}

	private TLSSettingDataProvider tls(String pAdapterName) {
		// Built with the adapter name that SetEnabledCipherSuites later looks for among the
		// CIM_ObjectManagerAdapter instances.
		TLSSettingDataProvider lProvider = new TLSSettingDataProvider(pAdapterName) {
		};
		mServer.register(CN_TLS, lProvider);
		// WS:Defaults has no EnabledCipherSuites, so the provider fills it in with the JVM
		// defaults. WS:Chosen carries its own single suite, which the provider keeps.
		create(mServer, CN_TLS, key("InstanceID", "WS:Defaults"));
		create(mServer, CN_TLS, key("InstanceID", "WS:Chosen"), strings("EnabledCipherSuites", "TLS_AES_128_GCM_SHA256"));
		return lProvider;
	}

	@Test
	void tlsSettingDataGetsTheCipherSuites() throws Exception {
		TLSSettingDataProvider lProvider = tls("CIMXML");
		List<CIMInstance> lAll = list(mServer.enumerateInstances(path(CN_TLS), null));

		String[] lDefaults = CipherUtilities.getDefaultJavaCiphers();
		// The expected supported and default suites come from CipherUtilities, so these arrays
		// follow whichever JVM runs the test.
		assertArrayEquals(CipherUtilities.getSupportedJavaCiphers(), (String[]) lAll.get(0).getPropertyValue("SupportedCipherSuites"));
		assertArrayEquals(lDefaults, (String[]) lAll.get(0).getPropertyValue("DefaultCipherSuites"));
		assertArrayEquals(lDefaults, (String[]) lAll.get(0).getPropertyValue("EnabledCipherSuites"));
		assertArrayEquals(new String[] { "TLS_AES_128_GCM_SHA256" }, (String[]) lAll.get(1).getPropertyValue("EnabledCipherSuites"));

		CIMObjectPath lPath = path(CN_TLS, key("InstanceID", "WS:Defaults"));
		// The property list is matched without regard to case: lower-case defaultciphersuites
		// still yields DefaultCipherSuites and leaves out the other two.
		CIMInstance lSome = lProvider.getInstance(lPath, new String[] { "defaultciphersuites" });
		assertNotNull(lSome.getPropertyValue("DefaultCipherSuites"));
		assertNull(lSome.getPropertyValue("SupportedCipherSuites"));
		assertNull(lSome.getPropertyValue("EnabledCipherSuites"));
		// An empty property list leaves out every filled-in suite property, so the instance keeps
		// a single property.
		assertEquals(1, lProvider.getInstance(lPath, new String[0]).getProperties().length);
	}

	private Object setEnabledCipherSuites(CIMObjectPath pPath, CIMArgument<?>... pArguments) throws WBEMException {
		return mServer.invokeMethod(pPath, "SetEnabledCipherSuites", pArguments, new CIMArgument<?>[0]);
	}

	private static CIMArgument<String[]> ciphers(String... pCiphers) {
		return new CIMArgument<String[]>("CipherSuites", CIMDataType.STRING_ARRAY_T, pCiphers);
	}

	@Test
	void setEnabledCipherSuitesStoresAndRestartsTheAdapter() throws Exception {
		tls("CIMXML-HTTPS");
		List<String> lCalls = new CopyOnWriteArrayList<String>();
		// A MethodProvider for the adapter class that only records each method name and path, so
		// the test can see the restart the TLS provider triggers.
		mServer.register(CN_ADAPTER, (MethodProvider) (pPath, pMethod, pIn, pOut) -> lCalls.add(pMethod + " " + pPath));
		// Eleven adapters with other names are created first, so the matching adapter is the
		// twelfth in enumeration order and the lookup has to get past them.
		for (int i = 0; i < 11; i++) {
			create(mServer, CN_ADAPTER, key("Name", "Adapter" + i));
		}
		CIMObjectPath lAdapter = create(mServer, CN_ADAPTER, key("Name", "CIMXML-HTTPS")).getObjectPath();
		CIMObjectPath lPath = path(CN_TLS, key("InstanceID", "WS:Defaults"));

		// Return code 0 means the new list was stored: the repository now holds it for
		// WS:Defaults.
		assertEquals(new UnsignedInteger32(0), setEnabledCipherSuites(lPath, ciphers("TLS_AES_256_GCM_SHA384")));
		assertArrayEquals(new String[] { "TLS_AES_256_GCM_SHA384" },
				(String[]) mServer.getInternalProvider().getInstance(lPath, null).getPropertyValue("EnabledCipherSuites"));
		// The restart calls arrive on another thread, so the test polls until both are recorded.
		// It then checks that Stop comes before Start and that both target only the matching
		// adapter.
		await(() -> 2 == lCalls.size());
		assertEquals(Arrays.asList("StopService " + lAdapter, "StartService " + lAdapter), lCalls);
	}

	@Test
	void setEnabledCipherSuitesReturnCodes() throws Exception {
		tls("NoSuchAdapter");
		CIMObjectPath lPath = path(CN_TLS, key("InstanceID", "WS:Defaults"));
		mServer.register("WS_OtherTLSSettingData", new TLSSettingDataProvider("NoSuchAdapter") {
		});

		// Return codes traced here: 1 for a path that names no stored instance (this one has no
		// keys), 2 when an argument other than CipherSuites is passed, 3 when CipherSuites is
		// missing, 4 when it is empty, and 5 when it names an unknown suite.
		assertEquals(new UnsignedInteger32(1), setEnabledCipherSuites(path("WS_OtherTLSSettingData"), ciphers("TLS_AES_256_GCM_SHA384")));
		assertEquals(new UnsignedInteger32(2), setEnabledCipherSuites(lPath, ciphers("TLS_AES_256_GCM_SHA384"),
				new CIMArgument<String>("Other", CIMDataType.STRING_T, "x")));
		assertEquals(new UnsignedInteger32(3), setEnabledCipherSuites(lPath));
		assertEquals(new UnsignedInteger32(4), setEnabledCipherSuites(lPath, ciphers()));
		assertEquals(new UnsignedInteger32(5), setEnabledCipherSuites(lPath, ciphers("NO_SUCH_CIPHER")));
		// The suites are stored and 0 returned even though no adapter with that name exists. The
		// missing adapter only shows up as a SEVERE log entry.
		assertEquals(new UnsignedInteger32(0), setEnabledCipherSuites(lPath, ciphers("TLS_AES_256_GCM_SHA384")));
		assertTrue(mLog.has(Level.SEVERE, "Could not find instance of CIM_ObjectManagerAdapter"));
		// An unknown method name is thrown as an error with CIM_ERR_METHOD_NOT_FOUND rather than
		// returned as a code.
		WBEMException lUnknown = assertThrows(WBEMException.class,
				() -> mServer.invokeMethod(lPath, "Reset", new CIMArgument<?>[0], new CIMArgument<?>[0]));
		assertEquals(WBEMException.CIM_ERR_METHOD_NOT_FOUND, lUnknown.getID());
	}

	@Test
	void tlsAssociationFixesInstanceIDKeyedTargets() throws Exception {
		mServer.register("WS_TLSSettingDataSetting", new TLSSettingDataSettingProvider("WS_TLSSettingDataSetting", CN_ADAPTER,
				"WS_CipherSettingData", "ManagedElement", "SettingData", null, false) {
		});
		CIMObjectPath lAdapter = create(mServer, CN_ADAPTER, key("Name", "CIMXML-HTTPS")).getObjectPath();
		CIMObjectPath lLinked = create(mServer, "WS_CipherSettingData", key("InstanceID", "WS:Linked")).getObjectPath();
		create(mServer, "WS_CipherSettingData", key("InstanceID", "WS:Unlinked"));
		CIMObjectPath lNamed = create(mServer, "WS_CipherSettingData", key("Name", "Named")).getObjectPath();
		// Links the adapter to the InstanceID-keyed WS:Linked and to the Name-keyed instance.
		// WS:Unlinked gets no association instance and must not appear in the results.
		for (CIMObjectPath lTarget : new CIMObjectPath[] { lLinked, lNamed }) {
			// The two reference properties have a null data type and also serve as the keys in the
			// association instance's path.
			CIMProperty<?>[] lReferences = { new CIMProperty<Object>("ManagedElement", null, lAdapter, true),
					new CIMProperty<Object>("SettingData", null, lTarget, true) };
			mServer.createInstance(new CIMInstance(path("WS_TLSSettingDataSetting", lReferences), lReferences));
		}

		// Both linked targets come back in creation order. The InstanceID-keyed one has the cipher
		// suite properties filled in, while the Name-keyed one comes back with just its key.
		List<CIMInstance> lFound = list(mServer.associatorInstances(lAdapter, "WS_TLSSettingDataSetting", null, null, null, null));
		assertEquals(2, lFound.size());
		assertEquals(lLinked, lFound.get(0).getObjectPath());
		assertNotNull(lFound.get(0).getPropertyValue("SupportedCipherSuites"));
		assertEquals(lNamed, lFound.get(1).getObjectPath());
		assertEquals(1, lFound.get(1).getProperties().length);
	}
}
