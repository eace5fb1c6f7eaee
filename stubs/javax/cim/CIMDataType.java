/*
 * Stand-in for the JSR 48 WBEM API class javax.cim.CIMDataType: only the data types that the
 * server package names.
 */
package javax.cim;

public enum CIMDataType {
	UINT16_T,
	UINT32_T,
	STRING_T,
	STRING_ARRAY_T
}
