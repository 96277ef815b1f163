package com.evvalio.pmaextension.application.generic;

import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pmaextension.application.MultOSBuildEngine;
import com.evvalio.standardinfrastructure.datastorage.DataStore;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Generic build engine.
 * <p/>
 * Only Image Data Elements of certain types are pertinent to this engine.
 * 
 */
public class Builder extends MultOSBuildEngine {

	/**
	 * Create a new Builder
	 */
	public Builder() {
		// "Generic" is the engine name passed to the base engine.
		super("Generic");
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

		// Check something has been supplied
		if (unpopulatedImage == null)
			throw new BuildEngineException(
					getClass().getName()
							+ " : Application Build Request terminated, received null ApplicationImage");

		// Check something has been supplied
		if (data == null)
			throw new BuildEngineException(
					getClass().getName()
							+ " : Build request terminated - DataStore is not available.");

		// Get Code and Data Blocks
		codeBlock = unpopulatedImage.getCodeBlock();
		dataBlock = unpopulatedImage.getDataBlock();

		// Get the PerSo data
		setBuildData(data);

		// Populate the ImageDataElements
		Vector dataElements = unpopulatedImage.getImageDataElements();
		Enumeration dataElementEnum = dataElements.elements();

		// This is used as a container for the retrieved elements
		encryptedDataStore = new HashMap();

		// Each build starts with the new encryptedDataStore map created above. Elements are
		// handled in the order the image lists them.
		while (dataElementEnum.hasMoreElements()) {
			ImageDataElements dataElement = (ImageDataElements) dataElementEnum
					.nextElement();

			getAndPutData(dataElement);
		}

		// set applet
		setApplet(applet);
	}
	
	/**
	 * Data types are matched exactly and are case-sensitive. An unrecognised type stops the whole
	 * build, so every element of the image must be one of the types below.
	 */
	private synchronized void getAndPutData(final ImageDataElements dataElement)
	throws BuildEngineException {

		// The following DataType are pertinent to this build engine:
		
		// Simple elements are values whose format is unchanged
        if (dataElement.getDataType().compareTo("Simple") == 0) {
            setSimpleDataElement(dataElement);
        }
        
        // Static elements
        else if (dataElement.getDataType().compareTo("Static") == 0) {
            setStaticDataElement(dataElement);
        }
        
        // RSA Keys
        else if (dataElement.getDataType().compareTo("RSA_P") == 0
                || dataElement.getDataType().compareTo("RSA_Q") == 0
                || dataElement.getDataType().compareTo("RSA_DP") == 0
                || dataElement.getDataType().compareTo("RSA_DQ") == 0
                || dataElement.getDataType().compareTo("RSA_U") == 0
                || dataElement.getDataType().compareTo("RSA_Mod") == 0
                || dataElement.getDataType().compareTo("RSA_Exp") == 0) {
            // All seven RSA component types share one handler.
            setRSAKey(dataElement);
        }
        
        // X509 certificates
        else if (dataElement.getDataType().compareTo("X509") == 0) {
            setX509certificate(dataElement);
        }
        
        // Encrypted data
        else if (dataElement.getDataType().compareTo("Encrypted Data") == 0) {
            setEncryptedData(dataElement);
        }
        
        // EAD or Encrypted Application Data
        else if (dataElement.getDataType().compareTo("EAD") == 0) {
            setEAD(dataElement);
        } 
        
        else {
            throw new BuildEngineException("Unrecognised Data Type: "
                    + dataElement.getDataType());
        }
        return;
	}
}
