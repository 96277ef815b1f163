package com.evvalio.pmaextension.application;

import com.evvalio.pma.application.Application;
import com.evvalio.pma.application.BuildEngineBase;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.datagathering.BillOfMaterials;
import com.evvalio.pma.operation.OperationExtension;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * 
 * Abstract base class for build engines. Takes care of common work such as setting
 * the build data, retrieving mandatory elements, creating DES and RSA key descriptors
 * and placing data into the application data block.
 * 
 */
public abstract class BasicBuildEngine extends BuildEngineBase {

    private static Logger logger = Logger.getLogger(BasicBuildEngine.class.getName());

    /**
     * dataBlock must be allocated before the set...DataElement and setX509certificate methods
     * write into it; setApplet skips it when null.
     */
    protected byte[] dataBlock;

    protected byte[] codeBlock;

    protected DataStore dataStore;

    /**
     * Built from dataStore by setBuildData. Key and list lookups go through it, while element
     * lookups go through dataStore.
     */
    protected DataStoreHelper buildData;

    protected Vector encryptedDataStore;

    protected Vector encryptedDataStoreForEAD1;

    /**
     * Card specific data that setApplet() adds to the applet.
     */
    protected Vector<SimpleTransDataStoreElement> persoData;

    /**
     * Create a BasicBuildEngine.
     * 
     * @param name
     *            The name of the build engine
     */
    public BasicBuildEngine(String name) {
        super(name);
    }

    /**
     * Store the elements from the perso data DataStore into the bill of materials.
     */
    public void saveUpdateBOMData(UnitOfWork uow, BillOfMaterials bom,
            DataStore partData,
            DataStore personalisationData,
            OperationExtension application,
            OperationExtension part,
            OperationExtension product,
            OperationExtension manifest
            ) throws BuildEngineException {

        // Only the personalisation data and application are used; the other arguments are ignored
        // here, as in saveIssuerBOMData.
        saveApplicationDataToBOM(bom, personalisationData, application);

    }

    /**
     * Store the elements from the perso data DataStore into the bill of materials.
     */
    public void saveIssuerBOMData(UnitOfWork uow, BillOfMaterials bom,
            DataStore partData,
            DataStore personalisationData,
            OperationExtension application,
            OperationExtension part,
            OperationExtension product,
            OperationExtension manifest) throws BuildEngineException {

        saveApplicationDataToBOM(bom, personalisationData, application);
    }

    /**
     * Gets an element from a DataStore. The element must exist or there is an exception.
     * 
     * @param elementName
     *            The name of the data to get
     * @return The data as a DataStoreElement
     * @throws BuildEngineException if the element is not found
     */
    protected DataStoreElement getBOMElement(DataStore store, String elementName) throws BuildEngineException {

        DataStoreElement element = store.getElement(elementName);
        if (element == null) {
            // The message always names personalisation data, whatever store was passed.
            throw new BuildEngineException(getClass().getName() + " : Element " + elementName
                    + " not found in personalisation data");
        }
        return element;

    }

    /**
     * Checks that the bill of materials and the personalisation data are present.
     */
    public void saveManifestUploadBOMData(UnitOfWork uow, BillOfMaterials bom,
            DataStore partData,
            DataStore personalisationData,
            OperationExtension application,
            OperationExtension part,
            OperationExtension product,
            OperationExtension manifest) throws BuildEngineException {

        // Only validates its inputs; nothing is written to the bill of materials.
        if (bom == null) {
            throw new BuildEngineException(getClass().getName().concat(" : Null BillOfMaterials found"));
        }

        if (personalisationData == null) {
            throw new BuildEngineException(getClass().getName().concat(
                    " : Null DataStore found (personalisationData)"));
        }
    }

    /**
     * Loop through the elements of the perso dataStore and saves them in the BOM.
     * 
     * @param bom
     *            The Bill of material
     * @param personalisationData
     *            The DataStore
     * @param application
     *            The OperationExtension
     */
    private void saveApplicationDataToBOM(BillOfMaterials bom, DataStore personalisationData,
            OperationExtension application) {
        logger.trace("Enter saveUpdateBOMData()");
        Iterator iter = personalisationData.getElements();
        DataStoreElement dse;
        while (iter.hasNext()) {
            dse = (DataStoreElement) iter.next();
            if (logger.isTraceEnabled()) {
                logger.trace("Element = " + dse.getName() + " : " + dse.getValue());
                // This cast only runs when trace logging is enabled.
                Application app = (Application) application;
                logger.trace("Application: " + app.getId());
            }
            // Every value must be Serializable or this cast throws ClassCastException. An empty
            // store leaves the bill of materials unchanged.
            bom.setNonRefreshableValue(application, dse.getName(), (Serializable) dse.getValue());
        }

    }

    /**
     * Sets the code block, the data block and the card specific perso data on the applet.
     * 
     * @param applet
     *            The applet to set.
     * @throws BuildEngineException
     *             if it failed
     */
    protected void setApplet(CardApplet applet) throws BuildEngineException {
        logger.trace("Enter setApplet(CardApplet applet)");
        // Null code and data blocks are skipped, but persoData must be non-null for the loop
        // below.
        if (codeBlock != null) {
            applet.setCodeBlock(codeBlock);
        }
        if (dataBlock != null) {
            applet.setDataBlock(dataBlock);
        }

        // Elements are added in Vector order, and each must be a SimpleTransDataStoreElement.
        for (Enumeration elements = persoData.elements(); elements.hasMoreElements();) {
            applet.addCardSpecificData((SimpleTransDataStoreElement) elements.nextElement());
        }
        logger.trace("Exit setApplet(CardApplet applet)");
    }

    /**
     * Sets a a simple data element in the application data block
     * 
     * @param dataElement
     *            The element that represents the data to set
     * @throws BuildEngineException
     *             If it failed to set the data
     */
    protected synchronized void setSimpleDataElement(ImageDataElements dataElement) throws BuildEngineException {
        // Copies exactly getExpectedLength() bytes to getLocation(). The value must be a byte
        // array at least that long, and the range must fit in dataBlock, or System.arraycopy
        // throws.
        SimpleTransDataStoreElement simpleElement = getMandatoryTransElement(dataElement.getName());
        // use array copy to place the data into the application data block
        System.arraycopy(simpleElement.getValue(), 0, dataBlock, dataElement.getLocation(),
                dataElement.getExpectedLength());
    }

    /**
     * Sets a a static data element in the application data block
     * 
     * @param dataElement
     *            The element that represents the data to set
     * @throws BuildEngineException
     *             If it failed to set the data
     */
    protected synchronized void setStaticDataElement(ImageDataElements dataElement) throws BuildEngineException {
        // use array copy to place the static data into the application data
        // block
        System.arraycopy(ByteArrayUtilities.byteify_nospaces(dataElement.getName()), 0, dataBlock, dataElement
                .getLocation(), dataElement.getExpectedLength());
    }

    /**
     * Sets a an x509 certificate in the application data block
     * 
     * @param dataElement
     *            The element that represents the certificate to set
     * @throws BuildEngineException
     *             If it failed to set the data
     */
    protected synchronized void setX509certificate(ImageDataElements dataElement) throws BuildEngineException {
        try {
            // Here the whole certificate is copied, using its own length rather than an expected
            // length; the value must be a String for byteify.
            SimpleTransDataStoreElement simpleElement = getMandatoryTransElement(dataElement.getName());
            byte[] x509Certificate = ByteArrayUtilities.byteify((String) simpleElement.getValue());
            // use the array copy method to place the certificate data into the
            // application data block
            System.arraycopy(x509Certificate, 0, dataBlock, dataElement.getLocation(), x509Certificate.length);
        } catch (ArrayIndexOutOfBoundsException e) {
            // A certificate that runs past the end of dataBlock is reported as a
            // BuildEngineException.
            String msg = "Exception copying x509 certificate data element to the application data block: ";
            msg = msg.concat(e.getMessage());
            throw new BuildEngineException(msg);
        }
    }

    /**
     * Hook for deriving the MSA key of NSAM keys. By default the master key is returned unchanged.
     * 
     * @param masterKey
     *            the master key
     * @return the key to use
     */
    protected SCIKey deriveMSAKey(SCIKey masterKey) throws BuildEngineException {
        // Only setDESKey calls this, and only for key names starting with "NSAM". Overriding it
        // changes the key used for those names.
        return masterKey;
    }

    /**
     * Create an EncryptedObjectDescriptor for a DES key and set the key as its encrypted object
     * 
     * @param keyName
     *            The DataStore Name of the Key
     * @return The descriptor containing the key
     * @throws BuildEngineException
     *             if it failed
     */
    protected EncryptedObjectDescriptor setDESKey(String keyName, int Offset) throws BuildEngineException {
        logger.trace("Enter setDESKey(..)");
        EncryptedObjectDescriptor eod = null;
        try {
            SCIKey keyToEncrypt;
            // keyName must be non-null. Names starting with "NSAM" are passed through deriveMSAKey
            // first.
            if (keyName.startsWith("NSAM"))
                keyToEncrypt = deriveMSAKey(buildData.getKeyValue(keyName));
            else
                keyToEncrypt = buildData.getKeyValue(keyName);

            if (logger.isDebugEnabled()) {
                logger.debug(keyToEncrypt.toString());
            }
            // Key size is in bits and is converted to bytes. 64 bits gives 8 and type 1; every
            // other size, such as 128 or 192 bits (16 or 24 bytes), gets type 2.
            int keySize = keyToEncrypt.getKeySize() / 8;

            if (keySize == 8) {
                eod = new EncryptedObjectDescriptor(1, Offset, keySize);
            } else {
                // 2-key DES keys get the same type as 3-key DES keys
                eod = new EncryptedObjectDescriptor(2, Offset, keySize);
            }
            eod.setEncryptedObject(keyToEncrypt);
            return eod;
        } catch (DataStoreException e) {
            throw new BuildEngineException("Exception Detected setting DES Key: " + e.toString());
        }
    }

    /**
     * Create an EncryptedObjectDescriptor for a fragment of an RSA key and set the key as its
     * encrypted object. The CRT fragments are half the modulus size.
     * 
     * @param keyFragment
     *            The fragment of the key (RSA_Mod, RSA_Exp, RSA_P, RSA_Q, RSA_DP, RSA_DQ, RSA_U)
     * @param keyName
     *            The DataStore Name of the Key
     * @return The descriptor containing the key
     * @throws BuildEngineException
     *             if it failed
     */
    protected EncryptedObjectDescriptor setRSAKey(String keyFragment, String keyName, int Offset)
            throws BuildEngineException {
        try {
            SCIKey keyToEncrypt = buildData.getKeyValue(keyName);
            // Bits are converted to bytes, and the CRT fragments below take half of that. For
            // example, a 2048-bit key gives 256 bytes for RSA_Mod and RSA_Exp and 128 for RSA_P.
            int keySize = keyToEncrypt.getKeySize() / 8;
            EncryptedObjectDescriptor eod = null;
            // Fragment names are matched exactly and case-sensitively.
            if (keyFragment.compareTo("RSA_Mod") == 0) {
                eod = new EncryptedObjectDescriptor(3, Offset, keySize);
            } else if (keyFragment.compareTo("RSA_Exp") == 0) {
                eod = new EncryptedObjectDescriptor(4, Offset, keySize);
            } else if (keyFragment.compareTo("RSA_P") == 0) {
                keySize /= 2;
                eod = new EncryptedObjectDescriptor(7, Offset, keySize);
            } else if (keyFragment.compareTo("RSA_Q") == 0) {
                keySize /= 2;
                eod = new EncryptedObjectDescriptor(8, Offset, keySize);
            } else if (keyFragment.compareTo("RSA_DP") == 0) {
                keySize /= 2;
                eod = new EncryptedObjectDescriptor(5, Offset, keySize);
            } else if (keyFragment.compareTo("RSA_DQ") == 0) {
                keySize /= 2;
                eod = new EncryptedObjectDescriptor(6, Offset, keySize);
            } else if (keyFragment.compareTo("RSA_U") == 0) {
                keySize /= 2;
                eod = new EncryptedObjectDescriptor(9, Offset, keySize);
            }
            // The whole key is attached for every fragment; only the type and length differ
            // between fragments.
            eod.setEncryptedObject(keyToEncrypt);
            return eod;
        } catch (DataStoreException e) {
            throw new BuildEngineException("Exception Detected setting RSA Key: " + e.toString());
        }
    }

    /**
     * Retrieve a mandatory data element for the build process.
     * 
     * @param elementName
     *            The name of the data to get
     * @return The Element as a SimpleTransDataStoreElement
     * @throws BuildEngineException if the element or its value is missing
     */
    protected SimpleTransDataStoreElement getMandatoryTransElement(String elementName) throws BuildEngineException {
        // Reads dataStore directly, so setBuildData must have run first; the element must be a
        // SimpleTransDataStoreElement.
        SimpleTransDataStoreElement element = (SimpleTransDataStoreElement) dataStore.getElement(elementName);
        if (element == null) {
            StringBuffer msg = new StringBuffer(getClass().getName());
            msg.append(" : Application Build Request terminated, data not found: [");
            msg.append(elementName).append("]");
            throw new BuildEngineException(msg.toString());
        }
        // A present element with a null value fails just like a missing one, with its own message.
        if (element.getValue() == null) {
            StringBuffer msg = new StringBuffer(getClass().getName());
            msg.append(" : Application Build Request terminated, null value for data: [");
            msg.append(elementName).append("]");
            throw new BuildEngineException(msg.toString());
        }
        return element;
    }

    /**
     * Always throws. Callers still need their own return or throw after the call to satisfy the
     * compiler.
     */
    protected void handleSecureCryptoException(SecureCryptoException e) throws BuildEngineException {
        throw new BuildEngineException("SCI Exception Detected : " + e.getMessage());
    }

    /**
     * Always throws, like handleSecureCryptoException.
     */
    protected void handleSCILocatorException(SCILocatorException e) throws BuildEngineException {
        throw new BuildEngineException("Failed to locate SCI : " + e.getMessage());
    }

    /**
     * Sets the build data for this BuildEngine to the passed data store.
     * 
     * @param dataStore
     *            the new build data.
     * @throws BuildEngineException
     *             if it failed
     */
    protected void setBuildData(DataStore dataStore) throws BuildEngineException {
        // dataStore is assigned before the helper is built. If DataStoreHelper fails, dataStore
        // points at the new store while buildData keeps its previous value.
        this.dataStore = dataStore;
        try {
            buildData = new DataStoreHelper(dataStore);
        } catch (DataStoreException e) {
            throw new BuildEngineException("Exception setting build data: " + e.getMessage());
        }
    }

    /**
     * Gets the overall data store for this build request.
     * 
     * @return the data store
     */
    protected DataStore getBuildData() {
        return (dataStore);
    }

    /**
     * Concatenate clear values from build data, as specified by the comma separated data list,
     * into a byte array. Names prefixed with "ascii." are read as strings and their bytes used.
     * 
     * @param dataList
     *            The data list specifying data to concatenate
     * @param dataSource
     *            Not used; the values are read from the build data
     * @param maxSize
     *            The maximum resulting length of the byte array. (The array may be shorter)
     * @return A byte array containing the concatenated clear data
     * @throws BuildEngineException if it failed
     */
    protected byte[] getDataFromList(String dataList, SimpleTransDataStore dataSource, int maxSize)
            throws BuildEngineException {
        logger.trace("Enter: getDataFromList()");
        // assembledData is a scratch buffer of maxSize bytes. Values totalling more than maxSize
        // make System.arraycopy throw ArrayIndexOutOfBoundsException, which is not converted here.
        byte[] assembledData = new byte[maxSize];
        // Names are read only between commas: ",A,B," yields A then B. Text before the first comma
        // and after the last comma is ignored, and a list with fewer than two commas gives an
        // empty array.
        int i = 0;
        byte[] fetchedData;
        String dataToFetch;
        int arrayOffset = 0;
        try {
            // Iterate through the list, appending each value from the build data.
            while (dataList.indexOf(",", i) != dataList.lastIndexOf(",")) {
                // Obtain value from build data.
                i = dataList.indexOf(",", i) + 1;
                dataToFetch = dataList.substring(i, dataList.indexOf(",", i));
                if (logger.isDebugEnabled()) {
                    logger.debug("dataToFetch: " + dataToFetch);
                }
                if (dataToFetch.startsWith("ascii.")) {
                    // Strips the six-character "ascii." prefix; the bytes come from the string in
                    // the platform default charset.
                    dataToFetch = dataToFetch.substring(6);
                    fetchedData = buildData.getStringValue(dataToFetch).getBytes();
                } else {
                    fetchedData = buildData.getByteArrayValue(dataToFetch);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("fetchedData: " + ByteArrayUtilities.stringify(fetchedData));
                }
                // A name that resolves to null stops the build with the same message as a missing
                // mandatory element.
                if (fetchedData == null) {
                    StringBuffer msg = new StringBuffer(getClass().getName());
                    msg.append(" : Application Build Request terminated, data not found: [");
                    msg.append(dataToFetch).append("]");
                    throw new BuildEngineException(msg.toString());
                }
                // Put data into declared data location
                System.arraycopy(fetchedData, 0, assembledData, arrayOffset, fetchedData.length);
                arrayOffset = arrayOffset + fetchedData.length;
            }
            // after loop terminates, arrayOffset holds the bytes 'consumed'
            byte[] compiledDataList = new byte[arrayOffset];
            // Trims to the bytes actually written. For example, values of 3 and 5 bytes with
            // maxSize 16 return an 8-byte array.
            System.arraycopy(assembledData, 0, compiledDataList, 0, compiledDataList.length);
            if (logger.isDebugEnabled()) {
                logger.debug("compiledDataList: " + ByteArrayUtilities.stringify(compiledDataList));
            }
            // return a byte array of only the consumed size
            return compiledDataList;
        } catch (DataStoreException e) {
            // A DataStoreException from a lookup is wrapped by its text only; the exception itself
            // is not attached.
            StringBuffer msg = new StringBuffer(getClass().getName());
            msg.append(": Exception Detected getting data ");
            msg.append(e.toString());
            throw new BuildEngineException(msg.toString());
        }
    }


}
