package org.weltedex.jacknji11;

/**
 * Flags are bytes where 1 means enabled. A new instance has every field 0, so the defaults named
 * below are not applied here.
 */
public class JC_KT2_PIN_POLICY {
	public byte UseUpperCaseLetters; //!< 1 - use upper case letters (default 1)
	public byte UseLowerCaseLetters; //!< 1 - use lower case letters (default 1)
	public byte UseDigits; //!< 1 - use digits (default 1)
	public byte UseSpecial; //!< use any other characters (default 0)
	public byte PinMustBeChanged; //!< set initial pin state to "change me" (default 0)
	public long ulMinPinLengthAddition; //!< minimal pin length of 6 + PinLenBase == 6 + ulMinPinLengthAddition. (Default = 1)
}
