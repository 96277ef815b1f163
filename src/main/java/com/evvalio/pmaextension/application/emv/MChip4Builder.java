/*
 * Turns an application image into MChip 4 personalisation data. An MChip4Helper resolves each
 * image data element, which must be of type DataGroup, into a DataGroup. That group is wrapped in
 * an ordered STORE DATA PersoCommand and appended to persoData. Along the way each group's DGI
 * code is recorded, and encrypted commands are also recorded separately. The helper then turns
 * both lists into a PDI byte array, which is attached to the applet as "PDI". The DGI lists and
 * the order counter are instance state shared by the synchronized per-element methods, and they
 * are reset at the start of each build.
 */
package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pmaextension.application.BasicBuildEngine;
import com.evvalio.pmaextension.platform.javaos.PersoCommand;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

public class MChip4Builder extends BasicBuildEngine {
	private static final Logger logger = Logger.getLogger(MChip4Builder.class);
	/**
	 * DGI codes of every data group, in image order; handed to generatePDI.
	 */
	private Vector vAllDGI = new Vector();
	/**
	 * DGI codes of only those groups whose perso command ended up encrypted.
	 */
	private Vector vEncDGI = new Vector();
	/**
	 * Sequence number given to each perso command; it restarts at 0 on every build.
	 */
	private int dgiOrder;
	protected Vector encryptedDataStore;

	public MChip4Builder() {
		super("MChip 4 CPA Version");
	}

	public MChip4Builder(String aName) {
		super(aName);
	}

	/**
	 * Build the card's data. Each data group of the application image is
	 * turned into a STORE DATA perso command and the resulting PDI is
	 * attached to the applet.
	 * 
	 * @param aCardApplet - applet receiving the PDI
	 * @param aCardImage - application image of the app to be created on the card
	 * @param aDataStore - DataStore containing data objects 
	 * @throws BuildEngineException
	 */
	public void buildPopulatedImage(UnitOfWork uow, CardApplet aCardApplet,
			ApplicationImage aCardImage, DataStore aDataStore)
	throws BuildEngineException {

		logger.trace("in MChip4Builder.buildPopulatedImage()");
		if (logger.isDebugEnabled()) {
			logger.debug("unpopulatedImage=" + aCardImage);
			logger.debug("dataStore=" + aDataStore);
		}
		SimpleTransDataStore inputDataStore = new SimpleTransDataStore();
		inputDataStore.addDataStore(aDataStore);
		setBuildData(inputDataStore);

		// The helper is built from the inherited dataStore field rather than from the aDataStore
		// argument. It is initialised with the EMVDataElements map.
		MChip4Helper mh = new MChip4Helper(dataStore);

		// The overload wraps aDataStore again and resets all per-build state before use.
		buildPopulatedImage(uow, aCardApplet, aCardImage, aDataStore, mh);

	}

	protected void buildPopulatedImage(UnitOfWork uow, CardApplet aCardApplet,
			ApplicationImage unpopulatedImage, DataStore aDataStore, MChip4Helper mh) 
	throws BuildEngineException {
		logger.trace("Enter buildPopulatedImage(..)");
		// A null image or a null data store ends the build with a BuildEngineException before any
		// state is touched.
		if (unpopulatedImage == null) {
			throw new BuildEngineException( 
					this.getClass().getName() + " :" +
					"Application Build Request terminated, received null" +
			"ApplicationImage");
		}
		if (aDataStore == null) {
			throw new BuildEngineException( 
					this.getClass().getName() + " :" +
			" Build request terminated - DataStore is not available.");
		}

		codeBlock = unpopulatedImage.getCodeBlock();
		dataBlock = unpopulatedImage.getDataBlock();

		SimpleTransDataStore inputDataStore = new SimpleTransDataStore();
		inputDataStore.addDataStore(aDataStore);
		setBuildData(inputDataStore);
		// Clearing these collections matters when the builder is reused: without it, DGIs and
		// commands from an earlier build would leak into this PDI.
		encryptedDataStore = new Vector();
		persoData = new Vector();
		vAllDGI.clear();
		vEncDGI.clear();
		Vector dataElements = unpopulatedImage.getImageDataElements();

		Enumeration dataElementEnum = dataElements.elements();
		dgiOrder =0;
		// Elements are handled strictly in the image's order, and that order fixes both each
		// command's order number and its position in the DGI lists.
		while (dataElementEnum.hasMoreElements()) {

			ImageDataElements dataElement = (ImageDataElements)dataElementEnum.nextElement();
			getAndPutData(dataElement,mh);
		}
		// The PDI is generated only after every group has been processed, because it needs the
		// complete DGI lists.
		byte[] bPDI = mh.generatePDI(vAllDGI,vEncDGI);
		aCardApplet.addApplicationSpecificData(new SimpleDataStoreElement("PDI",bPDI));
		this.setApplet(aCardApplet);
		logger.trace("Exit buildPopulatedImage(..)");
	}

	/**
	 * Function: getAndPutData
	 * <P>
	 * Retrieves the DataStoreElement and passes handling on to the appropriate 
	 * data creation routine.
	 * </P>
	 */
	private synchronized void getAndPutData(
			ImageDataElements dataElement,
			MChip4Helper mh
	)
	throws BuildEngineException {

		if(logger.isTraceEnabled()){logger.trace("getAndPutData(" + dataElement.getName() + ")");}

		// The comparison is case-sensitive, so only the exact type "DataGroup" is accepted. Any
		// other type aborts the whole build and names that type in the error.
		if (dataElement.getDataType().compareTo("DataGroup") == 0) {
			setDataGroup(dataElement, mh);
		} else {
			throw new BuildEngineException(
					"Unrecognised Data Type: " +
					dataElement.getDataType());
		}

	}

	/**
	 * Function: setDataGroup
	 * <P>
	 * Builds a STORE DATA perso command for the data group and adds it
	 * to the perso data.
	 * </P>
	 */
	private synchronized void setDataGroup(
			ImageDataElements dataElement,
			MChip4Helper mh
	)
	throws BuildEngineException {
		logger.trace("Enter setDataGroup(..)");
		try {
			PersoCommand persoCommand = new PersoCommand();
			// The first group gets order 0, the second order 1, and so on.
			persoCommand.setOrder(dgiOrder);
			dgiOrder++;
			DataGroup dataGroup = mh.getDataGroup(dataElement);
			// Takes the four characters at index 11 up to 15 of the DGI string as the code. A DGI
			// string shorter than 15 characters throws StringIndexOutOfBoundsException here.
			vAllDGI.add(dataGroup.getDGI().substring(11,15));
			persoCommand.setPersoCommand("Store Data", dataGroup.getDataGroupBytes(), true);
			// The location is cast to a byte, so only its low eight bits survive; for example,
			// location 257 becomes 0x01.
			persoCommand.setP2Byte((byte)dataElement.getLocation());
			persoCommand.setEncryptedData(dataGroup.getEncryptedData());
			// isEncrypted is checked after setEncryptedData, so it reflects whether the group
			// carried encrypted data. Such commands get P1 0x60 and their DGI is also listed in
			// vEncDGI.
			if (persoCommand.isEncrypted()) {
				persoCommand.setP1Byte((byte)0x60);
				vEncDGI.add(dataGroup.getDGI().substring(11,15));
			}
			persoData.addElement(new SimpleTransDataStoreElement(dataElement.getName(), persoCommand, ""));

		} catch (PackagerException e) {
			// Only PackagerException is converted here, and the message includes the class and
			// element name. A BuildEngineException from the helper passes through unchanged.
			throw(new BuildEngineException(
					this.getClass().getName() + " :" +
					"Exception Detected Creating " + 
					dataElement.getName() + " : " +
					e.toString()));
		}
		logger.trace("Exit setDataGroup(..)");
	}



}
