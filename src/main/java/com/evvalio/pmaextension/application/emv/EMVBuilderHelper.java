package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.pmaextension.utility.SHA1;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIHashParams;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This is a helper class for the Application Build process. It
 * allows easy access to data stored in the DataStore used by the build process.
 */
public class EMVBuilderHelper {

    private static final Logger logger = Logger.getLogger(EMVBuilderHelper.class);


    private HashMap fromNameToTag;

    // The DataStore that will be used by the EMV Builder
    protected DataStoreHelper buildData;
    // A reference to the dataStore is kept as well
    protected DataStore dataStore;

    // define the length of a DES key
    public static final int S_DES_LEN = 8;

    /**
     * The leading and trailing commas are required by getDataFromList. Field order must match the
     * certificate layout createPINCertificate expects, which reads the key length at offset 18.
     */
    private final static String PINDataList =
            ",emv.DDA Certificate Format"               //  0
                    + ",emv.DDA PAN"                            //  1
                    + ",emv.DDA Certificate Expiration Date"    //  2
                    + ",emv.PIN Certificate Serial Number"      //  3
                    + ",emv.DDA Hash Algorithm"                 //  4
                    + ",emv.DDA Public Key Algorithm"           //  5
                    + ",emv.PIN Public Key Length"              //  6
                    + ",emv.PIN Public Key Exponent Length"     //  7
                    + ",emv.PIN Public Key Modulus"             //  8
                    + ",emv.PIN Public Key Exponent"            //  9
                    + ",";

    /**
     * Default constructor; initialisation must be done through a call
     * to initialiseHelper method. This form of the constructor is used when
     * an extending class is still to be configured
     */
    public EMVBuilderHelper() {

    }

    /**
     * Constructor - initialises fields
     *
     * @param dataStore  Reference to the DataStore that holds the data for
     *                   the application build
     */
    public EMVBuilderHelper(DataStore dataStore) throws BuildEngineException {
        EMVDataElements emvData = new EMVDataElements();

        initialiseHelper(dataStore, emvData.getHashMap(), emvData.getDataItemNameList());
    }

    /**
     * Constructor - initialises fields
     *
     * @param dataStore      Reference to the DataStore that holds the data for
     *                       the application build
     * @param nameToTagMap   Mapping of data item names to tags
     * @param dataItemNames  Names of the data items to be tagged
     */
    public EMVBuilderHelper(DataStore dataStore, HashMap<String, byte[]> nameToTagMap, String[] dataItemNames) throws BuildEngineException {
        initialiseHelper(dataStore, nameToTagMap, dataItemNames);
    }

    /**
     *   Performs some initialisation of the BuildEngine environment. This
     *   must be done before any of the other class methods can be used.
     *
     * @param dataStore Reference to the DataStore that holds the data for
     *                  the application build
     * @param  nameToTagMap  Mapping of data item names to tags
     * @param  modifyableDataItems  Names of the data items to be tagged
     */
    public void initialiseHelper(DataStore dataStore, HashMap nameToTagMap, String modifyableDataItems[])
            throws BuildEngineException {
        if (dataStore == null)
            throw new BuildEngineException("DataStore reference is null");

        this.dataStore = dataStore;
        try {
            buildData = new DataStoreHelper(dataStore);
            setBuildData(dataStore);
        }
        catch (DataStoreException e) {
            throw new BuildEngineException("Problem Setting up EMV Helper " + e);
        }

        // The map must be set before tagEmvElements runs, because addTagAndLength looks up every
        // tag in it.
        this.fromNameToTag = nameToTagMap;

        tagEmvElements(modifyableDataItems);
    }

    /**
     * Returns the specified application record from the Application DataStore
     * ready for loading onto the image volume.
     * <p/>
     * This method gets and assembles the defined list of data items held in the
     * DataStore as appropriate and placed in a separate record. If the data list
     * is not found a BuildEngineException is thrown.
     *
     */
    public byte[] getRecordData(ImageDataElements dataElement)
            throws BuildEngineException {
        TLVRecord Record = new TLVRecord();
        String elementName = dataElement.getName().concat(" Data List");

        // The element's value must be a comma-separated list in getDataFromList format.
        DataStoreElement simple_element = dataStore.getElement(elementName);
        if (simple_element != null) {
            byte[] recordData = getDataFromList((String) simple_element.getValue(), false);
            Record.setRecord(recordData);
            return Record.getRecord();
        }

        throw new BuildEngineException(getClass().getName() +
                " : Application Build Request terminated, data item [" + elementName + "] not found");
    }

    /**
     * This method generates an ICC specific DES Key data element by deriving
     * it from a key stored in the parent Issuer.
     * <p/>
     * This method takes the Issuer key "Issuer name of dataElement", derives the
     * ICC key from it and returns it in an element named
     * ICC "name of dataElement".
     * <p/>
     * e.g. this method could be called with the PIN Encipherment Key to derive
     * from the Issuer PIN Encipherment Key an element with the name :
     * "ICC PIN Encipherment Key"
     *
     * @param dataElement - Simple ImageDataElement description of the data we want to save
     * @return element holding an EncryptedObjectDescriptor with the derived key ; Exception will be thrown if failed
     * @throws BuildEngineException when data not retrieved
     */
    public SimpleTransDataStoreElement getDerivedDESKey(ImageDataElements dataElement)
            throws BuildEngineException {
        try {
            // read the issuer key
            SCIKey issuerKey = buildData.getKeyValue("Issuer " + dataElement.getName());
            SCIKey keyToEncrypt = deriveKey(issuerKey);
            // The derived key is wrapped for the location and length of the image element. The
            // returned "ICC " element is not added to the DataStore here.
            EncryptedObjectDescriptor eod = new EncryptedObjectDescriptor(2,
                                                                          dataElement.getLocation(),
                                                                          dataElement.getExpectedLength());
            eod.setEncryptedObject(keyToEncrypt);

            return new SimpleTransDataStoreElement("ICC " + dataElement.getName(), eod, "");
        }
        catch (DataStoreException e) {
            throw new BuildEngineException("Exception Detected Getting DES Key: " + e.toString());
        }
    }

    /**
     * This method is the core of the Derived Test Key generation process
     * It takes the input key and performs some operations to generate the derived key
     *
     * @param keyToDerive SCIKey of the key that is to be derived
     * @return SCIKey that contains the derived key
     */
    public SCIKey deriveKey(SCIKey keyToDerive) throws BuildEngineException {
        return deriveKey(keyToDerive, false);
    }

    /**
     * When psnZero is true, byte 7 of the derivation data is zero instead of the PAN sequence
     * number. Derivation always needs the tagged PAN and PAN sequence number in the DataStore.
     */
    public SCIKey deriveKey(SCIKey keyToDerive, boolean psnZero) throws BuildEngineException {
        // derivation data built from the PAN and PAN sequence number
        byte imageBytes[];
        // 16 bytes: 7 PAN bytes, 1 sequence byte, then their complement.
        imageBytes = new byte[16];

        // object to hold the derived key
        SCIKey protDerivedKey = null;

        try {
            // get the PAN
            byte PAN[] = buildData.getByteArrayValue("tag.emv.Application Primary Account Number");

            // Strip Off the two byte tag and length header of the PAN
            // and right align an odd length BCD compressed PAN
            //
            int PANsize, i;
            // Twenty bytes allow at most 19 PAN digit bytes. The odd-length shift writes one byte
            // past PANsize.
            byte[] tempPAN = new byte[20];
            // get the PAN Sequence Number
            byte PAN_SN[] = buildData.getByteArrayValue("tag.emv.Application PAN Sequence Number");

            // The stored PAN carries a two-byte tag and length header in front of the BCD digits,
            // so the digit bytes are PAN.length - 2.
            PANsize = PAN.length - 2;

            System.arraycopy(PAN, 2, tempPAN, 0, PANsize);

            // A low nibble above 9 in the last PAN byte is an 'F' pad, so the PAN has an odd digit
            // count. It is shifted right one nibble so that it is right-aligned. Example: 12 34 56
            // 78 90 12 34 5F becomes 01 23 45 67 89 01 23 45, with F0 pushed into index 8.
            if ((PAN[PANsize + 1] & 0xF) > 9) {
                // Each byte takes its own high nibble as its new low nibble and the previous
                // byte's low nibble as its new high nibble. Going from the end backwards reads
                // every source byte before it is overwritten. The int shift keeps extra bits, but
                // the byte cast drops them.
                for (i = PANsize; i > 0; i--) {
                    int firstByte = (tempPAN[i]>>4) & 0x0F;
                    int secondByte = (tempPAN[i-1]) << 4;
                    tempPAN[i] = (byte)(firstByte | secondByte);
                }
                tempPAN[0] = (byte)((tempPAN[0]>>4)&0x0F);
            }

            // Takes the rightmost 14 digits (7 bytes) of the right-aligned PAN. In the odd
            // example, indices 1..7 give 23 45 67 89 01 23 45. A shorter PAN is right-aligned and
            // the leading bytes stay zero.
            if (PANsize >= 7) {
                System.arraycopy(tempPAN, PANsize - 7, imageBytes, 0, 7);
            }
            else {
                System.arraycopy(tempPAN, 0, imageBytes, 7 - PANsize, PANsize);
            }

            // * if we specify not to use the psn, then set it to zero
            imageBytes[7] = psnZero ? 0 : PAN_SN[3];

            // imageBytes[7] was set just above from PAN_SN[3], the first byte after a three-byte
            // tag-and-length header. When psnZero is true it is 0 instead. Bytes 8..15 are the
            // bitwise complement of bytes 0..7, which gives the 16-byte derivation data used with
            // ECB.
            for (int k = 0; k < S_DES_LEN; k++)
                imageBytes[k + S_DES_LEN] = (byte) (~imageBytes[k]);

            if (logger.isTraceEnabled())
                logger.trace("imageBytes " + ByteArrayUtilities.stringify(imageBytes));

            AffinaSCI ssc = AffinaSCILocator.locate();
            // now derive the key
            protDerivedKey = ssc.generateDerivedKey(imageBytes, keyToDerive,
                                                    CipherMode.ECB, null);
        }
        catch (SCILocatorException e) {
            handleSCILocatorException(e);
        }
        catch (SecureCryptoException e) {
            handleSecureCryptoException(e);
        }
        catch (DataStoreException e) {
            throw new BuildEngineException("Exception setting build data: " + e.getMessage());
        }

        // Both handlers always throw, so a null is returned only because Java cannot see that.
        return protDerivedKey;
    }

    /**
     * Any locator or crypto failure becomes a BuildEngineException.
     */
    public byte[] calculateKCV(SCIKey protectedKey) throws BuildEngineException {
        byte kcv[] = null;
        try {
            AffinaSCI ssc = AffinaSCILocator.locate();

            kcv = ssc.calculateKeyCheckValue(protectedKey);
        }
        catch (SCILocatorException e) {
            handleSCILocatorException(e);
        }
        catch (SecureCryptoException e) {
            handleSecureCryptoException(e);
        }

        return kcv;
    }

    public byte[] createSDASignature() throws BuildEngineException {
        return createSDASignature("emv.SDA Data List");
    }

    public byte[] createVLPSDASignature() throws BuildEngineException {
        return createSDASignature("emv.VLP SDA Data List");
    }

    /**
     * Reads the issuer private key and the named list; the list data is prefixed with "emv.SDA
     * Header".
     */
    private byte[] createSDASignature(String list) throws BuildEngineException {
        SHA1 sha1 = new SHA1();

        try {
            SCIKey issuersPK = buildData.getKeyValue("emv.Issuers Private Key");

            // get the key size (in bytes)
            int modLen = issuersPK.getKeySize() / 8;

            // create the object to sign
            byte dataToSign[] = new byte[modLen];

            byte dataToHash[] = getDataFromList(buildData.getStringValue(list), true);

            byte hashData[] = new byte[dataToHash.length + 1];

            // The hash covers every byte from index 1 onward, so byte 0, the 0x6A header slot, is
            // excluded. Only dataToHash.length - 1 bytes of hashData are hashed, so its extra
            // trailing bytes are never read.
            System.arraycopy(dataToHash, 1, hashData, 0, dataToHash.length - 1);
            byte hashDigest[] = sha1.getHashDigest(hashData, dataToHash.length - 1);
            // The digest goes into the 20 bytes just before the last byte of the modulus-sized
            // block. The list data must therefore be at least modLen bytes long. It is hashed
            // first, so the bytes it overwrites are still covered by the hash.
            System.arraycopy(hashDigest, 0, dataToHash, modLen - 21, 20);

            // These are the EMV recovered-data header and trailer. Only the first modLen bytes are
            // signed; list data beyond modLen counts only toward the hash.
            dataToHash[0] = 0x6A;
            dataToHash[modLen - 1] = (byte) 0xBC;

            // now pad the data to the key length
            System.arraycopy(dataToHash, 0, dataToSign, 0, modLen);

            AffinaSCI ssc = AffinaSCILocator.locate();
            // now sign the data
            byte signedDataImage[] = ssc.signMessage(dataToSign, SCIHashParams.NO_HASH,
                                                     PadMode.NoPadding,
                                                     issuersPK);
            // now build the data element

            // DER encode the length
            byte lenBytes[] = getDERLengthBytes(modLen);

            // Output layout: 0x93, the DER length, then the signature right-aligned. Example: a
            // 1024-bit key gives modLen 128, so the result is 93 81 80 followed by 128 bytes, 131
            // in total. getDERLengthBytes only encodes lengths below 256, so the issuer key must
            // be at most 255 bytes.
            byte signedData[] = new byte[modLen + 1 + lenBytes.length];
            System.arraycopy(signedDataImage, 0, signedData,
                             signedData.length - signedDataImage.length,
                             signedDataImage.length);
            System.arraycopy(lenBytes, 0, signedData, 1, lenBytes.length);
            signedData[0] = (byte) 0x93;

            if (logger.isTraceEnabled()) {
                logger.trace("dataToHash : " + ByteArrayUtilities.stringify_nospaces(dataToHash));
                logger.trace("Hash Data : " + ByteArrayUtilities.stringify_nospaces(hashData));
                logger.trace("Hash Digest : " + ByteArrayUtilities.stringify_nospaces(hashDigest));
            }

            return signedData;
        }
        catch (SCILocatorException e) {
            handleSCILocatorException(e);
        }
        catch (SecureCryptoException e) {
            handleSecureCryptoException(e);
        }
        catch (DataStoreException e) {
            throw new BuildEngineException("Exception setting build data: " + e.getMessage());
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // A list shorter than modLen makes the digest copy or the trailer write run past the
            // array, and that is reported as bad list content.
            throw new BuildEngineException("Incorrect data in the " + list);
        }

        // This line is reached only because Java cannot see that both handlers throw.
        return null;
    }


    /**
     * Builds the ICC public key certificate from "emv.DDA Data List", signed with the issuer
     * private key.
     */
    public byte[] createDDACertificate() throws BuildEngineException {
        SHA1 sha1 = new SHA1();

        try {

            SCIKey issuersPK = buildData.getKeyValue("emv.Issuers Private Key");
            // get the key size (in bytes)
            int modLen = issuersPK.getKeySize() / 8;

            // fetch the data to be certified
            byte[] dataToHash = getDataFromList( buildData.getStringValue( "emv.DDA Data List" ), false  );

            // The compiled list's byte at offset 18 is read as the ICC public key length, and 20
            // bytes are taken to come before the modulus. The DDA and PIN lists must keep that
            // field order.
            int iccModLen = dataToHash[18] & 0xFF;

            // create the object to sign
            byte dataToSign[] = new byte[modLen];

            // fill the array with 0xBB padding
            for (int i = 0; i < modLen; i++)
                dataToSign[i] = (byte) 0xBB;

            // 42 counts the header byte, the 20 fixed leading bytes, the 20-byte hash and the
            // trailer byte. If the modulus fits, the gap between it and the hash stays 0xBB.
            // Example: modLen 128 and iccModLen 64 give data at 1..84, 22 BB bytes at 85..106, the
            // hash at 107..126 and BC at 127.
            if (iccModLen <= (modLen - 42)) {
                System.arraycopy(dataToHash, 0, dataToSign, 1, 20 + iccModLen);
                byte left[] = new byte[20 + iccModLen];
                System.arraycopy(dataToHash, 0, left, 0, left.length);
                byte right[] = new byte[dataToHash.length - left.length];
                System.arraycopy(dataToHash, left.length, right, 0, right.length);

                // The same number of 0xBB bytes is inserted after the modulus in the hashed data,
                // so the hash covers the padded layout that was signed.
                byte BBs[] = new byte[modLen - 42 - iccModLen];
                for (int i = 0; i < BBs.length; i++)
                    BBs[i] = (byte) 0xBB;

                byte tmp[] = addByteArrays(left, BBs);
                tmp = addByteArrays(tmp, right);

                dataToHash = tmp;
            }
            else {
                // If the modulus does not fit, as much data as fits after the header byte goes
                // into the block. The hash and trailer written below then overwrite its tail.
                if (dataToHash.length < dataToSign.length)
                    System.arraycopy(dataToHash, 0, dataToSign, 1, dataToHash.length);
                else
                    System.arraycopy(dataToHash, 0, dataToSign, 1, modLen - 1);
            }

            // Unlike the SDA path, the whole rebuilt data is hashed, with no header byte skipped.
            byte hashDigest[] = sha1.getHashDigest(dataToHash, dataToHash.length);
            System.arraycopy(hashDigest, 0, dataToSign, modLen - 21, 20);

            dataToSign[0] = 0x6A;
            dataToSign[modLen - 1] = (byte) 0xBC;

            AffinaSCI ssc = AffinaSCILocator.locate();
            // now sign the data
            byte signedDataImage[] = ssc.signMessage(dataToSign,
                                                     SCIHashParams.NO_HASH,
                                                     PadMode.NoPadding,
                                                     issuersPK);

            // now build the data element

            // DER encode the length
            byte lenBytes[] = getDERLengthBytes(modLen);

            // Output layout: tag 9F 46, the DER length, then the signature right-aligned, e.g. 9F
            // 46 81 80 plus 128 bytes for a 1024-bit issuer key.
            byte signedData[] = new byte[modLen + 2 + lenBytes.length];
            System.arraycopy(signedDataImage, 0, signedData,
                             signedData.length - signedDataImage.length,
                             signedDataImage.length);
            System.arraycopy(lenBytes, 0, signedData, 2, lenBytes.length);
            signedData[0] = (byte) 0x9F;
            signedData[1] = 0x46;

            return signedData;
        }
        catch (SCILocatorException e) {
            handleSCILocatorException(e);
        }
        catch (SecureCryptoException e) {
            handleSecureCryptoException(e);
        }
        catch (DataStoreException e) {
            throw new BuildEngineException("Exception setting build data: " + e.getMessage());
        }

        return null;
    }

    public byte[] createPINCertificate() throws BuildEngineException {
        SHA1 sha1 = new SHA1();

        try {

            SCIKey issuersPK = buildData.getKeyValue("emv.Issuers Private Key");
            // get the key size (in bytes)
            int modLen = issuersPK.getKeySize() / 8;

            // fetch the data to be certified
            byte[] dataToHash = getDataFromList(PINDataList, false);

            // This is the same construction as createDDACertificate, but it reads the fixed
            // PINDataList and emits tag 9F 2D.
            int iccModLen = dataToHash[18] & 0xFF;

            // create the object to sign
            byte dataToSign[] = new byte[modLen];

            // fill the array with 0xBB padding
            for (int i = 0; i < modLen; i++)
                dataToSign[i] = (byte) 0xBB;

            if (iccModLen <= (modLen - 42)) {
                System.arraycopy(dataToHash, 0, dataToSign, 1, 20 + iccModLen);
                byte left[] = new byte[20 + iccModLen];
                System.arraycopy(dataToHash, 0, left, 0, left.length);
                byte right[] = new byte[dataToHash.length - left.length];
                System.arraycopy(dataToHash, left.length, right, 0, right.length);

                byte BBs[] = new byte[modLen - 42 - iccModLen];
                for (int i = 0; i < BBs.length; i++)
                    BBs[i] = (byte) 0xBB;

                byte tmp[] = addByteArrays(left, BBs);
                tmp = addByteArrays(tmp, right);

                dataToHash = tmp;
            }
            else {
                if (dataToHash.length < dataToSign.length)
                    System.arraycopy(dataToHash, 0, dataToSign, 1, dataToHash.length);
                else
                    System.arraycopy(dataToHash, 0, dataToSign, 1, modLen - 1);
            }

            byte hashDigest[] = sha1.getHashDigest(dataToHash, dataToHash.length);
            System.arraycopy(hashDigest, 0, dataToSign, modLen - 21, 20);

            dataToSign[0] = 0x6A;
            dataToSign[modLen - 1] = (byte) 0xBC;

            AffinaSCI ssc = AffinaSCILocator.locate();
            // now sign the data
            byte signedDataImage[] = ssc.signMessage(dataToSign, SCIHashParams.NO_HASH, PadMode.NoPadding, issuersPK);

            // now build the data element

            // DER encode the length
            byte lenBytes[] = getDERLengthBytes(modLen);

            byte signedData[] = new byte[modLen + 2 + lenBytes.length];
            System.arraycopy(
                    signedDataImage, 0, signedData,
                    signedData.length - signedDataImage.length,
                    signedDataImage.length);
            System.arraycopy(lenBytes, 0, signedData, 2, lenBytes.length);
            signedData[0] = (byte) 0x9F;
            signedData[1] = 0x2D;

            return signedData;
        }
        catch (SCILocatorException e) {
            handleSCILocatorException(e);
        }
        catch (SecureCryptoException e) {
            handleSecureCryptoException(e);
        }
        catch (DataStoreException e) {
            throw new BuildEngineException("Exception setting build data: " + e.getMessage());
        }

        return null;
    }

    // Generate the PDI for the DGIs captured during the Code Generation
    // Vector vAllDGI - contains the vector of DGI generated during the code generation stage
    // Vector vEncDGI - contains the vector of Encrypted DGI generated during the code generation stage

    public byte[] generatePDI(Vector vAllDGI, Vector vEncDGI) throws BuildEngineException {
        // Order part: two-byte length (DGI bytes + 3), two zero flag bytes, DGI length, the DGIs,
        // then two zero version bytes. Encryption part: two-byte length, each encrypted DGI
        // followed by 0x11, four zero scheme bytes, security level 0x01, then a zero group byte.
        // Each vector entry is a hex string.
        try {
            // generate the pdi

            byte[] bArrAllDGI = new byte[0];
            Enumeration enumDGI = vAllDGI.elements();
            while (enumDGI.hasMoreElements())
                bArrAllDGI = ByteArrayUtilities.addByteArrays(bArrAllDGI, ByteArrayUtilities.byteify((String) enumDGI.nextElement()));

            byte[] allDGILength = ByteArrayUtilities.byteify(Integer.toHexString(bArrAllDGI.length));

            byte[] fullLength = ByteArrayUtilities.byteify(Integer.toHexString(bArrAllDGI.length + 3));
            // A one-byte length is widened to two bytes with a leading zero.
            if (fullLength.length == 1)
                fullLength = ByteArrayUtilities.addByteArrays(new byte[1], fullLength);

            fullLength = ByteArrayUtilities.addByteArrays(fullLength, new byte[2]);     //Encrypted, read once, continue on error, format length

            byte[] lengthOfOrder = ByteArrayUtilities.addByteArrays(fullLength, allDGILength);
            byte[] lengthOfOrderWithDGIs = ByteArrayUtilities.addByteArrays(lengthOfOrder, bArrAllDGI);
            byte[] lengthOfOrderWithDGIsAndVersionCtrl = ByteArrayUtilities.addByteArrays(lengthOfOrderWithDGIs, new byte[2]);

            byte[] bEncDGI = new byte[0];

            byte bEncType[] = new byte[1];
            bEncType[0] = 0x11;

            Enumeration enumEncryptedDGI = vEncDGI.elements();
            while (enumEncryptedDGI.hasMoreElements()) {
                // The 0x11 after each entry is included in lengthOfEncryption. Example: entries
                // "8000" and "9000" give 80 00 11 90 00 11, length 00 06.
                bEncDGI = ByteArrayUtilities.addByteArrays(bEncDGI, ByteArrayUtilities.byteify((String) enumEncryptedDGI.nextElement()));
                bEncDGI = ByteArrayUtilities.addByteArrays(bEncDGI, bEncType);
            }

            byte[] lengthOfEncryption = ByteArrayUtilities.byteify(Integer.toHexString(bEncDGI.length));
            if (lengthOfEncryption.length == 1)
                lengthOfEncryption = ByteArrayUtilities.addByteArrays(new byte[1], lengthOfEncryption);

            lengthOfEncryption = ByteArrayUtilities.addByteArrays(lengthOfEncryption, bEncDGI);
            lengthOfEncryption = ByteArrayUtilities.addByteArrays(lengthOfEncryption, new byte[4]);     // Encryption Scheme 4 bytes of 0 DES Encryption

            byte[] secLevel = new byte[1];
            secLevel[0] = 0x01;                                                         // Security Level
            byte[] lengthOfEncryptionWithSecurtiyLevel = ByteArrayUtilities.addByteArrays(lengthOfEncryption, secLevel);
            byte[] lengthOfEncryptionWithSecurtiyLevelAndGroup = ByteArrayUtilities.addByteArrays(lengthOfEncryptionWithSecurtiyLevel, new byte[1]); //Encryption group

            byte[] bPDI = ByteArrayUtilities.addByteArrays(lengthOfOrderWithDGIsAndVersionCtrl, lengthOfEncryptionWithSecurtiyLevelAndGroup);

            return bPDI;

        }
        catch (Exception e) {
            // Any failure, including a non-String entry, is logged and rethrown as a
            // BuildEngineException.
            Message.error("Exception in GeneratePDI " + e.getMessage());
            throw new BuildEngineException("Exception in While generating PDI " + e.getMessage());
        }
    }

    public byte[] getByteArrayValue(String dataItemName)
            throws DataStoreException {
        return buildData.getByteArrayValue(dataItemName);
    }

    protected void setBuildData(DataStore dataStore)
            throws BuildEngineException {
        this.dataStore = dataStore;
        try {
            buildData = new DataStoreHelper(dataStore);
        }
        catch (DataStoreException e) {
            throw new BuildEngineException("Exception setting build data: " + e.getMessage());
        }
    }

    protected DataStore getBuildData() {
        return dataStore;
    }

    public byte[] getDataFromList(String dataList, boolean withHeader)
            throws BuildEngineException {
        // Get Data List Contents and compile into byte array
        byte[] authData = null;
        // All fetched items plus the optional header must fit in 2000 bytes. The result is trimmed
        // to the bytes actually written.
        byte dataToBeAuthenticated[] = new byte[2000];
        int i = 0, arrayOffset = 0;

        try {
            if (withHeader) {
                authData = buildData.getByteArrayValue("emv.SDA Header");
                System.arraycopy(authData, 0, dataToBeAuthenticated, 0, authData.length);
                arrayOffset = authData.length + arrayOffset;
            }

            // The list must be comma-separated with a leading and a trailing comma, e.g. ",a,b,".
            // A name with no comma before it is skipped, and the text after the last comma is
            // never read. An empty list yields only the header, or no bytes at all.
            while ((dataList.indexOf(",", i)) != (dataList.lastIndexOf(","))) {
                String elementName;

                i = dataList.indexOf(",", i) + 1;
                String dataToFetch = dataList.substring(i, dataList.indexOf(",", i));

                // Certificate and signature names are special. A stored value is used if present;
                // otherwise it is built from the issuer key and the matching data list.
                if (dataToFetch.compareTo("tag.emv.SDASignature") == 0) {
                    elementName = "tag.emv.SDASignature";
                    try {
                        authData = buildData.getByteArrayValue(dataToFetch);
                    }
                    catch (DataStoreException ex) {
                        authData = createSDASignature();
                    }
                }
                else if (dataToFetch.compareTo("tag.emv.VLPSDASignature") == 0) {
                    elementName = "tag.emv.VLPSDASignature";
                    // A VLP signature is never read from the store; it is always rebuilt.
                    authData = createVLPSDASignature();
                }
                else if (dataToFetch.compareTo("tag.emv.DDACertificate") == 0) {
                    logger.trace("tag.emv.DDACertificate");
                    elementName = "tag.emv.DDACertificate";
                    try {
                        authData = buildData.getByteArrayValue(dataToFetch);
                    }
                    catch (DataStoreException e) {
                        logger.trace("Create DDACertificate");
                        authData = createDDACertificate();
                    }
                }
                else if (dataToFetch.compareTo("tag.emv.ICC PIN Encipherment Public Key Certificate") == 0) {
                    logger.trace("tag.emv.ICC PIN Encipherment Public Key Certificate");
                    elementName = "tag.emv.ICC PIN Encipherment Public Key Certificate";
                    try {
                        authData = buildData.getByteArrayValue(dataToFetch);
                    }
                    catch (DataStoreException e) {
                        logger.trace("Create PINCertificate");
                        authData = createPINCertificate();
                    }
                }
                else {
                    elementName = dataToFetch;
                    authData = buildData.getByteArrayValue(dataToFetch);
                }

                // A null value stops the build and names the item it came from.
                if (authData == null)
                    throw new BuildEngineException(getClass().getName() +
                            " : Application Build Request terminated, data not found: [" + elementName + "]");

                System.arraycopy(authData, 0, dataToBeAuthenticated, arrayOffset, authData.length);
                arrayOffset = authData.length + arrayOffset;
            }

            byte compiledDataList[] = new byte[arrayOffset];
            System.arraycopy(dataToBeAuthenticated, 0, compiledDataList, 0, compiledDataList.length);

            return compiledDataList;
        }
        catch (DataStoreException e) {
            throw new BuildEngineException(getClass().getName() +
                    ": Exception Detected getting data to be authenticated" + e.toString());
        }
    }

    /**
     * addTagAndLength() - this creates a SimpleTransDataStoreElement containing
     * the value of the given data store element.
     * <p/>
     * The element is preceded by the appropriate tag, as defined in iso 7816-4,
     * and the length.
     * <p/>
     * The length is encoded according to the minimum encoding rules defined
     * in the BER Part of ISO 8825
     *
     * @param dataItem The data store element to be processed
     * @return The processed data store element. Exception thrown if failed to create
     */
    private SimpleTransDataStoreElement addTagAndLength(SimpleTransDataStoreElement dataItem)
            throws BuildEngineException {

        byte dataItemBytes[] = null,
                dataItemAsBytes[] = null;
        String value, dataItemName = dataItem.getName();

        // Now work out the dataItemValue's bytes
        if (dataItem.getValue() instanceof String) {
            // convert the value from byte string to byte array if
            // it's not a Cardholder Name
            if (((dataItem.getName().compareTo("emv.Cardholder Name")) != 0)
                    & ((dataItem.getName().compareTo("emv.Cardholder Name - Extended")) != 0)) {
                value = (String) dataItem.getValue();
                // Hex strings of odd length get a leading "0" so they convert to whole bytes, e.g.
                // "123" becomes 01 23.
                if ((value.length() % 2) != 1)
                    dataItemAsBytes = ByteArrayUtilities.byteify_nospaces(value);
                else
                    dataItemAsBytes = ByteArrayUtilities.byteify_nospaces("0" + value);
            }
        }
        else {
            if (dataItem.getValue() instanceof byte[]) {
                dataItemAsBytes = (byte[]) dataItem.getValue();
            }
            else {
                throw new BuildEngineException("emv data element [" + dataItem.getName() + "] is in unrecognised format");
            }
        }

        // Input date fields are assumed to be YYMM
        if (dataItem.getName().compareTo("emv.Application Expiration Date") == 0) {
            dataItemAsBytes = getDateAsYYMMDD(dataItemAsBytes, true);
        }
        else if (dataItem.getName().compareTo("emv.Application Effective Date") == 0) {
            dataItemAsBytes = getDateAsYYMMDD(dataItemAsBytes, false);
        }
        // Cardholder Names are in "Alphabetic" format and must be in ASCII
        else if (dataItem.getName().compareTo("emv.Cardholder Name") == 0) {
            // Only convert if this is not already in byte format, e.g. static data reloaded after the first card was generated.
            if (dataItem.getValue() instanceof String) {
                dataItemAsBytes = getCardHolderNameAsBytes((String) dataItem.getValue());
            }
        }
        else if (dataItem.getName().compareTo("emv.Cardholder Name - Extended") == 0) {
            if (dataItem.getValue() instanceof String) {
                dataItemAsBytes = ((String) dataItem.getValue()).getBytes();
            }
        }

        // Get the byte array that gives the length of the data item
        int dataItemLength = dataItemAsBytes.length;
        // Values of 256 bytes or more get no length bytes.
        byte lengthBytes[] = EMVBuilderHelper.getDERLengthBytes(dataItemLength);

        // Finally, bytes = tag . length . dataItemAsBytes
        if (fromNameToTag.containsKey(dataItemName)) {
            // Result is tag, length, value. Example: a two-byte tag with a 3-byte value gives 6
            // bytes.
            dataItemBytes = new byte[((byte[]) fromNameToTag.get(dataItemName)).length + dataItemLength + lengthBytes.length];

            byte[] tag = (byte[]) fromNameToTag.get(dataItemName);
            // Add the tag to the byte array
            System.arraycopy(tag, 0, dataItemBytes, 0, tag.length);
            // Add the length to the byte array
            System.arraycopy(lengthBytes, 0, dataItemBytes, tag.length, lengthBytes.length);
            // Add the data item's byte array to the byte array
            System.arraycopy(dataItemAsBytes, 0, dataItemBytes, tag.length + lengthBytes.length, dataItemLength);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Created: tag." + dataItemName);
        }

        // The tagged copy is stored as "tag." + name; getDataFromList and deriveKey read items
        // under that name.
        return new SimpleTransDataStoreElement("tag." + dataItemName, dataItemBytes, "");
    }

    /**
     * getDateAsYYMMDD() - this returns a byte array containing the given
     * date in YYMMDD format
     * <p/>
     * Input dates are assumed to be BCD YYMM. A BCD day byte is appended:
     * the last day of the month for an expiry date, otherwise the 1st.
     * Dates that are not two bytes long are returned unchanged.
     *
     * @param date     The date in YYMM format
     * @param lastDay  true to use the last day of the month, false for the 1st
     * @return The formatted date
     */

    private byte[] getDateAsYYMMDD(byte[] date, boolean lastDay) {
        // Example: 25 06 becomes 25 06 30 for an expiry date, and 25 06 01 for an effective date.
        byte[] yymmddDate = new byte[3];

        // Date selected must be in 0 = YY, 1 = MM format.
        if (date.length == 2) {
            System.arraycopy(date, 0, yymmddDate, 0, 2);
            if (lastDay)
                //Set it to the last day of the month from the expiry date
                yymmddDate[2] = getLastDay(date);
            else
                //Set it to the 1st day of the month if this date is for the
                //effective date
                yymmddDate[2] = 0x01;
        }
        else {
            return date;
        }

        return yymmddDate;
    }

    // Returns the last day of the BCD month as a BCD byte.
    // February returns 28 as there is no leap year check.
    private byte getLastDay(byte[] date) {
        byte day = '1';
        // Month and day are compared and returned as BCD bytes written as char literals. '0' is
        // 0x30 (BCD 30), '1' is 0x31 (BCD 31) and '(' is 0x28 (BCD 28).
        switch (date[1]) {
            // Case of the month
            case '\04':
            case '\06':
            // '\011' is octal for 0x09 (September), and '\021' is octal for 0x11, which is BCD
            // November.
            case '\011':
            case '\021':
                day = '0';
                break;
            case '\02':
                day = '(';
                break;

            default:
                day = '1';
                break;
        }
        return day;

    }

    /**
     * getCardHolderNameAsBytes() - this returns a byte array containing the
     * given cardholder name padded with spaces to 26 bytes
     *
     * @param name is the Cardholder name to convert
     * @return the byte array
     */
    private byte[] getCardHolderNameAsBytes(String name) {
        // Format is "Alphabetic" from ISO7813 so bits 8 & 7 must be 0
        byte[] cardholderName = new byte[26];

        // adding spaces allows us to pad names using String.length() not byte.length()
        name += "                          ";
        // Names longer than 26 bytes in the platform default charset are cut to 26. Shorter ones
        // end in spaces, e.g. "J SMITH" gives 7 bytes and 19 spaces.
        System.arraycopy(name.getBytes(), 0, cardholderName, 0, 26);

        return cardholderName;
    }

    /**
     * getDERLengthBytes() - gets the bytes required for the length field of
     * the TLV
     *
     * @param length the length value to be encoded and returned
     * @return the encoded length bytes to add to the TLV; null for lengths
     *         of 256 and above, which are not supported
     */
    private static byte[] getDERLengthBytes(int length) {
        byte[] lengthBytes = null;

        // Length field depends on size of data item
        if (length < 128) {
            // For a length less than 128, use a single byte
            lengthBytes = new byte[1];
            // Short form: 127 encodes as 7F.
            lengthBytes[0] = (byte) length;
        }
        // For upto 255 bytes need 2, long form ( 0x81 byte )
        else if ((128 <= length) & (length < 256)) {
            lengthBytes = new byte[2];
            // Long form: 200 encodes as 81 C8.
            lengthBytes[0] = (byte) (0x81);
            lengthBytes[1] = (byte) length;
        }

        return lengthBytes;
    }

    /**
     * tagEmvElements - this adds tagged copies of the named emv elements that
     * exist on the dataStore, stored under the name "tag." + element name.
     *
     * @param modifyableDataItems - names of the data items to be tagged.
     */
    private void tagEmvElements(String modifyableDataItems[]) throws BuildEngineException {
        // Names with no element in the DataStore are skipped without error.
        for (int i = 0; i < modifyableDataItems.length; i++) {
            SimpleTransDataStoreElement element =
                    (SimpleTransDataStoreElement) dataStore.getElement(modifyableDataItems[i]);

            if (element != null) {
                SimpleTransDataStoreElement newElement;
                newElement = addTagAndLength(element);
                // A "tag." element that already exists stops the build. This covers duplicate
                // names in the list and a DataStore that was tagged before.
                if (dataStore.getElement(newElement.getName()) == null) {
                    dataStore.addElement(newElement);
                }
                else {
                    String msg = "Tagging application data elements: data " +
                            "element called: " + newElement.getName() + " " +
                            "processed multiple times and already generated";

                    logger.error(msg);
                    throw new BuildEngineException(msg);
                }
            }
        }
    }

    /**
     * This is a local helper method to deal with SCI exceptions ; this method
     * will throw an exception to terminate processing
     */
    private void handleSecureCryptoException(SecureCryptoException e)
            throws BuildEngineException {
        throw new BuildEngineException("SCI Exception Detected : " + e.getMessage());
    }

    private void handleSCILocatorException(SCILocatorException e)
            throws BuildEngineException {
        throw new BuildEngineException("Failed to locate SCI : " + e.getMessage());
    }

    /**
     * This is a local helper method to append the contents of the byte array
     * param1 with the contents of byte array param2 - it returns a new
     * byte array containing all of the elements of param1 and param2
     */
    private byte[] addByteArrays(byte[] first, byte[] second) {

        if (first == null)
            first = new byte[0];

        if (second == null)
            second = new byte[0];

        int index = 0;
        byte combo[] = new byte[first.length + second.length];
        for (byte aFirst : first) combo[index++] = aFirst;
        for (byte aSecond : second) combo[index++] = aSecond;
        return combo;
    }

    /**
     * Returns the specified data group from the Application DataStore
     * The returned data is clear in a TLV Record; or inside another TLV Digest Message
     * And encrypted data is in an EncryptedObjectDescriptor which is encrypted
     * in a TLV Digest Message
     *
     */
    public synchronized DataGroup getDataGroup(ImageDataElements dataElement)
            throws BuildEngineException {
        logger.trace("getDataGroup()");

        DataGroup dataGroup;
        StringBuffer msg = new StringBuffer(getClass().getName());
        dataGroup = new DataGroup(dataElement.getName());
        TLVRecord record = new TLVRecord();

        try {
            // first work out what we're dealing with ...
            String elementName = dataElement.getName().concat(" Data List");
            DataStoreElement simpleElement = buildData.getElement(elementName);

            if (simpleElement == null) {
                msg.append(" : Application Build Request terminated, data item [");
                msg.append(elementName).append("] not found");
                logger.error(msg.toString());
                throw new BuildEngineException(msg.toString());
            }

            // Now retrieve the data
            String dataGroupList = (String) simpleElement.getValue();

            if (logger.isDebugEnabled())
                logger.debug("dataGroupList: " + dataGroupList);

            // A value starting with "Record" names a second list, stored as that value + " Data
            // List". A value starting with "Encrypted" names a stored byte array, which is
            // returned unchanged and flagged with encryption state 1. Any other value is itself a
            // comma-separated list.
            if (dataGroupList.startsWith("Record")) {
                logger.trace("A TLV Record ...");
                // We have a TLV digest message so we have to convert this back
                elementName = dataGroupList + " Data List";
                byte[] clearData = getDataFromList(buildData.getStringValue(elementName), false);
                record.setRecord(clearData);
                dataGroup.setDataGroup(record.getRecord());
            }
            else
            if( dataGroupList.startsWith( "Encrypted" ) ) {
                logger.trace( "Some Encrypted Data" );

                // Its encrypted, this object will know how to reinstate it
                dataGroup.setDataGroup( buildData.getByteArrayValue( dataGroupList ) );

                // AND set the flag saying its encrypted!
                dataGroup.setEncryptionState(1);
            } else {
                // Its either plain data or a digest message; either way fetch the data
                logger.trace("A list of items...");
                dataGroup.setDataGroup(getDataFromList((String) simpleElement.getValue(), false));
            }
        }
        catch (DataStoreException e) {
            msg.append( " : Exception Detected Creating ");
            msg.append( dataElement.getName());
            msg.append( " : " );
            msg.append( e.toString());
            throw new BuildEngineException( msg.toString());
        }

        return dataGroup;
    }

}
