/*
 * Stand-in for the JSR 48 WBEM API class javax.cim.CIMObjectPath: the path of a class or an
 * instance. Two paths are equal when namespace, class name and keys are; class and key names are
 * compared case-insensitively. Scheme, host and port only locate the server.
 */
package javax.cim;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class CIMObjectPath {

	private final String mHost;
	private final String mNamespace;
	private final String mObjectName;
	private final CIMProperty<?>[] mKeys;

	public CIMObjectPath(String pScheme, String pHost, String pPort, String pNamespace, String pObjectName,
			CIMProperty<?>[] pKeys) {
		mHost = pHost;
		mNamespace = pNamespace;
		mObjectName = pObjectName;
		mKeys = null == pKeys ? new CIMProperty<?>[0] : pKeys.clone();
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getObjectName() {
		return mObjectName;
	}

	public CIMProperty<?>[] getKeys() {
		return mKeys.clone();
	}

	public CIMProperty<?> getKey(String pName) {
		for (CIMProperty<?> lKey : mKeys) {
			if (lKey.getName().equalsIgnoreCase(pName)) {
				return lKey;
			}
		}
		return null;
	}

	private Map<String, Object> keyValues() {
		Map<String, Object> lValues = new TreeMap<String, Object>();
		for (CIMProperty<?> lKey : mKeys) {
			lValues.put(lKey.getName().toLowerCase(), lKey.getValue());
		}
		return lValues;
	}

	public boolean equals(Object pOther) {
		if (!(pOther instanceof CIMObjectPath)) {
			return false;
		}
		CIMObjectPath lOther = (CIMObjectPath) pOther;
		return Objects.equals(mNamespace, lOther.mNamespace) && mObjectName.equalsIgnoreCase(lOther.mObjectName)
				&& keyValues().equals(lOther.keyValues());
	}

	public int hashCode() {
		return Objects.hash(mNamespace, mObjectName.toLowerCase(), keyValues());
	}

	/** Gives //host/namespace:Class.Key="value",... */
	public String toString() {
		StringBuilder lText = new StringBuilder(null == mHost ? "" : "//" + mHost + "/");
		lText.append(mNamespace).append(':').append(mObjectName);
		for (int i = 0; i < mKeys.length; i++) {
			lText.append(0 == i ? '.' : ',').append(mKeys[i].getName()).append("=\"").append(mKeys[i].getValue()).append('"');
		}
		return lText.toString();
	}
}
