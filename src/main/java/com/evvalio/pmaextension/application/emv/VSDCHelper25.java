/*
 * Builds the data groups of a VSDC card image from values in the build data store. getDataGroup
 * reads the comma-separated list stored under the requested element's name plus " Data List". It
 * then either wraps a record in a TLVRecord or picks a builder by the DGI taken from the element
 * name: DES keys, RSA key parts, PIN blocks, the select response or a plain list. Key and PIN
 * builders return zero-filled clear data plus descriptors that carry the key or encrypted PIN with
 * an offset and length. The DES builder also writes each derived key's KCV into the data store.
 */
package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.EncryptedDataDescriptor;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.security.SecureString;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/** 
 * Static data for a VSDC Smart card (excluding Transaction Specific Data)
 */

public class VSDCHelper25 extends EMVBuilderHelper
{
	private static final Logger logger = Logger.getLogger( VSDCHelper25.class );


	/**
	 * Constructor used when a custom data structure is sort after
	 * 
	 * @param dataStore
	 * @param dataHashMap
	 * @param dataItemNames
	 * @throws BuildEngineException
	 */
	public VSDCHelper25( DataStore dataStore, HashMap<String, byte[]> dataHashMap, String[] dataItemNames ) throws BuildEngineException
	{
		// Uses the caller's map and item names as the data definition in place of the default set
		// built by the other constructor.
		initialiseHelper(dataStore,dataHashMap, dataItemNames);
	}
	
	/**
	 * @param dataStore
	 * @throws BuildEngineException
	 */
	public VSDCHelper25(DataStore dataStore) throws BuildEngineException
	{
		// Default data definition: both the map and the item name list come from a new
		// VSDCDataElements.
		VSDCDataElements vsdcData = new VSDCDataElements();
		initialiseHelper(dataStore,vsdcData.getHashMap(), vsdcData.getDataItemNameList());
	}
	
	/* (non-Javadoc)
	 * @see com.evvalio.pmaextension.application.emv.EMVBuilderHelper#getDataGroup(com.evvalio.pma.application.ImageDataElements)
	 */
	public synchronized DataGroup getDataGroup( ImageDataElements dataElement ) throws BuildEngineException
	{
		logger.trace("getDataGroup()");
		StringBuffer msg = new StringBuffer( this.getClass().getName() );
		DataGroup dataGroup = new DataGroup(dataElement.getName());
		String elementName;
		String dataToFetch;
		DataStoreElement simpleElement; 
		TLVRecord tempRecord = new TLVRecord();
		
		try
		{
			// Fetch the list of the data items to include in the dataGroup
			elementName = dataElement.getName().concat(" Data List");
			// The list value is cast to String below, so a non-String value throws
			// ClassCastException, which this method does not catch.
			simpleElement = buildData.getElement(elementName);
			
			if ( simpleElement == null )
			{
				msg.append(" : Application Build Request terminated, data item [");
				msg.append(elementName);
				msg.append("] not found");
				throw new BuildEngineException(msg.toString());
			}
			
			dataToFetch = (String)simpleElement.getValue();
			if (logger.isDebugEnabled()) 
				logger.debug("dataGroupList: " + dataToFetch);

			if ( dataToFetch.startsWith("Record") )
			{
				// Record 13 uses only the first item named in its list, converting that item's
				// string value straight to bytes and ignoring any later items; an empty list makes
				// nextToken throw NoSuchElementException.
				if ( dataToFetch.equals("Record 13") )
				{
					dataToFetch = dataToFetch.concat(" Data List");
					String value = buildData.getStringValue(dataToFetch);
					StringTokenizer st = new StringTokenizer(value,",");
					value = buildData.getStringValue(st.nextToken());
					byte[] clearData = ByteArrayUtilities.byteify_nospaces(value);
					tempRecord.setRecord(clearData);
					dataGroup.setDataGroup(tempRecord.getRecord());
				}
				else
				{	
					// Any other record builds its bytes from the whole item list through
					// getDataFromList before TLV wrapping.
					dataToFetch = dataToFetch + " Data List";
					byte[] clearData = getDataFromList( buildData.getStringValue(dataToFetch), false );
					tempRecord.setRecord(clearData);
					dataGroup.setDataGroup(tempRecord.getRecord());
				}
			}
			else
			{
				// So, this is not a record...          
				String dgi = elementName.substring(11,15);
				// The DGI is the four characters at index 11 to 14 of the element name, so a name
				// shorter than 15 characters throws StringIndexOutOfBoundsException. The order
				// matters: 8000, 8001 and 8010 must be tested before the general "8" prefix, or
				// they would go to the RSA builder.
				if ( dgi.compareTo("8000") == 0 )
				{
					if (logger.isDebugEnabled()) logger.debug(dgi + " createDESDataGroup");
					dataGroup = createDESDataGroup( (String) simpleElement.getValue(), dataGroup, false );
				}
				
				else if ( dgi.compareTo("8001") == 0 )
				{
					if (logger.isDebugEnabled()) logger.debug(dgi + " createDESDataGroup(PSN==0)");
					// 8001 differs from 8000 only in passing psnZero as true to key derivation.
					dataGroup = createDESDataGroup( (String) simpleElement.getValue(), dataGroup, true );
				}
				else if ( dgi.compareTo("8010") == 0 )
				{
					if (logger.isDebugEnabled()) logger.debug(dgi + " createEMVPINDataGroup");
					dataGroup = createEMVPINDataGroup(dataGroup);
				}
				else if ( dgi.startsWith("8") )
				{
					if (logger.isDebugEnabled()) logger.debug(dgi + " createRSADataGroup");
					dataGroup = createRSADataGroup( (String) simpleElement.getValue(), dataGroup );
				}
				else if ( dgi.compareTo("1101") == 0 )
				{
					if (logger.isDebugEnabled()) logger.debug(dgi + " createPINDataGroup");
					dataGroup = createPINDataGroup(dataGroup);
				}
				else if ( dgi.compareTo("9102") == 0 )
				{
					if (logger.isDebugEnabled()) logger.debug(dgi + " createSelectResponseDataGroup");
					dataGroup = createSelectResponseDataGroup( (String) simpleElement.getValue(), dataGroup );
				}
				else if ( dgi.compareToIgnoreCase("A006") == 0 )
				{
					// A006 is the only DGI matched ignoring case, and it is built exactly like
					// 8000.
					if (logger.isDebugEnabled()) logger.debug(dgi + " createDESDataGroup");
					dataGroup = createDESDataGroup( (String) simpleElement.getValue(), dataGroup, false );
				}
				else
				{
					// Just a list of items.....
					if (logger.isDebugEnabled()) logger.debug(dgi + " Just a list of items...");
	 				// Any DGI not matched above is just the bytes of its item list.
	 				dataGroup.setDataGroup( getDataFromList((String)simpleElement.getValue(),false) );
					}
			}
			
			return dataGroup;
			
		}
		catch (DataStoreException e)
		{
			// Only DataStoreException is wrapped here; runtime exceptions from the steps above
			// pass through unchanged.
			msg.append(" : Exception Detected Creating ").append(dataElement.getName()); //$NON-NLS-1$
			msg.append(" : ").append(e.toString());//$NON-NLS-1$
			throw new BuildEngineException(msg.toString());
		}
	}

	/**
	 * Derives one ICC DES key per list item from the issuer key of the same suffix and returns a
	 * zero buffer as long as all derived keys together, plus one descriptor per key locating it in
	 * that buffer.
	 */
	protected DataGroup createDESDataGroup( String dataList, DataGroup dataGroup, boolean psnZero ) throws BuildEngineException
	{
		int i = 0;
		int offset = 3;
		String dataToFetch;
		SimpleTransDataStoreElement derivedKeyElementKCV;
		StringBuffer msg = new StringBuffer(this.getClass().getName());
		try
		{
			// Only items between the first and the last comma are read. For ",A,B," the commas sit
			// at 0, 3 and 5, so A and B are read and the loop stops when the next comma is the
			// last one. A list with fewer than two commas reads nothing and yields an empty data
			// group.
			while ( dataList.indexOf(",",i) != dataList.lastIndexOf(",") )
			{
				i = dataList.indexOf(",",i) + 1;
				dataToFetch = dataList.substring( i, dataList.indexOf(",",i) );
    			if ( dataToFetch.startsWith("emv.ICC DES") )
				{
	            	// substring(12) drops the 12-character "emv.ICC DES " prefix, so "emv.ICC DES
	            	// X" derives from the key stored as "Issuer X".
	            	SCIKey issuerKey = buildData.getKeyValue("Issuer ".concat(dataToFetch.substring(12)));
					SCIKey keyToEncrypt = deriveKey(issuerKey, psnZero);
					// The KCV is stored under "emv.ICC KCV " plus the same suffix so later
					// elements can read it from the data store.
					derivedKeyElementKCV = new SimpleTransDataStoreElement("emv.ICC KCV ".concat(dataToFetch.substring(12)),calculateKCV(keyToEncrypt), "");
					dataStore.addElement(derivedKeyElementKCV);
	        	    // Offsets start at 3 and grow by each key's byte length: two 128-bit keys get
	        	    // offsets 3 and 19, leaving offset at 35.
	        	    EncryptedObjectDescriptor eod = new EncryptedObjectDescriptor(2,offset,(keyToEncrypt.getKeySize() / 8));
	        	    offset = offset + (keyToEncrypt.getKeySize() / 8);
	        	    eod.setEncryptedObject(keyToEncrypt);
	        	    dataGroup.setEncryptedData(eod);
				}
				else
	            {
					msg.append(" : Application Build Request terminated, Wrong Key type required");
	                throw new BuildEngineException(msg.toString());
	            }
			}
			// The clear buffer holds offset-3 zero bytes, 32 in the two-key example, so each
			// descriptor's offset is 3 more than its key's position in the buffer.
			dataGroup.setDataGroup(new byte[offset-3]);
	        return dataGroup;
		}
		catch (DataStoreException e)
		{
			throw new BuildEngineException(msg.append(" : ").append(e.toString()).toString());
		}
	}

	/**
	 * Places one RSA key part in the data group, choosing the descriptor's first argument and the
	 * part length from the DGI's last four characters.
	 */
	protected DataGroup createRSADataGroup( String dataToFetch, DataGroup dataGroup ) throws BuildEngineException
	{
		try
        {
			int keySize;
    	    SCIKey keyToEncrypt = buildData.getKeyValue(dataToFetch);
    	    keySize = keyToEncrypt.getKeySize();
    	    keySize  = keySize / 8;
    	    // 8101 and 8102 take the full key length in bytes, for example 128 for a 1024-bit key.
    	    if ( dataGroup.getDGI().endsWith("8101") | dataGroup.getDGI().endsWith("8102") )
    	    {
        	    EncryptedObjectDescriptor eod = new EncryptedObjectDescriptor(4,3,keySize);
    	    	dataGroup.setDataGroup(getVSDCClearData(keySize));
        	    eod.setEncryptedObject(keyToEncrypt);
        	    dataGroup.setEncryptedData(eod);
    	    }
        	else if (  dataGroup.getDGI().endsWith("8103") )
    	    {
        	    EncryptedObjectDescriptor eod = new EncryptedObjectDescriptor(3,3,keySize);
    	    	dataGroup.setDataGroup(getVSDCClearData(keySize));
        	    eod.setEncryptedObject(keyToEncrypt);
        	    dataGroup.setEncryptedData(eod);
    	    }
        	else
        	{
        	    EncryptedObjectDescriptor eod;
    	    	// The 8201 to 8205 and 8301 to 8305 parts are half the key length, 64 bytes for a
    	    	// 1024-bit key, with the type fixed per suffix; any other suffix stops the build.
    	    	keySize = keySize / 2;
    	    	if ( dataGroup.getDGI().endsWith("8201") | dataGroup.getDGI().endsWith("8301") )
    	    		eod = new EncryptedObjectDescriptor(9,3,keySize);
    	    	else if ( dataGroup.getDGI().endsWith("8202") | dataGroup.getDGI().endsWith("8302") )
    	    		eod = new EncryptedObjectDescriptor(6,3,keySize);
    	    	else if ( dataGroup.getDGI().endsWith("8203") | dataGroup.getDGI().endsWith("8303") )
    	    		eod = new EncryptedObjectDescriptor(5,3,keySize);
    	    	else if ( dataGroup.getDGI().endsWith("8204") | dataGroup.getDGI().endsWith("8304") )
    	    		eod = new EncryptedObjectDescriptor(8,3,keySize);
    	    	else if ( dataGroup.getDGI().endsWith("8205") | dataGroup.getDGI().endsWith("8305") )
    	    		eod = new EncryptedObjectDescriptor(7,3,keySize);
    	    	else throw new BuildEngineException(this.getClass().getName() + " : Application Build Request terminated, DGI not recognised");
    	    	dataGroup.setDataGroup(getVSDCClearData(keySize));
        	    eod.setEncryptedObject(keyToEncrypt);
        	    dataGroup.setEncryptedData(eod);
        	}
        	return dataGroup;
        }
		catch (DataStoreException e)
		{
			throw new BuildEngineException(this.getClass().getName() + " : " + e.toString());
		}
	}

	/**
	 * Builds the zeroed clear data for a key component, padded with 0x80 to a multiple of 8 bytes
	 * @param keySize
	 * @return the padded clear data
	 */
	private byte[] getVSDCClearData(int keySize)
	{
		// The pad is always 1 to 8 bytes, so index keySize is in range: 128 gives 136 bytes with
		// 0x80 at 128, and 125 gives 128 bytes with 0x80 at 125.
		int temp = 8 - (keySize % 8);
		byte[] retBytes = new byte[keySize + temp];
		retBytes[keySize] = (byte)0x80;
		return retBytes;
	}
	
	/**
	 * Builds the 1101 PIN group: an encrypted-data descriptor carrying the encrypted PIN and its
	 * transport key, and a 16-byte clear block.
	 */
	protected DataGroup createPINDataGroup( DataGroup dataGroup ) throws BuildEngineException
	{
		byte[] encryptedData,clearData;
		
        try
        {
        	SecureString encDataString = (SecureString) buildData.getValue("emv.PIN");
        	String encDataStr = encDataString.getEncryptedValue();
        	// An encrypted value over 16 characters is taken to mean the decrypt failed, and the
        	// build stops.
        	if (encDataStr.length() > 16)
        	{
        		throw new BuildEngineException("PIN/Key failed to decrypt");
        	}
        	encryptedData = ByteArrayUtilities.byteify_nospaces(encDataStr);
            SCIKey encryptedKey = encDataString.getTransportKey();
            
            clearData = encDataString.getClearData();
		    
	    	    
       	    EncryptedDataDescriptor edd = new EncryptedDataDescriptor(encryptedData,3,clearData,0,8);
    	    edd.setDesKey(encryptedKey);
    	    
     	    // Layout: bytes 0 to 7 are zero, byte 8 is the try limit, byte 9 the try count, byte
     	    // 10 is 0x80 and the rest stay zero.
     	    byte[] pinBytes = new byte[16];
    	    // Only the first byte of each value is copied; an empty array makes arraycopy throw
    	    // IndexOutOfBoundsException.
    	    System.arraycopy(buildData.getByteArrayValue("emv.PIN Try Limit"),0,pinBytes,8,1);
    	    System.arraycopy(buildData.getByteArrayValue("emv.PIN Try Count"),0,pinBytes,9,1);
    	    pinBytes[10]= (byte) 0x80;

       	    dataGroup.setDataGroup(pinBytes);
        	dataGroup.setEncryptedData(edd);

        	return dataGroup;
        }
        catch (ClassCastException e)
        {
        	throw new BuildEngineException("Problem Creating PIN Data Group - emv.PIN should be a SecureString:"+e);
        }
        catch (DataStoreException e)
        {
        	throw new BuildEngineException("Problem Creating PIN Data Group: "+e);
        }

	}

	/**
	 * Same descriptor as the 1101 PIN group, but the clear data is just 8 zero bytes with no try
	 * bytes.
	 */
	protected DataGroup createEMVPINDataGroup( DataGroup dataGroup ) throws BuildEngineException
	{
		byte[] encryptedData,clearData;
		
        try
        {
        	SecureString encDataString = (SecureString) buildData.getValue("emv.PIN");
        	String encDataStr = encDataString.getEncryptedValue();
        	if (encDataStr.length() > 16)
        	{
        		throw new BuildEngineException("PIN/Key failed to decrypt");
        	}
        	encryptedData = ByteArrayUtilities.byteify_nospaces(encDataStr);
            SCIKey encryptedKey = encDataString.getTransportKey();
            
            clearData = encDataString.getClearData();
		    
	    	    
       	    EncryptedDataDescriptor edd = new EncryptedDataDescriptor(encryptedData,3,clearData,0,8);
    	    edd.setDesKey(encryptedKey);
    	    
    	    byte[] pinBytes = new byte[8];

    	    dataGroup.setDataGroup(pinBytes);
        	dataGroup.setEncryptedData(edd);

        	return dataGroup;
        }
        catch (ClassCastException e)
        {
        	throw new BuildEngineException("Problem Creating PIN Data Group - emv.PIN should be a SecureString:"+e);
        }
        catch (DataStoreException e)
        {
        	throw new BuildEngineException("Problem Creating PIN Data Group: "+e);
        }

	}

	/**
	 * Builds the 9102 select response, wrapping items in a 0x6F FCI template and a 0xA5
	 * proprietary template, each with a one-byte length.
	 */
	protected DataGroup createSelectResponseDataGroup( String dataList, DataGroup dataGroup ) throws BuildEngineException
	{
		int i = 1;
		String dataToFetch;

		byte[] tempBytes = new byte[0];
		byte[] value2,fciPropTemplate = new byte[2],fciTemplate = new byte[2];
		fciTemplate[0] = (byte) 0x6F;
		fciPropTemplate[0] = (byte) 0xA5;

		// Starting at index 1 skips the list's first character; a list with no comma after it
		// throws StringIndexOutOfBoundsException.
		dataToFetch =  dataList.substring(i, dataList.indexOf(",",i));
		if ( dataToFetch.startsWith("tag.emv.FCI Template") )
		{
			while ( dataList.indexOf(",",i) != dataList.lastIndexOf(",") )
			{
				i = dataList.indexOf(",",i) + 1;
				dataToFetch = dataList.substring( i, dataList.indexOf(",",i) );
				// The proprietary template takes the rest of the list from this item on through
				// getDataFromList, so the loop ends here and later items are not read one by one.
				if ( dataToFetch.startsWith("tag.emv.FCI Proprietary Template") )
	            {
					value2 = getDataFromList(dataList.substring(i),false);
					fciPropTemplate[1] = (byte)value2.length;
					fciPropTemplate = ByteArrayUtilities.addByteArrays(fciPropTemplate,value2);
					tempBytes = ByteArrayUtilities.addByteArrays(tempBytes,fciPropTemplate);
	                break;
	            }
				else
				{
			        byte[] value;
			        try
			        {
			        	value = buildData.getByteArrayValue(dataToFetch);
			        }
			        catch (DataStoreException dse)
			        {
			            throw new BuildEngineException("Building FCI terminated, value not found: ["+dataToFetch+"]");
			        }
			        tempBytes = ByteArrayUtilities.addByteArrays(tempBytes,value);
				}
			}
			// The length goes into one byte through a cast, so only its low eight bits are kept.
			// For a 9-byte item and 20 proprietary bytes, A5 14 plus 20 bytes is 22, the content
			// is 31 bytes and the result is 6F 1F plus those 31.
			fciTemplate[1] = (byte) tempBytes.length;
			dataGroup.setDataGroup(ByteArrayUtilities.addByteArrays(fciTemplate, tempBytes));
		}
		else if ( dataToFetch.startsWith("tag.emv.FCI Proprietary Template") )
		{
			// Without an outer FCI template, the whole list after its first character is wrapped
			// only in A5 and a one-byte length.
			value2 = (getDataFromList(dataList.substring(1),false));
			if (logger.isDebugEnabled()) logger.debug("Value2: " + ByteArrayUtilities.stringify_nospaces(value2));
			fciPropTemplate[1] = (byte)value2.length;
			dataGroup.setDataGroup( ByteArrayUtilities.addByteArrays(fciPropTemplate,value2) );
		}
		else dataGroup.setDataGroup( getDataFromList(dataList,false) );

        return dataGroup;

	}
}
