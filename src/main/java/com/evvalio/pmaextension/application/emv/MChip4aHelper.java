/*
 * Builds EMV data groups for image data elements from the inherited buildData store. getDataGroup
 * reads the element's tag list stored under "<name> Data List". It either follows an indirect
 * record list or picks a builder by the four-character DGI code in that key. createEMVPINDataGroup
 * serves code 8010 by attaching the encrypted "emv.PIN" SecureString to the group. Store lookup
 * failures surface as BuildEngineException.
 */
package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.EncryptedDataDescriptor;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.security.SecureString;

import org.apache.log4j.Logger;

public class MChip4aHelper 
					extends MChip4Helper
{
	private static final Logger logger = Logger.getLogger(MChip4aHelper.class);


    public MChip4aHelper(DataStore dataStore) throws BuildEngineException
	{
		super(dataStore);
	}


	/**
	 * Builds the DataGroup for the given image data element
	 * @param dataElement ImageDataElement object containing details of the data item
	 *@throws BuildEngineException if a DataStore item is not found or the data group cannot be created
	 *@return DataGroup containing the specified DataElement
	 */
	public synchronized DataGroup getDataGroup(ImageDataElements dataElement) 
		throws BuildEngineException
	{
		logger.trace("getDataGroup()");

		// Every error message starts with the runtime class name, so messages from a subclass name
		// that subclass.
		StringBuffer msg = new StringBuffer(getClass().getName());

	    DataGroup dataGroup = new DataGroup(dataElement.getName());
		TLVRecord record = new TLVRecord();

		try
		{
			// For an element named "X" the store key is "X Data List"; if no such element exists
			// the build is aborted, not given an empty group.
			String elementName = dataElement.getName().concat(" Data List");

			DataStoreElement simpleElement = buildData.getElement(elementName);
			if(simpleElement == null)
			{
				msg.append(" : Application Build Request terminated, data item [");
				msg.append(elementName);
				msg.append("] not found");

				throw new BuildEngineException(msg.toString());
			}

			String dataGroupList = (String) simpleElement.getValue();	//this is the list of tags
            logger.debug("dataGroupList: "+dataGroupList);
			// A value starting with "Record" names another list instead of holding tags: "Record
			// 1" reads its data from "Record 1 Data List", wrapped through TLVRecord.
			if (dataGroupList.startsWith("Record"))
			{
				elementName = dataGroupList + " Data List";
				byte[] clearData = getDataFromList(buildData.getStringValue(elementName), false);	//this is the list of data values
				record.setRecord(clearData);

				dataGroup.setDataGroup(record.getRecord());
			}
			else
			{
				// The DGI code is characters 11 to 14 of the composed key, so names shorter than
				// 15 characters fail here; "Data Group 8000" yields "8000".
				String dgi = elementName.substring(11, 15);
	
				if (dgi.compareTo("8000") == 0)
				{
					if (logger.isDebugEnabled())
						logger.debug(dgi + " createDESDataGroup");
					dataGroup = createDESDataGroup((String) simpleElement.getValue(), dataGroup);
				}
                else
				if (dgi.compareTo("9103") == 0)
				{
					if (logger.isDebugEnabled())
						logger.debug(dgi + " createDESDataGroup");
					dataGroup = createDESDataGroup((String) simpleElement.getValue(), dataGroup);
				}
				else if (dgi.compareTo("8010") == 0)
				{
					if (logger.isDebugEnabled())
						logger.debug(dgi + " createEMVPINDataGroup");
					dataGroup = createEMVPINDataGroup(dataGroup);
				}
				else if (dgi.startsWith("8"))
				{
					// Any other code starting with 8 goes to the RSA builder; 8000 and 8010 are
					// tested first, so they never reach this branch.
					if (logger.isDebugEnabled())
						logger.debug(dgi + " createRSADataGroup");
					dataGroup = createRSADataGroup((String) simpleElement.getValue(), dataGroup);
				}
				else if (dgi.compareTo("1101") == 0)
				{
					if (logger.isDebugEnabled())
						logger.debug(dgi + " createPINDataGroup");
					dataGroup = createPINDataGroup(dataGroup);
				}
				else if (dgi.compareTo("9102") == 0 | dgi.compareToIgnoreCase("A001") == 0)
				{
					if (logger.isDebugEnabled())
						logger.debug(dgi + " createSelectResponseDataGroup");
					dataGroup = createSelectResponseDataGroup((String) simpleElement.getValue(), dataGroup);
				}
				else if (dgi.compareToIgnoreCase("A006") == 0)
				{
					if (logger.isDebugEnabled())
						logger.debug(dgi + " createDESDataGroup");
					dataGroup = createDESDataGroup((String) simpleElement.getValue(), dataGroup);
				}
				else
				{
					if (logger.isDebugEnabled())
						logger.debug(dgi + " Standard list");
					// Codes not listed above are filled directly from the data values of their tag
					// list.
					dataGroup.setDataGroup(getDataFromList((String) simpleElement.getValue(), false));
				}
			}

			return dataGroup;
		}
		catch (DataStoreException e)
		{
			// The rethrown message carries the element name and the original exception text.
			msg.append(" : Exception Detected Creating ").append(dataElement.getName());
			msg.append(" : ").append(e.toString());
			throw new BuildEngineException(msg.toString());
		}
	}
	
    /**
     * Builds the PIN DGI holding the encrypted PIN.
     */
	protected DataGroup createEMVPINDataGroup(DataGroup dataGroup) throws BuildEngineException
	{
	
	    try
	    {
	        // Get the SecureString
	        SecureString encDataString = (SecureString) buildData.getValue("emv.PIN");
	        String encDataStr = encDataString.getEncryptedValue();
		    // The encrypted value is checked as text: more than 16 characters is rejected before
		    // byteify_nospaces turns it into bytes.
		    if(encDataStr.length() > 16)
		    {
			    throw new BuildEngineException("PIN/Key failed to decrypt");
		    }
	        
		    byte[] encryptedData = ByteArrayUtilities.byteify_nospaces(encDataStr); 
	        SCIKey encryptedKey = encDataString.getTransportKey();
            byte[] clearData = encDataString.getClearData();
    	    
    	    // Describe the encrypted PIN and its padding
    	    EncryptedDataDescriptor edd = new EncryptedDataDescriptor(3, encryptedData, 3, clearData, 0, 8);
    	    edd.setDesKey(encryptedKey);
    	    
    	    // The group body is eight zero bytes, and the PIN goes with the descriptor attached
    	    // next.
    	    byte[] pinBytes = new byte[8];
    	    dataGroup.setDataGroup(pinBytes);
    	    dataGroup.setEncryptedData(edd);
    	    
    	    return dataGroup;
	    }
	    catch (java.lang.ClassCastException e)
	    {
	        // An emv.PIN value of any type other than SecureString fails the cast and is reported
	        // here.
	        throw new BuildEngineException("Problem Creating PIN Data Group - emv.PIN should be a SecureString:" + e);
	    }
	    catch (DataStoreException e)
	    {
	        throw new BuildEngineException("Problem Creating PIN Data Group: " + e);
	    }
    }
}
