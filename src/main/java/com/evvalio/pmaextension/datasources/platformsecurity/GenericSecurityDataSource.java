/*
 * Serves card personalisation security data through many small data functions, each a non-static
 * inner class of one SecurityDataSource subclass. Most follow a two-step contract with their base
 * class: getSetLists picks one or more SecurityDataSetGroups from the i_ input fields, and
 * extractSecurityData reads named items from the SecurityDataSet it is handed and stores them in
 * o_ output fields. A group is taken as given, chosen by a fixed or supplied classifier, or found
 * by walking candidate BINs of a PAN. A few functions do more: the asymmetric ones decode
 * certificates and wrap the parts as TLV, the bureau one queries SDS tables with SQL, and the PIN
 * ones translate PIN blocks on a secure crypto engine.
 */
package com.evvalio.pmaextension.datasources.platformsecurity;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.pma.security.ClassifiedSecurityDataSetGroup;
import com.evvalio.pma.security.SecurityDataSetGroup;
import com.evvalio.pma.security.SecurityDataSource;
import com.evvalio.pmaextension.application.emv.IssuerPKConverter;
import com.evvalio.pmaextension.application.emv.MasterCardCertExtractor;
import com.evvalio.pmaextension.utility.Pan;
import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.OutputEncMode;
import com.evvalio.securecrypto.PINBlockFormat;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyUsage;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyValue;
import com.evvalio.standardinfrastructure.security.ConfidentialString;
import com.evvalio.standardinfrastructure.security.EncryptedKey;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.standardinfrastructure.security.SecureString;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import java.math.BigDecimal;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.queries.DataReadQuery;
import org.eclipse.persistence.sessions.DatabaseRecord;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Outer data source whose instance every inner function is bound to. Each inner class is
 * non-static, so it can only be created through a GenericSecurityDataSource instance, and each
 * constructor passes that instance to SecurityDataFunction. The inner classes use the logger and
 * tag arrays declared here as well as the extract helpers they inherit.
 */
public class GenericSecurityDataSource extends SecurityDataSource {
	
	/**
	 * Static logger shared by every inner class. Several methods guard message building with
	 * isTraceEnabled or isDebugEnabled, so the strings are only concatenated when that level is
	 * switched on.
	 */
	private static Logger logger = Logger.getLogger(GenericSecurityDataSource.class);
	
   /**
    * Descriptive constants for the data source. Each inner class declares its own version and
    * description pair in the same shape.
    */
   public static final String version = "1.0.0";
   public static final String description = "Return security data on an Amex specific fashion";


   public static final boolean ignoreDfGen = true;

   // Security data extraction
   private static byte[] ISSUER_CERT_TAG           = { (byte)0x90 };
   /**
    * EMV tag bytes that setTLVData pairs with decoded values in the two asymmetric functions. This
    * two-byte tag goes with the exponent, and the single-byte tags around it go with the
    * certificate, the remainder and the CA key index. Changing a tag changes the TLV bytes emitted
    * for that output.
    */
   private static byte[] IPK_EXPONENT_TAG          = { (byte)0x9F, (byte)0x32 };
   private static byte[] IPK_REMAINDER_TAG         = { (byte)0x92 };
   private static byte[] CAPKI_TAG                 = { (byte)0x8F };

  //----------------------------------------------------------------------
   // Constructors
   public GenericSecurityDataSource(String name)
      throws DataSourceConfigurationException {
      // Only the name is passed on, so configuration checks and any
      // DataSourceConfigurationException come from SecurityDataSource.
      super(name);
   }

   //----------------------------------------------------------------------
   // ALC data function
   public class getAlc 
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Reads the ALC item as a string. Three groups are offered in the order application, FCS,
       * product, and that array order is what the base class receives from getSetLists.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting ALC";
      /**
       * Input groups set by the caller before the function runs. A group left null leaves its slot
       * in the returned array null, since getSetLists copies the fields without checking them.
       */
      public SecurityDataSetGroup i_applicationSets;
      public SecurityDataSetGroup i_fcsSets;
      public SecurityDataSetGroup i_productSets;

      /**
       * Output, written by extractSecurityData from the data set it is handed.
       */
      public String o_alc;

      //----------------------------------------------------------------------
      // Constructor
      public getAlc() {
         // Passes the enclosing data source instance to the base class, which is why an outer
         // GenericSecurityDataSource instance must exist before this function can be created.
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         // Fixed three-slot array. The slot order follows the field order above and matches
         // getAdc.
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[3];
         setList[0] = i_applicationSets;
         setList[1] = i_fcsSets;
         setList[2] = i_productSets;

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // Whatever extractString returns for the item named ALC becomes the output. This method
         // adds no check for a missing item.
         o_alc = extractString(dataSet, "ALC");
      }
   }

   //----------------------------------------------------------------------
   // ADC data function
   public class getAdc 
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Same shape as getAlc: the same three groups in the same order. Only the item name ADC and
       * the output field differ.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting ADC";
      public SecurityDataSetGroup i_applicationSets;
      public SecurityDataSetGroup i_fcsSets;
      public SecurityDataSetGroup i_productSets;

      public String o_adc;

      //----------------------------------------------------------------------
      // Constructor
      public getAdc() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         // Same three-slot order as getAlc: application, FCS, product.
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[3];
         setList[0] = i_applicationSets;
         setList[1] = i_fcsSets;
         setList[2] = i_productSets;

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // The value comes straight from extractString, and this method adds no check.
         o_adc = extractString(dataSet, "ADC");
      }
   }

   //----------------------------------------------------------------------
   // EMV symmetric security data function
   public class getEmvSymmetricSecData 
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Returns three EMV master keys and the DKI bytes, all taken from the product group.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting EMV symmetric security data";
      public SecurityDataSetGroup i_productSets;

      public SCIKey o_cryptogramMasterKey;
      public SCIKey o_pinEnciphermentKey;
      public SCIKey o_secureMessagingKey;
      public byte[] o_dki;

      //----------------------------------------------------------------------
      // Constructor
      public getEmvSymmetricSecData() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         // A single slot, so this function offers only product sets. Application and FCS groups
         // play no part.
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         setList[0] = i_productSets;

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // Each key is read with extractKey under its own fixed item name, in the order
         // cryptogram, PIN encipherment, secure messaging. What happens for an absent item depends
         // on extractKey. If it throws, the keys after it are not read and the earlier outputs
         // keep their new values.
         o_cryptogramMasterKey = extractKey(dataSet, "ISSUER_CRYPTOGRAM_MK");
         o_pinEnciphermentKey = extractKey (dataSet, "PIN_ENCIPHERMENT_MK");
         o_secureMessagingKey = extractKey(dataSet, "SECURE_MESSAGING_MK");
         // DKI comes back as raw bytes from extractBytearray rather than as a key or a string.
         o_dki = extractBytearray(dataSet, "DKI");        
      }
   }

   //----------------------------------------------------------------------
   // MChip asymmetric security data function
   public class getMchipAsymmetricSecData 
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Collects MChip issuer public key material. The issuer key is read as a key. The
       * certificate, remainder, exponent and CA index are each wrapped as TLV with their tag, and
       * the SDA header is kept as the extractor returns it.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting MChip asymmetric security data";
      /**
       * A classified group: getSetLists uses the PAN to decide which inner group is used.
       */
      public ClassifiedSecurityDataSetGroup i_productSets;
      public String i_pan;
      public String i_aid;
      /**
       * Given to MasterCardCertExtractor as its third argument, after the CA and issuer
       * certificates.
       */
      public byte[] i_dac;

      public SCIKey o_issuerPKey;
      public byte[] o_issuerCertificate;
      public byte[] o_capki;
      public byte[] o_issuerPkRemainder;
      public byte[] o_issuerPkExponent;
      public byte[] o_issuerSDAHeader;

      //----------------------------------------------------------------------
      // Constructor
      public getMchipAsymmetricSecData() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         // Starts as null so that the first call to getNextPossibleBin yields the first candidate
         // BIN.
         String bin = null;

         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];

         Pan pan = new Pan(i_pan);
         // Each pass asks the Pan for the candidate that follows the previous one. The first
         // candidate that i_productSets is classified by wins, and break leaves bin set to it.
         // Example: if the first candidate is not classified and the second is, the second
         // candidate's group fills slot 0 and later candidates are never tried.
         while ((bin = pan.getNextPossibleBin(bin)) != null) {
            if (i_productSets.isClassifiedBy(bin)) {
               setList[0] = i_productSets.getSecurityDataSetGroup(bin);
               break;
            }
         }

         // bin is null only when getNextPossibleBin ran out without a match, because a match
         // leaves the loop through break with bin still set. The PAN is included in the message.
         if(bin == null)  {
            throw new DataCollectionException(
               "No bin range on PAN [".concat(i_pan).
                  concat("] classifies any security data set list for MChip asymmetric security"));
         }

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {

         // we want to do some checking here
         byte[] caCert = extractBytearray(dataSet, "CA_CERTIFICATE");
         // Both certificates are read before the property check, so they are fetched in
         // placeholder mode too, even though only the decoding branch uses them.
         byte[] iCert = extractBytearray(dataSet, "ISSUER_CERTIFICATE");

         // Only the exact lowercase text true turns on placeholder mode. The default is false, and
         // values such as TRUE or yes leave decoding on. The property is read on every call, so a
         // change takes effect on the next run without a restart.
         if (System.getProperty("validateDataGathering", "false").equals("true")) {
            // just get the IPK and make up the rest
            o_issuerPKey = extractKey(dataSet, "ISSUER_KEY");

            // these are dummy values
            o_issuerPkRemainder = new byte[] {0x00};
            // Placeholder outputs: a single zero byte for each array and an 11-byte zero SDA
            // header. Callers get non-null arrays without any certificate decoding.
            o_issuerPkExponent = new byte[] {0x00};
            o_issuerCertificate = new byte[] {0x00};
            o_issuerSDAHeader = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
            o_capki = new byte[] {0x00};
         } else {
            try {
               // The extractor takes the CA certificate, the issuer certificate and i_dac. Any
               // failure while building it or calling its getters is caught by the Throwable
               // handler below.
               MasterCardCertExtractor converter = new MasterCardCertExtractor(caCert, iCert, i_dac);

               o_issuerPKey = extractKey(dataSet, "ISSUER_KEY");
               // Each decoded part is wrapped by setTLVData with its matching tag constant. The
               // SDA header on the next lines is stored unwrapped.
               o_issuerPkRemainder = setTLVData(converter.getIPKRemainder(), IPK_REMAINDER_TAG);
               o_issuerPkExponent = setTLVData(converter.getIPKExponent(), IPK_EXPONENT_TAG);
               o_issuerCertificate = setTLVData(converter.getIPKCertificate(), ISSUER_CERT_TAG);
               o_issuerSDAHeader = converter.getISDAHeader();
               o_capki = setTLVData(converter.getCapki(), CAPKI_TAG);
               // The AID check runs after every output is assigned, so on a mismatch the fields
               // already hold decoded data even though the function fails. i_aid is first
               // converted to bytes with byteify_nospaces.
               if (!converter.verifyAid(ByteArrayUtilities.byteify_nospaces(i_aid))) {
                  throw new DataCollectionException("Mchip Asymmetric Encryption Data Set for capki ".concat(
                     ByteArrayUtilities.stringify(o_capki)).concat("inconsistent with aid=[").concat(i_aid).
                     concat("]"));
               }
            } catch (Throwable x) {
               // Because Throwable is caught, the AID mismatch exception thrown just above, any
               // runtime exception and any Error are all logged with their stack trace. Each is
               // then rethrown as a new DataCollectionException whose message includes the
               // original's toString.
               logger.warn("Exception decoding Mchip issuer certificate", x);
               throw new DataCollectionException("Exception decoding Mchip issuer certificate: " + x);
            }
         }
      }
   }
   //----------------------------------------------------------------------
   // EMV asymmetric security data function
   public class getEmvAsymmetricSecData
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Same inputs and outputs as the MChip function, but decoding goes through
       * IssuerPKConverter, which is told whether the CA certificate is Visa-style.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting EMV asymmetric security data";
      public ClassifiedSecurityDataSetGroup i_productSets;
      public String i_pan;
      public String i_aid;
      public byte[] i_dac;

      public SCIKey o_issuerPKey;
      public byte[] o_issuerCertificate;
      public byte[] o_capki;
      public byte[] o_issuerPkRemainder;
      public byte[] o_issuerPkExponent;
      public byte[] o_issuerSDAHeader;

      //----------------------------------------------------------------------
      // Constructor
      public getEmvAsymmetricSecData() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];

         // The same first-match BIN walk as in the MChip function: bin starts at null and the
         // first candidate that classifies i_productSets wins.
         Pan pan = new Pan(i_pan);
         String bin = null;

         while ((bin = pan.getNextPossibleBin(bin)) != null) {
            if (i_productSets.isClassifiedBy(bin)) {
               setList[0] = i_productSets.getSecurityDataSetGroup(bin);
               break;
            }
         }

         // Reached with bin null only when no candidate matched. A match exits through break with
         // bin set.
         if(bin == null)  {
            throw new DataCollectionException(
               "No bin range on PAN [".concat(i_pan).
                  concat("] classifies any security data set list for EMV asymmetric security"));
         }

         // Only a successful walk reaches this log line, because a failed one has already thrown.
         if(logger.isTraceEnabled()){
            logger.trace("Got Security set for bin: " + bin);
         }

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {

         // we want to do some checking here
         byte[] caCert = extractBytearray(dataSet, "CA_CERTIFICATE");
         // Both certificates are read before the property check, so they are fetched even in
         // placeholder mode.
         byte[] issCert = extractBytearray(dataSet, "ISSUER_CERTIFICATE");

         // The same placeholder switch as in the MChip function: only the exact text true skips
         // decoding.
         if (System.getProperty("validateDataGathering", "false").equals("true")) {
            // just get the IPK and make up the rest
            o_issuerPKey = extractKey(dataSet, "ISSUER_KEY");

            // these are dummy values
            o_issuerPkRemainder = new byte[] {0x00};
            // Placeholder outputs with the same shapes as in the MChip function: single zero bytes
            // and an 11-byte zero SDA header.
            o_issuerPkExponent = new byte[] {0x00};
            o_issuerCertificate = new byte[] {0x00};
            o_issuerSDAHeader = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
            o_capki = new byte[] {0x00};
         } else {
            try {
               logger.trace("Get CA");
               // The first byte of the CA certificate decides the flag: 0x20 gives true and any
               // other value gives false. An empty caCert throws here, and the handler below wraps
               // it like any other decoding failure.
               boolean isVisa = caCert[0] == 0x20;

               // Used only for the trace message. Decoding uses isVisa directly.
               String msg = isVisa ? " Visa " : "MasterCard";
               logger.trace("CA is " + msg);
               
               // The fourth argument tells the converter which CA certificate layout to use. The
               // other three mirror the MChip extractor.
               IssuerPKConverter converter = new IssuerPKConverter(caCert, issCert, i_dac, isVisa);

               o_issuerPKey = extractKey(dataSet, "ISSUER_KEY");
               // Each decoded part is wrapped with its tag through setTLVData, and the SDA header
               // is kept as returned.
               o_issuerPkRemainder = setTLVData(converter.getIPKRemainder(), IPK_REMAINDER_TAG);
               o_issuerPkExponent = setTLVData(converter.getIPKExponent(), IPK_EXPONENT_TAG);
               o_issuerCertificate = setTLVData(converter.getIPKCertificate(), ISSUER_CERT_TAG);
               o_issuerSDAHeader = converter.getISDAHeader();
               o_capki = setTLVData(converter.getCapki(), CAPKI_TAG);
               // The outputs are already set when this check fails, and the resulting exception is
               // caught and rewrapped by the handler below.
               if (!converter.verifyAid(ByteArrayUtilities.byteify_nospaces(i_aid))) {
                  throw new DataCollectionException("Emv Asymmetric Encryption Data Set for capki ".concat(
                     ByteArrayUtilities.stringify(o_capki)).concat("inconsistent with aid=[").concat(i_aid).
                     concat("]"));
               }
            } catch (Throwable x) {
               // The handler catches Throwable, so any failure, including the AID mismatch above,
               // becomes a DataCollectionException carrying the original's toString after being
               // logged with its stack trace.
               logger.warn("Exception decoding EMV issuer certificate", x);
               throw new DataCollectionException("Exception decoding emv issuer certificate: " + x);
            }
         }
      }
   }

   //----------------------------------------------------------------------
   // VOP session data function
   public class getVOPSessionSecurityData
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Returns three keys from the FCS group only, read under the names MAC_MK, AUTH_MK and
       * KEK_MK.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting VOP security data";
      public SecurityDataSetGroup i_fcsSets;

      public SCIKey o_messageAuthenticationKey;
      public SCIKey o_keyAuthenticationKey;
      public SCIKey o_keyEncryptionKey;

      //----------------------------------------------------------------------
      // Constructor
      public getVOPSessionSecurityData() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         // One slot holding the FCS group as given. A null input leaves the slot null.
         setList[0] = i_fcsSets;
         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // Keys are read one after another. If extractKey throws, the keys after it stay unset.
         o_messageAuthenticationKey = extractKey(dataSet, "MAC_MK");
         o_keyAuthenticationKey = extractKey(dataSet, "AUTH_MK");
         o_keyEncryptionKey = extractKey(dataSet, "KEK_MK");
      }
   }

   //----------------------------------------------------------------------
   // VOP 2.0.5 DAP data function
   public class getVop2_0_5SessionSecData
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Reads the DAP key and its check value from the FCS group.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting DAP security data";
      public SecurityDataSetGroup i_fcsSets;

      public SCIKey o_dapKey;
      public String o_dapKeyCheck;
      //----------------------------------------------------------------------
      // Constructor
      public getVop2_0_5SessionSecData() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {

         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         setList[0] = i_fcsSets;
         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         o_dapKey = extractKey(dataSet, "DAP_KEY");
         // The check value is returned as a plain string. It is not compared against the key here.
         o_dapKeyCheck = extractString(dataSet, "DAP_KEY_CHECK");
      }
   }

   //----------------------------------------------------------------------
   // VOP 2.0.5 DAP value data function
   public class getVop2_0_5ApplicationSecData
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Reads the DAP value as a string. Application sets come before FCS sets in the list.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting DAP security data";
      public SecurityDataSetGroup i_applicationSets;
      public SecurityDataSetGroup i_fcsSets;

      public String o_dapValue;
      //----------------------------------------------------------------------
      // Constructor
      public getVop2_0_5ApplicationSecData() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         // Two slots in the order application, FCS, the same order getApplicationSecData uses.
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[2];
         setList[0] = i_applicationSets;
         setList[1] = i_fcsSets;
         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         o_dapValue = extractString(dataSet, "DAP_VALUE");
      }
   }

   //----------------------------------------------------------------------
   // Multos hash modulus / TKCK key data function
   public class getMultosPlatformSecData
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Reads two key items, HASH_MODULUS and TKCK_PK, from the FCS group and returns both as
       * SCIKey values.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting Multos platform security data";
      public SecurityDataSetGroup i_fcsSets;

      public SCIKey o_hashModulus;
      public SCIKey o_tkck;
      //----------------------------------------------------------------------
      // Constructor
      public getMultosPlatformSecData() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         setList[0] = i_fcsSets;
         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // Both items go through extractKey, so the hash modulus is handled as a key object rather
         // than as bytes.
         o_hashModulus = extractKey(dataSet, "HASH_MODULUS");
         o_tkck = extractKey(dataSet, "TKCK_PK");
      }
   }


   //----------------------------------------------------------------------
   // Multos application provider key
   public class getMultosApplicationProviderSecData
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Reads a single key, MULTOS_APP_PROVIDER_KEY, from the product group.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting Multos platform security data";
      public SecurityDataSetGroup i_productSets;

      public SCIKey o_multOSAppProvKey;

      //----------------------------------------------------------------------
      // Constructor
      public getMultosApplicationProviderSecData() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         setList[0] = i_productSets;
         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         o_multOSAppProvKey = extractKey(dataSet, "MULTOS_APP_PROVIDER_KEY");
      }
   }

   //----------------------------------------------------------------------
   // Application security data
   public class getApplicationSecData
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Returns the FCI and DIR items as strings, looked up through the application and FCS
       * groups.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting Multos platform security data";
      public SecurityDataSetGroup i_applicationSets;
      public SecurityDataSetGroup i_fcsSets;

      public String o_fci;
      public String o_dir;

      //----------------------------------------------------------------------
      // Constructor
      public getApplicationSecData() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         // Two slots in the order application, FCS.
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[2];
         setList[0] = i_applicationSets;
         setList[1] = i_fcsSets;
         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // Both items are read as strings. The second is read only if the first did not throw.
         o_fci = extractString(dataSet, "FCI");
         o_dir = extractString(dataSet, "DIR");
      }
   }

   //----------------------------------------------------------------------
   // CSC data function
   public class getCscMasterKey
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Chooses the product group by walking the PAN's candidate BINs, like the asymmetric
       * functions, then reads CSC_MK.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting CSC master key";
      public ClassifiedSecurityDataSetGroup i_productSets;
      public String i_pan;

      public SCIKey o_cscMasterKey;

      //----------------------------------------------------------------------
      // Constructor
      public getCscMasterKey() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      String bin = null;

      /**
       * Unlike the other BIN walks, bin here is an instance field. It is reset at the start of
       * each call, and after a successful call it keeps the BIN that matched.
       */
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];

         Pan pan = new Pan(i_pan);
         // This reset matters: without it a repeated call on the same instance would resume the
         // walk from the BIN left by the previous call.
         bin = null;

         // The first candidate that classifies i_productSets fills slot 0, and break keeps bin
         // non-null for the check below.
         while ((bin = pan.getNextPossibleBin(bin)) != null) {
            if (i_productSets.isClassifiedBy(bin)) {
               setList[0] = i_productSets.getSecurityDataSetGroup(bin);
               break;
            }
         }

         if(bin == null)  {
            throw new DataCollectionException("No bin range on PAN [".concat(i_pan).
               concat("] classifies any csc master key security data set list"));
         }

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // The single key output comes from the group chosen by the PAN.
         o_cscMasterKey = extractKey(dataSet, "CSC_MK");
      }
   }

   //----------------------------------------------------------------------
   // CVV data function
   public class getCVVMasterKey 
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Reads CVV_MK from the product group passed in as is, with no PAN-based selection.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting CVV master key";
      public SecurityDataSetGroup i_productSets;

      public SCIKey o_cvvMasterKey;

      //----------------------------------------------------------------------
      // Constructor
      public getCVVMasterKey() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         setList[0] = i_productSets;

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // A plain extractKey read. A missing item is handled by extractKey.
         o_cvvMasterKey = extractKey(dataSet, "CVV_MK");
      }
   }


   //----------------------------------------------------------------------
   // PVV data function
   public class getPVVMasterKey 
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Reads PVV_MK from the product group passed in as is.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting PVV master key";
      public SecurityDataSetGroup i_productSets;

      public SCIKey o_pvvMasterKey;

      //----------------------------------------------------------------------
      // Constructor
      public getPVVMasterKey() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         setList[0] = i_productSets;

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // A plain extractKey read of the PVV master key.
         o_pvvMasterKey = extractKey(dataSet, "PVV_MK");
      }
   }

   //----------------------------------------------------------------------
   // IDN data function
   public class getIDNMasterKey 
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Reads IDN_MK from the product group passed in as is.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting IDN master key";
      public SecurityDataSetGroup i_productSets;

      public SCIKey o_idnMasterKey;

      //----------------------------------------------------------------------
      // Constructor
      public getIDNMasterKey() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         setList[0] = i_productSets;

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // A plain extractKey read of the IDN master key.
         o_idnMasterKey = extractKey(dataSet, "IDN_MK");
      }
   }



  //----------------------------------------------------------------------
   // Generic Key Data Function: returns the named multi image key, its id and its scope
   public class getKey
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Reads a key named by the caller from the product group and also reports the key's id and
       * its scope name.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting named key";
      public SecurityDataSetGroup i_productSets;
      /**
       * Item name looked up in the data set. It is passed to extractMIKey unchanged.
       */
      public String i_keyName;
		public SCIKey o_masterKey;
      public String o_masterKeyId;
		public String o_masterKeyScope;
  
      //----------------------------------------------------------------------
      // Constructor
      public getKey() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
    	  
    	  // The trace calls bracket a plain one-slot array holding the product group.
    	  logger.trace("Enter getSetLists()");
    	  
        SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
        setList[0] = i_productSets;
        
        logger.trace("Exit getSetLists()");
        
        return setList;
      }
      
      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
    	  // The data set's toString is only built when trace is enabled.
    	  if(logger.isTraceEnabled()){
    		  logger.trace("extractSecurityData() - i_keyName=" + i_keyName + ", dataSet=" + dataSet.toString());
    	  }
         // extractMIKey returns an MIEncryptedKey, which carries the id and the area used below.
         // If it returned null, the getId call would throw NullPointerException.
         MIEncryptedKey extractedMIKey = extractMIKey(dataSet, i_keyName);
         o_masterKey = extractedMIKey;
         o_masterKeyId = extractedMIKey.getId();
         // The scope name is reached through the key's area and then its scope, so every link in
         // that chain must be non-null.
         o_masterKeyScope = extractedMIKey.getArea().getScope().getName();
        
         if(logger.isTraceEnabled())logger.trace("extractSecurityData() - o_masterKeyId="+o_masterKeyId);
      }
   } 
   
  //----------------------------------------------------------------------
   // Generic Key Data Function Bureau Transport key fetch
   /*
      For Secure Batch Processing Bureau Transport Keys
   */
   public class getBureauTransportKeyFromSDS
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Fetches a bureau's transport key directly from the SDS tables with SQL rather than through
       * a data set group.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting named key";
      /**
       * A comma-separated list of candidate key names, tried in order until one has a row for the
       * bureau.
       */
      public String i_keyName;
      /**
       * The bureau's destination id. It is bound to both #bureau placeholders in the query.
       */
      public String i_bureau;
      public String i_fetchFromSDS;
      public SCIKey o_masterKey;
      public String o_masterKeyId;
      public String o_masterKeyScope;


      //----------------------------------------------------------------------
      // Constructor
      public getBureauTransportKeyFromSDS() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {

         logger.trace("Enter getSetLists()");

         // The single slot is left empty. The key comes from the SQL lookup in extractSecurityData
         // instead.
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];

         logger.trace("Exit getSetLists()");

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {

         if(logger.isTraceEnabled()){
            logger.trace("extractSecurityData() - i_keyName=" + i_keyName + ", i_bureau=" + i_bureau + ", dataSet=" + dataSet);
         }

         // Finds encrypted key OIDs for elements whose name equals #name and whose data set
         // belongs to the bureau as either a batch or a direct destination. UNION ALL merges the
         // two destination kinds, and each left join ties the common destination row to its kind
         // by OID.
         final String sql = "select encrypted_keys_oid from SDS_key_security_data where OID in (                 select security_data_oid                 from SDS_security_data_elements where security_data_set_oid =                      (                         select bbd.security_data_set_oid from SDS_common_destinations cd                         left join SDS_batch_bureau_destinations bbd on bbd.OID = cd.OID                         where cd.destination_id =#bureau                     )                  union all                   select security_data_oid                  from SDS_security_data_elements where security_data_set_oid =                      (                         select dbd.security_data_set_oid from SDS_common_destinations cd                         left join SDS_direct_bureau_destinations dbd on dbd.OID = cd.OID                         where cd.destination_id =#bureau                     )              ) and name =#name";


         try {
            // The names are split on commas without trimming, so spaces next to a comma become
            // part of the name looked up.
            String[] keynames = i_keyName.split(",");
            DataReadQuery selectDataReadQuery = new DataReadQuery();
            // The argument order, bureau then name, must match the order in which values are added
            // to args.
            selectDataReadQuery.addArgument("bureau");
            selectDataReadQuery.addArgument("name");
            Vector args = new Vector();
            args.add(i_bureau);
            selectDataReadQuery.setSQLString(sql);
            Vector results = new Vector();
            // the first key name that is found for the bureau wins
            for (String key : keynames) {
               // args holds the bureau and at most one name at a time. An empty result removes
               // that name so the next candidate takes its slot. Example: for A,B with no row for
               // A, the query runs with bureau and A, then with bureau and B.
               args.add(key);
               results = (Vector) uow.executeQuery(selectDataReadQuery, args);
               if(results.isEmpty()) {
                  args.remove(key);
               } else {
                  break;
               }
            }

            // Reached with an empty result when no candidate name had a row. This RuntimeException
            // is caught below and wrapped.
            if(results.isEmpty()) {
               throw new RuntimeException(i_keyName + " for bureau: " + i_bureau + " not found in SDS database.");
            }

            // If several rows match, only the first one is used.
            DatabaseRecord rec = (DatabaseRecord) results.get(0);
            // The OID is passed on as the query returned it. If SDS_ENCRYPTED_KEYS has no matching
            // row, extractKeyById returns null and the output becomes null.
            EncryptedKey extractedMIKey = extractKeyById(uow,rec.get("ENCRYPTED_KEYS_OID"));
            o_masterKey = extractedMIKey;

         } catch (Exception ex) {
            // Every exception in the lookup, including the not-found case above, is logged and
            // rethrown as a DataCollectionException that keeps the original as its cause.
            logger.error("Error in " + this.getClass().getSimpleName() + ".getBureauTransportKeyFromSDS", ex);
            throw new DataCollectionException("Failed to get bureau transport key: " + ex.getMessage(), ex);
         }

         if(logger.isTraceEnabled())logger.trace("extractSecurityData() - o_masterKeyId="+o_masterKeyId);
      }

       /**
        * Reads one row of SDS_ENCRYPTED_KEYS by OID and rebuilds it as an EncryptedKey through
        * SCIKeyValue. Returns null when no row matches.
        */
       private EncryptedKey extractKeyById(UnitOfWork uow, Object oid) {

           final String sql = "Select * from SDS_ENCRYPTED_KEYS where OID=#oid";
           DataReadQuery selectDataReadQuery = new DataReadQuery();
           selectDataReadQuery.addArgument("oid");
           selectDataReadQuery.setSQLString(sql);
           Vector args = new Vector();
           args.add(oid);
           Vector results = (Vector) uow.executeQuery(selectDataReadQuery, args);

           EncryptedKey obj = null;
           if (!results.isEmpty()) {
               DatabaseRecord rec = (DatabaseRecord) results.get(0);
               // The key usage is fixed to DES2EDE with usage value 0x01 for every key built here.
               // No column of the row is consulted for it.
               SCIKeyUsage keyusage = new SCIKeyUsage(Algorithm.DES2EDE.toInt(), 0x01);
               SCIKeyUsage[] keyUsageArr = new SCIKeyUsage[]{keyusage};
               // Column mapping: MK_IDENTIFIER and SM_EXTENSION are strings converted with
               // byteify_nospaces, SM_TYPE stays a string, the numeric columns arrive as
               // BigDecimal and are narrowed with intValue, and KEY_VALUE is taken as a byte
               // array. A null numeric column throws NullPointerException.
               SCIKeyValue sciKeyValue = new SCIKeyValue(ByteArrayUtilities.byteify_nospaces((String) rec.get("MK_IDENTIFIER")),
                       (String) rec.get("SM_TYPE"),
                       keyUsageArr,
                       ((BigDecimal) rec.get("COMPONENT")).intValue(),
                       ((BigDecimal) rec.get("KEY_TYPE")).intValue(),
                       ((BigDecimal) rec.get("KEY_SIZE")).intValue(),
                       ((BigDecimal) rec.get("SM_VERSION")).intValue(),
                       ByteArrayUtilities.byteify_nospaces((String) rec.get("SM_EXTENSION")),
                       (byte[]) rec.get("KEY_VALUE"));
               obj = EncryptedKey.create(sciKeyValue);
           }
           return obj;
       }
   }

   //----------------------------------------------------------------------
   // Generic data item function
   public class getDataItem
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Returns the raw bytes of any item named by the caller, read from the given group.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting named data";
      public SecurityDataSetGroup i_dataSets;
      public String i_itemName;

      public byte[] o_dataItem;
  
      //----------------------------------------------------------------------
      // Constructor
      public getDataItem() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
        SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
        setList[0] = i_dataSets;

        return setList;
      }
      
      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // The item name is used as given, and the bytes are whatever extractBytearray returns.
         o_dataItem= extractBytearray(dataSet, i_itemName);
      }
   } 

	/**
	* Data Function for extracting a named item from a Security Data Set as a string.
   */
   public class getDataItemAsString
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Same lookup as getDataItem, but the item is returned as a string and the method guards
       * against a null name or data set.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting named data";
      public SecurityDataSetGroup i_dataSets;
      public String i_itemName;

      public String o_dataItem;

      //----------------------------------------------------------------------
      // Constructor
      public getDataItemAsString() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         setList[0] = i_dataSets;

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // A null item name makes the function do nothing, so o_dataItem keeps whatever value it
         // had.
         if (i_itemName != null) {
            // Checked only when a name is given. The message names the input group through
            // getName.
            if (dataSet == null) {
               throw new DataCollectionException("SecureDataSet " + i_dataSets.getName() + " not present");
            }
            o_dataItem = extractString(dataSet, i_itemName);
				if(logger.isDebugEnabled()) logger.debug("dataItem extracted: " + i_itemName);
         }
      }
   }

   //----------------------------------------------------------------------
   // Selects one of two data names by comparing selector and criteria
   public class selectDataName
   implements BasicDataSource.IDataFunction {
      /**
       * Not a SecurityDataFunction: it implements IDataFunction directly, does its work in execute
       * and touches no data set.
       */
      public static final String version = "1.0.0";
      public static final String description = "To select from two items";
      public String i_paramName1;
      public String i_paramName2;

      /**
       * The selector and the single criterion compared in execute. Both are required.
       */
      public String i_selector;
      public String i_criteria1;

      public String o_selectedData;

      //----------------------------------------------------------------------
      public void execute(UnitOfWork uow)
         throws DataCollectionException {
         // Trimming overwrites the input fields themselves. Both must be non-null, or trim throws
         // NullPointerException.
         i_selector = i_selector.trim();
         i_criteria1 = i_criteria1.trim();
         
         if(logger.isDebugEnabled()) {
            logger.debug("Name 1: " + i_paramName1);
            logger.debug("Name 2: " + i_paramName2);
            logger.debug("Criteria 1: " + i_criteria1);
            logger.debug("Selector: " + i_selector);
         }
         
         // The comparison ignores case and the spaces removed above. Example: selector " emv " and
         // criteria "EMV" become equal, so name 1 is chosen. Any mismatch picks name 2. The two
         // names are not trimmed.
         if(i_criteria1.compareToIgnoreCase(i_selector) == 0) {
           o_selectedData = i_paramName1;
         }else{
           o_selectedData = i_paramName2;
         }
         
         if(logger.isDebugEnabled()) logger.debug("Selected Data: " + o_selectedData);

      }
   }
   
   // Transport key data function, reads the transport key from the PIN classified set
   public class getTransportKey
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Reads Transport_Key from the PIN classification of the given group.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting Transport key";
      public ClassifiedSecurityDataSetGroup i_dataSets;
      public SCIKey o_transportKey;

      //----------------------------------------------------------------------
      // Constructor
      public getTransportKey() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         // The classifier is fixed to PIN, so the caller's group must contain that classification.
         // A missing one is not checked here.
         setList[0] = i_dataSets.getSecurityDataSetGroup("PIN");
         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // The key is read with extractKey, not with the extractMIKey used by the generator
         // functions.
         o_transportKey = extractKey(dataSet, "Transport_Key");
      }
   }


   //----------------------------------------------------------------------
   // Generic Key Data Function: returns a named multi image key and its id
   // from the data set chosen by the selector
   public class getClassifiedKey
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Returns a named multi-image key and its id from the group chosen by i_selector. Inputs and
       * results are validated at each step.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting classified key";
      public ClassifiedSecurityDataSetGroup i_dataSets;
      public String i_selector;
      public String i_keyName;
	   public SCIKey o_key;
      public String o_keyId;
  
      //----------------------------------------------------------------------
      // Constructor
      public getClassifiedKey() {
         super(GenericSecurityDataSource.this);
      }
      
      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {

         //validate every input
         if (i_dataSets == null ){
            // A null group fails here, before any selector lookup.
            throw new DataCollectionException("Failed to get Classified Key : No Security Data Set found!");
         }

         // A null or empty selector is rejected before the lookup.
         if (i_selector == null ||  i_selector.length() == 0) {
            throw new DataCollectionException("Failed to get Classified Key : No Security Data Selector found!");
         }

         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         // A classifier with no group is not caught here. extractSecurityData rejects a null data
         // set instead.
         setList[0] = i_dataSets.getSecurityDataSetGroup(i_selector);
         return setList;
      }
      
      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         
         // Guards the extract calls against a missing data set with a specific message.
         if (dataSet == null) {
            throw new DataCollectionException("Failed to get Classified Key : No Security Data Set found!");
         }
         
         o_key = extractMIKey(dataSet, i_keyName);

         // The key returned here is the one kept in o_key. Its id is read immediately, so a null
         // key would throw before the null checks below.
         MIEncryptedKey extractedMIKey = extractMIKey(dataSet, i_keyName);
         o_key = extractedMIKey;
         o_keyId = extractedMIKey.getId(); 

         // The key and its id are checked separately, so each case has its own message.
         if (o_key == null) {
            throw new DataCollectionException("Failed to get Classified Key : No Key found in Security Data Set!" );
         }
         if (o_keyId == null) {
            throw new DataCollectionException("Failed to get Classified Key ID : No Key found in Security Data Set!" );
         }
         
         if ( logger.isTraceEnabled() ) {
	          logger.debug("getClassifiedKey ");
        	  logger.debug("i_dataSets: " + i_dataSets.toString());
	          logger.debug("i_selector: " + i_selector);
	          logger.debug("i_keyName: " + i_keyName);
	          logger.debug("o_key: " + o_key.toString());
         }
      }
   }

   //----------------------------------------------------------------------
   // PR master key data function
   public class getPRMasterKey
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Reads two master keys, PR_HC_MK and PR_EC_MK, from the application group.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting PR Healthcare master key";
      public SecurityDataSetGroup i_applicationSets;
      
      public SCIKey o_prHealthCareMasterKey;
      public SCIKey o_prEncounterMasterKey;

      //----------------------------------------------------------------------
      // Constructor
      public getPRMasterKey() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         
         // One slot with the application group as given.
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         setList[0] = i_applicationSets;

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // Both keys come from the same data set. If extractKey throws on the first one, the
         // second is not read.
         o_prHealthCareMasterKey = extractKey(dataSet, "PR_HC_MK");
         o_prEncounterMasterKey = extractKey(dataSet, "PR_EC_MK");
      }
   }

   //----------------------------------------------------------------------
   // PinReset master key data function
   public class getPinResetMasterKey
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Reads PIN_RESET_MK from the dedicated reset key group.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting PR Pin Reset master key";
      public SecurityDataSetGroup i_resetKeySets;
   
      public SCIKey o_pinResetMasterKey;
           
      //----------------------------------------------------------------------
      // Constructor
      public getPinResetMasterKey() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         setList[0] = i_resetKeySets;

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // A plain extractKey read under a fixed name.
         o_pinResetMasterKey = extractKey(dataSet, "PIN_RESET_MK");
      }
   }

   //----------------------------------------------------------------------
   // Data Generator for ConfidentialString
   public class generateConfidentialData
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Wraps enciphered personalisation data and its transport key into a ConfidentialString. The
       * group is chosen by the element's name.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for generating a secure data element out of an enciphered perso data";
      public ClassifiedSecurityDataSetGroup i_dataSets;
      public String i_encipheredElementName;
      public String i_encipheredData;
      /**
       * The offset, length and clear data are handed to the ConfidentialString constructor
       * unchanged.
       */
      public int i_offset;
      public int i_length;
      public byte[] i_clearData;

      public ConfidentialString o_protectedData;
      
      //----------------------------------------------------------------------
      // Constructor
      public generateConfidentialData() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
 
         // The element name acts as the classifier. A name without a group is logged and rejected
         // below.
         SecurityDataSetGroup sdsg = i_dataSets.getSecurityDataSetGroup(i_encipheredElementName);
         
         if (sdsg == null) {
            String msg  = "Security Data Set for Classifier " + i_encipheredElementName + " not found.";
            logger.error(msg);
            throw new DataCollectionException(msg);
         }

         setList[0] = sdsg;
         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {

         // The transport key is read as a multi-image key under the fixed name Transport_Key from
         // the chosen set.
         SCIKey transportKey = extractMIKey(dataSet, "Transport_Key");
         o_protectedData = new ConfidentialString(
            i_encipheredData, 
            transportKey,
            i_offset, 
            i_length,
            i_clearData);
      }
   }

   //----------------------------------------------------------------------
   // Data Generator for SecureString

   public class generateSecureData
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Builds a SecureString from an enciphered PIN block. A block in format 1 is first
       * translated to format 0 by the secure crypto engine.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for generating a secure data element out of an enciphered perso data";
      public ClassifiedSecurityDataSetGroup i_dataSets;
      public String i_encipheredElementName;
      public String i_encipheredData;
      public int i_offset;
      public int i_length;
      public byte[] i_clearData;
      /**
       * The input format code: 0 uses the block as is, 1 translates it, and any other value is
       * rejected.
       */
      public int i_format;

      public SecureString o_secureString;
      
      //----------------------------------------------------------------------
      // Constructor
      public generateSecureData() {
         super(GenericSecurityDataSource.this);
      }
      
      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];

         // The element name selects the classified group. A missing group is logged and rejected
         // below.
         SecurityDataSetGroup sdsg = i_dataSets.getSecurityDataSetGroup(i_encipheredElementName);
         
         if (sdsg == null) {
            String msg  = "Security Data Set for Classifier " + i_encipheredElementName + " not found.";
            logger.error(msg);
            throw new DataCollectionException(msg);
         }

         setList[0] = sdsg;

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         
         SCIKey transportKey = extractMIKey(dataSet, "Transport_Key");
         // Format 0 goes straight into the SecureString with the transport key and the caller's
         // offset, length and clear data.
         if (i_format == 0) {
            o_secureString = new SecureString(
               i_encipheredData, 
               transportKey,
               i_offset, 
               i_length,
               i_clearData);
         } else if (i_format == 1){
            // translate the format 1 PIN block to format 0 first
            try {
               // The account number comes from i_clearData turned into a string, and the engine
               // receives it with its first four characters removed. Example: clear data that
               // stringifies to 0000123456789012 yields 123456789012. A string shorter than four
               // characters throws StringIndexOutOfBoundsException, which is not wrapped.
               String accNumber = ByteArrayUtilities.stringify_nospaces(i_clearData);
               // The engine translates the block from format 1 to format 0 under the same
               // transport key, with output mode ENCRYPT_UNDER_ZPK. The enciphered data string is
               // converted to bytes first.
               byte[] translatedPINBlock  = (AffinaSCILocator.locate()).translatePINFormat(
                  transportKey, 
                  ByteArrayUtilities.byteify_nospaces(i_encipheredData), 
                  PINBlockFormat.FORMAT_1, 
                  accNumber.substring(4), 
                  PINBlockFormat.FORMAT_0, 
                  OutputEncMode.ENCRYPT_UNDER_ZPK);
               // The translated bytes are turned back into a string and wrapped with the same
               // transport key and the original offset, length and clear data.
               o_secureString = new SecureString(
                  ByteArrayUtilities.stringify_nospaces(translatedPINBlock),
                  transportKey,
                  i_offset,
                  i_length,
                  i_clearData
                  );
            } catch ( SecureCryptoException e) {
               // Engine failures and locator failures get separate messages, each carrying the
               // cause's toString.
               throw new DataCollectionException("Failed to Translate PIN Block : " + e.toString());
            } catch (SCILocatorException ex) {
               throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
            }  
         } else {
            // Any code other than 0 or 1 stops here, before the engine is contacted.
            throw new DataCollectionException("Incorrect PIN FORMAT " + i_format + ". Should be 0 or 1");
         }
      }      
   }

   //----------------------------------------------------------------------
   // ICC symmetric security data function
   public class getICCSymmetricMasterKey 
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Reads ICC_SYMMETRIC_KEY from the application group.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting ICC Symmetric master key";
      public SecurityDataSetGroup i_applicationSets;

      public SCIKey o_oICCMasterKey;

      //----------------------------------------------------------------------
      // Constructor
      public getICCSymmetricMasterKey() { //NOSONAR
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         setList[0] = i_applicationSets;

         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // A plain extractKey read under a fixed name.
         o_oICCMasterKey = extractKey(dataSet, "ICC_SYMMETRIC_KEY");
      }
   }

   //----------------------------------------------------------------------
   // Classified keys function: up to four named keys from the selected group
   public class getClassifiedKeys
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Reads up to four keys named by the caller from the group chosen by i_selectGroup.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting EMV symmetric security data";
      public ClassifiedSecurityDataSetGroup i_dataSets;
      public String i_selectGroup;
      public String i_keyName1;
      public String i_keyName2;
      public String i_keyName3;
      public String i_keyName4;

      public SCIKey o_emvKey1;
      public SCIKey o_emvKey2;
      public SCIKey o_emvKey3;
      public SCIKey o_emvKey4;

      //----------------------------------------------------------------------
      // Constructor
      public getClassifiedKeys() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];

         // The selector picks the classified group. A missing group is logged and rejected.
         SecurityDataSetGroup sdsg = i_dataSets.getSecurityDataSetGroup(i_selectGroup);

         if (sdsg == null) {
            String msg  = "Security Data Set for Classifier " + i_selectGroup + " not found.";
            logger.error(msg);
            throw new DataCollectionException(msg);
         }

         setList[0] = sdsg;
         
         if(logger.isTraceEnabled())logger.trace("Got data set for Index " + i_selectGroup);
         
         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
            
         logger.trace("Enter extractSecurityData()");

         if(logger.isDebugEnabled()) {
           logger.debug("Key 1 " + i_keyName1);
           logger.debug("Key 2 " + i_keyName2);
           logger.debug("Key 3 " + i_keyName3);
           logger.debug("Key 4 " + i_keyName4);
         }
         
         // An empty name skips its slot and leaves that output unchanged. A null name throws
         // NullPointerException at compareTo. Example: names A, empty, B, empty fill only keys 1
         // and 3.
         if(i_keyName1.compareTo("") != 0) {
            o_emvKey1 = extractKey(dataSet, i_keyName1); 
            if(logger.isDebugEnabled()) logger.debug("Key 1: " + o_emvKey1.toString());
         }
         if(i_keyName2.compareTo("") != 0) {
            o_emvKey2 = extractKey(dataSet, i_keyName2); 
            if(logger.isDebugEnabled()) logger.debug("Key 2: " + o_emvKey2.toString());
         }
         if(i_keyName3.compareTo("") != 0) {
            o_emvKey3 = extractKey(dataSet, i_keyName3); 
            if(logger.isDebugEnabled()) logger.debug("Key 3: " + o_emvKey3.toString());
         }
         if(i_keyName4.compareTo("") != 0) {
            o_emvKey4 = extractKey(dataSet, i_keyName4); 
            if(logger.isDebugEnabled()) logger.debug("Key 4: " + o_emvKey4.toString());
         }

      }
   }


   /**
    * Returns risk profile contents as byte arrays given the classifier;
    * an empty profile selects classifier "1".
    */
   public class getRiskProfileData
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      /**
       * Returns up to eight named risk parameters as bytes, taken from the profile group chosen by
       * i_riskProfile.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting generic risk data";
      public ClassifiedSecurityDataSetGroup i_riskProfileSets;
      /**
       * Must not be null. A blank value means profile 1, and any other value must parse as a
       * base-10 integer.
       */
      public String i_riskProfile;
      public String i_riskParam1Name;
      public String i_riskParam2Name;
      public String i_riskParam3Name;
      public String i_riskParam4Name;
      public String i_riskParam5Name;
      public String i_riskParam6Name;
      public String i_riskParam7Name;
      public String i_riskParam8Name;
      public byte[] o_riskParam1;
      public byte[] o_riskParam2;
      public byte[] o_riskParam3;
      public byte[] o_riskParam4;
      public byte[] o_riskParam5;
      public byte[] o_riskParam6;
      public byte[] o_riskParam7;
      public byte[] o_riskParam8;

      //----------------------------------------------------------------------
      // Constructor
      public getRiskProfileData() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {

         logger.trace("getSetLists()");
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
      
         String classifier;
         
         if(i_riskProfile == null){
            throw new DataCollectionException("Risk profile data retrieve error: " + "No profile specified");
         }

         // A blank profile maps to classifier 1. Unlike the numeric branch, it skips the
         // isClassifiedBy check.
         if(i_riskProfile.trim().equals("")){
            classifier = "1";
         }else{
            // Parsing and reprinting normalises the text. Example: 007 becomes 7. The value is not
            // trimmed first, so text with surrounding spaces, or any non-numeric text, throws an
            // unwrapped NumberFormatException.
            classifier = String.valueOf(Integer.parseInt(i_riskProfile,10));
            if(logger.isDebugEnabled()) logger.debug("Classifier " + classifier);
         
            // Numeric profiles that the group does not classify are logged and rejected with the
            // caller's original text.
            if(!i_riskProfileSets.isClassifiedBy(classifier)) {
               String msg  ="Risk profile data retrieve error: " + "No Risk Profile specified with : " + i_riskProfile;
               logger.error(msg);
               throw new DataCollectionException(msg);
            }
         }
        
         // Both branches reach this single lookup with the classifier they chose.
         setList[0] = i_riskProfileSets.getSecurityDataSetGroup(classifier);
         
         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         // An empty name skips its parameter, and a null name throws NullPointerException. Each
         // present name is read with extractBytearray independently of the others.
         if(i_riskParam1Name.compareTo("") != 0) {
            o_riskParam1 = extractBytearray(dataSet, i_riskParam1Name);
         }
         if(i_riskParam2Name.compareTo("") != 0) {
            o_riskParam2 = extractBytearray(dataSet, i_riskParam2Name);
         }
         if(i_riskParam3Name.compareTo("") != 0) {
            o_riskParam3 = extractBytearray(dataSet, i_riskParam3Name);
         }
         if(i_riskParam4Name.compareTo("") != 0) {
            o_riskParam4 = extractBytearray(dataSet, i_riskParam4Name);
         }
         if(i_riskParam5Name.compareTo("") != 0) {
            o_riskParam5 = extractBytearray(dataSet, i_riskParam5Name);
         }
         if(i_riskParam6Name.compareTo("") != 0) {
            o_riskParam6 = extractBytearray(dataSet, i_riskParam6Name);

         }
         if(i_riskParam7Name.compareTo("") != 0) {
            o_riskParam7 = extractBytearray(dataSet, i_riskParam7Name);
         }
         if(i_riskParam8Name.compareTo("") != 0) {
            o_riskParam8 = extractBytearray(dataSet, i_riskParam8Name);
         }
      }
   }

   /**
    * Returns up to ten named items as strings from the group chosen by a required selector.
    */
   public class getDataList
   extends SecurityDataSource.SecurityDataFunction 
   implements BasicDataSource.IDataFunction {
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting generic data as string";
      public ClassifiedSecurityDataSetGroup i_dataSets;
      public String i_selector;

      //the following field names can be defined in the SDS and fetch result put into output fields.
      public String i_param1Name;
      public String i_param2Name;
      public String i_param3Name;
      public String i_param4Name;
      public String i_param5Name;
      public String i_param6Name;
      public String i_param7Name;
      public String i_param8Name;
      public String i_param9Name;
      public String i_param10Name;

      public String o_param1;
      public String o_param2;
      public String o_param3;
      public String o_param4;
      public String o_param5;
      public String o_param6;
      public String o_param7;
      public String o_param8;
      public String o_param9;
      public String o_param10;

      public getDataList() {
         super(GenericSecurityDataSource.this);
      }

      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {  

         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         
         // Rejects a null selector. Unlike getClassifiedKey, an empty selector is not rejected
         // here and goes on to the group lookup.
         if(i_selector==null){
            throw new DataCollectionException("Error: No selector specified" );
         }
         // A selector without a group fails with a message naming the classifier. i_dataSets
         // itself must be non-null.
         SecurityDataSetGroup sdsg = i_dataSets.getSecurityDataSetGroup(i_selector);
         if(sdsg==null){
            throw new DataCollectionException("Error: Classifier " + i_selector + " is not defined for classified security data set" );
         }
         setList[0] = sdsg;
         return setList;
      }
      
      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         
         // Empty names skip their output, and null names throw NullPointerException. Each present
         // name is read through extractStringValue.
         if(i_param1Name.compareTo("") != 0) {
            o_param1 = extractStringValue(dataSet, i_param1Name);
         }
         if(i_param2Name.compareTo("") != 0) {
            o_param2 = extractStringValue(dataSet, i_param2Name);
         }
         if(i_param3Name.compareTo("") != 0) {
            o_param3 = extractStringValue(dataSet, i_param3Name);
         }
         if(i_param4Name.compareTo("") != 0) {
            o_param4 = extractStringValue(dataSet, i_param4Name);
         }
         if(i_param5Name.compareTo("") != 0) {
            o_param5 = extractStringValue(dataSet, i_param5Name);
         }
         if(i_param6Name.compareTo("") != 0) {
            o_param6 = extractStringValue(dataSet, i_param6Name);
         }
         if(i_param7Name.compareTo("") != 0) {
            o_param7 = extractStringValue(dataSet, i_param7Name);
         }
         if(i_param8Name.compareTo("") != 0) {
            o_param8 = extractStringValue(dataSet, i_param8Name);
         }
         if(i_param9Name.compareTo("") != 0) {
            o_param9 = extractStringValue(dataSet, i_param9Name);
         }
         if(i_param10Name.compareTo("") != 0) {
            o_param10 = extractStringValue(dataSet, i_param10Name);
         }
      }
      
      /**
       * Returns the extractString result unchanged in both branches. The branches only differ in
       * their trace message.
       */
      private String extractStringValue(SecurityDataSet dataSet, String paramName)
            throws DataCollectionException {
         
         logger.trace("extractStringValue: " + paramName);
         
         String output = extractString(dataSet, paramName);
          if(output == null){
             logger.trace("Output == null");
             return null;
          }else{
              logger.trace("Output extracted");
              return output;
          }
      }
   
   }
   
   /**
    * Like getDataList, but the group may be classified or not. i_selector decides how i_dataSets
    * is interpreted, and i_metaData only labels error messages.
    */
   public class getProfileData
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      public static final String version = "1.0.0";
      public static final String description = "Data Function for getting generic data as string";
      public String i_metaData;
      /**
       * Declared as Object because it holds either a plain SecurityDataSetGroup or a
       * ClassifiedSecurityDataSetGroup, depending on the selector.
       */
      public Object i_dataSets;
      public String i_selector;

      //the following field names can be defined in the SDS and fetch result put into output fields.
      public String i_param1Name;
      public String i_param2Name;
      public String i_param3Name;
      public String i_param4Name;
      public String i_param5Name;
      public String i_param6Name;
      public String i_param7Name;
      public String i_param8Name;
      public String i_param9Name;
      public String i_param10Name;

      public String o_param1;
      public String o_param2;
      public String o_param3;
      public String o_param4;
      public String o_param5;
      public String o_param6;
      public String o_param7;
      public String o_param8;
      public String o_param9;
      public String o_param10;

      public getProfileData() {
         super(GenericSecurityDataSource.this);
      }

      protected SecurityDataSetGroup[] getSetLists()
         throws DataCollectionException {

         // Under trace the inputs are logged. This calls toString on i_dataSets, so that field
         // must be non-null when trace is enabled.
         if (logger.isTraceEnabled()) {
            logger.debug("getProfileData ");
            logger.debug("i_MetaData: " + i_metaData);
  	        logger.debug("i_dataSets: " + i_dataSets.toString());
            logger.debug("i_selector: " + i_selector);
            logger.debug("i_param1Name: " + i_param1Name);
            logger.debug("i_param2Name: " + i_param2Name);
            logger.debug("i_param3Name: " + i_param3Name);
            logger.debug("i_param4Name: " + i_param4Name);
            logger.debug("i_param5Name: " + i_param5Name);
            logger.debug("i_param6Name: " + i_param6Name);
            logger.debug("i_param7Name: " + i_param7Name);
            logger.debug("i_param8Name: " + i_param8Name);
            logger.debug("i_param9Name: " + i_param9Name);
            logger.debug("i_param10Name: " + i_param10Name);
         }
         
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];

         SecurityDataSetGroup sdsg = null;
         // Message and code are collected in the two branches below and thrown together once, so
         // each failure case keeps its own numeric code.
         String errMessage = "";
         int errCode = 0;

         // without a selector the data set is taken as unclassified
         if(i_selector==null || i_selector.trim().length()==0){
            // With no selector, or one that is only spaces, the input is used directly as an
            // unclassified group. It must then be a SecurityDataSetGroup, or the cast throws
            // ClassCastException.
            sdsg =(SecurityDataSetGroup)i_dataSets;
            if(sdsg==null){
               errMessage = "No classifier specified or " + i_metaData + " unclassifiled security data set is not defined";
               errCode = -1140;
            }
         }else{
            // With a selector the input must be a ClassifiedSecurityDataSetGroup. Any other type
            // throws ClassCastException before the lookup.
            ClassifiedSecurityDataSetGroup claSecDataGroup = (ClassifiedSecurityDataSetGroup)i_dataSets;
            sdsg = claSecDataGroup.getSecurityDataSetGroup(i_selector);
            if(sdsg==null){
              errMessage = "Classifier " + i_selector + " is not defined for " + i_metaData + " classified security data set";
              errCode = -1141;
            }
         }

         // A single exit for both branches: a found group is returned, and otherwise the collected
         // message and code go into the exception.
         if(sdsg!=null){
            setList[0] = sdsg;
            return setList;
         }else{
            throw new DataCollectionException("Error: " + errMessage, errCode );
         }
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {

         // The same skip rules as getDataList: an empty name is skipped and a null name throws
         // NullPointerException at compareTo.
         if(i_param1Name.compareTo("") != 0) {
            o_param1 = extractStringValue(dataSet, i_param1Name);
         }
         if(i_param2Name.compareTo("") != 0) {
            o_param2 = extractStringValue(dataSet, i_param2Name);
         }
         if(i_param3Name.compareTo("") != 0) {
            o_param3 = extractStringValue(dataSet, i_param3Name);
         }
         if(i_param4Name.compareTo("") != 0) {
            o_param4 = extractStringValue(dataSet, i_param4Name);
         }
         if(i_param5Name.compareTo("") != 0) {
            o_param5 = extractStringValue(dataSet, i_param5Name);
         }
         if(i_param6Name.compareTo("") != 0) {
            o_param6 = extractStringValue(dataSet, i_param6Name);
         }
         if(i_param7Name.compareTo("") != 0) {
            o_param7 = extractStringValue(dataSet, i_param7Name);
         }
         if(i_param8Name.compareTo("") != 0) {
            o_param8 = extractStringValue(dataSet, i_param8Name);
         }
         if(i_param9Name.compareTo("") != 0) {
            o_param9 = extractStringValue(dataSet, i_param9Name);
         }
         if(i_param10Name.compareTo("") != 0) {
            o_param10 = extractStringValue(dataSet, i_param10Name);
         }
      }

      /**
       * Passes the extractString result through unchanged. Only the trace message depends on
       * whether it is null.
       */
      private String extractStringValue(SecurityDataSet dataSet, String paramName)
            throws DataCollectionException {

         logger.trace("extractStringValue: " + paramName);

         String output = extractString(dataSet, paramName);
          if(output == null){
             logger.trace("Output == null");
             return null;
          }else{
              logger.trace("Output extracted");
              return output;
          }
      }

   }
   //----------------------------------------------------------------------
   // TranslatePINData Generator for SecureString
   // Translates the enciphered PIN block on the secure crypto engine.
   // In-bound format from i_iFormat, out-bound format from i_oFormat:
   // 1 = Format1, any other value = Format0
   
   public class translatePINData
   extends SecurityDataSource.SecurityDataFunction
   implements BasicDataSource.IDataFunction {
      /**
       * Translates an enciphered PIN block between format 0 and format 1 on the secure crypto
       * engine and wraps the result in a SecureString.
       */
      public static final String version = "1.0.0";
      public static final String description = "Data Function for generating a secure data element out of an enciphered perso data";
      public ClassifiedSecurityDataSetGroup i_dataSets;
      public String i_encipheredElementName;
      public String i_encipheredData;
      public int i_offset;
      public int i_length;
      public byte[] i_clearData;
      /**
       * Format codes for input and output. A value of 1 means format 1, and every other value,
       * including 2 or negative numbers, means format 0.
       */
      public int i_iFormat;
      public int i_oFormat;

      public SecureString o_secureString;
      
      //----------------------------------------------------------------------
      // Constructor
      public translatePINData() {
         super(GenericSecurityDataSource.this);
      }

      //----------------------------------------------------------------------
      protected SecurityDataSetGroup[] getSetLists() {
         
         SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
         // No null check here. A missing group shows up as a null data set and is rejected in
         // extractSecurityData.
         setList[0] = i_dataSets.getSecurityDataSetGroup(i_encipheredElementName);
         
         return setList;
      }

      //----------------------------------------------------------------------
      protected void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet)
         throws DataCollectionException {
         
         // The first guard: without a data set there is nowhere to read the transport key from.
         if (dataSet == null) {
            throw new DataCollectionException("Failed to Translate PIN Block : No Security Data Set!");
         }

         // Read as a multi-image key under the fixed name Transport_Key. A null result gets its
         // own failure message.
         SCIKey transportKey = extractMIKey(dataSet, "Transport_Key");
         
         if (transportKey == null) {
            throw new DataCollectionException("Failed to Translate PIN Block : No Transport Key in Security Data Set!");
         }
         // Example: i_iFormat 1 and i_oFormat 0 translate format 1 to format 0, while i_oFormat 3
         // also yields format 0. Equal codes ask the engine to keep the format.
         PINBlockFormat inFormat  =  i_iFormat == 1 ? PINBlockFormat.FORMAT_1 : PINBlockFormat.FORMAT_0;
         PINBlockFormat outFormat = i_oFormat == 1 ? PINBlockFormat.FORMAT_1 : PINBlockFormat.FORMAT_0;
         
         try {
            // The clear data becomes the account number string, and the first four characters are
            // dropped before the engine call. Fewer than four characters throws
            // StringIndexOutOfBoundsException, which is not wrapped.
            String accNumber = ByteArrayUtilities.stringify_nospaces(i_clearData);
            // The engine is located on each call and uses the transport key for both input and
            // output, with output mode ENCRYPT_UNDER_ZPK.
            byte[] translatedPINBlock  = (AffinaSCILocator.locate()).translatePINFormat(
               transportKey, 
               ByteArrayUtilities.byteify_nospaces(i_encipheredData), 
               inFormat, 
               accNumber.substring(4), 
               outFormat, 
               OutputEncMode.ENCRYPT_UNDER_ZPK);
            // The translated bytes are converted to a string and wrapped with the same transport
            // key and the caller's offset, length and clear data.
            o_secureString = new SecureString(
               ByteArrayUtilities.stringify_nospaces(translatedPINBlock),
               transportKey,
               i_offset,
               i_length,
               i_clearData
            );
         } catch (SecureCryptoException e) {
            // Engine errors and locator errors are rethrown as DataCollectionException with
            // different messages that include the cause's toString.
            throw new DataCollectionException("Failed to Translate PIN Block : " + e.toString());
         } catch (SCILocatorException ex) {
            throw new DataCollectionException("Failed to bind to secure crypto engine : " + ex.toString());
         }
      }      
   }
}
