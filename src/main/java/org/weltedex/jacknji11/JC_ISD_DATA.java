/*
 * Holds model and manufacturing-date strings, both starting empty rather than null.
 */
package org.weltedex.jacknji11;

public class JC_ISD_DATA {
	public String model = new String();
	public String manufacturingDate = new String();
}
