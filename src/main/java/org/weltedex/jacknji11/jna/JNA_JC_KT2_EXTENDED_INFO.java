/*
 * Copies an extended device information record between its Java form and a native structure whose
 * layout is fixed by the field order below. Byte and NativeLong fields are copied directly, and
 * the two byte blocks are copied by their fixed lengths. The three PIN-state members and the two
 * PIN-policy members are nested structures that fill themselves through their own readFrom and
 * writeTo. readFrom returns this so it can be chained into a native call, and writeTo reads the
 * structure back out afterwards.
 */
package org.weltedex.jacknji11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import org.weltedex.jacknji11.JC_KT2_EXTENDED_INFO;
import org.weltedex.jacknji11.JC_KT2_PIN_POLICY;
import org.weltedex.jacknji11.JC_KT2_PIN_STATE;

/**
 * The order must match the native record because JNA lays out fields as listed; the nested
 * PIN-state and policy structures are embedded by value.
 */
@Structure.FieldOrder({"Major", "Minor", "Release", "ulUnlockCount", "PersonalizationInfo", "CheckSum", "pUserPINState", "SignPINState", "PUKState", "SULoginThrowSM",
        "UserPUKEnabled", "UserPinPolicy", "UserSignPinPolicy", "SecureMessagingState", "IsFileSystemInitialized"})
public class JNA_JC_KT2_EXTENDED_INFO extends Structure {

    // Per-PIN state: whether the PIN exists, plus its maximum and current error counts.
    @Structure.FieldOrder({"Exists", "ulMaxErrorCount", "ulErrorCount"})
    public static class JNA_JC_KT2_PIN_STATE extends Structure {
        public byte Exists;
        public NativeLong ulMaxErrorCount;
        public NativeLong ulErrorCount;

        public JNA_JC_KT2_PIN_STATE readFrom(JC_KT2_PIN_STATE state) {
            Exists = state.Exists;
            ulMaxErrorCount = new NativeLong(state.ulMaxErrorCount);
            ulErrorCount = new NativeLong(state.ulErrorCount);
            return this;
        }

        public void writeTo(JC_KT2_PIN_STATE state) {
            state.Exists = Exists;
            state.ulMaxErrorCount = ulMaxErrorCount.longValue();
            state.ulErrorCount = ulErrorCount.longValue();
        }
    }

    // PIN composition rules; ulMinPinLengthAddition is carried across as a plain number in both
    // directions.
    @Structure.FieldOrder({"UseUpperCaseLetters", "UseLowerCaseLetters", "UseDigits", "UseSpecial", "PinMustBeChanged", "ulMinPinLengthAddition"})
    public static class JNA_JC_KT2_PIN_POLICY extends Structure {
        public byte UseUpperCaseLetters;
        public byte UseLowerCaseLetters;
        public byte UseDigits;
        public byte UseSpecial;
        public byte PinMustBeChanged;
        public NativeLong ulMinPinLengthAddition;

        public JNA_JC_KT2_PIN_POLICY readFrom(JC_KT2_PIN_POLICY policy) {
            UseUpperCaseLetters = policy.UseUpperCaseLetters;
            UseLowerCaseLetters = policy.UseLowerCaseLetters;
            UseDigits = policy.UseDigits;
            UseSpecial = policy.UseSpecial;
            PinMustBeChanged = policy.PinMustBeChanged;
            ulMinPinLengthAddition = new NativeLong(policy.ulMinPinLengthAddition);
            return this;
        }

        public void writeTo(JC_KT2_PIN_POLICY policy) {
            policy.UseUpperCaseLetters = UseUpperCaseLetters;
            policy.UseLowerCaseLetters = UseLowerCaseLetters;
            policy.UseDigits = UseDigits;
            policy.UseSpecial = UseSpecial;
            policy.PinMustBeChanged = PinMustBeChanged;
            policy.ulMinPinLengthAddition = ulMinPinLengthAddition.longValue();
        }
    }

    public byte Major;
    public byte Minor;
    public byte Release;
    public NativeLong ulUnlockCount;
    // These fixed lengths, 64 and 32 bytes, set the size of the native layout.
    public byte[] PersonalizationInfo = new byte[64];
    public byte[] CheckSum = new byte[32];
    public JNA_JC_KT2_PIN_STATE pUserPINState;
    public JNA_JC_KT2_PIN_STATE SignPINState;
    public JNA_JC_KT2_PIN_STATE PUKState;
    public byte SULoginThrowSM;
    public byte UserPUKEnabled;
    public JNA_JC_KT2_PIN_POLICY UserPinPolicy;
    public JNA_JC_KT2_PIN_POLICY UserSignPinPolicy;
    public NativeLong SecureMessagingState;
    public byte IsFileSystemInitialized;

    public JNA_JC_KT2_EXTENDED_INFO readFrom(JC_KT2_EXTENDED_INFO info) {
        Major = info.Major;
        Minor = info.Minor;
        Release = info.Release;
        ulUnlockCount = new NativeLong(info.ulUnlockCount);
        // Copies exactly 64 bytes, so info.PersonalizationInfo must hold at least 64 or arraycopy
        // throws; any extra bytes are ignored.
        System.arraycopy(info.PersonalizationInfo, 0, PersonalizationInfo, 0, PersonalizationInfo.length);
        System.arraycopy(info.CheckSum, 0, CheckSum, 0, CheckSum.length);
        // Fills the existing nested structures in place rather than replacing them, so they must
        // already be non-null.
        pUserPINState.readFrom(info.pUserPINState);
        SignPINState.readFrom(info.SignPINState);
        PUKState.readFrom(info.PUKState);
        SULoginThrowSM = info.SULoginThrowSM;
        UserPUKEnabled = info.UserPUKEnabled;
        UserPinPolicy.readFrom(info.UserPinPolicy);
        UserSignPinPolicy.readFrom(info.UserSignPinPolicy);
        SecureMessagingState = new NativeLong(info.SecureMessagingState);
        IsFileSystemInitialized = info.IsFileSystemInitialized;
        return this;
    }

    public void writeTo(JC_KT2_EXTENDED_INFO info) {
        info.Major = Major;
        info.Minor = Minor;
        info.Release = Release;
        info.ulUnlockCount = ulUnlockCount.longValue();
        // Clones so that the Java object does not share its arrays with this structure.
        info.PersonalizationInfo = PersonalizationInfo.clone();
        info.CheckSum = CheckSum.clone();
        // Writes into info's existing nested objects, which must be non-null.
        pUserPINState.writeTo(info.pUserPINState);
        SignPINState.writeTo(info.SignPINState);
        PUKState.writeTo(info.PUKState);
        info.SULoginThrowSM = SULoginThrowSM;
        info.UserPUKEnabled = UserPUKEnabled;
        UserPinPolicy.writeTo(info.UserPinPolicy);
        UserSignPinPolicy.writeTo(info.UserSignPinPolicy);
        info.SecureMessagingState = SecureMessagingState.longValue();
        info.IsFileSystemInitialized = IsFileSystemInitialized;
    }
}
