package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pmaextension.application.MultOSBuildEngine;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * 
 *  Builds a MULTOS EMV Image with data groups.
 *
 */


public class MultosEMVBuilder extends MultOSBuildEngine
{
	/**
	 * Recreated on every build from that build's data.
	 */
	private EMVBuilderHelper ebh;

        public MultosEMVBuilder()
        {
               super("MultOSEMVBuilder");
        }
	
	/**
	 * Common method to create an EMV ApplicationImage 
	 * @param applet CardApplet to which the image belongs
	 * @param unpopulatedImage ApplicationImage object containing a populated DataStore
	 * @param data DataStore containing EMV Console data elements
	 *
	 *
	 */
	public void buildPopulatedImage(UnitOfWork uow, CardApplet applet, ApplicationImage unpopulatedImage, DataStore data) throws BuildEngineException
	{
		// Null input is rejected before any builder state is changed.
		if (unpopulatedImage == null)
			throw new BuildEngineException(getClass().getName() +
			" : Application Build Request terminated, received null ApplicationImage");
		if (data == null)
		{
			throw new BuildEngineException(getClass().getName() + 
			" : Build request terminated - DataStore is not available.");
		}

		//Set up the templates and output arrays
		codeBlock = unpopulatedImage.getCodeBlock();
		// Record data is copied into this block in place.
		dataBlock = unpopulatedImage.getDataBlock();

		//Create copy of DataStore
		SimpleTransDataStore inputDataStore = new SimpleTransDataStore();
		inputDataStore.addDataStore(data);
		setBuildData(inputDataStore); 

		// Created after setBuildData so that it reads the copied store.
		ebh = new EMVBuilderHelper(getBuildData());

		//Add the data elements into the image
		Vector dataElements = unpopulatedImage.getImageDataElements();
		Enumeration elements = dataElements.elements();
	
		// Reset on every build, so entries from an earlier image do not carry over.
		encryptedDataStore = new HashMap();
		checksumDataStore = new HashMap();	//checksum calculations
	
		// Elements are handled in image order, and checksums are computed only after every element
		// has been placed.
		while(elements.hasMoreElements())
		{
			ImageDataElements dataElement = (ImageDataElements) elements.nextElement();
			getAndPutData(dataElement);
		}

		if (!checksumDataStore.isEmpty())
			calculateChecksums(checksumDataStore);

		//Apply the card encryption if required
		if (ead1 != null)
		{
			encryptBlock(ead1);
			if (ead2 != null)
				encryptBlock(ead2);
		}

		setApplet(applet);
	}


	/**
	 * Method will call the appropriate setDataElement method to populate the DataElement using the source DataStore
	 * @param dataElement ImageDataElements object
	 *@throws BuildEngineException if data is not found or data type is not recognised
	 */
	private synchronized void getAndPutData(ImageDataElements dataElement) throws BuildEngineException
	{
		// Types and names are matched exactly, including letter case. Two names produce a
		// generated certificate or signature, other "tag.emv." names are looked up by full name,
		// and an unknown type throws.
		if (dataElement.getDataType().compareTo("Simple") == 0)
		{
			if (dataElement.getName().compareTo("tag.emv.DDACertificate") == 0)
			{
				byte[] certData = ebh.createDDACertificate();
				setSimpleDataElement(dataElement, certData);			
			}
			else if (dataElement.getName().compareTo("tag.emv.Signed Static Application Data") == 0)
			{
				byte[] sdaData = ebh.createSDASignature();
				setSimpleDataElement(dataElement, sdaData);
			}
			else if (dataElement.getName().startsWith("tag.emv."))
			{
				try
				{
					setSimpleDataElement(dataElement, ebh.getByteArrayValue(dataElement.getName()));
				}
				catch (DataStoreException e)
				{
					throw new BuildEngineException("Problem getting tagged object" + e);
				}
			}
			else
				setSimpleDataElement(dataElement);
		}
		else if (dataElement.getDataType().compareTo("Static") == 0)
		{
			setStaticDataElement(dataElement);	
		}		
		else if (dataElement.getDataType().compareTo("RSA_P") == 0 ||
			 dataElement.getDataType().compareTo("RSA_Q") == 0 ||
			 dataElement.getDataType().compareTo("RSA_DP") == 0 ||
			 dataElement.getDataType().compareTo("RSA_DQ") == 0 ||
			 dataElement.getDataType().compareTo("RSA_U") == 0 ||
			 dataElement.getDataType().compareTo("RSA_Mod") == 0 ||
			 dataElement.getDataType().compareTo("RSA_Exp") == 0)
		{
			setRSAKey(dataElement);						
		}
		else if (dataElement.getDataType().compareTo("Encrypted Data") == 0)
			setEncryptedData(dataElement);
		else if (dataElement.getDataType().compareTo("Record") == 0)
			setRecordData(dataElement);
		else if (dataElement.getDataType().compareTo("EMV_DES") == 0)
		{
			setDESKey(dataElement);
		}
		else if (dataElement.getDataType().compareTo("EAD") == 0)
			setEAD(dataElement);
		else if (dataElement.getDataType().compareTo("Rand") == 0)
			setRandomDataElement(dataElement);
		else if (dataElement.getDataType().compareTo("PIN_Block") == 0)
			setPINBlockDataElement(dataElement);
		else if (dataElement.getDataType().compareTo("ChecksumArea") == 0 ||
			 dataElement.getDataType().compareTo("Checksum") == 0)
		{
			setChecksumDataElement(dataElement);
		}
		else
			throw new BuildEngineException("Unrecognised Data Type: " + dataElement.getDataType());
	}

	
	/**
	*  This method will call ebh.getRecordData to get the Card Application record as a byte array 
	* @param dataElement ImageDataElement object containing details of the data item
	*@throws BuildEngineException if a DataStore item is not found or the item cannot be inserted into the image
	*/
	private synchronized void setRecordData(ImageDataElements dataElement) throws BuildEngineException
	{
		byte[] clearData = ebh.getRecordData(dataElement);
		// The record is copied into the data block at the element's location and must fit there,
		// or ArrayIndexOutOfBoundsException is thrown.
		System.arraycopy(clearData, 0, dataBlock, dataElement.getLocation(), clearData.length);

	}

	
	/**
	* Method will call the EMVBuilderHelper method to generate the required DES Key and stores it in the encrypted data store
	* @param dataElement ImageDataElement object containing details of the DES Key
	*@throws BuildEngineException if the Key cannot be derived
	*/
	private synchronized void setDESKey(ImageDataElements dataElement) throws BuildEngineException
	{
		SimpleTransDataStoreElement keyElement = ebh.getDerivedDESKey(dataElement);
		// The key is not written into the image here. It is kept by name, and a later key with the
		// same name replaces it.
		encryptedDataStore.put(keyElement.getName(), keyElement.getValue());

	}
	



}
