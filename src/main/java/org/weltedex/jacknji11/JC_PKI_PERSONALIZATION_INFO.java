package org.weltedex.jacknji11;

public class JC_PKI_PERSONALIZATION_INFO {
	public byte UseUpperCaseLetters; //!< 1 - PIN must hold upper case letters
	public byte UseLowerCaseLetters; //!< 1 - PIN must hold lower case letters
	public byte UseDigits; //!< 1 - PIN must hold digits
	public byte UseSpecial; //!< 1 - PIN must hold other characters
	public long ulMinPinLength; //!< minimal PIN length
}
