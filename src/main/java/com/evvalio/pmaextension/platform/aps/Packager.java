/*
 * Implements the APS platform packager by turning a card applet into a single delivery-package
 * operation. Among the public methods only addLoadAppletCommand has a body. The operation gets the
 * business application name, AID and DLL name from the data store, and the applet's data block as
 * its main image. It then gets one command per recovery operation found in the applet's
 * card-specific data. Recovery operations are collected in iteration order and rearranged by their
 * order values in orderCommands. createRecoveryBlock then wraps each one in a command whose body
 * is the operation's image.
 */
package com.evvalio.pmaextension.platform.aps;

import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.delivery.BuildImageHolder;
import com.evvalio.pma.delivery.CommandHolder;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.OperationHolder;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

public class Packager implements com.evvalio.pma.platform.Packager {

	private static Logger logger = Logger.getLogger(Packager.class.getName());
	private static final String TRACE_PATTERN = "APS PACKAGER";

	public void startDeliveryPackage(
		UnitOfWork uow,
		DeliveryPackageHolder deliveryPackage,
		DataStore dataStore)
		throws PackagerException {

	}

	public void finishDeliveryPackage(
		UnitOfWork uow,
		DeliveryPackageHolder deliveryPackage,
		DataStore dataStore)
		throws PackagerException {

	}

	public void addLoadAppletCommand(
		UnitOfWork uow,
		DeliveryPackageHolder deliveryPackage,
		CardApplet applet,
		String appletIdentifier,
		DataStore dataStore)
		throws PackagerException {
		logger.trace("Enter - addLoadAppletCommand(..)");
		OperationHolder apm_op = new OperationHolder(2);

		
        // A failed BusinessApplication lookup becomes a PackagerException carrying the data store
        // message.
        try {
            DataStoreHelper dsh = new DataStoreHelper(dataStore);
            apm_op.addPlatformDataElement(new SimpleTransDataStoreElement("BusinessApplication", dsh.getValue("BusinessApplication").toString(), "java.lang.String"));
        } catch (DataStoreException e) {
    		throw new PackagerException("APS packager" + e.getMessage());
        }
        BuildImageHolder bi = null;
		// getAID and getdllName each build their own helper and wrap a failed lookup in
		// PackagerException, so a missing key stops the call before anything reaches the delivery
		// package.
		apm_op.aid = getAID(dataStore);
		apm_op.operationId = appletIdentifier;
		apm_op.dllName = getdllName(dataStore);
		DataStoreElement jobOidElement = applet.getCardSpecificData("Application Job OID");
        // The job OID is only logged, and only when the element exists and debug logging is on.
        if(jobOidElement != null && logger.isDebugEnabled()) {
        	logger.debug("JOBOID: " + jobOidElement.getValue().toString());
		}
        
        byte[] image = applet.getDataBlock();
		// A missing data block does not stop packaging; the operation is still added, just without
		// a main image.
		if (image != null) {
			bi = new BuildImageHolder();
			bi.addImage(applet.getDataBlock());
			bi.setName("APS Image");
			apm_op.addBuildImage(bi);
		} else {
			logger.warn("Image not found - package empty!");
		}
		Iterator cardSpecificData = applet.getAllCardSpecificData();
		ArrayList recoveryOpTemp = new ArrayList() ;
		
		// Only elements whose value is an APMRecoveryOp are collected; other card-specific data is
		// skipped, though every element is cast to SimpleTransDataStoreElement.
		while (cardSpecificData.hasNext()) {
			SimpleTransDataStoreElement stdse = (SimpleTransDataStoreElement) cardSpecificData.next();

			if (stdse.getValue() instanceof APMRecoveryOp) {
				APMRecoveryOp recoveryOp = (APMRecoveryOp) stdse.getValue();
				// Matching is exact and case-sensitive, and any other type stops the whole call
				// with no operation added.
				if (recoveryOp.getOperationType().compareTo(APMRecoveryOp.remove) == 0
					| recoveryOp.getOperationType().compareTo(APMRecoveryOp.load) == 0
					| recoveryOp.getOperationType().compareTo(APMRecoveryOp.install) == 0){
					recoveryOpTemp.add(recoveryOp);
				} else {
					throw new PackagerException("Type not handled by APS packager.");
				}
			}
			
		}
		// Commands are appended in the sequence returned by orderCommands, so each operation's
		// order value decides its position among the command operations.
		ArrayList recoveryOps = orderCommands(recoveryOpTemp);
		for (int i = 0; i < recoveryOps.size() ; i++) {
				APMRecoveryOp recoveryOp = (APMRecoveryOp) recoveryOps.get(i);
				// Each command gets its own image holder named COMMAND_BODY, which holds that
				// recovery operation's image data.
				bi = new BuildImageHolder();
				bi.setName("COMMAND_BODY");
				bi.addImage(recoveryOp.getImageData());
				CommandHolder recoveryBlock = createRecoveryBlock(bi);
				apm_op.addCommandOperation(recoveryBlock);		
		
		}
		// The operation is added only after every command is built, so an exception above leaves
		// the delivery package unchanged.
		deliveryPackage.addOperation(apm_op);
		logger.trace("Exit - addLoadAppletCommand(..)");
	}


	/**
	 * Every header, length, id and type field is set to zero; the command carries meaning only
	 * through its attached image.
	 */
	private CommandHolder createRecoveryBlock(BuildImageHolder bi) {
		CommandHolder recoveryBlock = new CommandHolder();
		recoveryBlock.cla = 0;
		recoveryBlock.instruction = 0;
		recoveryBlock.param1 = 0 ;
		recoveryBlock.param2 = 0;
		recoveryBlock.lengthExpected = 0 ;
		recoveryBlock.commandId = 0 ;
		recoveryBlock.commandType = 0;
		recoveryBlock.dataLength = 0;
		recoveryBlock.image = bi;
		return recoveryBlock;
	}


	public void addDeleteAppletCommand(
		UnitOfWork uow,
		DeliveryPackageHolder deliveryPackage,
		String aid, String appletIdentifier,
		DataStore dataStore)
		throws PackagerException {

	}

	public void saveUploadPSData(
		UnitOfWork uow,
		DataStore request,
		DataStore cardData)
		throws PackagerException {
	}

	public void saveUpdatePSData(
		UnitOfWork uow,
		DataStore newDataStore,
		DataStore previousPsDataStore)
		throws PackagerException {
	}

	public void saveIssuerPSData(
		UnitOfWork uow,
		DataStore request,
		DataStore cardData)
		throws PackagerException {
	}

	public void saveBureauPSData(
		UnitOfWork uow,
		DataStore bureauData,
		DataStore cardData)
		throws PackagerException {
	}

    /**
     * Reads the AID as a string; a lookup failure is rethrown as PackagerException with the store
     * exception text.
     */
    private String getAID(DataStore dataStore) throws PackagerException {
        String aidStr;
        try {
            DataStoreHelper dsh = new DataStoreHelper(dataStore);
            aidStr = dsh.getStringValue("AID");
        } catch (DataStoreException e) {
            throw new PackagerException("Can't retrieve AID: " + e);
        }
        return aidStr;
    }

    private String getdllName(DataStore dataStore) throws PackagerException {
        String dllName;
        try {
            DataStoreHelper dsh = new DataStoreHelper(dataStore);
            dllName = dsh.getStringValue("dllName");
        } catch (DataStoreException e) {
            throw new PackagerException("Can't retrieve dllName: " + e);
        }
        return dllName;
    }

	public void addRePersoDeleteAppletCommand(
		UnitOfWork uow,
		DeliveryPackageHolder deliveryPackage,
		CardApplet applet,
		String aid, String appletIdentifier,
		DataStore dataStore)
		throws PackagerException {
	}


	public void addRePersoLoadAppletCommand(
		UnitOfWork uow,
		DeliveryPackageHolder deliveryPackage,
		CardApplet applet,
		String appletIdentifier,
		DataStore dataStore)
		throws PackagerException {
	}

	
	  // Places each recovery operation at the position given by its order
	  private ArrayList orderCommands(ArrayList ar) {
		  logger.trace("Enter orderCommands(..)");
		  
		  // The copy has the same size as the input, and each input operation is written into it
		  // at index getOrder(). For example, A(order 1) and B(order 0) give [B, A]. An order
		  // outside 0 to size-1 throws IndexOutOfBoundsException. With a shared order the later
		  // operation takes the slot, and any unclaimed slot keeps the input element at that
		  // index: A(0) and B(0) give [B, B].
		  ArrayList recoveryOps = (ArrayList) ar.clone();
		  
		  for (int i = 0; i < recoveryOps.size(); i++) {
			  APMRecoveryOp recoveryOp = (APMRecoveryOp) ar.get(i);
			  recoveryOps.set(recoveryOp.getOrder(), recoveryOp);
		  }
		  
		  logger.trace("Exit orderCommands(..)");
		  return recoveryOps ;
	  }
}
