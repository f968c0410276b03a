/*
 * Mutable holder through which a call can hand back a string.
 */
package org.weltedex.jacknji11;

public class StringRef {
	public String value;
}
