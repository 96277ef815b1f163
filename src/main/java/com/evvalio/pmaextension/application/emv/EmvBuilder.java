package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pmaextension.application.BasicBuildEngine;
import com.evvalio.pmaextension.application.emv.ng.ModifyableDataItems;
import com.evvalio.pmaextension.platform.javaos.PersoCommand;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import net.aconite.common.cons.Constants;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Application Builder for a binary image to populate the image with dataStore configuration and
 * on-the-fly data.
 *
 */
public class EmvBuilder extends BasicBuildEngine  {

    /** Logger for this class */
    private static final Logger logger = Logger.getLogger(EmvBuilder.class);

    /**
     * Store the list of DGIs that go into the PDI
     */
    private final StringBuilder allDgis = new StringBuilder();

    /**
     * Store the list of encrypted DGIs that go into the PDI
     */
    private final StringBuilder encDgis = new StringBuilder();

    /**
     * Store the encrypted DGIs that go to the packager
     */
    private final HashMap<String, StringBuilder> encDgiLists = new HashMap<String, StringBuilder>(Constants.ENCRYPTION_KEY_NAMES.length);

    /**
     * Store the EMV elements needed to build the DGI data
     */
    private final ModifyableDataItems mdi;

    /** 
     * Constructor
     *
     * @param sBuilderName the application builder name
     * @param mdi the EMV data item names and their tags
     * @throws com.evvalio.pma.application.BuildEngineException
     */
    protected EmvBuilder(String sBuilderName, ModifyableDataItems mdi)
            throws BuildEngineException
    {
        super(sBuilderName);
        this.mdi = mdi;
        // one list of DGIs to encrypt per encryption key
        for (String key : Constants.ENCRYPTION_KEY_NAMES) {
            // setDataGroup rejects any transport key not present in this map.
            encDgiLists.put(key, new StringBuilder());
        }
    }

    /**
     * put the on-the-fly data from an Engine into the unpopulated binary image
     *
     * @param uow the UnitOfWork to record database changes on
     * @param applet the applet receiving the application specific data
     * @param unpopulatedImage The uninitialized image to populate
     * @param dataStore the data used to populate the image
     * @throws com.evvalio.pma.application.BuildEngineException
     */
    public void buildPopulatedImage( UnitOfWork uow,
            CardApplet applet, ApplicationImage unpopulatedImage, DataStore dataStore )
            throws BuildEngineException
    {
        logger.trace("start buildPopulatedImage()");
        if (logger.isDebugEnabled()) {
            logger.debug("unpopulatedImage="+unpopulatedImage);
            logger.debug("dataStore="+dataStore);
        }

        // The EmvBuilder uses the transactional DataStructures required from the BasicBuildEngine
        SimpleTransDataStore inputDataStore = new SimpleTransDataStore();
        inputDataStore.addDataStore(dataStore);

        this.setBuildData(inputDataStore);

        // tag the data elements, this is done as a one off operation.
        tagEmvElements(mdi.getDataItemNameList());

        Vector<ImageDataElements> dataElements = unpopulatedImage.getImageDataElements();
        // persoData starts empty for every build. allDgis, encDgis and encDgiLists are not
        // cleared, so a second call on the same instance appends to the earlier lists.
        persoData = new Vector<>();
        // DGI orders run 0, 1, 2… in the order the image returns its data elements.
        int dgiOrder = 0;
        for( ImageDataElements dataElement : dataElements ) {
            // this is where most of the work gets done...
            dgiOrder = getAndPutData( dataElement, dgiOrder );
        }

        // Must come after the loop, because the PDI is built from allDgis and encDgis, which the
        // loop fills.
        byte[] bPDI = generatePDI();

        // add this to the data store
        applet.addApplicationSpecificData(new SimpleDataStoreElement("PDI", bPDI));

        // Finally add in the list of DGIs to encrypt
        // by suffixing them with the keys necessary to do the encryption
        for (String keyName : Constants.ENCRYPTION_KEY_NAMES) {
            // Every key name must exist as an element, or getValue throws NullPointerException.
            // Only a null value skips the key.
            DataStoreElement encKeyElement = dataStore.getElement(keyName);
            if (logger.isDebugEnabled()) {
                logger.debug("Retrieved from config: "+encKeyElement.getValue());
            }
            if (encKeyElement.getValue()!=null) {
                StringBuilder encDgiList = encDgiLists.get(keyName);
                // Each key's string is its entries, each a 4-character DGI plus a 3-character
                // mode, then a comma and the key value, e.g. "0101CBC0202ECB,<value>". A key with
                // no encrypted DGIs still gets ",<value>".
                encDgiList.append(',');
                encDgiList.append(encKeyElement.getValue());
                if (logger.isDebugEnabled()) {
                    logger.debug("provide to packager: "+encDgiList);
                }
                applet.addApplicationSpecificData(new SimpleDataStoreElement(encKeyElement.getName(), encDgiList.toString()));
            }
        }

        // put results in the image for return to the Packager
        setApplet(applet);
        if (logger.isDebugEnabled()) {
            logger.debug("unpopulatedImage="+unpopulatedImage);
            logger.debug("dataStore="+dataStore);
        }
        logger.info("PDI="+ByteArrayUtilities.stringify(bPDI));
        logger.info("persoData="+persoData);
        logger.trace("end buildPopulatedImage():");
    }

    /**
     * Handle any type of supported data and format to be included in the personalization image data part
     *
     * @param dataElement the image data element to handle
     * @param dgiOrder the order of the next DGI
     * @return the next DGI order
     * @throws com.evvalio.pma.application.BuildEngineException
     */
    private synchronized int getAndPutData(ImageDataElements dataElement, int dgiOrder)
            throws BuildEngineException
    {
        if (logger.isTraceEnabled()) {
            logger.trace("getAndPutData("+dataElement.getName()+")");
        }
        // data type format: DataGroup[:transportKey[:mode]]
        String[] typeAndKeyAndMode = dataElement.getDataType().split(":");
        // split drops trailing empty strings, so "DataGroup:" yields one part and no transport
        // key. "DataGroup:K:CBC" yields three parts.
        if (typeAndKeyAndMode[0].equals("DataGroup")) {
            // "---" is the mode when none is given. Only the length is checked, so any 3-character
            // mode is accepted.
            String mode = "---";
            // A null key marks the DGI as unencrypted, and it is then left out of encDgis and the
            // key lists.
            String transportKey = null;
            if (typeAndKeyAndMode.length>1) {
                transportKey = typeAndKeyAndMode[1];
                if (typeAndKeyAndMode.length>2) {
                    mode = typeAndKeyAndMode[2];
                    if (mode.length()!=3) {
                        throw new BuildEngineException("Unsupported mode="+mode+". Allowed only ECB and CBC.");
                    }
                }
            }
            DataGroup dataGroup = getDataGroup(dataElement);
            return setDataGroup(dataElement, dataGroup, transportKey, mode, dgiOrder);
        }
        throw new BuildEngineException("Unrecognised Data Type: "+dataElement.getDataType());
    }

    /**
     * Fill in the data group and the PDI
     * @param dataElement - a source of important data
     * @param dataGroup the data group to store
     * @param transportKey - the name of the encryption key, or null if the DGI is not encrypted
     * @param mode - the 3 character encryption mode
     * @param dgiOrder the order of this DGI
     * @return the next DGI order Id
     * @throws BuildEngineException
     */
    private synchronized int setDataGroup(ImageDataElements dataElement, DataGroup dataGroup,
            String transportKey, String mode, int dgiOrder) throws BuildEngineException {
        try // These are PersoCommands
        {
            PersoCommand persoCommand = new PersoCommand();
            // This command gets the current order, and the caller receives order + 1 for the next
            // element.
            persoCommand.setOrder(dgiOrder);
            dgiOrder ++;

            if (logger.isDebugEnabled()) {
                logger.debug("dgiOrder="+dgiOrder);
                logger.debug("location="+dataElement.getLocation());
            }

            // The DGI is characters 11 to 14 of the name. These are the same characters DataGroup
            // reads for its header, and a name shorter than 15 characters throws.
            String dgiId = dataGroup.getDGI().substring(11, 15);
            // Each DGI adds 4 hex characters (2 bytes). generatePDI halves this length to get the
            // byte count.
            allDgis.append(dgiId);

            // construct a new PersoCommand
            persoCommand.setPersoCommand("Store Data", dataGroup.getDataGroupBytes(), true);

            // set P2 byte from the element location
            persoCommand.setP2Byte((byte) dataElement.getLocation());

            // Lots of work here to get the list of DGIs to Encrypt
            if (transportKey != null) {
                encDgis.append(dgiId);
                // Each encrypted entry is 6 hex characters (3 bytes): the DGI followed by "11".
                encDgis.append("11");

                StringBuilder encDgiList = encDgiLists.get(transportKey);
                // Reached only after encDgis already holds this DGI. The exception ends the build.
                if (encDgiList == null ) {
                    throw new BuildEngineException("Invalid transportKey="+transportKey+". Valid ones: "+Arrays.toString(Constants.ENCRYPTION_KEY_NAMES));
                }
                encDgiList.append(dgiId);
                encDgiList.append(mode);
            }

            // add the personalization command to the persoData vector
            persoData.addElement(new SimpleTransDataStoreElement(dataElement.getName(), persoCommand, ""));
            return dgiOrder;
        }
        catch (PackagerException pe) {
            // Only PackagerException is wrapped here. Other runtime exceptions pass through
            // unchanged.
            throw new BuildEngineException(getClass().getName() + " :" + "Exception Detected Creating " + dataElement.getName()+ " : " + pe.toString());
        }
    } // setDataGroup()


    /**  Builds the PDI and Encrypted by PDI data.
     * Appends each length as a 4-char ascii hex value.
     * <br>
     * Eg.  0000 0000 0002 0003 0000  <-- Example data
     * [   ]  [   ] [  ] [  ] [  ]
     *   0      1    2    3    4
     * <br>
     * 0 = full length
     * 1 = length of "all" DGIs
     * 2 = DGI 1
     * 3 = DGI 2
     * 4 = Length of encrypted DGIs
     *
     */
    private byte[] generatePDI() {
        // Worked example: DGIs 0101 and 0202, with 0101 encrypted, give "0007" "00" "0004"
        // "01010202" "0000" "0003" "010111" "00000000" "01" "00". Here 0007 is the 4 DGI bytes
        // plus 3.
        StringBuilder pdi = new StringBuilder();

        // 4 char length
        String fullLength = Integer.toHexString(allDgis.length() / 2 + 3);
        // 4 char length
        String allDGILength = Integer.toHexString(allDgis.length() / 2);
        // 4 char length
        String lengthOfEncryption = Integer.toHexString(encDgis.length()/2);

        // Left-pads to 4 hex characters. A length above 0xFFFF is not cut, so the field grows
        // wider and shifts every later field.
        for (int i = fullLength.length(); i < 4; fullLength = '0' + fullLength, i++);
        pdi.append(fullLength);
        pdi.append("00"); // unused

        for (int i = allDGILength.length(); i < 4; allDGILength = '0' + allDGILength, i++);
        pdi.append(allDGILength);
        pdi.append(allDgis);

        // encryption specifiers, currently static
        pdi.append("0000");   // outer DGI bitmap

        // Appends nothing.
        pdi.append("");

        for (int i = lengthOfEncryption.length(); i < 4; lengthOfEncryption = '0' + lengthOfEncryption, i++);

        pdi.append(lengthOfEncryption);
        pdi.append(encDgis);
        pdi.append("00000000");
        pdi.append("01");
        pdi.append("00");
        // Every field above is an even number of hex characters, so the text converts to whole
        // bytes.
        return ByteArrayUtilities.byteify(pdi.toString());
    }

    /**
     * get the DataGroup byte data associated with the dataElement
     *
     * @param dataElement the image data element naming the data group
     * @return the filled data group
     */
    private synchronized DataGroup getDataGroup(ImageDataElements dataElement) throws BuildEngineException {
        logger.trace("getDataGroup()");
        // The element name serves twice: DataGroup takes the DGI from it, and "<name> Data List"
        // is the element looked up below.
        DataGroup dataGroup = new DataGroup(dataElement.getName());
        TLVRecord record = new TLVRecord();

        try {
            String elementName = dataElement.getName().concat(" Data List");
            DataStoreElement simpleElement = buildData.getElement(elementName);

            //test for existence
            if(simpleElement==null) {
                StringBuilder msg = new StringBuilder();
                msg.append(" : Application Build Request terminated, data item [");
                msg.append(elementName);
                msg.append("] not found");
                throw new BuildEngineException(msg.toString());
            }

            // Perform a check against special elements - expect "Records" as the dataList value
            String dataGroupList = (String)simpleElement.getValue();
            if (logger.isDebugEnabled()) {
                logger.debug("dataGroupList: "+dataGroupList);
            }
            // A value starting with "Record" is not a list itself. It names another element,
            // "<value> Data List", that holds the list.
            if( dataGroupList.startsWith("Record")) {
                if( dataGroupList.equals("Record 13") ) {
                    elementName = dataGroupList.concat(" Data List"); // record with list of data items that follow
                    String value = buildData.getStringValue(elementName);

                    // only the first data item of the comma separated list is used
                    StringTokenizer st = new StringTokenizer(value, ",");
                    // An empty or comma-only value throws NoSuchElementException from nextToken.
                    String tokName = st.nextToken();
                    value = buildData.getStringValue(tokName);
                    // The named item's value must be hex text without spaces.
                    byte[] clearData = ByteArrayUtilities.byteify_nospaces(value);
                    record.setRecord(clearData);
                    dataGroup.setDataGroup(record.getRecord());
                }
                else {
                    // get formatted forms of the data elements
                    elementName = dataGroupList + " Data List";
                    byte[] clearData = getDataFromList(buildData.getStringValue(elementName), false);
                    record.setRecord(clearData);
                    dataGroup.setDataGroup(record.getRecord());
                }
            }
            else {
                // Used only in the debug message below.
                String dgi = elementName.substring(11, 15);
                // Just a list of items...
                logger.debug(dgi + " Just a list of items...");
                // Here the element's own value is the comma-separated list of item names.
                dataGroup.setDataGroup(getDataFromList((String)simpleElement.getValue(), false));
            }
            return dataGroup;
        } catch (DataStoreException dse) {
            StringBuilder msg = new StringBuilder();
            msg.append(" : Exception Detected Creating ").append(dataElement.getName());
            msg.append(" : ").append(dse.toString());
            throw new BuildEngineException(msg.toString());
        }
    }

    /**
     * take the individual elements and add the appropriate tags to them
     * several of these tags are universal,  so do only once
     * @param modifyableDataItems names of the data items to tag
     * @throws BuildEngineException
     */
    private void tagEmvElements( String[] modifyableDataItems )
            throws BuildEngineException
    {
        // add tags as simple elements to account for universal tags
        for( int i = 0; i < mdi.getHashMap().size(); i++ ) {
            // The loop runs to the map size but indexes the name array. With duplicate names the
            // map is smaller and the trailing names are skipped. Each stored element must be a
            // SimpleTransDataStoreElement, or the cast throws ClassCastException.
            SimpleTransDataStoreElement element = (SimpleTransDataStoreElement)
                    dataStore.getElement(modifyableDataItems[i]);
            // Items absent from the store are skipped without error.
            if (element != null) {
                // add tag and length as appropriate
                DataStoreElement newElement = addTagAndLength(element);
                // test to see if this element has already been added
                //  to the system, throw error if it has (multi add conflict)
                if (dataStore.getElement(newElement.getName()) != null) {
                    // An existing "tag." element aborts the build instead of being overwritten.
                    throw new BuildEngineException("Tagging application data"
                            + " elements: data element called: " + newElement.getName() + " processed multiple"
                            + " times and already generated");
                }
                dataStore.addElement(newElement);
            }
        }
    }

    /**
     * Build the concatenated list of data items from a "," separated list of data element names...
     *
     * @param dataList  Separated list of Data Items...
     * @param withHeader  Whether or not to add a header
     * @return the concatenated data
     * @throws com.evvalio.pma.application.BuildEngineException
     */
    private byte[] getDataFromList(String dataList, boolean withHeader) throws BuildEngineException
    {
        // The combined data must fit in 2000 bytes, or arraycopy throws IndexOutOfBoundsException.
        byte[] dataToBeAuthenticated = new byte[2000]; // huge...!!
        int i = 0;
        byte[] authData;
        int j = 0;

        try {
            // get header on the front if it is needed
            if( withHeader ) {
                authData = buildData.getByteArrayValue("emv.SDA Header");
                System.arraycopy(authData, 0, dataToBeAuthenticated, j, authData.length);
                j += authData.length;
            }

            // Only names that lie between two commas are read. ",a,b," reads a and b, "a,b,c"
            // reads only b, and a list with one comma or none gives an empty result.
            while( dataList.indexOf(",", i) != dataList.lastIndexOf(",") )	{
                // Add data items...
                i = dataList.indexOf(",", i) + 1;
                String elementName = dataList.substring(i, dataList.indexOf(",", i));

                authData = buildData.getByteArrayValue(elementName);

                // A listed name with no value aborts the whole build.
                if (authData == null) {
                    throw new BuildEngineException(getClass().getName()
                            + " : Application Build Request terminated, data not found: ["
                            + elementName + "]");
                }

                //copy entire array
                System.arraycopy(authData, 0, dataToBeAuthenticated, j, authData.length);
                j += authData.length;
            }

            // form the return byte array by stripping out unneeded bytes
            byte[] compiledDataList = new byte[j];
            // Trims the buffer to the j bytes actually written.
            System.arraycopy(dataToBeAuthenticated, 0, compiledDataList, 0, compiledDataList.length);
            return compiledDataList;
        }
        catch (DataStoreException dse) {
            throw new BuildEngineException(getClass().getName() + ": Exception Detected getting data to be authenticated"
                    + dse.toString());
        }
    }

    /*
     * Add relevant tag and length bytes to the front of each data element being moved to the simpleDataStore
     */
    private SimpleTransDataStoreElement addTagAndLength(SimpleTransDataStoreElement dataItem) throws BuildEngineException {
        byte[] returnBytes = null;
        String dataItemName = dataItem.getName();

        byte[] value = null;

        // convert data item to byte array from string or byte array
        if( dataItem.getValue() instanceof String ) {
            // byteify_nospaces assumes a hex encoded value, which is not the case for the cardholder
            // and extended cardholder names, so these two are excluded here
            if ((dataItem.getName().compareTo("emv.Cardholder Name")!=0)
                    & (dataItem.getName().compareTo("emv.Cardholder Name - Extended")!=0))
            {
                String strValue = (String) dataItem.getValue();
                // An odd-length hex string gets a leading zero, so "123" becomes "0123", which is
                // bytes 01 23.
                if (strValue.length()%2!=1) {
                    value = ByteArrayUtilities.byteify_nospaces(strValue);
                } else {
                    value = ByteArrayUtilities.byteify_nospaces("0"+strValue);
                }
            }
        }
        else if( dataItem.getValue() instanceof byte[] ) {
            // Byte array values are used as they are, with no hex parsing.
            value = (byte[]) dataItem.getValue();
        }
        else {
            // need to have data item in either byte array or string form
            throw new BuildEngineException("emv data element [" + dataItem.getName() + "] is of unsupported class. " + dataItem.getValue());
        }

        // Some very specific functions for Date Fields
        if (dataItem.getName().compareTo("emv.Application Expiration Date") == 0)
        {
            // Last day of the month
            value = getDateAsYYMMDD(value, true);
        } else
        if (dataItem.getName().compareTo("emv.Application Effective Date") == 0)
        {
            // First day in the month
            value = getDateAsYYMMDD(value, false);
        }
        else
            if (dataItem.getName().compareTo("emv.Cardholder Name") == 0 ) {
                // A byte array value for the cardholder name is kept as is. Only a String is
                // padded to 26 bytes.
                if (dataItem.getValue() instanceof String) {
                    value = getCardHolderNameAsBytes((String)dataItem.getValue());
                }
            }
            else
            if (dataItem.getName().compareTo("emv.Cardholder Name - Extended") == 0 ) {
                if (dataItem.getValue() instanceof String) {
                    // getBytes() encodes with the platform default charset, so the byte length can
                    // differ from the character count.
                    value = ((String)dataItem.getValue()).getBytes();
                }
            }

        //add tag and length
        int length = value.length;
        // Lengths of 256 and above give null here, and the arraycopy below then throws
        // NullPointerException.
        byte[] lengthBytes = getDERLengthBytes(length);

        // If the name is not in the map, returnBytes stays null and the element is created with a
        // null value.
        if (mdi.getHashMap().containsKey(dataItemName)) {
            // Amalgamate the value and tag and length bytes to form the output byte array...
            returnBytes = new byte[length + mdi.getHashMap().get(dataItemName).length + lengthBytes.length];
            byte[] tag = mdi.getHashMap().get(dataItemName);
            System.arraycopy(tag, 0, returnBytes, 0, tag.length);
            System.arraycopy(lengthBytes, 0, returnBytes, tag.length, lengthBytes.length);
            System.arraycopy(value, 0, returnBytes, tag.length + lengthBytes.length, length);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Created: tag."	+ dataItemName);
        }
        // return the new tagged data item
        return new SimpleTransDataStoreElement(
                "tag." + dataItemName, returnBytes, "");
    } // addTagAndLength()

    /**
     * find the bytes for the card holder name, right padded with 0x20
     *
     * @param name the cardholder name
     * @return the 26 byte padded name
     */
    private byte[] getCardHolderNameAsBytes(String name) {
        //26 byte solution is hard coded - this is the max length of the "Cardholder Name" field
        byte[] cardholderName = new byte[26];
        // Appending 26 spaces guarantees at least 26 bytes to copy. Longer names are cut at byte
        // 26.
        name = name.concat("                          ");
        System.arraycopy(name.getBytes(), 0, cardholderName, 0, 26);
        return cardholderName;
    }

    /**
     * This function produces the correct length bytes in the message for use
     * with the DER tag length encoding
     * @param value the length to encode
     * @return the length bytes, or null for lengths of 256 and more
     */
    private static byte[] getDERLengthBytes(int value) {
        byte[] lengthBytes = null;
        // handle short form length bytes
        if (value < 128) {
            // Short form: one byte for 0 to 127.
            lengthBytes = new byte[1];
            lengthBytes[0] = (byte) value;
        } else
        // handle long form
        if (128 <= value & value < 256) {
            // Long form with one length byte, e.g. 200 becomes 81 C8.
            lengthBytes = new byte[2];
            lengthBytes[0] = (byte) 0x81;
            lengthBytes[1] = (byte) value;
        }
        // Null for 256 and above, which callers must not receive.
        return lengthBytes;
    }

    /**
     *
     * @param value a 2 byte date YYMM
     * @param endOfMonth whether to use the last or the first day of the month
     * @return a 3 byte date YYMMDD
     */
    private byte[] getDateAsYYMMDD(byte[] value, boolean endOfMonth ) {
        byte[] date = new byte[3];
        // Only a 2-byte YYMM is extended. Any other length, such as an already complete 3-byte
        // date, is returned unchanged.
        if( value.length == 2 ) {
            System.arraycopy(value, 0, date, 0, 2);
            if( endOfMonth ) {
                date[2] = getLastDay(value);
            }
            else {
                // BCD day 01.
                date[2] = 1;
            }
            return date;
        }

        return value;
    }

    /**
     *
     * @param value a BCD date YYMM
     * @return the BCD last day of the month
     */
    private byte getLastDay(byte[] value) {
        // 31: 01, 03, 05, 07, 08, 10, 12
        // 30: 04, 06, 09, 11
        // 28: 02
        // more complex algorithm here if needed to determine number of days in February

        switch( value[1] ) {
            // The month is the BCD second byte, so 0x10 means month 10, not sixteen.
            case 0x01:
            case 0x03:
            case 0x05:
            case 0x07:
            case 0x08:
            case 0x10:
            case 0x12: return 0x31; // 31 days

            case 0x04:
            case 0x06:
            case 0x09:
            case 0x11: return 0x30;

            // BCD 28 in every year. Leap years are not distinguished.
            case 0x02: return 0x28;
            // Invalid number for a month, don't know how many days it should be...!!
            default:
                // Any other byte, including an invalid month, gets day 31.
                return 0x31; // this is a better option for a default setting;
        }
    } // getLastDay()

}
