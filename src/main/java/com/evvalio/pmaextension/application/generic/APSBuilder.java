/*
 * Builds a populated application image whose data block can be generated by a personalisation
 * service found through AppConfig. buildPopulatedImage checks its inputs, merges the DataStore
 * into buildData and records the job OID and operation type in persoData. It then routes each
 * image data element either to setAPSData, which fills the input byte arrays, or to setRecovery,
 * which queues APMRecoveryOp entries. setImage sends the current input arrays to the service and
 * puts a bracketed job OID in front of the first response array. Instance fields carry state
 * between these calls, so the element loop must run before setImage and before the recovery loops.
 */
package com.evvalio.pmaextension.application.generic;

import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.application.BasicBuildEngine;
import com.evvalio.pmaextension.platform.aps.APMRecoveryOp;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.standardinfrastructure.appconfig.AppConfig;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.utilities.AffinaPSLocator;

import java.util.Enumeration;
import java.util.Vector;

import net.aconite.service.icbc.PSService;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

// ----------------------------------------------------------------------------
/**
 * Build Engine for applications loaded via APS Adapter. Builds the DataBlock
 * images via an APS device if required.
 * 
 */
public class APSBuilder extends BasicBuildEngine  {

	// Logger
	private static Logger logger = Logger.getLogger(APSBuilder.class.getName());

	// APS Message Field Names
	private static final String APP_JOBOID = "Application Job OID";
	private static final String APM_JOBOID = "APM Job OID";
	private static final String INSTALL_JOBOID = "Install Job OID";
	private static final String LOAD_JOBOID = "Load Job OID";
	private static final String DELETE_JOBOID = "Delete Job OID";
	private static final String APS_DELETE = "APS Delete";
	/**
	 * Operation type of a recovery op that is emitted only for delete requests, where it is
	 * renamed "Delete".
	 */
	private static final String DELETE_RECOVER = "deleteRecover";
	private static final String APM_OperationType = "APM Operation Type";

	// Member Variables
	private byte[] inputData = new byte[] {};
	/**
	 * inputData, inputMag and inputUser are the three arguments to generateADPData; they change
	 * only when a matching element (or a recovery op) replaces them.
	 */
	private byte[] inputMag = new byte[] {};
	private byte[] inputUser = new byte[] {};
	/**
	 * Filled from a "deleteData" APSGroup element and swapped into inputData when the APS Delete
	 * flag is present.
	 */
	private byte[] deleteData = new byte[] {};
	/**
	 * Filled by setRecovery during the element loop and read after the data block has been set.
	 */
	private Vector<APMRecoveryOp> recoveryOps = new Vector<APMRecoveryOp>();

	/**
	 * Create a new APSBuilder
	 */
	public APSBuilder() {
		super("APS");
	}

	/**
	 * Entry point to this Build Engine. Uses existing image data to populate a
	 * new ApplicationImage for the Applet passed as a parameter. The specified
	 * DataStore is used as the source of application specific values
	 * 
	 * @param uow
	 *            UnitOfWork for accessing ApplicationImage
	 * @param applet
	 *            Object representing the cardApplet
	 * @param unpopulatedImage
	 *            Object representing the ApplicationImage
	 * @param data
	 *            DataStore containing user supplied data
	 * 
	 * @throws BuildEngineException
	 *             if the build request cannot be completed
	 */
	public void buildPopulatedImage(final UnitOfWork uow,
			final CardApplet applet, final ApplicationImage unpopulatedImage,
			final DataStore data) throws BuildEngineException {
		logger.trace("Enter buildPopulatedImage(..)");
		// Each OID stays an empty array when its key is absent, so setImage then adds no prefix.
		byte[] apmJobOID = new byte[] {}; // OID set in APM
		byte[] installJobOID = new byte[] {}; // OID set in APM
		byte[] loadJobOID = new byte[] {}; // OID set in APM
		byte[] deleteJobOID = new byte[] {}; // OID set in APM
		// Cleared by a "No APS " operation type prefix or by an APS Delete value other than
		// "true".
		boolean apsRequired = true;
		boolean deleteRequest = false;

		// Check something has been supplied
		if (unpopulatedImage == null) {
			String message = "Application Build Request terminated, received null ApplicationImage";
			logger.error(message);
			throw new BuildEngineException(getClass().getName() + " "
					+ message);
		}

		// Check something has been supplied
		if (data == null) {
			String message = "Build request terminated - DataStore is not available.";
			logger.error(message);
			throw new BuildEngineException(getClass().getName() + message);
		}

		// Get Code and Data Blocks
		codeBlock = unpopulatedImage.getCodeBlock();
		dataBlock = unpopulatedImage.getDataBlock();

		// Create persoData Vector
		persoData = new Vector<SimpleTransDataStoreElement>();
		// The builder instance can be reused, so ops queued by an earlier build are dropped here.
		recoveryOps.clear();

		// Get the PersoData
		SimpleTransDataStore inputDataStore = new SimpleTransDataStore();
		inputDataStore.addDataStore(data);
		setBuildData(inputDataStore);

		// Application Job OID
		try {
			// The application job OID is mandatory; a lookup failure aborts the build.
			persoData.addElement(new SimpleTransDataStoreElement(APP_JOBOID,
					buildData.getStringValue(APP_JOBOID), ""));
		} catch (DataStoreException de) {
			throw new BuildEngineException(
					getClass().getName()
							+ " : Build request terminated - JOB OID is not available.");
		}

		// APM Operation Type
		try {
			String apmOperationType = buildData
					.getStringValue(APM_OperationType);
			// For example "No APS Install" becomes "Install" (the prefix is 7 characters) and
			// disables the service call for the data block.
			if (apmOperationType.startsWith("No APS ")) {
				logger.debug("Non APS application!");
				apmOperationType = apmOperationType.substring(7);
				apsRequired = false;
			}
			persoData.addElement(new SimpleTransDataStoreElement(
					APM_OperationType, apmOperationType, ""));
		} catch (DataStoreException de) {
			throw new BuildEngineException(
					getClass().getName()
							+ " : Build request terminated - APM OperationType is not available.");
		}

		// Get Perso Data
		Vector dataElements = unpopulatedImage.getImageDataElements();
		Enumeration dataElementEnum = dataElements.elements();

		while (dataElementEnum.hasMoreElements()) {
			ImageDataElements dataElement = (ImageDataElements) dataElementEnum
					.nextElement();
			// An element with an unrecognised data type aborts the whole build.
			getAndPutData(dataElement);
		}

		// APM Job OIDs
		try {
			// Each present OID is wrapped in brackets before it is used as an image prefix.
			apmJobOID = getJobOIDbytes(APM_JOBOID);
			loadJobOID = getJobOIDbytes(LOAD_JOBOID);
			installJobOID = getJobOIDbytes(INSTALL_JOBOID);
			deleteJobOID = getJobOIDbytes(DELETE_JOBOID);
		} catch (DataStoreException de) {
			throw new BuildEngineException(getClass().getName()
					+ " : Build request terminated - APM JOB OID is invalid.");
		}

		// APS Delete Flag
		try {
			// The flag's presence marks a delete request and its value decides APS use, overriding
			// the prefix check: "TRUE" keeps APS, "false" turns it off.
			if (buildData.isValuePresent(APS_DELETE)) {
				logger.debug("Using APS Builder to delete");
				deleteRequest = true;
				// The delete input replaces inputData for both the service call and the raw
				// non-APS data block.
				inputData = deleteData;
				String useAPS = buildData.getStringValue(APS_DELETE);
				if (logger.isDebugEnabled()) {
					logger.debug("Using APS: " + useAPS);
				}
				apsRequired = (useAPS.compareToIgnoreCase("true") == 0);
			}
		} catch (DataStoreException de) {
			throw new BuildEngineException("Build request terminated"
					+ de.getMessage());
		}

		// Set DataBlock
		if (apsRequired) {
			// The data block is the bracketed APM OID followed by the service output, for example
			// "[42]" plus a 20-byte response gives 23 bytes.
			dataBlock = setImage(apmJobOID);
		} else {
			logger.debug("Not using APS");
			dataBlock = inputData;
		}

		// Normal build: every queued op except deleteRecover is emitted, under the key
		// "recoveryOp" plus its order, so order 3 gives "recoveryOp3".
		if (!deleteRequest) {
			// Get RecoveryOps
			Enumeration<APMRecoveryOp> recoveryOpEnum = recoveryOps.elements();
			while (recoveryOpEnum.hasMoreElements()) {
				APMRecoveryOp recOp = recoveryOpEnum.nextElement();
				if (recOp.getOperationType().compareTo(DELETE_RECOVER) != 0) {
					if (recOp.isUsingAps()) {
						logger
								.debug("Building recovery data with APS adapter");
						// setImage reads inputData, so the op's own data is placed there first;
						// inputMag and inputUser keep their values.
						inputData = recOp.getImageData();
						byte[] oid = new byte[] {};
						// An operation type other than Install, Load or Delete keeps the empty
						// OID, so its image has no prefix.
						if (recOp.getOperationType().compareTo("Install") == 0)
							oid = installJobOID;
						else if (recOp.getOperationType().compareTo("Load") == 0)
							oid = loadJobOID;
						else if (recOp.getOperationType().compareTo("Delete") == 0)
							oid = deleteJobOID;

						recOp.setImageData(setImage(oid));
					}
					persoData
							.addElement(new SimpleTransDataStoreElement(
									"recoveryOp" + recOp.getOrder(), recOp, ""));
				}// if (recOp.getOperationType().compareTo(DELETE_RECOVER) !=
				// 0)
			}// while (recoveryOpEnum.hasMoreElements())
		} else {
			logger.debug("Delete Request");
			Enumeration<APMRecoveryOp> recoveryOpEnum = recoveryOps.elements();
			while (recoveryOpEnum.hasMoreElements()) {
				APMRecoveryOp recOp = recoveryOpEnum.nextElement();
				// Delete build: only deleteRecover ops are emitted, each renumbered to order 0 and
				// relabelled "Delete", so all of them use the key "recoveryOp0".
				if (recOp.getOperationType().compareTo(DELETE_RECOVER) == 0) {
					if (recOp.isUsingAps()) {
						recOp.setImageData(setImage(deleteJobOID));
					}
					recOp.setOrder(0);
					recOp.setOperationType("Delete");
					persoData
							.addElement(new SimpleTransDataStoreElement(
									"recoveryOp" + recOp.getOrder(), recOp, ""));
				}// if(recOp.getOperationType().compareTo(DELETE_RECOVER) == 0)
			}// while (recoveryOpEnum.hasMoreElements())

		}// if(!deleteRequest)

		// set applet
		setApplet(applet);
		logger.trace("Exit buildPopulatedImage(..)");
	}

	/**
	 * Returns the bracketed OID bytes in the platform charset: "1234" becomes "[1234]", "[1234]"
	 * is kept as is, and an absent key gives an empty array.
	 */
	private byte[] getJobOIDbytes(String joboid) throws DataStoreException {
		String jobOIDStr = "";
		if (buildData.isValuePresent(joboid)) {
			jobOIDStr = buildData.getStringValue(joboid);
			if (logger.isDebugEnabled()) {
				logger.debug(joboid + ": " + jobOIDStr);
			}

			if (!jobOIDStr.startsWith("[")) {
				if (logger.isDebugEnabled()) {
					logger.debug("Adding [ ] to " + joboid);
				}

				jobOIDStr = ("[").concat(jobOIDStr).concat("]");
			}
		}

		return jobOIDStr.getBytes();
	}

	/**
	 * Sends inputData, inputMag and inputUser to the service and returns the image argument
	 * followed by the first response array; the argument acts only as a prefix.
	 */
	private byte[] setImage(byte[] image) throws BuildEngineException {

		logger.trace("Enter setImage()");
		byte[] imageData = null;
		if (logger.isDebugEnabled()) {
			logger.debug("InputSC:   ["
					+ ByteArrayUtilities.stringify(inputData) + "]");
			logger.debug("InputMag:  ["
					+ ByteArrayUtilities.stringify(inputMag) + "]");
			logger.debug("InputUser: ["
					+ ByteArrayUtilities.stringify(inputUser) + "]");
		}

		// Get APS Reference
		AffinaPSLocator psLocator = (AffinaPSLocator) AppConfig
				.getBean("psLocator");
		PSService aps = psLocator.getPsService();

		if (aps == null) {
			String msg = "Could not locate Affina Pesonalisation Server";
			logger.error(msg);
			throw new BuildEngineException(msg);
		}

		// Retrieve APS response
		try {
			logger.debug("generateADPData");
			// Any failure here, including a response with no arrays, is rethrown as a
			// BuildEngineException carrying the cause's message.
			byte[][] apsResponse = aps.generateADPData(inputData, inputMag,
					inputUser);
			imageData = ByteArrayUtilities.addByteArrays(image,
					apsResponse[0]);
		} catch (Exception e) {
			String msg = "Unable to get valid APS response: " + e.getMessage();
			logger.error(msg);
			throw new BuildEngineException(msg);
		}

		logger.trace("Exit setImage()");
		return imageData;
	}

	/**
	 * Dispatches on data type: "APSGroup" sets service input, "Recovery" and "Recovery No APS"
	 * queue recovery ops with and without service use, and any other type throws.
	 */
	private synchronized void getAndPutData(final ImageDataElements dataElement)
			throws BuildEngineException {

		if (logger.isTraceEnabled()) {
			logger.trace("getAndPutData( + " + dataElement.getName() + " + )");
		}

		// APS specific data
		if (dataElement.getDataType().compareTo("APSGroup") == 0) {
			setAPSData(dataElement);
		}
		// Recovery
		else if (dataElement.getDataType().compareTo("Recovery") == 0) {
			setRecovery(dataElement, true);
		} else if (dataElement.getDataType().compareTo("Recovery No APS") == 0) {
			setRecovery(dataElement, false);
		} else {
			throw new BuildEngineException("Unrecognised Data Type: "
					+ dataElement.getDataType());
		}
		return;
	}// getAndPutData(final ImageDataElements dataElement)

	private void setRecovery(final ImageDataElements dataElement, boolean isAPS)
			throws BuildEngineException {
		logger.trace("Enter setRecovery(..)");
		String dataElementName = dataElement.getName();
		if (logger.isDebugEnabled()) {
			logger.debug("Processing: ".concat(dataElementName));
		}
		APMRecoveryOp recovery;

		try {
			// The element's location becomes the op's order, which later forms the persoData key.
			int order = dataElement.getLocation();

			// list of data store values
			String apsElements = buildData.getStringValue(dataElement
					.getName().concat(" Data List"));

			// Get the data from the dataStore
			byte[] inputBytes = getDataFromList(apsElements,
					(SimpleTransDataStore) dataStore, dataElement
							.getExpectedLength());

			// Known element names map to the operation types Load, Install and Delete,
			// deleteRecover is kept as it is, and any other name is used unchanged as the type.
			if (dataElementName.compareTo("loadData") == 0) {
				recovery = new APMRecoveryOp("Load", inputBytes, order, isAPS);
			} else if (dataElementName.compareTo("installData") == 0) {
				recovery = new APMRecoveryOp("Install", inputBytes, order,
						isAPS);
			} else if (dataElementName.compareTo("deleteData") == 0) {
				recovery = new APMRecoveryOp("Delete", inputBytes, order, isAPS);
			} else if (dataElementName.compareTo(DELETE_RECOVER) == 0) {
				recovery = new APMRecoveryOp(DELETE_RECOVER, inputBytes, order,
						isAPS);
			} else {
				logger.debug("Unknown recovery type");
				recovery = new APMRecoveryOp(dataElementName, inputBytes,
						order, isAPS);
			}
		} catch (DataStoreException de) {
			String message = "Exception Detected Creating "
					+ dataElement.getName() + " : " + de.getMessage();
			logger.error(message);
			throw new BuildEngineException(message);
		}

		recoveryOps.add(recovery);

		logger.trace("Exit setRecovery(..)");

	}// private void setRecovery(final ImageDataElements dataElement, boolean
	// isAPS)

	private void setAPSData(final ImageDataElements dataElement)
			throws BuildEngineException {
		logger.trace("Enter setAPSData(..)");
		String dataElementName = dataElement.getName();
		if (logger.isDebugEnabled()) {
			logger.debug("Processing: ".concat(dataElementName));
		}

		try { // list of data store values
			// The "<name> Data List" value lists the store entries whose data getDataFromList
			// joins, checked against the element's expected length.
			String apsElements = buildData.getStringValue(dataElement
					.getName().concat(" Data List"));

			if (logger.isDebugEnabled()) {
				logger.debug("apsElements: " + apsElements);
				logger.debug("Expected Length: "
						+ dataElement.getExpectedLength());

			}

			// Get the data from the dataStore
			byte[] inputBytes = getDataFromList(apsElements,
					(SimpleTransDataStore) dataStore, dataElement
							.getExpectedLength());

			// Only these four names are accepted; any other name aborts the build.
			if (dataElementName.compareTo("inputData") == 0) {
				inputData = inputBytes;
			} else if (dataElementName.compareTo("deleteData") == 0) {
				deleteData = inputBytes;

			} else if (dataElementName.compareTo("inputMag") == 0) {
				inputMag = inputBytes;
			} else if (dataElementName.compareTo("inputUser") == 0) {
				// Non-empty user input is logged but still used.
				if (inputBytes.length > 0) {
					logger.info("InputUser not expected");
				}
				inputUser = inputBytes;
			} else {
				throw new BuildEngineException(
						"dataElementName not valid for APSDataGroup");
			}
		} catch (DataStoreException de) {
			String message = "Exception Detected Creating "
					+ dataElement.getName() + " : " + de.getMessage();
			logger.error(message);
			throw new BuildEngineException(message);
		}
		logger.trace("Exit setAPSData(..)");

	}// private void setAPSData(final ImageDataElements dataElement)

}// public class APSBuilder extends BasicBuildEngine
