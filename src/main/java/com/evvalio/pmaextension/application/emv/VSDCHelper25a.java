/*
 * Variant of the VSDC helper that uses the default data definition. It repeats the parent's DGI
 * dispatch without the A006 case and replaces the EMV PIN builder. Because createEMVPINDataGroup
 * is overridden, DGI 8010 yields a descriptor built with the six-argument EncryptedDataDescriptor
 * constructor; every other builder is inherited unchanged.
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

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Custom Helper for VSDC
 */
public class VSDCHelper25a extends VSDCHelper25
{
	/**
	 * The logger is keyed to VSDCBuilder25a, so this helper's trace and debug output appear under
	 * that class's name.
	 */
	private static final Logger logger = Logger.getLogger(VSDCBuilder25a.class);
	/**
	 * 
	 * Constructor 
	 * @param dataStore
	 * @throws BuildEngineException
	 */
	public VSDCHelper25a(DataStore dataStore) throws BuildEngineException
	{
		// Always uses the default VSDCDataElements definition; this class has no constructor for a
		// custom map.
		super(dataStore);
	}

/* (non-Javadoc)
	 * @see com.evvalio.pmaextension.application.emv.EMVBuilderHelper#getDataGroup(com.evvalio.pma.application.ImageDataElements)
	 */
	public synchronized DataGroup getDataGroup( ImageDataElements dataElement ) throws BuildEngineException
	{
		logger.trace("getDataGroup()");

		
		StringBuffer msg = new StringBuffer(this.getClass().getName());
		DataGroup dataGroup = new DataGroup(dataElement.getName());
		String elementName;
		String dataToFetch;
		DataStoreElement simpleElement; 
		TLVRecord tempRecord = new TLVRecord();
		
		try
		{
			// Fetch the list of the data items to include in the dataGroup
			elementName = dataElement.getName().concat(" Data List");
			// A missing list stops the build with a BuildEngineException that names the element.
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
				// Record 13 again takes only the first item of its list and converts that value
				// directly to bytes.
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
				// Uses the same four-character DGI slice and check order as the parent; 8010 must
				// stay ahead of the "8" prefix test.
				if ( dgi.compareTo("8000") == 0 )
				{
					if (logger.isDebugEnabled()) logger.debug(dgi + " createDESDataGroup");
					dataGroup = createDESDataGroup( (String) simpleElement.getValue(), dataGroup, false );
				}
				
				else if ( dgi.compareTo("8001") == 0 )
				{
					if (logger.isDebugEnabled()) logger.debug(dgi + " createDESDataGroup(PSN==0)");
					dataGroup = createDESDataGroup( (String) simpleElement.getValue(), dataGroup, true );
				}
				else if ( dgi.compareTo("8010") == 0 )
				{
					if (logger.isDebugEnabled()) logger.debug(dgi + " createEMVPINDataGroup");
					// Resolves to this class's createEMVPINDataGroup, not the parent's.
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
				else
				{
					// Just a list of items.....
					if (logger.isDebugEnabled()) logger.debug(dgi + " Just a list of items...");
	 				// With no A006 branch, an A006 element ends up here and is built as a plain
	 				// list rather than as DES keys.
	 				dataGroup.setDataGroup( getDataFromList((String)simpleElement.getValue(),false) );
					}
			}
			
			return dataGroup;
			
		}
		catch (DataStoreException e)
		{
			msg.append(" : Exception Detected Creating ").append(dataElement.getName()); //$NON-NLS-1$
			msg.append(" : ").append(e.toString());//$NON-NLS-1$
			throw new BuildEngineException(msg.toString());
		}
	}

	/**
	 * Creates the EMV PIN data group, passing an explicit descriptor type to the encrypted data descriptor
	 */
	protected DataGroup createEMVPINDataGroup( DataGroup dataGroup ) throws BuildEngineException
	{
		byte[] encryptedData,clearData;
		
        try
        {
        	SecureString encDataString = (SecureString) buildData.getValue("emv.PIN");
        	String encDataStr = encDataString.getEncryptedValue();
        	// An encrypted PIN string over 16 characters is treated as a failed decrypt and stops
        	// the build.
        	if (encDataStr.length() > 16)
        	{
        		throw new BuildEngineException("PIN/Key failed to decrypt");
        	}
        	encryptedData = ByteArrayUtilities.byteify_nospaces(encDataStr);
            SCIKey encryptedKey = encDataString.getTransportKey();
            
            clearData = encDataString.getClearData();
		    
	    	    
       	    // Unlike the parent, the descriptor gets an extra leading argument of 3; the other
       	    // arguments (encrypted bytes, 3, clear data, 0, 8) match the parent's call.
       	    EncryptedDataDescriptor edd = new EncryptedDataDescriptor(3,encryptedData,3,clearData,0,8);
    	    edd.setDesKey(encryptedKey);
    	    // The clear group is 8 zero bytes, without the try-limit and try-count bytes of the
    	    // 1101 PIN group.
    	    byte[] pinBytes = new byte[8];

    	    dataGroup.setDataGroup(pinBytes);
        	dataGroup.setEncryptedData(edd);

        	return dataGroup;
        }
        catch (ClassCastException e)
        {
        	// A non-SecureString emv.PIN surfaces as ClassCastException from the cast and is
        	// rethrown as a BuildEngineException.
        	throw new BuildEngineException("Problem Creating PIN Data Group - emv.PIN should be a SecureString:"+e);
        }
        catch (DataStoreException e)
        {
        	throw new BuildEngineException("Problem Creating PIN Data Group: "+e);
        }
	}

}
