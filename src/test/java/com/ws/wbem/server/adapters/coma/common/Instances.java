/*
 * Helpers shared by the tests: builders for properties and interop-namespace object paths, a
 * loader that puts one-key instances into a WBEMServer, a polling wait, and a logging Handler that
 * captures the records of the com.ws.wbem.jserver logger.
 */
package com.ws.wbem.server.adapters.coma.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.wbem.jserver.WBEMServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;

/**
 * Builds the instances that the tests load into the WBEMServer stand-in, as the example does.
 */
final class Instances {

	static final String NAMESPACE = "interop";

	static CIMProperty<String> key(String pName, String pValue) {
		// true marks the property as a key. create puts such a property both in the path and among
		// the instance's properties.
		return new CIMProperty<String>(pName, CIMDataType.STRING_T, pValue, true);
	}

	static CIMProperty<String> string(String pName, String pValue) {
		return new CIMProperty<String>(pName, CIMDataType.STRING_T, pValue, false);
	}

	static CIMProperty<UnsignedInteger16> uint16(String pName, int pValue) {
		// The int is wrapped in UnsignedInteger16, whose constructor rejects values outside 0 to
		// 65535.
		return new CIMProperty<UnsignedInteger16>(pName, CIMDataType.UINT16_T, new UnsignedInteger16(pValue), false);
	}

	static CIMProperty<UnsignedInteger32> uint32(String pName, long pValue) {
		return new CIMProperty<UnsignedInteger32>(pName, CIMDataType.UINT32_T, new UnsignedInteger32(pValue), false);
	}

	static CIMObjectPath path(String pClassName, CIMProperty<?>... pKeys) {
		// Scheme, host and port stay null. Only the namespace, the class name and the keys are
		// set.
		return new CIMObjectPath(null, null, null, NAMESPACE, pClassName, pKeys);
	}

	/** Loads an instance with one key into the server's repository. */
	static CIMInstance create(WBEMServer pServer, String pClassName, CIMProperty<?> pKey, CIMProperty<?>... pProperties) {
		// Copies the other properties into an array one element longer and puts the key last. For
		// example, two extra properties give [p0, p1, key].
		CIMProperty<?>[] lProperties = Arrays.copyOf(pProperties, pProperties.length + 1);
		lProperties[pProperties.length] = pKey;
		CIMInstance lInstance = new CIMInstance(path(pClassName, pKey), lProperties);
		pServer.createInstance(lInstance);
		return lInstance;
	}

	/** Waits up to 10 s for the condition. */
	static void await(Callable<Boolean> pCondition) throws Exception {
		// Polls every 100 ms. Once 10000 ms pass without the condition holding, the assertion
		// fails the test.
		long lEnd = System.currentTimeMillis() + 10000;
		while (!pCondition.call()) {
			assertTrue(System.currentTimeMillis() < lEnd, "timed out");
			Thread.sleep(100);
		}
	}

	/** Records what the server's logger logs at FINEST and above until it is closed. */
	static final class Log extends Handler {

		private static final Logger LOGGER = Logger.getLogger("com.ws.wbem.jserver");
		/**
		 * Copy-on-write, so records published from server threads can be added while a test
		 * streams over or removes them.
		 */
		final List<LogRecord> mRecords = new CopyOnWriteArrayList<LogRecord>();

		Log() {
			// FINEST lets the logger pass every level on to this handler. close sets the level
			// back to null, so the logger inherits its parent's level again.
			LOGGER.setLevel(Level.FINEST);
			LOGGER.addHandler(this);
		}

		boolean has(Level pLevel, String pText) {
			// Levels are compared by identity, which holds for the predefined constants the tests
			// pass. The text only has to be a substring of the raw, unformatted message.
			return mRecords.stream().anyMatch(r -> r.getLevel() == pLevel && r.getMessage().contains(pText));
		}

		public void publish(LogRecord pRecord) {
			mRecords.add(pRecord);
		}

		public void flush() {
		}

		public void close() {
			LOGGER.removeHandler(this);
			LOGGER.setLevel(null);
		}
	}
}
