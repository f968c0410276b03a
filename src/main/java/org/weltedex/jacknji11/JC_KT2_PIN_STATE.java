package org.weltedex.jacknji11;

/**
 * E.g. ulMaxErrorCount 10 with ulErrorCount 3 leaves 7 tries before the lock.
 */
public class JC_KT2_PIN_STATE {
	public byte Exists; //!< exists (1) or not (0)
	public long ulMaxErrorCount; //!< maximum error count before lock
	public long ulErrorCount; //!< current error count
}
