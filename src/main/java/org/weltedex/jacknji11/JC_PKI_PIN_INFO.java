package org.weltedex.jacknji11;

public class JC_PKI_PIN_INFO {
	public byte PinMustBeChanged; //!< 1 - user PIN is in "change me" state
	public long ulMaxErrorCount; //!< maximum error count before lock
	public long ulErrorCount; //!< current error count
}
