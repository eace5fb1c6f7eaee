/*
 * Stand-in for the JSR 48 WBEM API class javax.cim.CIMArgument: a named method parameter.
 */
package javax.cim;

public class CIMArgument<E> extends CIMProperty<E> {

	public CIMArgument(String pName, CIMDataType pType, E pValue) {
		super(pName, pType, pValue, false);
	}
}
