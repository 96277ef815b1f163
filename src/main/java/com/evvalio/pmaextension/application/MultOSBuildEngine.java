package com.evvalio.pmaextension.application;

import com.evvalio.pma.application.BuildEngineBase;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.EAD;
import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.application.InvalidDataElementException;
import com.evvalio.pma.datagathering.BillOfMaterials;
import com.evvalio.pma.operation.OperationExtension;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.pmaextension.utility.EncryptedDataDescriptor;
import com.evvalio.pmaextension.utility.MultosChecksumDescriptor;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffsetData;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIHashParams;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.security.SecureString;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * This is the shared image-building base for MultOS applets. Subclasses must assign dataBlock,
 * codeBlock, encryptedDataStore and checksumDataStore before the set methods run, because this
 * class only reads them. Encrypted entries and EADs registered here are consumed later by
 * encryptBlock and calculateChecksums.
 */
public abstract class MultOSBuildEngine extends BuildEngineBase {

    private static Logger log = Logger.getLogger(MultOSBuildEngine.class);

    public static final String EAD1_NAME = "EncryptAreaDescriptor1";
    public static final String EAD2_NAME = "EncryptAreaDescriptor2";
    public static final String EADS_NUMBER = "NumberOfEADs";
    /**
     * This matches the two area slots, ead1 and ead2.
     */
    public static final int MAXNUM_OF_EADS = 2;

    /** SDES Algorithm Identifier */
    public static final int ALG_ID_SDES = 1;

    /** TDES Algorithm Identifier */
    public static final int ALG_ID_TDES = 2;

    /** Memory spaces on the card */
    protected byte[] dataBlock;
    protected byte[] codeBlock;

    /** The datastore containing all the build data */
    private DataStore dataStore;

    /** A class to provide access to specific build data */
    private DataStoreHelper buildData;

    /** The collection of encryped objects */
    protected Map encryptedDataStore;

    /** The collection of checksum objects */
    protected Map checksumDataStore;

    /** The total number of EADs */
    private int noOfEAD = 0;

    /** The first EAD of the image */
    protected EAD ead1 = null;

    /** The second EAD of the image */
    protected EAD ead2 = null;

    /**
     * Create a new MultOSBuildEngine
     */
    public MultOSBuildEngine(String name) {
        super(name);
    }

    /**
     * Update the data store used by the buildAPI. This is the only place that
     * the dataStore is initialised.
     *
     * @param dataStore the data store to make available to the build engine.
     * @throws BuildEngineException if anything goes wrong.
     *
     */
    protected void setBuildData(DataStore dataStore) throws BuildEngineException {
        // The store is assigned before the helper is built. If the helper throws, getBuildData
        // returns the new store while the set methods keep using the previous helper.
        this.dataStore = dataStore;
        try {
            this.buildData = new DataStoreHelper(dataStore);
        } catch (DataStoreException e) {
            throw new BuildEngineException("Exception setting build data: " + e.getMessage());
        }
    }

    /**
     * Retrieve the build data datastore object.
     *
     * @return the build data.
     *
     */
    protected DataStore getBuildData() {
        // This returns the raw store, not the DataStoreHelper that the set methods read through.
        return this.dataStore;
    }

    /**
     * Method Id: setEAD1 <br>
     * Sets the first encrypted area descriptor. <br>
     * @param algId The algorithm identifier
     * @param offset The offset of the first ead
     * @param length The length of the first EAD
     * @param desKey The key used to encrypt the area
     *
     **/
    public synchronized void setEAD1(int algId, int offset, int length, SCIKey desKey) {
        ead1 = new EAD(algId, offset, length);
        ead1.setDesKey(desKey);

        // The count is set by the most recent call, not incremented. Calling setEAD1 after setEAD2
        // drops the count back to 1, and setApplet then leaves EAD2 out. EAD1 must therefore be
        // set before EAD2.
        noOfEAD = 1;
    }

    /**
     * Method Id: setEAD2<br>
     * Sets the second encrypted area descriptor. <br>
     * @param algId The algorithm identifier
     * @param offset The offset of the second ead
     * @param length The length of the second EAD
     * @param desKey The key used to encrypt the area
     *
     **/
    public synchronized void setEAD2(int algId, int offset, int length, SCIKey desKey) {
        ead2 = new EAD(algId, offset, length);
        ead2.setDesKey(desKey);

        noOfEAD = 2;
    }

    /**
     * Returns EAD1 object
     * @return EAD 1
     */
    public EAD getEAD1() {
        return ead1;
    }

    /**
     * Returns EAD2 object
     * @return EAD 2
     */
    public EAD getEAD2() {
        return ead2;
    }

    /**
     * Returns number of EADs
     * @return Number of EADs in the image
     */
    public int getNumOfEAD() {
        return noOfEAD;
    }

    /**
     * Method Id: saveUpdateBOMData <br>
     * Description: Updates the BOM from the DataStore. Does nothing by default.<br>
     * @throws BuildEngineException In the event of an error detected by the build engine.
     */
    public void saveUpdateBOMData(UnitOfWork uow, BillOfMaterials bom, DataStore partData, DataStore personalisationData, OperationExtension application, OperationExtension part, OperationExtension product, OperationExtension manifest) throws BuildEngineException {
    }

    /**
     * Create BOM data for Issuer application
     * @param uow Unit of work
     * @param bom BOM
     * @param partData Part data
     * @param personalisationData Data store
     * @param application Application
     * @param part Part
     * @param product Product
     * @param manifest Manifest
     * @throws BuildEngineException Exception
     */
    public void saveIssuerBOMData(UnitOfWork uow, BillOfMaterials bom, DataStore partData, DataStore personalisationData, OperationExtension application, OperationExtension part, OperationExtension product, OperationExtension manifest) throws BuildEngineException {
    }

    /**
     *
     * @param store - The data store
     * @param elementName - The name of the element to retrieve
     * @return - The requested element
     * @throws BuildEngineException - Thrown if the element is not found.
     */
    protected DataStoreElement getBOMElement(DataStore store, String elementName) throws BuildEngineException {
        DataStoreElement element = store.getElement(elementName);

        // A missing element is an error here rather than a null return, so callers can use the
        // result directly.
        if (element == null) {
            throw new BuildEngineException(this.getClass().getName() + " : Element " + elementName + " not found in personalisation data");
        }

        return element;
    }

    /**
     * Checks the data required by the manifest upload.
     * @param uow Unit of work
     * @param bom BOM
     * @param personalisationData Data store
     * @throws BuildEngineException if the BOM or the personalisation data is null
     */
    public void saveManifestUploadBOMData(UnitOfWork uow, BillOfMaterials bom, DataStore partData, DataStore personalisationData, OperationExtension application, OperationExtension part, OperationExtension product, OperationExtension manifest) throws BuildEngineException {

        // These checks only reject null inputs. Nothing is saved to the BOM.
        if (bom == null) {
            throw new BuildEngineException(this.getClass().getName() + " : Null BillOfMaterials found");
        }

        if (personalisationData == null) {
            throw new BuildEngineException(this.getClass().getName() + " : Null DataStore found (personalisationData)");
        }
    }

    /**
     * Method Id: setApplet <br>
     * Sets the card id, the code and data blocks and the EAD information in the applet. <br>
     *
     * @param applet The applet to fill
     *
     */
    protected void setApplet(CardApplet applet) throws BuildEngineException {
        try {
            // The card ID is stored as hex text and converted to bytes before it is set on the
            // applet.
            applet.setCardId(ByteArrayUtilities.byteify_nospaces(buildData.getStringValue("Card ID")));
        } catch (DataStoreException e) {
            throw new BuildEngineException(this.getClass().getName() + " : Exception detected during createApplet: " + e.toString());
        }
        applet.setCodeBlock(codeBlock);
        applet.setDataBlock(dataBlock);

        // EAD1 is added when the count is at least 1, and EAD2 only when it is 2.
        if (getNumOfEAD() > 0) {
            // Add the encrypted area information to the applet
            SimpleTransDataStoreElement eadElement = new SimpleTransDataStoreElement(EAD1_NAME, getEAD1(), "");
            applet.addCardSpecificData(eadElement);
        }
        if (getNumOfEAD() > 1) {
            SimpleTransDataStoreElement eadElement = new SimpleTransDataStoreElement(EAD2_NAME, getEAD2(), "");
            applet.addCardSpecificData(eadElement);
        }
        // The count is always added, even when it is zero, so the applet always carries
        // NumberOfEADs.
        SimpleTransDataStoreElement numOfEADs = new SimpleTransDataStoreElement(EADS_NUMBER, new Integer(getNumOfEAD()), "");
        applet.addCardSpecificData(numOfEADs);
    }

    /**
     * Method Id: setSimpleDataElement <br>
     * Copies the data indicated into the dataBlock byte array<br>
     *
     * @param dataElement The data element to set
     *
     */
    protected synchronized void setSimpleDataElement(ImageDataElements dataElement) throws BuildEngineException {
        try {
            // Exactly the expected length is copied from the stored value. A shorter value throws
            // ArrayIndexOutOfBoundsException, which is not converted here, and any extra bytes are
            // ignored.
            System.arraycopy(buildData.getByteArrayValue(dataElement.getName()), 0, dataBlock, dataElement.getLocation(), dataElement.getExpectedLength());
        } catch (DataStoreException e) {
            throw new BuildEngineException(this.getClass().getName() + " : Exception Detected due to data element " + dataElement.getName() + " :" + e.toString());
        }
    }

    /**
     * Method Id: setSimpleDataElement <br>
     * Copies the data indicated into the dataBlock byte array <br>
     *
     * @param dataElement The data element to set
     * @param data The data value
     *
     */
    protected synchronized void setSimpleDataElement(ImageDataElements dataElement, byte[] data) throws BuildEngineException {
        // The same length rule applies to the caller-supplied data. Data shorter than the expected
        // length throws.
        System.arraycopy(data, 0, dataBlock, dataElement.getLocation(), dataElement.getExpectedLength());
    }

    /**
     * Method Id: setRandomDataElement <br>
     * Generates random data and copies the data indicated into the dataBlock byte array <br>
     *
     * @param dataElement The data element to set
     *
     */
    protected synchronized void setRandomDataElement(ImageDataElements dataElement) throws BuildEngineException {
        try {
            AffinaSCI ssc = AffinaSCILocator.locate();
            // Random bytes are generated at the exact expected length, so the copy always fits the
            // source.
            byte[] randomBytes = ssc.generateRandom(dataElement.getExpectedLength());
            System.arraycopy(randomBytes, 0, dataBlock, dataElement.getLocation(), dataElement.getExpectedLength());
        } catch (SCILocatorException e) {
            throw new BuildEngineException(this.getClass().getName() + " : Problem Locating SCI " + dataElement.getName() + " :" + e.toString());
        } catch (SecureCryptoException e) {
            throw new BuildEngineException(this.getClass().getName() + " : Problem creating random number " + dataElement.getName() + " :" + e.toString());
        }
    }

    /**
     * Method Id: setPINBlockDataElement <br>
     * Registers the PIN block as an encrypted object and copies the encrypted PIN into the dataBlock byte array <br>
     *
     * @param dataElement The data element to set
     *
     */
    protected synchronized void setPINBlockDataElement(ImageDataElements dataElement) throws BuildEngineException {
        log.trace("Enter setPINBlockDataElement()");
        try {
            // The "PIN " prefix is four characters wide, like the RSA prefixes, and does not
            // collide with the "P   " prefix in getFragmentSet.
            String elementName = "PIN ";
            SCIKey keyToEncrypt = buildData.getKeyValue("EAD Key");

            EncryptedObjectDescriptor eod = new EncryptedObjectDescriptor(2, dataElement.getLocation(), dataElement.getExpectedLength());

            elementName = elementName.concat(dataElement.getName());
            eod.setEncryptedObject(keyToEncrypt);
            encryptedDataStore.put(elementName, eod);

            SecureString encDataString = (SecureString) buildData.getValue("emv.PIN");
            String encDataStr = encDataString.getEncryptedValue();

            // An encrypted PIN value longer than 16 hex characters is rejected before anything is
            // written to dataBlock. The PIN descriptor has already been registered in
            // encryptedDataStore by then.
            if (encDataStr.length() > 16) {
                throw new BuildEngineException("PIN/Key failed to decrypt");
            }

            // Put it into the datablock.
            byte[] encryptedData = ByteArrayUtilities.byteify_nospaces(encDataStr);

            // Exactly the expected length is copied. A shorter decoded value throws
            // ArrayIndexOutOfBoundsException, and any extra bytes are ignored.
            System.arraycopy(encryptedData, 0, dataBlock, dataElement.getLocation(), dataElement.getExpectedLength());

        } catch (DataStoreException e) {
            throw new BuildEngineException(this.getClass().getName() + " : Exception Detected due to data element " + dataElement.getName() + " :" + e.toString());
        }

        log.trace("Exit setPINBlockDataElement()");
    }

    /**
     * Method Id: setStaticDataElement <br>
     * Description: Writes the bytes given in hex by the element name into the dataBlock byte array <br>
     * @param dataElement The data element to set
     *
     */
    protected synchronized void setStaticDataElement(ImageDataElements dataElement) throws BuildEngineException {
        // Write the name bytes to the card image
        System.arraycopy(ByteArrayUtilities.byteify_nospaces(dataElement.getName()), 0, dataBlock, dataElement.getLocation(), dataElement.getExpectedLength());
    }

    /**
     * setRSAKey - Registers the RSA key component as an encrypted object.
     *
     * The keys must be put into the EncObjDesc store 
     *
     * @param dataElement The data element to set
     *
     */
    protected synchronized void setRSAKey(ImageDataElements dataElement) throws BuildEngineException {
        try {

            EncryptedObjectDescriptor ead = null;

            String elementName = "";

            SCIKey keyToEncrypt = buildData.getKeyValue(dataElement.getName());

            // The prefix added to the element name records which key part the entry holds.
            // getFragmentSet reads that prefix back to choose the fragment type.
            if (dataElement.getDataType().compareTo("RSA_Mod") == 0) {
                elementName = "Mod ";
                ead = new EncryptedObjectDescriptor(3, dataElement.getLocation(), dataElement.getExpectedLength());
                ead.setEncryptedObject(keyToEncrypt);
            } else if (dataElement.getDataType().compareTo("RSA_Exp") == 0) {
                elementName = "Exp ";
                ead = new EncryptedObjectDescriptor(4, dataElement.getLocation(), dataElement.getExpectedLength());
                ead.setEncryptedObject(keyToEncrypt);
            } else if (dataElement.getDataType().compareTo("RSA_P") == 0) {
                elementName = "P   ";
                ead = new EncryptedObjectDescriptor(7, dataElement.getLocation(), dataElement.getExpectedLength());
                ead.setEncryptedObject(keyToEncrypt);
            } else if (dataElement.getDataType().compareTo("RSA_Q") == 0) {
                elementName = "Q   ";
                ead = new EncryptedObjectDescriptor(8, dataElement.getLocation(), dataElement.getExpectedLength());
                ead.setEncryptedObject(keyToEncrypt);
            } else if (dataElement.getDataType().compareTo("RSA_DP") == 0) {
                elementName = "DP  ";
                ead = new EncryptedObjectDescriptor(5, dataElement.getLocation(), dataElement.getExpectedLength());
                ead.setEncryptedObject(keyToEncrypt);
            } else if (dataElement.getDataType().compareTo("RSA_DQ") == 0) {
                elementName = "DQ  ";
                ead = new EncryptedObjectDescriptor(6, dataElement.getLocation(), dataElement.getExpectedLength());
                ead.setEncryptedObject(keyToEncrypt);
            } else if (dataElement.getDataType().compareTo("RSA_U") == 0) {
                elementName = "U   ";
                ead = new EncryptedObjectDescriptor(9, dataElement.getLocation(), dataElement.getExpectedLength());
                ead.setEncryptedObject(keyToEncrypt);
            }
            elementName = elementName.concat(dataElement.getName());

            encryptedDataStore.put(elementName, ead);
        } catch (DataStoreException e) {
            throw new BuildEngineException("Exception Detected setting RSA Key: " + e.toString());
        }
    }

    /**
     * Method Id: setEncryptedData <br>
     * Description: Collects the Encrypted data from the build data<br>
     * @param dataElement The data element to set
     **/
    protected synchronized void setEncryptedData(ImageDataElements dataElement) throws BuildEngineException {
        try {
            // Get the key used to encrypt the data - this is required for the MAC generation
            SCIKey keyUsedToEncrypt = buildData.getKeyValue(dataElement.getName());
            byte[] encryptedData = buildData.getByteArrayValue("Encrypted Data: " + dataElement.getName());

            // An absent "Item Start" element defaults to "0", and absent clear data defaults to an
            // empty array. Only the encrypted data and the key are required.
            String itemStart = "0";
            if (isElementPresent("Item Start: " + dataElement.getName())) {
                itemStart = buildData.getStringValue("Item Start: " + dataElement.getName());
            }

            byte[] clearData = new byte[0];
            if (isElementPresent("Clear Data: " + dataElement.getName())) {
                clearData = buildData.getByteArrayValue("Clear Data: " + dataElement.getName());
            }

            // Create Data Descriptor
            EncryptedDataDescriptor edd = new EncryptedDataDescriptor(encryptedData, dataElement.getLocation(), clearData, itemStart, dataElement.getExpectedLength());

            edd.setDesKey(keyUsedToEncrypt);
            // The key must keep the "Encrypted Data: " prefix. getFragmentSet uses that prefix to
            // tell this descriptor type from EncryptedObjectDescriptor entries.
            encryptedDataStore.put("Encrypted Data: " + dataElement.getName(), edd);
        } catch (Exception e) {
            throw new BuildEngineException("Exception Detected : Setting Encrypted Data " + dataElement.getName() + e.toString());
        }
    }

    /**
     * Method Id: setEAD<br>
     *
     * Sets the encrypted area descriptor matching the EAD key element.
     *
     * @param dataElement The data element
     *
     **/
    protected void setEAD(ImageDataElements dataElement) throws BuildEngineException {
        log.trace("Enter setEAD");
        try {
            // Keys with encoding algorithm 4 use the TDES algorithm id
            if (dataElement.getName().equals("EAD Key")) {
                SCIKey eadKey1 = buildData.getKeyValue(dataElement.getName());
                // Only the first area's key is required to have key type 0.
                if (eadKey1.getKeyType() != 0) {
                    throw new BuildEngineException("Wrong key type for " + dataElement.getName());
                }
                // Keys with encoding algorithm 4 get the TDES identifier, and every other value
                // falls back to SDES.
                setEAD1((4 == eadKey1.getEncodingAlgorithm()) ? ALG_ID_TDES : ALG_ID_SDES, dataElement.getLocation(), dataElement.getExpectedLength(), eadKey1);
            }
            if (dataElement.getName().equals("EAD Key1")) {
                SCIKey eadKey2 = buildData.getKeyValue(dataElement.getName());
                setEAD2((4 == eadKey2.getEncodingAlgorithm()) ? ALG_ID_TDES : ALG_ID_SDES, dataElement.getLocation(), dataElement.getExpectedLength(), eadKey2);
            }
        } catch (DataStoreException e) {
            throw new BuildEngineException(this.getClass().getName() + " : Exception Detected setting encrypted area for " + dataElement.getName() + e.toString());
        }
        log.trace("Exit setEAD");
    }

    /**
     * Method Id: setX509certificate <br>
     * Description: Copies the data indicated into the dataBlock byte array.<br>
     *
     * @param dataElement The data element to set
     * @exception BuildEngineException
     *
     */
    protected synchronized void setX509certificate(ImageDataElements dataElement) throws BuildEngineException {
        try {
            byte[] x509Certificate = ByteArrayUtilities.byteify(buildData.getStringValue(dataElement.getName()));
            // This copies the whole certificate rather than the expected length. A certificate
            // that would run past the end of dataBlock is reported as a BuildEngineException.
            System.arraycopy(x509Certificate, 0, dataBlock, dataElement.getLocation(), x509Certificate.length);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new BuildEngineException("Exception copying x509 certificate data element to the application data block: " + e.getMessage());
        } catch (DataStoreException e) {
            throw new BuildEngineException("Exception copying x509 certificate data element to the application data block: " + e.getMessage());
        }
    }

    /**
     * Method Id: setChecksumDataElement <br>
     * Description: Saves the checksum data into the datastore.<br>
     *
     * @param dataElement The data element to set
     * @exception BuildEngineException
     *
     */
    protected synchronized void setChecksumDataElement(ImageDataElements dataElement) throws BuildEngineException {
        String tempName = dataElement.getName();
        String checksumName;
        MultosChecksumDescriptor mcd;
        try {
            if (dataElement.getDataType().compareTo("ChecksumArea") == 0) {
                // The last five characters of the area element's name are dropped to find the
                // checksum it belongs to. For example, "Main Area" pairs with the Checksum element
                // "Main". A name shorter than five characters throws
                // StringIndexOutOfBoundsException, which this catch does not handle.
                checksumName = dataElement.getName().substring(0, tempName.length() - 5);
                // Get the CheckSumDescriptor if it exists
                mcd = (MultosChecksumDescriptor) checksumDataStore.get(checksumName);
                // The area and the checksum slot arrive as separate elements in either order.
                // Whichever comes first creates the descriptor, and the second fills in the other
                // half.
                if (mcd == null) {
                    mcd = new MultosChecksumDescriptor();
                }

                // Update with address
                mcd.setAddress(dataElement.getLocation());
                mcd.setLength(dataElement.getExpectedLength());

            } else if (dataElement.getDataType().compareTo("Checksum") == 0) {
                checksumName = dataElement.getName();

                // Get the CheckSumDescriptor if it exists
                mcd = (MultosChecksumDescriptor) checksumDataStore.get(checksumName);
                if (mcd == null) {
                    mcd = new MultosChecksumDescriptor();
                }

                mcd.setChecksumAddress(dataElement.getLocation());
                mcd.setChecksumLength(dataElement.getExpectedLength());
            } else {
                // Only the ChecksumArea and Checksum data types are accepted. Anything else is
                // reported through the catch below.
                throw new InvalidDataElementException("");
            }
            checksumDataStore.put(checksumName, mcd);

        } catch (InvalidDataElementException e) {
            throw new BuildEngineException(this.getClass().getName() + " : Exception Detected due to data element " + dataElement.getName() + " :" + e.toString());
        }
    }

    /**
     * Method Id: handleSecureCryptoException <br>
     * Description: Convert SecureCryptoException into a BuildEngineException<br>
     * and throw it.<br>
     *
     * @exception BuildEngineException contains details of a SecureCryptoException
     *
     */
    protected void handleSecureCryptoException(SecureCryptoException e) throws BuildEngineException {
        throw new BuildEngineException("SCI Exception Detected : " + e.getMessage());
    }

    /**
     * Method Id: handleSecureCryptoException <br>
     * Description: Convert SCIKeyException into a BuildEngineException<br>
     * and throw it.<br>
     *
     * @exception BuildEngineException contains details of a SCIKeyException
     *
     */
    protected void handleSecureCryptoException(SCIKeyException e) throws BuildEngineException {
        throw new BuildEngineException("SCI Exception Detected : " + e.getMessage());
    }

    /**
     * Method Id: handleSecureCryptoModuleException <br>
     * Description: Convert SecureCryptoModuleException into a BuildEngineException<br>
     * and throw it.<br>
     *
     * @exception BuildEngineException contains details of a SecureCryptoModuleException
     *
     */
    protected void handleSecureCryptoModuleException(SecureCryptoModuleException e) throws BuildEngineException {
        throw new BuildEngineException("SCI Exception Detected : " + e.getMessage());
    }

    /**
     * Method Id: handleSCILocatorException <br>
     * Description: Convert SCILocatorException into a BuildEngineException<br>
     * and throw it.<br>
     *
     * @exception BuildEngineException contains details of a SCILocatorException
     *
     */
    protected void handleSCILocatorException(SCILocatorException e) throws BuildEngineException {
        throw new BuildEngineException("Failed to locate SCI : " + e.getMessage());
    }

    /**
     * Method Id: encryptBlock <br>
     *
     * @param ead The encrypted area to encrypt 
     * @exception BuildEngineException 
     *
     */
    protected void encryptBlock(EAD ead) throws BuildEngineException {
        log.trace("Enter encryptBlock(EAD ead) ");
        // The guard avoids building the message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Details: Offest: " + ead.getOffset() + " Length: " + ead.getLength());
        }
        try {
            AffinaSCI ssc = AffinaSCILocator.locate();

            // Get the encrypted objects inside the area
            SCIFragmentSetArray fragSetArray = getFragmentSet(ead.getOffset(), ead.getLength());

            // Copy the data we want to cipher 
            byte[] dataToCipher = new byte[ead.getLength()];
            // The area is copied out, enciphered and written back in place. The result must be at
            // least ead.getLength() bytes long, or the copy back throws
            // ArrayIndexOutOfBoundsException.
            System.arraycopy(dataBlock, ead.getOffset(), dataToCipher, 0, ead.getLength());

            // Cipher the block
            byte[] encryptedBlock = ssc.buildEncipher(dataToCipher, ead.getDesKey(), CipherMode.CBC, new byte[8], fragSetArray);
            // Add the Encrypted block back the block
            System.arraycopy(encryptedBlock, 0, dataBlock, ead.getOffset(), ead.getLength());
        } catch (SCILocatorException e) {
            // Both handlers always throw, so a failure never leaves a partly written area reported
            // as success.
            handleSCILocatorException(e);
        } catch (SecureCryptoException e) {
            handleSecureCryptoException(e);
        }
    }

    /**
     * The parameter shadows the field of the same name, so callers choose which map is hashed.
     * Each descriptor must already hold both its area (from a ChecksumArea element) and its
     * checksum slot (from a Checksum element).
     */
    protected void calculateChecksums(Map checksumDataStore) throws BuildEngineException {
        log.trace("Enter calculateChecksums");
        try {
            AffinaSCI sci = AffinaSCILocator.locate();

            Iterator iter = checksumDataStore.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                MultosChecksumDescriptor mcd = (MultosChecksumDescriptor) checksumDataStore.get(key);

                // Copy the data to checksum 
                byte[] dataToChecksum = new byte[mcd.getLength()];
                System.arraycopy(dataBlock, mcd.getAddress(), dataToChecksum, 0, mcd.getLength());
                // Encrypted entries registered in encryptedDataStore change how the hash is
                // computed. They must all be registered before this runs, or the checksum will not
                // cover them.
                SCIFragmentSetArray fragSetArray = getFragmentSet(mcd.getAddress(), mcd.getLength());
                byte[] checkSum;
                if (fragSetArray != null) {
                    if (log.isDebugEnabled()) {
                        log.debug(key + "area includes " + fragSetArray.getFragmentSets().size() + " enciphered objects");
                    }
                    checkSum = sci.buildHash(dataToChecksum, fragSetArray, SCIHashParams.MULTOS4);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(key + "area includes no enciphered objects");
                    }
                    checkSum = sci.buildHash(dataToChecksum, SCIHashParams.MULTOS4);
                }

                // Only checksumLength bytes of the hash are written, so a longer hash is
                // truncated. The checksum is written into dataBlock, so a checksum slot that lies
                // inside another checksum area changes that area's result, and the map's iteration
                // order then matters.
                System.arraycopy(checkSum, 0, dataBlock, mcd.getChecksumAddress(), mcd.getChecksumLength());
                if (log.isDebugEnabled()) {
                    log.debug("Exit calculateChecksums() " + ByteArrayUtilities.stringify_nospaces(checkSum));
                }
            }
        } catch (SCILocatorException e) {
            throw new BuildEngineException("Exception Detected hashing image: " + e);
        } catch (SecureCryptoModuleException e) {
            throw new BuildEngineException("Exception Detected hashing image: " + e);
        } catch (SecureCryptoException e) {
            throw new BuildEngineException("Exception Detected hashing image:  " + e);
        }
    }

    /**
     * Builds the fragment list that tells the crypto module which registered secrets lie inside
     * the area [offset, offset + length). Returns null when no registered entry starts inside it,
     * and callers branch on that null. An entry counts when its start offset is inside the range,
     * even if its bytes run past the end.
     */
    protected SCIFragmentSetArray getFragmentSet(int offset, int length) throws BuildEngineException {
        SCIFragmentSet fs = null;
        SCIFragmentSetArray fsa = null;
        try {
            Iterator it = encryptedDataStore.keySet().iterator();

            while (it.hasNext()) {
                String elementName = (String) it.next();
                // Only keys with the "Encrypted Data: " prefix hold EncryptedDataDescriptor
                // values. Every other key is cast to EncryptedObjectDescriptor, so any new kind of
                // entry in this map needs its own prefix and branch here.
                if (elementName.startsWith("Encrypted Data: ")) {
                    // Get data object
                    EncryptedDataDescriptor edd = (EncryptedDataDescriptor) encryptedDataStore.get(elementName);

                    // The range is half-open. For an area at offset 0x100 with length 0x200, an
                    // entry at 0x100 is included, one at 0x2FF is included, and one at 0x300 is
                    // not. Fragment offsets are relative to the area start, so an entry at 0x180
                    // is passed as 0x80.
                    if ((edd.getOffset() >= offset) & (edd.getOffset() < offset + length)) {
                        //This is a encrypted field that we need to bind 

                        // Get the key used to encrypt the data - this is required for the MAC generation
                        SCIKey keyUsedToEncrypt = edd.getDesKey();
                        fs = new SCIFragmentSet(keyUsedToEncrypt, new SCIFragOffsetData(edd.getOffset() - offset, edd.getEncData(), edd.getClearData(), edd.getItemStartAsInt(), edd.getLength()));
                    } else {
                        // Data outside the area is not added to the fragment set
                        continue;
                    }
                } else {
                    // Get the encrypted object
                    EncryptedObjectDescriptor eod = (EncryptedObjectDescriptor) encryptedDataStore.get(elementName);

                    if ((eod.getOffset() >= offset) & (eod.getOffset() < offset + length)) {
                        //This is a encrypted field that we need to bind 
                        SCIKey keyToEncrypt = eod.getEncryptedObject();

                        // Offset of the object relative to the start of the area
                        int offsetInEAD = (eod.getOffset() - offset);

                        // This is a RSA Key
                        if (keyToEncrypt.getEncodingAlgorithm() == 10) {
                            // The prefixes are padded to four characters, as built in setRSAKey.
                            // This keeps "P   " from matching "PIN " entries and keeps "DP  "
                            // apart from "DQ  ".
                            if (elementName.startsWith("Mod ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.N));
                            } else if (elementName.startsWith("Exp ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.D));
                            }
                        } else if (keyToEncrypt.getEncodingAlgorithm() == 9) {
                            if (elementName.startsWith("P   ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.P));
                            } else if (elementName.startsWith("Q   ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.Q));
                            } else if (elementName.startsWith("DP  ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.DP));
                            } else if (elementName.startsWith("U   ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.U));
                            } else if (elementName.startsWith("DQ  ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.DQ));
                            }
                        } else if (keyToEncrypt.getEncodingAlgorithm() == 8) {
                            if (elementName.startsWith("Mod ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.N));
                            } else if (elementName.startsWith("Exp ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.D));
                            } else if (elementName.startsWith("P   ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.P));
                            } else if (elementName.startsWith("Q   ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.Q));
                            } else if (elementName.startsWith("U   ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.U));
                            } else if (elementName.startsWith("DP  ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.DP));
                            } else if (elementName.startsWith("DQ  ")) {
                                fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.DQ));
                            }
                        } else {
                            fs = new SCIFragmentSet(keyToEncrypt, new SCIFragOffset(offsetInEAD, SCIFragmentType.WHOLE));
                        }
                    } else {
                        if ((eod.getOffset() >= offset) && (eod.getOffset() < offset + length)) {
                            throw new BuildEngineException("Exception Detected encrypting image: Not a valid fragment");
                        }
                        // Objects outside the area are not added to the fragment set
                        continue;
                    }
                }
                // The first matching entry creates the array, and later matches are appended in
                // the map's iteration order.
                if (fsa == null) {
                    fsa = new SCIFragmentSetArray(fs);
                } else {
                    fsa.addFragmentSet(fs);
                }
            }
        } catch (SCIKeyException e) {
            // handleSecureCryptoException always throws, so the return below is reached only when
            // no key error occurred.
            handleSecureCryptoException(e);
        }

        return fsa;
    }

    private boolean isElementPresent(String elementName) {
        // Presence is checked on the raw store, so optional elements can be tested without the
        // helper throwing DataStoreException.
        return (dataStore.getElement(elementName) != null) ? true : false;
    }
}
