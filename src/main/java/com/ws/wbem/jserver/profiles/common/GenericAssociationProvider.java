package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableIteratorImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.AssociatorProvider;

/**
 * Provider for an association between a source class and a target class, both in the source's
 * namespace. The targets are read through the server, so the target class's own provider serves
 * them.
 */
public class GenericAssociationProvider extends WSBaseProvider implements AssociatorProvider {

	private final String mAssociationName;
	private final String mSourceName;
	private final String mTargetName;
	private final String mSourceRole;
	private final String mTargetRole;
	private final CIMProperty[] mRequiredProperties;
	private final boolean mClassNamesOnly;

	/**
	 * @param pRequiredProperties values a target must have; null for none
	 * @param pClassNamesOnly true: each source is associated with every target; false: with those
	 *                        that an association instance in the repository links to it
	 */
	public GenericAssociationProvider(String pAssociationName, String pSourceName, String pTargetName,
			String pSourceRole, String pTargetRole, CIMProperty[] pRequiredProperties, boolean pClassNamesOnly) {
		mAssociationName = pAssociationName;
		mSourceName = pSourceName;
		mTargetName = pTargetName;
		mSourceRole = pSourceRole;
		mTargetRole = pTargetRole;
		mRequiredProperties = pRequiredProperties;
		mClassNamesOnly = pClassNamesOnly;
	}

	public CloseableIterator<CIMInstance> associators(CIMObjectPath pSource, CIMObjectPath pTarget,
			String pAssociationFilter, String pClassName, String pRole, boolean pIncludeQualifiers,
			String[] pPropertyList) throws WBEMException {
		return associators(pSource, pTarget, pAssociationFilter, pClassName, pRole, pPropertyList, null, null,
				pIncludeQualifiers);
	}

	/**
	 * The targets associated with pSource. Nothing unless pSource is of the source class and each
	 * filter given names this association, the target class, the source role and the target role.
	 * @param pTarget null, or the one target wanted
	 * @param pRequiredProperties values a target must have; null for the constructor's
	 * @param pIncludeQualifiers not used: the instances carry no qualifiers
	 */
	public CloseableIterator<CIMInstance> associators(CIMObjectPath pSource, CIMObjectPath pTarget,
			String pAssociationFilter, String pClassName, String pRole, String[] pPropertyList,
			String pResultRole, CIMProperty[] pRequiredProperties, boolean pIncludeQualifiers) throws WBEMException {
		List<CIMInstance> lTargets = new ArrayList<CIMInstance>();
		if (pSource.getObjectName().equalsIgnoreCase(mSourceName) && matches(pAssociationFilter, mAssociationName)
				&& matches(pClassName, mTargetName) && matches(pRole, mSourceRole) && matches(pResultRole, mTargetRole)) {
			CIMProperty[] lRequired = null == pRequiredProperties ? mRequiredProperties : pRequiredProperties;
			CIMObjectPath lTargetClass = new CIMObjectPath(null, null, null, pSource.getNamespace(), mTargetName, null);
			for (Iterator<CIMInstance> lIter = mHandle.enumerateInstances(lTargetClass, pPropertyList); lIter.hasNext();) {
				CIMInstance lCandidate = lIter.next();
				if (hasValues(lCandidate, lRequired) && (null == pTarget || pTarget.equals(lCandidate.getObjectPath()))
						&& (mClassNamesOnly || isLinked(pSource, lCandidate.getObjectPath()))) {
					lTargets.add(lCandidate);
				}
			}
		}
		return new CloseableIteratorImpl<CIMInstance>(lTargets.iterator());
	}

	private static boolean matches(String pFilter, String pName) {
		return null == pFilter || pFilter.equalsIgnoreCase(pName);
	}

	private static boolean hasValues(CIMInstance pInstance, CIMProperty[] pRequired) {
		for (int i = 0; null != pRequired && i < pRequired.length; i++) {
			if (!Objects.equals(pRequired[i].getValue(), pInstance.getPropertyValue(pRequired[i].getName()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return whether an association instance in the repository links pSource to pTarget
	 */
	private boolean isLinked(CIMObjectPath pSource, CIMObjectPath pTarget) throws WBEMException {
		CIMObjectPath lAssociationClass = new CIMObjectPath(null, null, null, pSource.getNamespace(), mAssociationName, null);
		for (Iterator<CIMInstance> lIter = mInternalProvider.enumerateInstances(lAssociationClass, null, null, null, false);
				lIter.hasNext();) {
			CIMInstance lLink = lIter.next();
			if (pSource.equals(lLink.getPropertyValue(mSourceRole)) && pTarget.equals(lLink.getPropertyValue(mTargetRole))) {
				return true;
			}
		}
		return false;
	}
}
