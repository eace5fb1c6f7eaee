/*
 * Stand-in for the JSR 48 WBEM API interface javax.wbem.client.EnumerationContext: the handle of
 * an open pull enumeration.
 */
package javax.wbem.client;

public interface EnumerationContext {
}
