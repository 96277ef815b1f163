/*
 * Exposes secure crypto engine operations as data functions of a BasicDataSource. Each public
 * inner class reads its i_ fields in execute, calls the engine found through AffinaSCILocator or
 * SCIKeyFactory, and then either fills its o_ fields or throws DataCollectionException. collect
 * first checks that the engine can be located and then hands over to the base class. The RSA
 * functions share genRSAKeyPair, which turns usage and algorithm strings into a KeyUsage and an
 * exponent byte array. The EMV DDA functions decode the DER public key through CPublicKey and
 * slice its modulus and exponent into EMV fields, while the other functions generate DES keys and
 * random bytes, cipher images, encipher key parts under a protecting key, and derive and pack cell
 * keys.
 */
package com.evvalio.pmaextension.datasources.sce;

import com.evvalio.pma.datagathering.DataFunctionInvocation;
import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataFunction;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.pma.datasource.DataSourceModeException;
import com.evvalio.pma.datastorage.SimpleDataStore;
import com.evvalio.pma.multiissuer.WorkflowContext;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.SCIKeyFactory;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyPair;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import cryptix.asn1.encoding.Factory;
import cryptix.asn1.io.ASNReader;
import cryptix.asn1.lang.ASNInteger;
import cryptix.asn1.lang.Sequence;
import cryptix.asn1.lang.Tag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Data source driver which uses the Secure Crypto Engine connection service
 * to call crypto functions using the Generic Key Value Format.
 */
public class SceDataSource extends BasicDataSource {

  /**
   * Key usage codes compared with i_KeyUsage in GenDesKey and with keyUsage in genRSAKeyPair. Each
   * maps to the Usage constant of the same name, and the comparison is exact and case-sensitive,
   * so any other string is rejected.
   */
  public static final String BIDIRECTIONAL_KEY_CONSTANT = "BDK";
  public static final String DECRYPTION_KEY_CONSTANT = "DCK";
  public static final String ENCRYPTION_KEY_CONSTANT = "ECK";

  public static final String RSA_ALGORITHM_CONSTANT = "RSA";
  public static final String DES_ALGORITHM_CONSTANT = "DES";
  public static final String DES2_ALGORITHM_PREFIX_CONSTANT ="DES2";
  public static final String DES3_ALGORITHM_PREFIX_CONSTANT ="DES3";

  /**
   * Mode names accepted by DesCipherImage. Matching uses equals, so lowercase or padded values
   * fall through to the invalid-mode exception.
   */
  public static final String ECB_ENCIPHER_MODE_CONSTANT = "ECB";
  public static final String CBC_ENCIPHER_MODE_CONSTANT = "CBC";
  public static final String RAW_CONSTANT = "RAW";

  /**
   * Single-byte values assigned by reference to the DDA outputs of the EMV functions. Every caller
   * receives these same arrays rather than copies, so they must be treated as read-only.
   */
  private static final byte[] DDA_CERT_FORMAT = new byte[] {(byte)0x04};
  private static final byte[] DDA_KEY_ALG = new byte[] {(byte)0x01};
  private static final byte[] DDA_HASH_ALG = new byte[] {(byte)0x01};

  /**
   * Comma-separated output names that the EMV functions place in front of the caller's SDA list.
   * The text starts with a comma and adds none at its end, so any separator after the last name
   * has to come from the caller's string.
   */
  private static final String DDADataList = ",emv.DDA Certificate Format,emv.DDA PAN,emv.DDA Certificate Expiration Date,emv.DDA Certificate Serial Number,emv.DDA Hash Algorithm,emv.DDA Public Key Algorithm,emv.DDA Public Key Length,emv.DDA Public Key Exponent Length,emv.DDA Public Key Modulus,emv.ICC Public Key Exponent";

  /**
   * Values accepted for the RSA usage argument of genRSAKeyPair, selecting Algorithm.RSA_CRT,
   * RSA_MODEXP or RSA_ALL. getEMVDDAKeyData and getEMVDDACRTKeyData pass MODEXP and CRT themselves
   * instead of reading an input.
   */
  public static final String RSA_CRT_CONSTANT    = "RSA_CRT";
  public static final String RSA_MODEXP_CONSTANT = "RSA_MODEXP";
  public static final String RSA_ALL_CONSTANT    = "RSA_ALL";

  /**
   * The logger used for message and error logging.
   */
  private static Logger logger = Logger.getLogger(SceDataSource.class.getName());
  
  /**
   * The server name goes to BasicDataSource unchanged; the engine is only located later, in
   * collect and in each execute.
   */
  public SceDataSource(String sceServerName) throws DataSourceConfigurationException {
    super(sceServerName);
  }

  /**
   * Locates the connection to the secure crypto engine.
   */
  public AffinaSCI connectToSce() throws DataCollectionException {
    // A lookup failure is turned into DataCollectionException so that collect can report it
    // through its declared exceptions. The handle is not stored, and most data functions locate
    // the engine again on their own.
    try {
      AffinaSCI sce = AffinaSCILocator.locate();
      return sce;
    } catch (SCILocatorException excp) {
      throw new DataCollectionException(excp.toString()+" thrown while connecting to secure crypto engine.");
    }
  }

  /**
   * This method is overridden to ensure that we can connect to the
   * crypto engine.
   */
  public void collect(WorkflowContext workflowContext, DataFunction dataFunction, SimpleDataStore inputs, DataFunctionInvocation invocation)
      throws DataSourceModeException, DataCollectionException {
    // Called only as a check: if the engine cannot be located, this throws before super.collect
    // runs the data function. The returned handle is discarded.
    connectToSce();
    super.collect(workflowContext, dataFunction, inputs, invocation);
  }

  /**
   * Generates a DES key inside the engine for one algorithm variant and one usage. Both inputs
   * must be set, because a null string throws NullPointerException, which none of the catch blocks
   * handle.
   */
  public class GenDesKey implements BasicDataSource.IDataFunction {
    public static final String version     = "1.0.0";
    public static final String description = "Generate a DES key";
    /* Input parameters */
    public String i_Algorithm = null;
    public String i_KeyUsage = null;
    /* Output params */
    public SCIKey o_DesKey = null;

    /**
     * Control passes through two string mappings, then a single generateKey call; a failure at
     * either mapping stops execution before the engine is used.
     */
    public void execute(UnitOfWork uow) throws DataCollectionException {
      logger.trace("GenDesKey");
      try {
        int keySize;
        Algorithm algorithm;
        // Key length in bits follows from the variant: DES1 names give 64, DES2 names give 128 and
        // DES3 names give 192. For example, DES2EDE yields keySize 128 with Algorithm.DES2EDE;
        // compareTo returning 0 means an exact, case-sensitive match.
        if (i_Algorithm.compareTo("DES1D") == 0) {
          keySize = 64;
          algorithm = Algorithm.DES1D;
        } else if (i_Algorithm.compareTo("DES1E") == 0) {
          keySize = 64;
          algorithm = Algorithm.DES1E;
        } else if (i_Algorithm.compareTo("DES2DDD") == 0) {
          keySize = 128;
          algorithm = Algorithm.DES2DDD;
        } else if (i_Algorithm.compareTo("DES2EDE") == 0) {
          keySize = 128;
          algorithm = Algorithm.DES2EDE;
        } else if (i_Algorithm.compareTo("DES2EEE") == 0) {
          keySize = 128;
          algorithm = Algorithm.DES2EEE;
        } else if (i_Algorithm.compareTo("DES3EDE") == 0) {
          keySize = 192;
          algorithm = Algorithm.DES3EDE;
        } else if (i_Algorithm.compareTo("DES3EEE") == 0) {
          keySize = 192;
          algorithm = Algorithm.DES3EEE;
        } else {
          // This is thrown inside the try but is not caught there, since only
          // SecureCryptoException and SCILocatorException are handled, so the message reaches the
          // caller unchanged.
          throw new DataCollectionException("Invalid algorithm type " + i_Algorithm);
        }

        Usage usage;
        if (i_KeyUsage.equals(BIDIRECTIONAL_KEY_CONSTANT)) {
          usage = Usage.BDK;
        } else if (i_KeyUsage.equals(DECRYPTION_KEY_CONSTANT)) {
          usage = Usage.DCK;
        } else if (i_KeyUsage.equals(ENCRYPTION_KEY_CONSTANT)) {
          usage = Usage.ECK;
        } else {
          throw new DataCollectionException("Invalid key type " + i_KeyUsage);
        }

        // generateKey takes an array of usages; here it holds exactly one pairing of the chosen
        // algorithm and usage.
        KeyUsage desKeyUsage[] = new KeyUsage[1];
        desKeyUsage[0] = new KeyUsage(algorithm, usage);
        o_DesKey = AffinaSCILocator.locate().generateKey(desKeyUsage, keySize);
      } catch (SecureCryptoException e) {
        // Engine failures and lookup failures get separate messages, so the caller can tell a
        // rejected request from a missing engine.
        throw new DataCollectionException("Failed to generate DES key : " + e.toString());
      } catch (SCILocatorException ex) {
        throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
      }
    }
  }

  /**
   * Generates an RSA key pair from an Integer exponent. The authentic key of the pair is returned
   * as o_PublicKey and the protected key as o_ICCKey.
   */
  public class GenRSAKey implements BasicDataSource.IDataFunction {
    public static final String version     = "1.0.0";
    public static final String description = "Generate an RSA key";
    /* Input parameters */
    public Integer i_KeySize = null;
    public String i_KeyUsage = null;
    public Integer i_PubExp = null;
    public String i_RSAKeyUsage = null;
    /* output params */
    public SCIKey o_ICCKey = null;
    public SCIKey o_PublicKey = null;

    public void execute(UnitOfWork uow) throws DataCollectionException {
      // i_RSAKeyUsage must be RSA_CRT, RSA_MODEXP or RSA_ALL. A null or zero exponent makes
      // genRSAKeyPair send an empty exponent array.
      SCIKeyPair skp = genRSAKeyPair(i_KeySize, i_KeyUsage, i_PubExp, i_RSAKeyUsage);
      o_PublicKey = skp.getAuthenticKey();
      o_ICCKey = skp.getProtectedKey();
    }
  }
  
  /**
   * Works like GenRSAKey, except that the public exponent arrives as bytes and the protected key
   * is returned as o_PrivateKey.
   */
  public class GenRSAKeyPair implements BasicDataSource.IDataFunction {
    public static final String version     = "1.0.0";
    public static final String description = "Generate an RSA key";
    /* Input parameters */
    public Integer i_KeySize = null;
    public String i_KeyUsage = null;
    public byte[] i_PubExp = null;
    public String i_RSAKeyUsage = null;
    /* output params */
    public SCIKey o_PrivateKey = null;
    public SCIKey o_PublicKey = null;

    public void execute(UnitOfWork uow) throws DataCollectionException {
      // The byte array is evaluated to a number and cast to int; genRSAKeyPair then converts it
      // back to minimal big-endian bytes before calling the engine.
      Integer intPubExp = (int)ByteArrayUtilities.evaluate(i_PubExp);
      SCIKeyPair skp = genRSAKeyPair(i_KeySize, i_KeyUsage, intPubExp, i_RSAKeyUsage);
      o_PublicKey = skp.getAuthenticKey();
      o_PrivateKey = skp.getProtectedKey();
    }
  }

  /**
   * Builds the DDA data fields for an existing public key without generating one. The DER public
   * key is decoded for its modulus and exponent, and the PAN, expiry, serial number, length bytes
   * and modulus remainder are derived from those values and from the issuer key size.
   */
  public class genEMVDDACertificate implements BasicDataSource.IDataFunction {
    public static final String version     = "1.0";
    public static final String description = "Generate an EMV DDA Certificate";
    /* input parameters */
    public String i_pan = null;
    public String i_emvSDADataList = null;
    public Integer i_KeySize = null;
    public SCIKey i_IssPrivateKey = null;
    public String i_ExpiryDate = null;
    public SCIKey i_PublicKey = null;
    /* output params */
    public String o_emvDDADataList = null;
    public byte[] o_emvDDACertificateFormat = null;
    public byte[] o_emvDDAPAN = null;
    public byte[] o_emvDDACertificateExpirationDate = null;
    public byte[] o_emvDDACertificateSerialNumber = null;
    public byte[] o_emvDDAHashAlgorithm = null;
    public byte[] o_emvDDAPublicKeyAlgorithm = null;
    public byte[] o_emvDDAPublicKeyLength = null;
    public byte[] o_emvDDAPublicKeyModulus = null;
    public byte[] o_emvDDAPublicKeyExponent = null;
    public byte[] o_emvDDAPublicKeyExponentLength = null;
    public byte[] o_emvICCPublicKeyRemainder = null;

    /**
     * Runs in two stages: decoding the key inside the try, then deriving the fields from its
     * results. The PAN is padded with twenty F characters and cut to its first 20 characters, so a
     * 16-digit PAN gains FFFF at the end and a longer one is truncated. A null PAN or expiry date
     * throws NullPointerException.
     */
    public void execute(UnitOfWork uow) throws DataCollectionException {

      try {
        // The engine wraps the key so that extractPublicKey can return its DER bytes, which are
        // read as a SEQUENCE of the modulus followed by the exponent. The two decodeInteger calls
        // must stay in this order to match the CPublicKey layout.
        AuthenticKey ak = SCIKeyFactory.getInstance().createSCIAuthenticKey(i_PublicKey);

        ASNReader reader = Factory.getDecoder("DER");
        ByteArrayInputStream bis = new ByteArrayInputStream(ak.extractPublicKey());
        reader.open(bis);
        CPublicKey cpk = new CPublicKey();
        ASNInteger modulus = new ASNInteger();
        ASNInteger exponent = new ASNInteger();
        ASNReader local = reader.decodeStructure(cpk);
        BigInteger mod = local.decodeInteger(modulus);
        BigInteger exp = local.decodeInteger(exponent);

        // BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set. A 1024-bit modulus
        // whose first bit is set therefore comes out as 129 bytes and is trimmed here to 128, so
        // the length fields below count only magnitude bytes.
        byte[] modulusWithZeros = mod.toByteArray();
        if (modulusWithZeros[0] == (byte)0x00) {
          int modulusByteLength = modulusWithZeros.length - 1;
          o_emvDDAPublicKeyModulus = new byte[modulusByteLength];
          System.arraycopy(modulusWithZeros, 1, o_emvDDAPublicKeyModulus, 0, modulusByteLength);
        } else {
          o_emvDDAPublicKeyModulus = modulusWithZeros;
        }

        // The exponent keeps toByteArray's minimal signed form: 65537 gives the three bytes 01 00
        // 01, and 3 gives the single byte 03.
        o_emvDDAPublicKeyExponent = exp.toByteArray();        


      } catch (SecureCryptoException sce) {
        // The helper always throws, so the derivation steps after this try run only when decoding
        // has succeeded and both the modulus and the exponent are set.
        handleGetEmvDDAKeyDataException("",sce);
      } catch (Exception ce) {
        handleGetEmvDDAKeyDataException("",ce);
      }

      /* static value */
      o_emvDDACertificateFormat = DDA_CERT_FORMAT;

      /* pan is required to be 10 bytes as per EMV */
      o_emvDDAPAN = ByteArrayUtilities.byteify_nospaces(i_pan.concat("FFFFFFFFFFFFFFFFFFFF").substring(0,20));

      /* expiry date is required to be in MMYY format as per EMV */
      byte[] expiryDate = ByteArrayUtilities.byteify_nospaces(i_ExpiryDate);
      // The first two bytes of the converted expiry date are stored in swapped order, so bytes
      // 0x11 0x22 become 0x22 0x11. Input that yields fewer than two bytes throws
      // ArrayIndexOutOfBoundsException, and any bytes after the second are ignored.
      o_emvDDACertificateExpirationDate = new byte[2];
      o_emvDDACertificateExpirationDate[0] = expiryDate[1];
      o_emvDDACertificateExpirationDate[1] = expiryDate[0];

      /* serial number is required to be 3 bytes as per EMV */
      o_emvDDACertificateSerialNumber = new byte[3];
      // The serial number is the first three bytes of the trimmed modulus, so it changes with each
      // key, and the modulus must be at least three bytes long.
      System.arraycopy(o_emvDDAPublicKeyModulus, 0, o_emvDDACertificateSerialNumber, 0, 3);

      /* static value */
      o_emvDDAHashAlgorithm = DDA_HASH_ALG;

      /* static value */
      o_emvDDAPublicKeyAlgorithm = DDA_KEY_ALG;

      // Only the low eight bits of the length are kept: a 128-byte modulus gives 0x80, while a
      // 256-byte modulus would give 0x00.
      o_emvDDAPublicKeyLength = new byte[1];
      o_emvDDAPublicKeyLength[0] = (byte)(o_emvDDAPublicKeyModulus.length & 0xFF);

      // The same single-byte rule applies to the exponent, so 65537 gives 0x03.
      o_emvDDAPublicKeyExponentLength = new byte[1];
      o_emvDDAPublicKeyExponentLength[0] = (byte)(o_emvDDAPublicKeyExponent.length & 0xFF);

      // The issuer key size in bits sets how much of the modulus fits before the remainder starts;
      // a 1024-bit issuer key gives 128 bytes.
      int caKeyBytes = i_IssPrivateKey.getKeySize()/8;

      // Modulus bytes beyond caKeyBytes - 42 form the remainder. With a 1024-bit issuer key 86
      // bytes fit, so a 128-byte modulus leaves 42 bytes copied from offset 86. A 64-byte modulus
      // gives -22, which yields an empty array rather than null.
      int remainderLength = o_emvDDAPublicKeyModulus.length - (caKeyBytes - 42);
      if (remainderLength > 0) {
        o_emvICCPublicKeyRemainder = new byte[remainderLength];
        System.arraycopy(o_emvDDAPublicKeyModulus, caKeyBytes - 42, o_emvICCPublicKeyRemainder, 0, remainderLength);
      } else {
        o_emvICCPublicKeyRemainder = new byte[0];
      }

      // The result is the fixed DDA name list followed directly by the caller's SDA list; a null
      // SDA list throws NullPointerException here, after all the byte fields are already set.
      o_emvDDADataList=DDADataList.concat(i_emvSDADataList);
      }
      /**
       * Always throws, appending the cause's toString after the given prefix. Callers pass an
       * empty prefix, so the message is the fixed text followed by the cause.
       */
      private void handleGetEmvDDAKeyDataException(String msg,Exception e) throws DataCollectionException {
        throw new DataCollectionException("Failed to generate DDA Data: " + msg + e.toString());
      }
    }

  /**
   * Generates a new MODEXP RSA key pair and derives from its public key the same DDA fields as
   * genEMVDDACertificate, returning the key pair as well.
   */
  public class getEMVDDAKeyData implements BasicDataSource.IDataFunction {
    public static final String version     = "1.0";
    public static final String description = "Generate an RSA key for DDA";
    /* input parameters */
    public String i_pan = null;
    public String i_emvSDADataList = null;
    public Integer i_KeySize = null;
    public String i_KeyUsage = null;
    public byte[] i_PubExp = null;
    public SCIKey i_IssPrivateKey = null;
    public String i_ExpiryDate = null;
    /* output params */
    public String o_emvDDADataList = null;
    public byte[] o_emvDDACertificateFormat = null;
    public byte[] o_emvDDAPAN = null;
    public byte[] o_emvDDACertificateExpirationDate = null;
    public byte[] o_emvDDACertificateSerialNumber = null;
    public byte[] o_emvDDAHashAlgorithm = null;
    public byte[] o_emvDDAPublicKeyAlgorithm = null;
    public byte[] o_emvDDAPublicKeyLength = null;
    public byte[] o_emvDDAPublicKeyModulus = null;
    public byte[] o_emvDDAPublicKeyExponent = null;
    public byte[] o_emvDDAPublicKeyExponentLength = null;
    public byte[] o_emvICCPublicKeyRemainder = null;
    public SCIKey o_PrivateKey = null;
    public SCIKey o_PublicKey = null;

    public void execute(UnitOfWork uow) throws DataCollectionException {
      // The byte exponent is evaluated and cast to int. The RSA usage is fixed to MODEXP, and no
      // input can change it.
      Integer intPubExp = new Integer((int)ByteArrayUtilities.evaluate(i_PubExp));
      SCIKeyPair skp = genRSAKeyPair(i_KeySize, i_KeyUsage, intPubExp, RSA_MODEXP_CONSTANT);
      o_PrivateKey = skp.getProtectedKey();
      o_PublicKey = skp.getAuthenticKey();
      // This is computed before the try, so a null issuer key throws NullPointerException after
      // the key pair has already been generated but before any decoding.
      int caKeyBytes = i_IssPrivateKey.getKeySize()/8;

      try {
        // This step decodes the freshly generated public key rather than a supplied one. The
        // SEQUENCE is read as the modulus followed by the exponent, in that fixed order.
        AuthenticKey ak = SCIKeyFactory.getInstance().createSCIAuthenticKey(o_PublicKey);

        ASNReader reader = Factory.getDecoder("DER");
        ByteArrayInputStream bis = new ByteArrayInputStream(ak.extractPublicKey());
        reader.open(bis);
        CPublicKey cpk = new CPublicKey();
        ASNInteger modulus = new ASNInteger();
        ASNInteger exponent = new ASNInteger();
        ASNReader local = reader.decodeStructure(cpk);
        BigInteger mod = local.decodeInteger(modulus);
        BigInteger exp = local.decodeInteger(exponent);

        // A leading 0x00 sign byte is dropped, so a 129-byte result from a 1024-bit key becomes
        // the 128 magnitude bytes used for the lengths and the remainder.
        byte[] modulusWithZeros = mod.toByteArray();
        if (modulusWithZeros[0] == (byte)0x00) {
          int modulusByteLength = modulusWithZeros.length - 1;
          o_emvDDAPublicKeyModulus = new byte[modulusByteLength];
          System.arraycopy(modulusWithZeros, 1, o_emvDDAPublicKeyModulus, 0, modulusByteLength);
        } else {
          o_emvDDAPublicKeyModulus = modulusWithZeros;
        }

        o_emvDDAPublicKeyExponent = exp.toByteArray();        


      } catch (SecureCryptoException sce) {
        // The helper always throws, so the steps below only ever see a decoded modulus and
        // exponent.
        handleGetEmvDDAKeyDataException("",sce);
      } catch (Exception ce) {
        handleGetEmvDDAKeyDataException("",ce);
      }

      /* static value */
      o_emvDDACertificateFormat = DDA_CERT_FORMAT;

      /* pan is required to be 10 bytes as per EMV */
      o_emvDDAPAN = ByteArrayUtilities.byteify_nospaces(i_pan.concat("FFFFFFFFFFFFFFFFFFFF").substring(0,20));

      /* expiry date is required to be in MMYY format as per EMV */
      byte[] expiryDate = ByteArrayUtilities.byteify_nospaces(i_ExpiryDate);
      // The two expiry bytes are swapped exactly as in genEMVDDACertificate, and at least two
      // bytes are needed.
      o_emvDDACertificateExpirationDate = new byte[2];
      o_emvDDACertificateExpirationDate[0] = expiryDate[1];
      o_emvDDACertificateExpirationDate[1] = expiryDate[0];

      /* serial number is required to be 3 bytes as per EMV */
      o_emvDDACertificateSerialNumber = new byte[3];
      // The first three modulus bytes become the serial number, so each generated key yields its
      // own serial number.
      System.arraycopy(o_emvDDAPublicKeyModulus, 0, o_emvDDACertificateSerialNumber, 0, 3);

      /* static value */
      o_emvDDAHashAlgorithm = DDA_HASH_ALG;

      /* static value */
      o_emvDDAPublicKeyAlgorithm = DDA_KEY_ALG;

      // The length is truncated to one byte, so a 176-byte modulus gives 0xB0.
      o_emvDDAPublicKeyLength = new byte[1];
      o_emvDDAPublicKeyLength[0] = (byte)(o_emvDDAPublicKeyModulus.length & 0xFF);

      o_emvDDAPublicKeyExponentLength = new byte[1];
      o_emvDDAPublicKeyExponentLength[0] = (byte)(o_emvDDAPublicKeyExponent.length & 0xFF);

      // With a 1408-bit issuer key caKeyBytes is 176 and 134 bytes fit. A 144-byte modulus
      // therefore leaves 10 bytes from offset 134, and anything of 134 bytes or fewer gives an
      // empty remainder.
      int remainderLength = o_emvDDAPublicKeyModulus.length - (caKeyBytes - 42);
      if (remainderLength > 0) {
        o_emvICCPublicKeyRemainder = new byte[remainderLength];
        System.arraycopy(o_emvDDAPublicKeyModulus, caKeyBytes - 42, o_emvICCPublicKeyRemainder, 0, remainderLength);
      } else {
        o_emvICCPublicKeyRemainder = new byte[0];
      }

      // The name list comes first and the caller's SDA list is appended with no added separator.
      o_emvDDADataList=DDADataList.concat(i_emvSDADataList);
    }
      /**
       * Always throws with the same message form as the other DDA functions.
       */
      private void handleGetEmvDDAKeyDataException(String msg, Exception e) throws DataCollectionException {
          throw new DataCollectionException("Failed to generate DDA Data: " + msg + e.toString());
      }

   }	    
  
	    
  /**
   * Matches getEMVDDAKeyData except that the key pair is generated with RSA_CRT, so the DDA fields
   * come from the public half of a CRT key.
   */
  public class getEMVDDACRTKeyData implements BasicDataSource.IDataFunction {
    public static final String version     = "1.0";
    public static final String description = "Generate a RSA CRT key and associate Data for DDA ";
    /* input parameters */
    public String i_pan = null;
    public String i_emvSDADataList = null;
    public Integer i_KeySize = null;
    public String i_KeyUsage = null;
    public byte[] i_PubExp = null;
    public SCIKey i_IssPrivateKey = null;
    public String i_ExpiryDate = null;
    /* output params */
    public String o_emvDDADataList = null;
    public byte[] o_emvDDACertificateFormat = null;
    public byte[] o_emvDDAPAN = null;
    public byte[] o_emvDDACertificateExpirationDate = null;
    public byte[] o_emvDDACertificateSerialNumber = null;
    public byte[] o_emvDDAHashAlgorithm = null;
    public byte[] o_emvDDAPublicKeyAlgorithm = null;
    public byte[] o_emvDDAPublicKeyLength = null;
    public byte[] o_emvDDAPublicKeyModulus = null;
    public byte[] o_emvDDAPublicKeyExponent = null;
    public byte[] o_emvDDAPublicKeyExponentLength = null;
    public byte[] o_emvICCPublicKeyRemainder = null;
    public SCIKey o_PrivateKey = null;
    public SCIKey o_PublicKey = null;


    public void execute(UnitOfWork uow) throws DataCollectionException {
      Integer intPubExp = new Integer((int)ByteArrayUtilities.evaluate(i_PubExp));
      // RSA_CRT is fixed here. Since only the public key is decoded below, the derived DDA fields
      // are computed the same way as in the MODEXP variant.
      SCIKeyPair skp = genRSAKeyPair(i_KeySize, i_KeyUsage, intPubExp, RSA_CRT_CONSTANT);
      o_PrivateKey = skp.getProtectedKey();
      o_PublicKey = skp.getAuthenticKey();
      // The issuer key size is read before decoding; it only affects the remainder split.
      int caKeyBytes = i_IssPrivateKey.getKeySize()/8;

      try {
        AuthenticKey ak = SCIKeyFactory.getInstance().createSCIAuthenticKey(o_PublicKey);

        ASNReader reader = Factory.getDecoder("DER");
        ByteArrayInputStream bis = new ByteArrayInputStream(ak.extractPublicKey());
        reader.open(bis);
        CPublicKey cpk = new CPublicKey();
        ASNInteger modulus = new ASNInteger();
        ASNInteger exponent = new ASNInteger();
        ASNReader local = reader.decodeStructure(cpk);
        BigInteger mod = local.decodeInteger(modulus);
        BigInteger exp = local.decodeInteger(exponent);

        // Trimming the sign byte keeps the modulus length equal to the key length in bytes when
        // the top bit is set.
        byte[] modulusWithZeros = mod.toByteArray();
        if (modulusWithZeros[0] == (byte)0x00) {
          int modulusByteLength = modulusWithZeros.length - 1;
          o_emvDDAPublicKeyModulus = new byte[modulusByteLength];
          System.arraycopy(modulusWithZeros, 1, o_emvDDAPublicKeyModulus, 0, modulusByteLength);
        } else {
          o_emvDDAPublicKeyModulus = modulusWithZeros;
        }

        o_emvDDAPublicKeyExponent = exp.toByteArray();        


      } catch (SecureCryptoException sce) {
        // The helper always throws, so execution never continues past a failed decode.
        handleGetEmvDDAKeyDataException("",sce);
      } catch (Exception ce) {
        handleGetEmvDDAKeyDataException("",ce);
      }

      /* static value */
      o_emvDDACertificateFormat = DDA_CERT_FORMAT;

      /* pan is required to be 10 bytes as per EMV */
      o_emvDDAPAN = ByteArrayUtilities.byteify_nospaces(i_pan.concat("FFFFFFFFFFFFFFFFFFFF").substring(0,20));

      /* expiry date is required to be in MMYY format as per EMV */
      byte[] expiryDate = ByteArrayUtilities.byteify_nospaces(i_ExpiryDate);
      // The first two expiry bytes are swapped; any input yielding fewer than two bytes throws.
      o_emvDDACertificateExpirationDate = new byte[2];
      o_emvDDACertificateExpirationDate[0] = expiryDate[1];
      o_emvDDACertificateExpirationDate[1] = expiryDate[0];

      /* serial number is required to be 3 bytes as per EMV */
      o_emvDDACertificateSerialNumber = new byte[3];
      // The serial number is taken from the first three modulus bytes.
      System.arraycopy(o_emvDDAPublicKeyModulus, 0, o_emvDDACertificateSerialNumber, 0, 3);

      /* static value */
      o_emvDDAHashAlgorithm = DDA_HASH_ALG;

      /* static value */
      o_emvDDAPublicKeyAlgorithm = DDA_KEY_ALG;

      o_emvDDAPublicKeyLength = new byte[1];
      o_emvDDAPublicKeyLength[0] = (byte)(o_emvDDAPublicKeyModulus.length & 0xFF);

      o_emvDDAPublicKeyExponentLength = new byte[1];
      o_emvDDAPublicKeyExponentLength[0] = (byte)(o_emvDDAPublicKeyExponent.length & 0xFF);

      // The remainder is the modulus beyond caKeyBytes - 42 bytes, and it is empty when nothing is
      // left over.
      int remainderLength = o_emvDDAPublicKeyModulus.length - (caKeyBytes - 42);
      if (remainderLength > 0) {
        o_emvICCPublicKeyRemainder = new byte[remainderLength];
        System.arraycopy(o_emvDDAPublicKeyModulus, caKeyBytes - 42, o_emvICCPublicKeyRemainder, 0, remainderLength);
      } else {
        o_emvICCPublicKeyRemainder = new byte[0];
      }

      // The DDA names come first, followed directly by the caller's SDA list.
      o_emvDDADataList=DDADataList.concat(i_emvSDADataList);
    }
      private void handleGetEmvDDAKeyDataException(String msg, Exception e) throws DataCollectionException {
          throw new DataCollectionException("Failed to generate DDA Data: " + msg + e.toString());
      }

   }

  /**
   * Enciphers or deciphers a byte image under a protected key in ECB or CBC mode. i_Encipher
   * chooses the direction, and i_IV is passed to the engine as given.
   */
  public class DesCipherImage implements BasicDataSource.IDataFunction {
    public static final String version     = "1.0.0";
    public static final String description = "Encipher or decipher an image (DES)";
    /* Input params */
    public String i_CipherMode = null;
    public boolean i_Encipher = false;
    public byte[] i_IV = null;
    public byte[] i_PlainText = null;
    public SCIKey i_ProtKey = null;
    /* Output params */
    public byte[] o_CipherText = null;

    public void execute(UnitOfWork uow) throws DataCollectionException {
      try {
        CipherMode imode;
        // The mode must be exactly ECB or CBC. The exception raised for any other value is not
        // caught below, so it reaches the caller as thrown, and a null mode throws
        // NullPointerException.
        if (i_CipherMode.equals(ECB_ENCIPHER_MODE_CONSTANT))
         imode = CipherMode.ECB;
        else if (i_CipherMode.equals(CBC_ENCIPHER_MODE_CONSTANT))
         imode = CipherMode.CBC;
        else
         throw new DataCollectionException("Invalid Cipher Feedback mode");

        // false, the field's default, selects decryption, so a caller that never sets i_Encipher
        // deciphers.
        EncDec encDec = i_Encipher ? EncDec.encrypt:EncDec.decrypt;
        // The engine result replaces o_CipherText only when the call succeeds; on failure the
        // output keeps its previous value.
        o_CipherText = AffinaSCILocator.locate().cipherImage(i_PlainText, encDec, i_ProtKey, imode, i_IV);
      } catch (SecureCryptoException e) {
        throw new DataCollectionException("Failed to cipher image : " + e.toString());
      } catch (SCILocatorException ex) {
        throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
      }
    }
  }

  /**
   * Enciphers only, under a protected key. No mode or IV is passed, which leaves those to the
   * three-argument cipherImage overload.
   */
  public class EncipherImage implements BasicDataSource.IDataFunction {
    public static final String version     = "1.0.0";
    public static final String description = "Encipher an image (RSA or DES ECB)";
    /* Input params */
    public byte[] i_PlainText = null;
    public SCIKey i_ProtKey = null;
    /* Output params */
    public byte[] o_CipherText = null;

    public void execute(UnitOfWork uow) throws DataCollectionException {
      try {
        // The direction is fixed to EncDec.encrypt, and the plain text goes to the engine
        // unchanged.
        o_CipherText = AffinaSCILocator.locate().cipherImage(i_PlainText, EncDec.encrypt, i_ProtKey);
      } catch (SecureCryptoException e) {
        throw new DataCollectionException("Failed to cipher image : " + e.toString());
      } catch (SCILocatorException ex) {
        throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
      }
    }
  }

  /**
   * Packs the five CRT parts of an RSA key into one image enciphered under a protecting key in CBC
   * mode with an all-zero eight-byte IV. It retries while the engine returns the wrong length.
   */
  public class CrtKey implements BasicDataSource.IDataFunction {
    public static final String version     = "1.0.0";
    public static final String description = "Encipher an RSA private key in CRT format";
    /* Input params */
    public SCIKey i_ProtKey = null;
    public SCIKey i_RSAKey = null;
    /* Output params */
    public byte[] o_CRTKey = null;

    public void execute(UnitOfWork uow) throws DataCollectionException {
      try {
        // Each part gets half the key length, rounded up. A 1024-bit key is 128 bytes, so compSize
        // is 64 and the image is 320 bytes; a 1032-bit key is 129 bytes, so compSize is 65.
        int keySize = i_RSAKey.getKeySize()/8;
        int compSize = (keySize+1)/2;
        byte[] image = new byte[compSize*5];
        int offset = 0;
		    SCIFragmentSet fs;
        SCIFragmentSetArray fsa;
        // Fragments sit back to back in the order P, Q, U, DP, DQ; with compSize 64 they start at
        // 0, 64, 128, 192 and 256. The first fragment creates the array and each later one is
        // appended, so the order of these statements fixes the layout.
        fs = new SCIFragmentSet(i_RSAKey, new SCIFragOffset(offset, SCIFragmentType.P));fsa = new SCIFragmentSetArray(fs);
        offset += compSize;
        fs = new SCIFragmentSet(i_RSAKey, new SCIFragOffset(offset, SCIFragmentType.Q));fsa.addFragmentSet(fs);
        offset += compSize;
        fs = new SCIFragmentSet(i_RSAKey, new SCIFragOffset(offset, SCIFragmentType.U));fsa.addFragmentSet(fs);
        offset += compSize;
        fs = new SCIFragmentSet(i_RSAKey, new SCIFragOffset(offset, SCIFragmentType.DP));fsa.addFragmentSet(fs);
        offset += compSize;
        fs = new SCIFragmentSet(i_RSAKey, new SCIFragOffset(offset, SCIFragmentType.DQ));fsa.addFragmentSet(fs);
        // image supplies the output size, and fsa tells the engine which key part goes at which
        // offset.
        o_CRTKey = AffinaSCILocator.locate().buildEncipher(image, i_ProtKey, CipherMode.CBC, new byte[8], fsa);

        // Up to 100 further attempts are made, 100 ms apart, each logging the length that was
        // returned. An interrupt during the pause is ignored and the loop carries on, so at most
        // about 10 seconds of sleep pass before it gives up.
        int count=0;
        while ((o_CRTKey.length!=(5*compSize))&&(count<100)) {
            Message.error("SCEDataSource problem: o_CRTKey.length="+o_CRTKey.length+" When it should be:"+5*compSize);
            try {
                Thread.sleep(100);
            } catch (InterruptedException IE) {
            }
            // The same image, key, IV and fragment array are reused, so each retry repeats an
            // identical request.
            o_CRTKey = AffinaSCILocator.locate().buildEncipher(image, i_ProtKey, CipherMode.CBC, new byte[8], fsa);
            count++;
        }        
        // This is reached with a wrong length only once all retries are used up; the check is
        // repeated because the loop can also stop on the attempt count.
        if (o_CRTKey.length != 5*compSize) {
            throw new DataCollectionException("Failed to cipher CRT keys: length " + o_CRTKey.length + " instead of " + 5*compSize);
        }
      } catch (SCIKeyException e) {
        throw new DataCollectionException("Failed to cipher CRT keys: " + e.toString());
      } catch (SecureCryptoException e) {
        throw new DataCollectionException("Failed to cipher CRT keys: " + e.toString());
      } catch (SCILocatorException ex) {
        throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
      } catch (NullPointerException npe) {
        // A NullPointerException, for example from a null i_RSAKey at getKeySize, is reported as a
        // fragment set failure.
        throw new DataCollectionException("Failed to create Fragment Set : " + npe.toString());
      }
    }
  }

  /**
   * Enciphers a whole DES key as one fragment under a protecting key, using CBC with an all-zero
   * eight-byte IV, and returns the enciphered bytes.
   */
  public class RawDesKey implements BasicDataSource.IDataFunction {
    public static final String version     = "1.0.0";
    public static final String description = "re-encipher a DES key under another key";
    /* Input params */
    public SCIKey i_DesKey = null;
    public SCIKey i_ProtKey = null;
    /* Output params */
    public  byte[] o_RawDesKey = null;

    public void execute(UnitOfWork uow) throws DataCollectionException {
      try {
        // The image is exactly the key length, so a 128-bit key gives 16 bytes with the key placed
        // whole at offset 0.
        int keySize = i_DesKey.getKeySize()/8;
        byte[] image = new byte[keySize];

        SCIFragmentSet fs;
        SCIFragmentSetArray fsa;
        fs = new SCIFragmentSet(i_DesKey, new SCIFragOffset(0, SCIFragmentType.WHOLE));fsa = new SCIFragmentSetArray(fs);
        o_RawDesKey = AffinaSCILocator.locate().buildEncipher(image, i_ProtKey, CipherMode.CBC, new byte[8], fsa);
      } catch (SecureCryptoException e) {
        throw new DataCollectionException("Failed to cipher DES Key: " + e.toString());
      } catch (SCIKeyException e) {
        throw new DataCollectionException("Failure generating key : " + e.toString());
      } catch (SCILocatorException ex) {
        throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
      } catch (NullPointerException npe) {
        // A null i_DesKey fails at getKeySize and is reported with the same text as a key
        // exception.
        throw new DataCollectionException("Failure generating key : " + npe.toString());
      }
    }
  }

  /**
   * Asks the engine for a random value of size i_RandomSize and returns its bytes unchanged.
   */
  public class GenRandom implements BasicDataSource.IDataFunction {
    public static final String version     = "1.0.0";
    public static final String description = "Generate a random number";
    /* Input params */
    public Integer i_RandomSize = null;
    /* Output params */
    public  byte[] o_Random = null;

    public void execute(UnitOfWork uow) throws DataCollectionException {
      try {
        o_Random = AffinaSCILocator.locate().generateRandom(i_RandomSize);
      } catch (SecureCryptoException e) {
        throw new DataCollectionException("Failed to generate a randon number: " + e.toString());
      } catch (SCILocatorException ex) {
        throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
      }
    }
  }
  
  /**
   * Shared by the RSA and DDA functions. It maps the usage string to a Usage and the RSA usage
   * string to an RSA algorithm, converts the exponent to bytes, and asks the engine for a key pair
   * of size keySize. Invalid strings raise DataCollectionException, which passes through the catch
   * blocks unchanged, and a null keySize throws NullPointerException.
   */
  private SCIKeyPair genRSAKeyPair(Integer keySize, String keyUsage, Integer pubExpInt, String rsaKeyUsg) throws DataCollectionException {
    try {
      KeyUsage rsaKeyUsage = null;
      Usage usage;
      if (keyUsage.equals(BIDIRECTIONAL_KEY_CONSTANT)) {
        usage = Usage.BDK;
      } else if (keyUsage.equals(DECRYPTION_KEY_CONSTANT)) {
        usage = Usage.DCK;
      } else if (keyUsage.equals(ENCRYPTION_KEY_CONSTANT)) {
        usage = Usage.ECK;
      } else {
        throw new DataCollectionException("Invalid key type " + keyUsage);
      }
      // Only exact matches of the three RSA constants are accepted, and the same usage code is
      // paired with whichever algorithm is chosen.
      if (rsaKeyUsg.equals(RSA_CRT_CONSTANT)) {
    	  rsaKeyUsage = new KeyUsage(Algorithm.RSA_CRT, usage);
      } else if (rsaKeyUsg.equals(RSA_MODEXP_CONSTANT)){
    	  rsaKeyUsage = new KeyUsage(Algorithm.RSA_MODEXP, usage);     	  
      } else if (rsaKeyUsg.equals(RSA_ALL_CONSTANT)) {
    	  rsaKeyUsage = new KeyUsage(Algorithm.RSA_ALL, usage);
      } else {
        throw new DataCollectionException("Invalid RSA key usage " + rsaKeyUsg);
      }

      byte[] pubExp;
      // Null and zero both produce an empty exponent array. Otherwise the value becomes minimal
      // big-endian bytes, so 65537 gives 01 00 01 and 3 gives 03.
      if ((pubExpInt == null) || (pubExpInt.equals(new Integer("0")))) {
        pubExp = new byte[0];
      } else {
        pubExp = (new BigInteger(pubExpInt.toString())).toByteArray();
      }

      // The Usage and algorithm choices are sent together as a single KeyUsage along with the
      // exponent bytes.
      return AffinaSCILocator.locate().generateKey(rsaKeyUsage, keySize.intValue(), pubExp);
    } catch (SecureCryptoException e) {
      throw new DataCollectionException("Failed to generate RSA key : " + e.toString());
    } catch (SCILocatorException ex) {
      throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
    }
  }

  /**
   * Derives nine cell keys from the health care master key and three protecting keys from the
   * encounter master key, with a check value for each. It then builds enciphered cell images from
   * the first set under the protecting keys.
   */
  public class GenDerivedKey implements BasicDataSource.IDataFunction {
	  public static final String version          = "1.0.0";
	  public static final String description      = "Generate a derived key and its kcv";
	  /**
	   * Scratch lists filled during execute. They are cleared between the two derivation loops so
	   * that each loop's keyNumber-1 index reads the element it has just added.
	   */
	  Vector kcvs = new Vector();
	  Vector cellKeys = new Vector();
	  /* Input parameters */
	  public SCIKey i_prHealthCareMasterKey      = null;
	  public SCIKey i_prEncounterMasterKey = null;
	  public byte[] i_cin = null;

	   /* Output parameters */
	  public byte[] o_kcv1 = null;
	  public byte[] o_kcv2 = null;
	  public byte[] o_kcv3 = null;
	  public byte[] o_kcv4 = null;
	  public byte[] o_kcv5 = null;
	  public byte[] o_kcv6 = null;
	  public byte[] o_kcv7 = null;
	  public byte[] o_kcv8 = null;
	  public byte[] o_kcv9 = null;
	  
	  public SCIKey o_CellKey1 = null;
	  public SCIKey o_CellKey2 = null;
	  public SCIKey o_CellKey3 = null;
	  public SCIKey o_CellKey4 = null;
	  public SCIKey o_CellKey5 = null;
	  public SCIKey o_CellKey6 = null;
	  public SCIKey o_CellKey7 = null;
	  public SCIKey o_CellKey8 = null;
	  public SCIKey o_CellKey9 = null;

	   /* Output parameters */
	  public byte[] o_Protect_kcv1 = null;
	  public byte[] o_Protect_kcv2 = null;
	  public byte[] o_Protect_kcv3 = null;
	  
	  public SCIKey o_Protect_CellKey1 = null;
	  public SCIKey o_Protect_CellKey2 = null;
	  public SCIKey o_Protect_CellKey3 = null;
	  
	  public byte [] o_CGACell1_Data = null;
	  public byte [] o_CGACell2_Data = null;

	  public byte [] o_CGACell3_Data = null;
	  public byte [] o_CGACell4_Data = null;

	  
	  /**
	   * The steps run in a fixed order: the nine cell keys first, then the three protecting keys,
	   * then the images. Each image step needs both sets, so the order cannot change.
	   */
	  public void execute(UnitOfWork uow) throws DataCollectionException {

	     byte[] b_keyNumber = null;
	     byte[] image = null;
	 
	     int keyNumber;

	     // Keys are numbered 1 to 9, and each number enters the derivation data as a single byte.
	     for (keyNumber=1; keyNumber<=9; keyNumber++) {

	        try {
	           b_keyNumber = new byte[1];
               b_keyNumber[0] = (byte)keyNumber;

	           // The derivation data for key n is cin, 0x00, n, cin, 0xFF, n in that order; for n
	           // = 3 the single bytes are 0x00 0x03 after the first cin and 0xFF 0x03 after the
	           // second. It is enciphered in ECB with no IV under the health care master key.
	           image = ByteArrayUtilities.addByteArrays(i_cin, new byte[1]); 
               image = ByteArrayUtilities.addByteArrays(image, b_keyNumber);
               image = ByteArrayUtilities.addByteArrays(image, i_cin);
        	   byte pad[] = {(byte)0xFF};
        	   image = ByteArrayUtilities.addByteArrays(image, pad);
        	   image = ByteArrayUtilities.addByteArrays(image, b_keyNumber);
	           cellKeys.add(AffinaSCILocator.locate().generateDerivedKey(image, i_prHealthCareMasterKey, CipherMode.ECB, null));

	        } catch (SecureCryptoException e) {
	           throw new DataCollectionException("Failed to generate VS3 key: " + e.toString());
	        } catch (SCILocatorException ex) {
	           throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
	        } catch (Exception ex) {
	           // Any other failure is printed to standard output before it is wrapped, and the
	           // first failure ends execute with no outputs set.
	           ex.printStackTrace(System.out);
	           throw new DataCollectionException("Failed to generate cell key: " + ex.toString());
	        }

	        try {
	           // This reads back the key just added at index keyNumber-1, which matches only
	           // because the vector held no entries before the loop.
	           kcvs.add(AffinaSCILocator.locate().calculateKeyCheckValue((SCIKey)cellKeys.elementAt(keyNumber-1))); 

	        } catch (SecureCryptoException e) {
	           throw new DataCollectionException("Failed to generate VS3 KCV: " + e.toString());
	        } catch (SCILocatorException ex) {
	           throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
	        } catch (Exception ex) {
	           ex.printStackTrace(System.out);
	           throw new DataCollectionException("Failed to generate cell key: " + ex.toString());
	        }

	     }

	     // Index i holds the check value of key i+1, since keys were added in key-number order.
	     o_kcv1 = (byte[]) kcvs.elementAt(0);
	     o_kcv2 = (byte[]) kcvs.elementAt(1);
	     o_kcv3 = (byte[]) kcvs.elementAt(2);
	     o_kcv4 = (byte[]) kcvs.elementAt(3);
	     o_kcv5 = (byte[]) kcvs.elementAt(4);
	     o_kcv6 = (byte[]) kcvs.elementAt(5);
	     o_kcv7 = (byte[]) kcvs.elementAt(6);
	     o_kcv8 = (byte[]) kcvs.elementAt(7);
	     o_kcv9 = (byte[]) kcvs.elementAt(8);

		 o_CellKey1 = (SCIKey) cellKeys.elementAt(0);
		 o_CellKey2 = (SCIKey) cellKeys.elementAt(1);
		 o_CellKey3 = (SCIKey) cellKeys.elementAt(2);
		 o_CellKey4 = (SCIKey) cellKeys.elementAt(3);
		 o_CellKey5 = (SCIKey) cellKeys.elementAt(4);
		 o_CellKey6 = (SCIKey) cellKeys.elementAt(5);
		 o_CellKey7 = (SCIKey) cellKeys.elementAt(6);
		 o_CellKey8 = (SCIKey) cellKeys.elementAt(7);
		 o_CellKey9 = (SCIKey) cellKeys.elementAt(8);

		 // Both lists are cleared so that the protecting-key loop starts again at index 0.
		 kcvs.clear();
		 cellKeys.clear();
		 
		 // Uses the same derivation data for numbers 1 to 3 but under the encounter master key.
		 // The results become the protecting keys that encipher the cell images below.
		 for (keyNumber=1; keyNumber<=3; keyNumber++) {

	        try {
	           b_keyNumber = new byte[1];
               b_keyNumber[0] = (byte)keyNumber;

	           image = ByteArrayUtilities.addByteArrays(i_cin, new byte[1]); 
               image = ByteArrayUtilities.addByteArrays(image, b_keyNumber);
               image = ByteArrayUtilities.addByteArrays(image, i_cin);
        	   byte pad[] = {(byte)0xFF};
        	   image = ByteArrayUtilities.addByteArrays(image, pad);
        	   image = ByteArrayUtilities.addByteArrays(image, b_keyNumber);
	           cellKeys.add(AffinaSCILocator.locate().generateDerivedKey(image, i_prEncounterMasterKey, CipherMode.ECB, null));

	        } catch (SecureCryptoException e) {
	           throw new DataCollectionException("Failed to generate VS3 key: " + e.toString());
	        } catch (SCILocatorException ex) {
	           throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
	        } catch (Exception ex) {
	           ex.printStackTrace(System.out);
	           throw new DataCollectionException("Failed to generate cell key: " + ex.toString());
	        }

	        try {
	           // This reads back the protecting key just derived at index keyNumber-1, which works
	           // because both lists were emptied beforehand.
	           kcvs.add(AffinaSCILocator.locate().calculateKeyCheckValue((SCIKey)cellKeys.elementAt(keyNumber-1))); 

	        } catch (SecureCryptoException e) {
	           throw new DataCollectionException("Failed to generate VS3 KCV: " + e.toString());
	        } catch (SCILocatorException ex) {
	           throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
	        } catch (Exception ex) {
	           ex.printStackTrace(System.out);
	           throw new DataCollectionException("Failed to generate cell key: " + ex.toString());
	        }

	     }

	     o_Protect_kcv1 = (byte[]) kcvs.elementAt(0);
	     o_Protect_kcv2 = (byte[]) kcvs.elementAt(1);
	     o_Protect_kcv3 = (byte[]) kcvs.elementAt(2);

		 // Protecting key n enciphers cell image n for n from 1 to 3, as used below.
		 o_Protect_CellKey1 = (SCIKey) cellKeys.elementAt(0);
		 o_Protect_CellKey2 = (SCIKey) cellKeys.elementAt(1);
		 o_Protect_CellKey3 = (SCIKey) cellKeys.elementAt(2);
		 
		 try {

			 // Cell image 1 is 64 bytes holding cell keys 1 to 4 whole, in 16-byte slots at 0, 16,
			 // 32 and 48, enciphered in ECB under protecting key 1.
			 SCIFragmentSet sfs = new SCIFragmentSet(o_CellKey1, new SCIFragOffset(0, SCIFragmentType.WHOLE));
			 SCIFragmentSetArray sfsa = new SCIFragmentSetArray(sfs);
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey2, new SCIFragOffset(16, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey3, new SCIFragOffset(32, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey4, new SCIFragOffset(48, SCIFragmentType.WHOLE)));
			 
			 // The 64-byte array only gives the engine the image size; it is replaced by the
			 // returned ciphertext.
			 o_CGACell1_Data = new byte[64];
		     o_CGACell1_Data = AffinaSCILocator.locate().buildEncipher(o_CGACell1_Data, o_Protect_CellKey1, CipherMode.ECB, null, sfsa);

		     // Cell image 3 is a byte-for-byte copy of the enciphered image 1, not a separate
		     // encipherment.
		     o_CGACell3_Data = new byte[o_CGACell1_Data.length];
		     System.arraycopy(o_CGACell1_Data, 0, o_CGACell3_Data, 0, o_CGACell3_Data.length);

		     // Image 2 holds keys 1, 2, 3, 4, 7 and 8 in six 16-byte slots, 96 bytes in all, under
		     // protecting key 2. Keys 5 and 6 are not included.
		     sfs = new SCIFragmentSet(o_CellKey1, new SCIFragOffset(0, SCIFragmentType.WHOLE));
			 sfsa = new SCIFragmentSetArray(sfs);
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey2, new SCIFragOffset(16, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey3, new SCIFragOffset(32, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey4, new SCIFragOffset(48, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey7, new SCIFragOffset(64, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey8, new SCIFragOffset(80, SCIFragmentType.WHOLE)));
			 
			 o_CGACell2_Data = new byte[96];
		     o_CGACell2_Data = AffinaSCILocator.locate().buildEncipher(o_CGACell2_Data, o_Protect_CellKey2, CipherMode.ECB, null, sfsa);

		     // Image 4 holds all nine keys in 16-byte slots at offsets 0 to 128, 144 bytes in all,
		     // under protecting key 3.
		     sfs = new SCIFragmentSet(o_CellKey1, new SCIFragOffset(0, SCIFragmentType.WHOLE));
			 sfsa = new SCIFragmentSetArray(sfs);
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey2, new SCIFragOffset(16, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey3, new SCIFragOffset(32, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey4, new SCIFragOffset(48, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey5, new SCIFragOffset(64, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey6, new SCIFragOffset(80, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey7, new SCIFragOffset(96, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey8, new SCIFragOffset(112, SCIFragmentType.WHOLE)));
			 sfsa.addFragmentSet(new SCIFragmentSet(o_CellKey9, new SCIFragOffset(128, SCIFragmentType.WHOLE)));

			 o_CGACell4_Data = new byte[144];
		     o_CGACell4_Data = AffinaSCILocator.locate().buildEncipher(o_CGACell4_Data, o_Protect_CellKey3, CipherMode.ECB, null, sfsa);

		  } catch (Exception exception) {
			 // Any failure while building an image is printed and wrapped. Outputs assigned before
			 // the failure, including the keys and check values, keep their values.
			 exception.printStackTrace(System.out);
			 throw new DataCollectionException("Failed to encipher cell data: " + exception.toString());
		  }

		  
	  }
  }	       		  

	/**
	 * This class maps the RSA public key modulus and public key into an ASN.1 structure
	 */
	private class CPublicKey extends Sequence {
		
	    /**
	     * Decoding template: a SEQUENCE (ASN.1 universal tag 16) of two empty INTEGERs, with the
	     * modulus at index 0 and the exponent at index 1.
	     */
	    public CPublicKey() {
	      super("", new Tag(16));
	      components = new ArrayList(2);
	      ASNInteger modulus = new ASNInteger();
	      ASNInteger exponent = new ASNInteger();
	      components.add(0, modulus);
	      components.add(1, exponent);
	    }

	    /**
	     * Same two-element layout, but filled with caller-supplied integers in place of empty
	     * ones.
	     */
	    public CPublicKey(ASNInteger modulus, ASNInteger exponent) {
	      super("", new Tag(16));
	      components = new ArrayList(2);
	      components.add(0, modulus);
	      components.add(1, exponent);
	    }

	    /**
	     * After the base class decodes, the components are replaced by fresh integers, and the
	     * modulus and then the exponent are read from the same reader. Swapping the two decode
	     * calls would swap the values.
	     */
	    public void decode(ASNReader is) throws IOException {
	      super.decode(is);
	      ASNInteger modulus = new ASNInteger();
	      ASNInteger exponent = new ASNInteger();
	      components = new ArrayList(2);
	      components.add(0, modulus);
	      components.add(1, exponent);
	      modulus.decode(is);
	      exponent.decode(is);
	    }
	}
}
