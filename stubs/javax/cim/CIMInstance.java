/*
 * Stand-in for the JSR 48 WBEM API class javax.cim.CIMInstance: an instance's path and its
 * properties, property names compared case-insensitively.
 */
package javax.cim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CIMInstance {

	private final CIMObjectPath mPath;
	private final CIMProperty<?>[] mProperties;

	public CIMInstance(CIMObjectPath pPath, CIMProperty<?>[] pProperties) {
		mPath = pPath;
		mProperties = null == pProperties ? new CIMProperty<?>[0] : pProperties.clone();
	}

	public CIMObjectPath getObjectPath() {
		return mPath;
	}

	public CIMProperty<?>[] getProperties() {
		return mProperties.clone();
	}

	public CIMProperty<?> getProperty(String pName) {
		for (CIMProperty<?> lProperty : mProperties) {
			if (lProperty.getName().equalsIgnoreCase(pName)) {
				return lProperty;
			}
		}
		return null;
	}

	public Object getPropertyValue(String pName) {
		CIMProperty<?> lProperty = getProperty(pName);
		return null == lProperty ? null : lProperty.getValue();
	}

	/**
	 * A copy with the given properties: each replaces the one of the same name, or is added.
	 */
	public CIMInstance deriveInstance(CIMProperty<?>[] pProperties) {
		List<CIMProperty<?>> lProperties = new ArrayList<CIMProperty<?>>(Arrays.asList(mProperties));
		for (CIMProperty<?> lNew : pProperties) {
			lProperties.remove(getProperty(lNew.getName()));
			lProperties.add(lNew);
		}
		return new CIMInstance(mPath, lProperties.toArray(new CIMProperty<?>[lProperties.size()]));
	}

	/** The instance in MOF form. */
	public String toString() {
		StringBuilder lText = new StringBuilder("instance of " + mPath.getObjectName() + " {\n");
		for (CIMProperty<?> lProperty : mProperties) {
			Object lValue = lProperty.getValue();
			String lShown = lValue instanceof Object[] ? Arrays.toString((Object[]) lValue)
					: lValue instanceof String ? "\"" + lValue + "\"" : String.valueOf(lValue);
			lText.append("    ").append(lProperty.getName()).append(" = ").append(lShown).append(";\n");
		}
		return lText.append("};").toString();
	}
}
