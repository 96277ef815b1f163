package com.evvalio.pmaextension.platform.javaos;

/**
 * this class contains names of command parameters and result data needed in order to open and keep VOP card resource secure
 * session.
 * 
 */
public class VopSecureSessionDefinitions {

    // New secure session - ask VOP server to send HostCryptogram
    public static final String SECURE_OPERATION = "SecureOperation"; // new secure session operation needed. It is common
    // between VOP card command and secure session data
    // definitions set

    // VOP secure session
    public static final String HOST_CRYPTOGRAM = "HostCryptogram";
    public static final String KEY_VERSION = "KeyVersion";
    public static final String KEY_INDEX = "KeyIndex";
    public static final String HOST_RANDOM = "HostRandom";
    /**
     * The stored name is "ApplicationId", so lookups must use this string rather than "AID".
     */
    public static final String AID = "ApplicationId";
    public static final String INSTALL_REF_CONTROL_PARAM = "InstallRefControlParam";
    public static final String INSTALL_END_DATA_FIELD = "InstallEndDataField";
    public static final String INSTALL_LOAD_END_DATA_FIELD = "InstallLoadEndDataField";
    public static final String APPLET_IMAGE = "AppletImage";
    public static final String GENERAL_COMMAND_SEC_LEVEL = "GeneralCommandSecurityLevel";
    public static final String VOP_NEW_STATIC_KEYS = "VopNewStaticKeys";
    public static final String DELETE_PARAM = "DeleteParam";

    /**
     * These are separate entries from KEY_VERSION and KEY_INDEX because the strings differ, so a
     * value stored under one is not found under the other.
     */
    public static final String VOP_KEY_VERSION = "VOPKeySetVersion";
    public static final String VOP_KEY_INDEX = "VOPKeySetIndex";
    public static final String VOP_SECURITY_LEVEL = "SecurityLevel";
    public static final String SECURITY_DOMAIN_AID = "SecurityDomainAID";

    public static final String MASTER_KEY_AUTH = "VOPMKauthKey"; // Contains four bytes: key version byte, key set id byte, key
    // authentication key AES-128
    public static final String MASTER_KEY_MAC = "VOPMKMacKey"; // Contains four bytes: key version byte, key set id byte, key MAC
    // key AES-128
    public static final String MASTER_KEY_KEK = "JavaCardKekKey"; // Contains four bytes: key version byte, key set id byte, key
    // kek key AES-128

    public static final String STATIC_KEY_AUTH = "JavaCardStaticAuthKey"; // Contains four bytes: key version byte, key set
    // id byte, most significant nibble = 0, less
    // significant nibble = authentication key set
    // index , key AES-128
    public static final String STATIC_KEY_MAC = "JavaCardStaticMacKey"; // Contains four bytes: key version byte, key set id
    // byte, most significant nibble = 0, less
    // significant nibble = authentication key set
    // index , key AES-128
    public static final String STATIC_KEY_KEK = "JavaCardStaticKekKey"; // Contains four bytes: key version byte, key set id
    // byte, most significant nibble = 0, less
    // significant nibble = authentication key set
    // index , key AES-128

    public static final String MASTER_KEY_DAP = "JavaCardDapKey"; // AES key 16 Byte
    public static final String DAP = "JavaCardDap"; // AES Generated Data 8 Byte

    public static final String KEY = "JavaCardKey"; // AES key used to encrypt keys 16 byte
    public static final String KEY_CHECK = "JavaCardKeyCheck"; // key check value 3 byte

    public static final String NEW_KEY_SET_VERSION = "NewKeySetVersion";
    public static final String ALGORITHM_ID = "AlgorithmId";

    /**
     * These two names, like INSTALL_REF_CONTROL_PARAM, AID_LOAD_FILE and AID_WITHIN_LOAD_FILE, are
     * also written as literals in PackagerNg. Changing a value here does not change PackagerNg.
     */
    public static final String IS_COMMON_PERSO = "IsCommonPerso";
    public static final String BUSINESS_APPLICATION = "BusinessApplication";

    // VOP card effective command parameters
    public static final byte MORE_DELETE = (byte)0x80;
    /**
     * Differs from MORE_DELETE only in the high bit, 0x80.
     */
    public static final byte LAST_DELETE = (byte)0x00;

    public static final byte INSTALL_LOAD = (byte)0x02;
    public static final byte INSTALL_INSTALL = (byte)0x04;
    public static final byte INSTALL_SELECTABLE = (byte)0x08;
    /**
     * 0x04 | 0x08 = 0x0C, the value PackagerNg passes as InstallRefControlParam for applet type 3.
     */
    public static final byte INSTALL_INSTALL_SELECTABLE = (byte)(INSTALL_INSTALL | INSTALL_SELECTABLE); //0x04 | 0x08 = 0x0C
    /**
     * Declared int rather than byte, so it needs a cast where a byte is expected. 0x0E still fits
     * in one byte.
     */
    public static final int INSTALL_LOAD_SELECTABLE = INSTALL_LOAD | INSTALL_INSTALL | INSTALL_SELECTABLE; // 0x0E
    
    public static final String AID_LOAD_FILE = "AidLoadFile";
    public static final String AID_WITHIN_LOAD_FILE = "AidWithinLoadFile";

    // VOP key type
    public static final byte CLEAR = 0;
    public static final byte MAC = 1;
    public static final byte ENCRYPT = 2;

    public static final String MAC_SESSION_KEY = "VOPMacSessionKey";
    public static final String AUTH_ENC_SESSION_KEY = "VOPAuthEncSessionKey";
    public static final String KEK_STATIC_KEY = "VOPkekStaticKey";
    
}
