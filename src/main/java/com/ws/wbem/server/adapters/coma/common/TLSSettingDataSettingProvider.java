package com.ws.wbem.server.adapters.coma.common;

import com.ws.wbem.CloseableIteratorImpl;
import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

import java.util.ArrayList;
import java.util.Iterator;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * This is a specialized instance of the GenericAssociationProvider class
 * which ensures that instances returned contain the "SupportedCipherSuites",
 * "DefaultCipherSuites" and "EnabledCipherSuites"
 *
 */
public abstract class TLSSettingDataSettingProvider extends GenericAssociationProvider {

    private static final String CPN_INSTANCEID = "InstanceID";

    /**
     * Creates this provider.  Simply calls the GenericAssociationProvider constructor
     *
     * @param aAssociationName the name of the Association class being served
     * @param aSourceName the name of the source class on one end of the Association
     * @param aTargetName the name of the target class on the other end of the Association
     * @param aSourceRole the role of the source class with respect to the association
     * @param aTargetRole the role of the target class with respect to the association
     * @param aRequiredProperties the properties passed on to the GenericAssociationProvider
     * @param aClassNamesOnly passed on to the GenericAssociationProvider
     */
    public TLSSettingDataSettingProvider(String aAssociationName, String aSourceName, String aTargetName,
            String aSourceRole, String aTargetRole, CIMProperty<?>[] aRequiredProperties,
            boolean aClassNamesOnly) {
        super(aAssociationName, aSourceName, aTargetName, aSourceRole, aTargetRole, aRequiredProperties, aClassNamesOnly);

    }

    /**
     * Similar to GenericAssociationProvider.associators, but ensures that a returned
     * instance with an InstanceID key will have the cipher suite properties
     * set.  Please see TLSSettingDataProvider.fixSettingDataInstance
     * for more information.
     *
     * @param aSource the source object path
     * @param aTarget the target object path
     * @param aAssociationFilter the association class filter
     * @param aClassName the result class name
     * @param aRole the role
     * @param aIncludeQualifiers not used
     * @param aPropertyList the properties to return
     * @return the associated instances
     * @throws WBEMException if the associators could not be retrieved
     */
    @Override
    public synchronized CloseableIterator<CIMInstance> associators(CIMObjectPath aSource,
            CIMObjectPath aTarget,
            String aAssociationFilter,
            String aClassName,
            String aRole,
            boolean aIncludeQualifiers,
            String[] aPropertyList)
            throws WBEMException {
        // This method is synchronized, so association requests on one provider run one at a time.
        // All results are collected before they are returned.
        ArrayList<CIMInstance> instanceList = new ArrayList<CIMInstance>();

        // aIncludeQualifiers is not passed on; qualifiers are always requested as false.
        for (Iterator<CIMInstance> iter = super.associators(
                aSource,
                aTarget,
                aAssociationFilter,
                aClassName,
                aRole,
                aPropertyList,
                null,
                null,
                false);
                iter.hasNext();) {
            CIMInstance instance = iter.next();

            // Only instances whose path carries an InstanceID key are fixed. Other instances are
            // returned unchanged.
            if (null != instance.getObjectPath().getKey(CPN_INSTANCEID)) {
                // The caller's property list is applied, so only the requested cipher properties
                // are added.
                instance = TLSSettingDataProvider.fixSettingDataInstance(this, instance, aPropertyList);
            }
            instanceList.add(instance);
        }
        return new CloseableIteratorImpl(instanceList.iterator());
    }
}
