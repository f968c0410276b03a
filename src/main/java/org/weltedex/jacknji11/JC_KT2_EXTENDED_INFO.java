package org.weltedex.jacknji11;

/**
 * Container handed to Extensions.JC_KT2_ReadExtInfo. The arrays (64 and 32 bytes) and the nested
 * state and policy objects are preallocated, so callers need not create them.
 */
public class JC_KT2_EXTENDED_INFO {
	public byte Major; //!< major version number of token firmware
	public byte Minor; //!< minor version number of token firmware
	public byte Release; ///!< version of chip firmware
	public long ulUnlockCount; //!< number of authorized unlocks performed
	public byte[] PersonalizationInfo = new byte[64];
	public byte[] CheckSum = new byte[32];//!< 32 byte hash of token data
	public JC_KT2_PIN_STATE pUserPINState = new JC_KT2_PIN_STATE();
	public JC_KT2_PIN_STATE SignPINState = new JC_KT2_PIN_STATE();
	public JC_KT2_PIN_STATE PUKState = new JC_KT2_PIN_STATE();
	public byte SULoginThrowSM;	//!< allow authorization operations from SOUser after unsecure messaging
	public byte UserPUKEnabled; //!< use PUK for unlocking UserPIN
	public JC_KT2_PIN_POLICY UserPinPolicy = new JC_KT2_PIN_POLICY();
	public JC_KT2_PIN_POLICY UserSignPinPolicy = new JC_KT2_PIN_POLICY();
	public long SecureMessagingState; //!< session protection state
	public byte IsFileSystemInitialized; //!< if 0 (default) BKIS files are assumed; 1 - FileSystem object
}
