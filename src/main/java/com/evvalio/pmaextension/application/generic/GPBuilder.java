/*
 * Turns an application image's data elements into numbered Store Data perso commands and a PDI
 * value that is attached to the card applet. buildPopulatedImage resets the shared build state,
 * then routes each element by its data type: "DataGroup" elements are fetched through the helper,
 * while "Certificate" elements are read from build data and split into chunks of at most 250
 * bytes, each becoming its own data group. Both paths end in setDataGroup, which orders the
 * commands with dgiOrder and records each DGI identifier. Only after every element is processed
 * does the helper build the PDI from the collected identifier lists.
 */
package com.evvalio.pmaextension.application.generic;

import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pmaextension.application.BasicBuildEngine;
import com.evvalio.pmaextension.application.emv.DataGroup;
import com.evvalio.pmaextension.application.emv.EMVBuilderHelper;
import com.evvalio.pmaextension.platform.javaos.PersoCommand;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class GPBuilder extends BasicBuildEngine
{	
	/**
	 * Four-character DGI identifiers of every stored data group, in command order; read by
	 * generatePDI.
	 */
	protected Vector<String> allDataGroups = new Vector<String>();
	
	/**
	 * Identifiers from allDataGroups whose data group reported encryption state 1.
	 */
	protected Vector<String> encryptedDataGroups = new Vector<String>();

	/**
	 * Next order number for a perso command; reset to 0 per build, so the first command gets order
	 * 0.
	 */
	private int dgiOrder;
	/**
	 * Maximum bytes per certificate chunk; the certificate is a hex string with two characters per
	 * byte, so a chunk spans 500 characters.
	 */
	private final static int MAXIMUM_DGI_VALUE_LEN = 250;
	
	private static final Logger logger = Logger.getLogger(GPBuilder.class);
    
	protected GPBuilder(String name)
	{
		super(name);
	}
	
	protected void buildPopulatedImage(
	    CardApplet cardApplet,
		ApplicationImage appImage,
		DataStore dataStore,
		EMVBuilderHelper helper
		)
		throws BuildEngineException
	{
	    logger.trace("Enter buildPopulatedImage()");
	    
	    if (appImage == null)
	    {
	        String msg = "Application Build Request terminated, received null ApplicationImage";
	        logger.error(msg);
	        throw new BuildEngineException(getClass().getName()+" :" + msg);
	    }
	    
	    if (dataStore == null)
	    {
	        String msg = "Build request terminated - DataStore is not available.";
	        logger.error(msg);
	        throw new BuildEngineException(getClass().getName()+" :" + msg);
	    }
	
	    // Per-build state is reset here; without clearing the lists, identifiers from an earlier
	    // build on the same instance would reach the PDI.
	    codeBlock = appImage.getCodeBlock();
	    dataBlock = appImage.getDataBlock();
	    persoData = new Vector<>();
	    allDataGroups.clear();
	    encryptedDataGroups.clear();
	
	    // Iterate through the application image elements.
	    Vector<ImageDataElements> dataElements = appImage.getImageDataElements();
	
	    dgiOrder = 0;
	    for (ImageDataElements dataElement : dataElements)
	    {
	        getAndPutData(dataElement,helper);
	    }// for
	
	    // Must run after the loop, since it reads both identifier lists filled by setDataGroup.
	    byte[] pdi = helper.generatePDI(allDataGroups,encryptedDataGroups);
	    
	    cardApplet.addApplicationSpecificData(new SimpleDataStoreElement("PDI",pdi));
	    
	    setApplet(cardApplet);
	    
	    logger.trace("Exit buildPopulatedImage()");
	}
	
	
	
	private synchronized void getAndPutData(
		ImageDataElements dataElement, 
		EMVBuilderHelper helper
		)
		throws BuildEngineException
	{
	    logger.trace("getAndPutData("+dataElement.getName()+")");
	    // Any type other than "DataGroup" or "Certificate" aborts the whole build with an
	    // exception.
	    if (dataElement.getDataType().compareTo("DataGroup") == 0)
	    {
	        setDataGroup(dataElement,helper);
	    }
	    else if (dataElement.getDataType().equals("Certificate")) 
	    {
	        setDataGroups(dataElement);
	    }		
	    else
	    {			// Assume anything else is invalid.
	        String msg = "Unrecognised Data Type: "+dataElement.getDataType();
	        logger.error(msg);
	        throw new BuildEngineException(msg);
	    }
		
		
	}
	
	private synchronized void setDataGroup(
	    ImageDataElements dataElement, 
	    EMVBuilderHelper helper)
	    throws BuildEngineException 
	{
	    logger.trace("Enter setDataGroup(..)");

	    DataGroup dataGroup = helper.getDataGroup(dataElement);
	    setDataGroup(dataElement,dataGroup);
	    logger.trace("Exit setDataGroup(..)");
	}

	private void setDataGroup(ImageDataElements dataElement, DataGroup dataGroup) 
        throws BuildEngineException
    {
        try
        {
            PersoCommand persoCommand = new PersoCommand(); 
            persoCommand.setOrder(dgiOrder);
            dgiOrder = dgiOrder + 1;
            logger.trace("dgiOrder=" + dgiOrder);
            logger.trace("location=" + dataElement.getLocation());
            // Add the data group to the list of all records
            String newDGI = dataGroup.getDGI();

            // Characters 11 to 14 of the DGI string form the identifier; a DGI string shorter than
            // 15 characters throws StringIndexOutOfBoundsException.
            allDataGroups.add(newDGI.substring(11,15));
            persoCommand.setPersoCommand("Store Data", dataGroup.getDataGroupBytes(), true);
            // Only the low 8 bits of the location go into P2.
            persoCommand.setP2Byte((byte) dataElement.getLocation());

            // Only data groups whose tags were encrypted go into the encrypted list
            if (dataGroup.getEncryptionState() == 1)
            {
                encryptedDataGroups.add(newDGI.substring(11,15));
            }
            persoData.addElement(new SimpleTransDataStoreElement(dataElement.getName(), persoCommand, ""));
        }
        catch (PackagerException e)
        {
            String msg = "Exception Detected Creating "+dataElement.getName()+" : " + e.toString();
            logger.error(msg);
            throw new BuildEngineException(getClass().getName()+" :" + msg);
        }
    }

	private synchronized void setDataGroups(ImageDataElements dataElement) 
        throws BuildEngineException
    {
    	    logger.debug("setDataGroups() - processing a big dataElement...");
        // The "<name> Data List" entry holds the name of a second build-data key, and that key
        // holds the certificate hex.
        String dgiListName = dataElement.getName().concat(" Data List");
        try
        {
            String dgiData = buildData.getStringValue(dgiListName);            
            String value;     
            // A leading "." is dropped from that key name before the lookup; in both branches
            // spaces are removed from the fetched value.
            if (dgiData.startsWith("."))
            {
            	value = buildData.getStringValue(dgiData.substring(1)).replaceAll(" ","");
            }
            else
            {
            	value = buildData.getStringValue(dgiData).replaceAll(" ","");
            }

            /*
             * The following calculation basically works out how many cert parts there are.
             * The division is by 500 because we're referencing bytes in one place and string characters in the other,
             * so we divide by twice the MAXIMUM_DGI_VALUE_LEN constant
             */
            for(int i=0; i<=value.length()/(MAXIMUM_DGI_VALUE_LEN*2); i++) {
            	
            	// The character at index 13 of the element name is replaced by the chunk index, so
            	// the name must be at least 14 characters long; chunk 10 and later insert two
            	// digits.
            	String dgiName = dataElement.getName().substring(0, 13) + i + dataElement.getName().substring(14);
            	
            	logger.debug("setDataGroups() - dgiName=" + dgiName);
            	
            	DataGroup dataGroup = new DataGroup(dgiName);

            	// Example: a 1200-character value (600 bytes) gives i = 0..2 and chunks [0,500),
            	// [500,1000), [1000,1200); a value of exactly 1000 characters gives an empty third
            	// chunk, which is skipped below.
            	int endIndex = 2*(i+1)*MAXIMUM_DGI_VALUE_LEN < value.length() ? 2*(i+1)*MAXIMUM_DGI_VALUE_LEN : value.length();
            	
            	String part = value.substring(2*i*MAXIMUM_DGI_VALUE_LEN, endIndex);
            	
            	if (part.length() > 0) { // Could be zero if the cert is an exact multiple of MAXIMUM_DGI_VALUE_LEN bytes
            		dataGroup.setDataGroup(ByteArrayUtilities.byteify(part));
            		
            		// Each chunk becomes a new "DataGroup" element at location plus i, so
            		// consecutive chunks get consecutive P2 values.
            		setDataGroup(new ImageDataElements(dgiName, "DataGroup", dataElement.getLocation()+i), dataGroup);
            	} else {
            		logger.trace("Zero length Data Group");
            	}
            }
        }
        catch(DataStoreException e)
        {
        	String msg = "DataElement "+dgiListName+": "+ e.getMessage();
        	logger.error(msg,e);
            throw new BuildEngineException(msg);
        }
    }
}
