package com.ws.wbem.server.adapters.coma.common;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.CloseableIteratorImpl;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

/**
 * This is the provider for WSTLSSettingData.  This provider has some specific
 * functionality that sets it apart from GenericReadOnlyProvider.
 *
 * The main difference is that instances returned from enumeration and getInstance
 * have an additional property "SupportedCipherSuites" containing the cipher
 * suites that the Server supports.  Additionally, the instances have a property
 * "DefaultCipherSuites" containing the cipher suites used by the server when
 * no cipher suites are specifically set in a property "EnabledCipherSuites"
 *
 * This provider also allows the user to call a static method fixSettingDataInstance()
 * in order to take an instance of WSTLSSettingData and return the same instance
 * with the correct values set for "SupportedCipherSuites" and "DefaultCipherSuites"
 *
 */
public abstract class TLSSettingDataProvider extends GenericReadOnlyProvider {

    /**
     * Name of the WSTLSSettingData method handled by invokeMethod; any other method name is
     * rejected.
     */
    private static final String MN_SETENABLEDCIPHERSUITES = "SetEnabledCipherSuites";
    private static final String MN_STARTSERVICE = "StartService";
    private static final String MN_STOPSERVICE = "StopService";
    private static final String AN_CIPHERSUITES = "CipherSuites";

    /* Error Numbers for SetEnabledCipherSuites Method */
    private static final long ERR_UNSPECIFIED_ERROR = 1;
    private static final long ERR_INVALID_PARAMETER = 2;
    private static final long ERR_NO_CIPHERS = 3;
    private static final long ERR_EMPTY_CIPHERS = 4;
    private static final long ERR_INVALID_CIPHERS = 5;

    private static final String CPN_ENABLEDCIPHERSUITES = "EnabledCipherSuites";
    private static final String CPN_SUPPORTEDCIPHERSUITES = "SupportedCipherSuites";
    private static final String CPN_DEFAULTCIPHERSUITES = "DefaultCipherSuites";
    private static final String CPN_NAME = "Name";

    private static final String CN_OBJECTMANAGERADAPTER = "CIM_ObjectManagerAdapter";

    /**
     * This will be the name of the CIM_ObjectManagerAdapter that serves this
     * provider.
     */
    private final String mObjectManagerAdapterName;

    /**
     * This executor will act as a background thread so that the provider
     * invokeMethod method need not wait for the ObjectManagerAdapter
     * to restart.
     */
    private final ExecutorService executor;

    /**
     * Fixes a single CIMInstance of the class WSTLSSettingData.  This method
     * will add the SupportedCipherSuites and DefaultCipherSuites properties
     * to the supplied instance, however, if an EnabledCipherSuites property
     * does not exist on the instance, it will be set based on
     * CipherUtilities.getDefaultJavaCiphers().
     *
     * Only properties named in the property list are added.
     *
     * This method is used internally by the TLSSettingDataProvider and can
     * also be used externally by other providers returning instances of
     * WSTLSSettingData.
     *
     * @param aProvider The WSBaseProvider for which this static method will operate.
     *                  This must reference the applicable TLSSettingDataProvider.
     * @param aToFix The instance to fix.  If this is null, nothing is done.
     * @param aPropertyList The list of property names to fix.  Properties not
     *                      in this list will not be set.  If this is a
     *                      zero-length array then this method will do nothing.
     *                      If this is null all properties will be fixed.
     *
     * @return An instance which now contains the new property values for
     *         "SupportedCipherSuites", "DefaultCipherSuites" and, if it was
     *         not set, "EnabledCipherSuites".  If the cipher suites could not
     *         be determined, the supplied instance is returned unchanged.
     */
    public static CIMInstance fixSettingDataInstance(WSBaseProvider aProvider, CIMInstance aToFix, String[] aPropertyList) {
        CIMInstance result = aToFix;

        // A zero-length property list means the caller asked for no properties, so there is
        // nothing to add.
        if (null == aToFix || (null != aPropertyList && 0 == aPropertyList.length))
            return result;

        Set<String> inPropertySet = new HashSet<String>();

        // Names are stored in lower case and compared in lower case, so "supportedciphersuites"
        // still selects SupportedCipherSuites.
        if (null != aPropertyList)
            for (String propertyName : aPropertyList)
                inPropertySet.add(propertyName.toLowerCase());

        String[] supportedCiphers = null;
        String[] defaultCiphers = null;

        // Both lists are fetched before any property is built. If either lookup fails, no cipher
        // property is added at all.
        try {
            supportedCiphers = CipherUtilities.getSupportedJavaCiphers();
            defaultCiphers = CipherUtilities.getDefaultJavaCiphers();
        } catch (WBEMException e) {
            Throwable cause = e.getCause();

            // The underlying cause is logged when there is one; otherwise the exception itself is
            // logged.
            mLogger.log(Level.SEVERE, "Could not get supported or default cipher suites", null == cause ? e : cause);
            return result;
        }
        ArrayList<CIMProperty> properties = new ArrayList<CIMProperty>();

        // A null property list means that every cipher property is added.
        if (null == aPropertyList || inPropertySet.contains(CPN_SUPPORTEDCIPHERSUITES.toLowerCase()))
            properties.add(new CIMProperty(CPN_SUPPORTEDCIPHERSUITES, CIMDataType.STRING_ARRAY_T, supportedCiphers, false));

        if (null == aPropertyList || inPropertySet.contains(CPN_DEFAULTCIPHERSUITES.toLowerCase()))
            properties.add(new CIMProperty(CPN_DEFAULTCIPHERSUITES, CIMDataType.STRING_ARRAY_T, defaultCiphers, false));

        if (null == aPropertyList || inPropertySet.contains(CPN_ENABLEDCIPHERSUITES.toLowerCase())) {
            // A stored EnabledCipherSuites is kept as it is. Only a missing or null value is
            // filled in, and it gets the same default list as DefaultCipherSuites.
            Object enabledCipherArray = aToFix.getPropertyValue(CPN_ENABLEDCIPHERSUITES);

            if (null == enabledCipherArray)
                properties.add(new CIMProperty(CPN_ENABLEDCIPHERSUITES, CIMDataType.STRING_ARRAY_T, defaultCiphers, false));
        }
        // The instance is built through the provider that was passed in, not through this class.
        result = aProvider.deriveInstance(aToFix, properties.toArray(new CIMProperty[properties.size()]));

        return result;
    }

    /**
     * Constructor.  The Name property of the CIM_ObjectManagerAdapter instance
     * that serves this provider must be unique within the system.  The logic
     * used to determine which instance of CIM_ObjectManagerAdapter handles
     * this provider is dependent on this value being unique.
     *
     * @param aObjectManagerAdapterName the name of the CIM_ObjectManagerAdapter
     *                                  that will have to be restarted when the
     *                                  enabled cipher suites are changed.
     */
    public TLSSettingDataProvider(String aObjectManagerAdapterName) {
        super();
        mObjectManagerAdapterName = aObjectManagerAdapterName;
        // A single worker thread runs restarts one at a time, in the order they were submitted.
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Overridden to fix the cipher suite arrays.  See fixSettingDataInstance
     * in this class.
     */
    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath aClassName,
            String[] aPropertyList,
            String aAssociationName,
            String aRole,
            boolean aEnumDeep)
            throws WBEMException {
        // All instances are fixed and collected before the iterator is returned, so the internal
        // iterator is fully consumed here.
        ArrayList<CIMInstance> instances = new ArrayList<CIMInstance>();

        for (Iterator<CIMInstance> iter = mInternalProvider.enumerateInstances(aClassName, aPropertyList, aAssociationName, aRole, aEnumDeep);
                iter.hasNext();) {
            CIMInstance nextInstance = iter.next();

            // The caller's property list is passed on, so only the cipher properties it requested
            // are added.
            nextInstance = cleanInstance(fixSettingDataInstance(this, nextInstance, aPropertyList));
            instances.add(nextInstance);
        }

        return new CloseableIteratorImpl(instances.iterator());
    }

    /**
     * Overridden to fix the cipher suite arrays.  See fixSettingDataInstance
     * in this class.
     */
    @Override
    public synchronized CIMInstance getInstance(CIMObjectPath aPath, String[] aPropList) throws WBEMException {
        CIMObjectPath path = cleanPath(aPath);

        return cleanInstance(fixSettingDataInstance(this, mInternalProvider.getInstance(path, aPropList), aPropList));
    }

    /**
     * Gets the instance of CIM_ObjectManagerAdapter whose name is
     * equal to the name provided to the constructor of this object.
     * If an instance could not be found, null is returned.
     *
     * @return The CIMObjectPath of the Instance of ObjectManagerAdapter
     *         which must be restarted.
     */
    private CIMObjectPath getObjectManagerAdapter() throws WBEMException {
        CIMObjectPath result = null;
        CIMObjectPath path = new CIMObjectPath(null,
                null,
                null,
                JServerProperties.getInteropNamespace(),
                CN_OBJECTMANAGERADAPTER,
                null);
        // Instances are pulled in batches of at most 10, both on the first call and on every later
        // pull.
        UnsignedInteger32 maxObjects = new UnsignedInteger32(10);
        EnumerateResponse eResp = mHandle.enumerateInstances(path, null, null, null, maxObjects, false, maxObjects);

        // stop once the adapter is found, its enumeration context is closed then
        for (boolean retrieveMore = false; null == result && (!retrieveMore || !eResp.isEnd());) {
            // The first pass reads the batch returned by the opening call. Later passes pull the
            // next batch using its context until isEnd or a match.
            if (retrieveMore) {
                eResp = mHandle.getInstances(path, eResp.getContext(), maxObjects);
            } else {
                retrieveMore = true;
            }
            for (CloseableIterator<CIMInstance> eRespIter = eResp.getResponses(); eRespIter.hasNext();) {
                CIMInstance nextInstance = eRespIter.next();
                String nextName = null;

                path = nextInstance.getObjectPath();
                // An instance with no Name key leaves nextName null and never matches.
                if (null != path.getKey(CPN_NAME)) {
                    nextName = (String) path.getKey(CPN_NAME).getValue();
                }
                if (mObjectManagerAdapterName.equals(nextName)) {
                    result = path;
                    try {
                        // A failure to close is only logged. The matching path is still returned.
                        mHandle.closeEnumeration(path, eResp.getContext());
                    } catch (Throwable thr) {
                        while (null != thr.getCause()) {
                            thr = thr.getCause();
                        }
                        mLogger.log(Level.WARNING, "Error closing enumeration context.", thr);
                    }
                    // This break leaves only the inner loop; the outer loop then stops because
                    // result is no longer null.
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Implementation of the SetEnabledCipherSuites method of the class
     * WSTLSSettingData.
     *
     * This method will change the EnabledCipherSuites property
     * of the WSTLSSettingData instance provided and then restart the
     * CIM_ObjectManagerAdapter so that the new cipher suites are used.
     */
    @Override
    public Object invokeMethod(CIMObjectPath aPath,
            String aMethodName,
            CIMArgument<?>[] aInParameters,
            CIMArgument<?>[] aOutParameters)
            throws WBEMException {
        long returnValue = 0;

        if (MN_SETENABLEDCIPHERSUITES.equals(aMethodName)) {
            String[] ciphers = null;
            boolean ciphersPassed = false;

            // Every argument is checked. A later error overwrites an earlier one, so with an
            // invalid cipher followed by an unknown argument the method returns 2. If CipherSuites
            // is repeated, the last value is used.
            for (CIMArgument nxtArg : aInParameters) {
                if (AN_CIPHERSUITES.equals(nxtArg.getName())) {

                    ciphersPassed = true;
                    ciphers = (String[]) nxtArg.getValue();


                    String validation = CipherUtilities.validateCiphers(ciphers);
                    if (null != validation) {
                        mLogger.log(Level.SEVERE, "Invalid Cipher values passed to " + MN_SETENABLEDCIPHERSUITES + ": {0}", validation);
                        returnValue = ERR_INVALID_CIPHERS;
                    }
                } else {
                    mLogger.log(Level.SEVERE, "There was an invalid parameter passed to " + MN_SETENABLEDCIPHERSUITES + ": {0}", nxtArg.getName());
                    returnValue = ERR_INVALID_PARAMETER;
                }
            }
            // The missing and empty checks run only when no argument error was recorded.
            if (0 == returnValue) {
                if (!ciphersPassed) {
                    returnValue = ERR_NO_CIPHERS;
                    mLogger.log(Level.SEVERE, "Method argument \"{0}\" was missing from call to " + MN_SETENABLEDCIPHERSUITES, AN_CIPHERSUITES);
                } else if (null != ciphers && 0 == ciphers.length) {
                    returnValue = ERR_EMPTY_CIPHERS;
                    mLogger.severe("Empty Cipher list passed to " + MN_SETENABLEDCIPHERSUITES + " method");
                } else {
                    // Only the first instance found under aPath is modified.
                    CloseableIterator<CIMInstance> iterator = mInternalProvider.enumerateInstances(aPath, null, null, null, false);
                    if (iterator.hasNext()) {
                        CIMInstance nextInstance = iterator.next();
                        CIMInstance instanceToModify = deriveInstance(nextInstance, new CIMProperty[]{
                                    new CIMProperty(CPN_ENABLEDCIPHERSUITES, CIMDataType.STRING_ARRAY_T, ciphers, false)});

                        // Only EnabledCipherSuites is written. The store happens before the
                        // adapter lookup, so the new suites are in place when the restart runs.
                        mInternalProvider.modifyInstance(instanceToModify, new String[]{CPN_ENABLEDCIPHERSUITES});
                        CIMObjectPath serviceInstancePath = getObjectManagerAdapter();
                        // The call still returns 0 here. The new suites are stored but are not
                        // applied until the adapter is restarted.
                        if (null == serviceInstancePath) {
                            mLogger.severe("Could not find instance of CIM_ObjectManagerAdapter.  Cannot restart it using new Cipher Suites");
                        } else {
                            // The restart is queued, so this method returns before the adapter is
                            // stopped.
                            restartObjectManagerAdapter(serviceInstancePath);
                        }
                    } else {
                        returnValue = ERR_UNSPECIFIED_ERROR;
                        mLogger.log(Level.SEVERE, "Could not find instance of Settings Class: {0}", aPath);
                    }
                }
            }
            return new UnsignedInteger32(returnValue);
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, aMethodName);
        }
    }

    /**
     * Runnable that will do the work of stopping and starting of the
     * CIM_ObjectManagerAdapter instance.  This happens asynchronously
     * because we do not want to disconnect the caller from the server
     * before it receives the response to the method call that
     * is causing this restart.
     */
    private void restartObjectManagerAdapter(final CIMObjectPath aPath) {
        Runnable restart = new Runnable() {
            public void run() {
                try {

                    // The one-second pause lets the reply to this method call go out before the
                    // adapter stops.
                    Thread.sleep(1000);
                    // Stop comes before start. If stop throws, start is not attempted, and the
                    // failure is only logged because the caller has already been answered.
                    mHandle.invokeMethod(aPath, MN_STOPSERVICE, new CIMArgument[0], new CIMArgument[0]);
                    mHandle.invokeMethod(aPath, MN_STARTSERVICE, new CIMArgument[0], new CIMArgument[0]);
                    mLogger.log(Level.FINE, "Enabled Cipher suites modified, Restarted ObjectManagerAdapter: {0}", aPath);
                } catch (Throwable thr) {
                    mLogger.log(Level.SEVERE, "Caught exception trying to restart ObjectManagerAdapter", thr);
                }
            }
        };
        executor.execute(restart);
    }
}
