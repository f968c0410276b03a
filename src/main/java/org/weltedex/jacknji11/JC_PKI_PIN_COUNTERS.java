package org.weltedex.jacknji11;

public class JC_PKI_PIN_COUNTERS {
	public long ulMaxPinErrors; //!< maximum error count before lock
	public long ulPinErrors; //!< current error count
}
