/*
 * Builds one load operation per applet for a delivery package, shaped by the applet's type code.
 * Type 2 attaches the applet image and a few platform data elements. Type 3 attaches identifiers,
 * any encryption keys and PDI found on the applet, and one command body per Store Data perso
 * command in the order each command declares. Values come from the passed data store through
 * DataStoreHelper and from the applet's application-specific and card-specific data. The finished
 * operation is appended to the package only if every step succeeds; the delete, re-perso and
 * package start/finish hooks only log.
 */
package com.evvalio.pmaextension.platform.javaos;

import com.evvalio.pma.application.AppletTypes;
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

import net.aconite.common.cons.Constants;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

public class PackagerNg extends JavaPackager {

    private static final Logger logger = Logger.getLogger(PackagerNg.class);

    public void addLoadAppletCommand(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, CardApplet applet, String appletIdentifier, DataStore dataStore)
            throws PackagerException {
        logger.debug("in PackagerNg.addLoadAppletCommand()");
        logger.trace("addLoadAppletCommand.dataStore=" + dataStore);
        // Filled in step by step below and added to the package only at the end, so any exception
        // leaves the package without a partial operation.
        OperationHolder add_op = new OperationHolder(0);

        try {
            // Lookups through this helper can throw DataStoreException; it is caught at the bottom
            // and rethrown as PackagerException.
            DataStoreHelper dsh = new DataStoreHelper(dataStore);
            add_op.aid = applet.getAid();
            add_op.operationId = appletIdentifier;
            // Type 2 sends the applet image as a build image named ALU with install reference
            // control parameter 2, and takes no perso commands.
            if (applet.getAppletType() == 2) {
                byte[] image = getImage(applet);
                BuildImageHolder appletimageleaf = new BuildImageHolder();
                appletimageleaf.setName("ALU");
                appletimageleaf.addImage(image);

                add_op.addBuildImage(appletimageleaf);
                add_op.addPlatformDataElement(new SimpleTransDataStoreElement("InstallRefControlParam", new Integer(
                        2), "Integer"));
                // Unlike the type 3 branch, AidWithinLoadFile is not read here; only the load file
                // AID and business application are passed.
                add_op.addPlatformDataElement(new SimpleTransDataStoreElement("AidLoadFile", dsh
                        .getStringValue("AidLoadFile"), "string"));
                add_op.addPlatformDataElement(new SimpleTransDataStoreElement("BusinessApplication", dsh.getValue(
                        "BusinessApplication").toString(), "java.lang.String"));
            } else if (applet.getAppletType() == 3) {

                // Type 3 uses install reference control parameter 12 and marks the operation as
                // common perso with REPERSO set to PERSO.
                String aidLoadFile = dsh.getStringValue("AidLoadFile");
                String aidWithinLoadFile = dsh.getStringValue("AidWithinLoadFile");

                add_op.addPlatformDataElement(new SimpleTransDataStoreElement("AidLoadFile", aidLoadFile, "string"));
                add_op.addPlatformDataElement(new SimpleTransDataStoreElement("AidWithinLoadFile", aidWithinLoadFile,
                        "string"));
                add_op.addPlatformDataElement(new SimpleTransDataStoreElement("InstallRefControlParam", new Integer(
                        12), "Integer"));
                add_op.addPlatformDataElement(new SimpleTransDataStoreElement("IsCommonPerso",
                        new Boolean(true), "java.lang.Boolean"));

                add_op.addPlatformDataElement(new SimpleTransDataStoreElement("BusinessApplication", dsh.getValue(
                        "BusinessApplication").toString(), "java.lang.String"));

                add_op.addPlatformDataElement(new SimpleTransDataStoreElement("REPERSO", "PERSO", "String"));

                // Only key names with a value in the applet's application-specific data are
                // forwarded; absent names are skipped without a warning.
                for (String keyName : Constants.ENCRYPTION_KEY_NAMES) {
                    DataStoreElement encryptionKey = applet.getApplicationSpecificData(keyName);
                    if (encryptionKey != null) {
                        logger.debug("Provide to StdBatchBuilder: " + keyName);
                        add_op.addPlatformDataElement(new SimpleTransDataStoreElement(keyName, encryptionKey
                                .getValue(), "String"));
                    }
                }

                // The PDI image is attached only when present and non-empty; otherwise a warning
                // is logged and packaging carries on without it.
                if (applet.getApplicationSpecificData("PDI") != null) {
                    byte[] pdi = (byte[]) applet.getApplicationSpecificData("PDI").getValue();
                    if (pdi.length != 0) {
                        BuildImageHolder pdiImage = new BuildImageHolder();
                        pdiImage.addImage(pdi);
                        pdiImage.setName("PDI");
                        add_op.addBuildImage(pdiImage);
                    } else {
                        logger.warn("Empty PDI given!");
                    }
                } else {
                    logger.warn("applet.getApplicationSpecificData(PDI) == null");
                }

                Iterator<SimpleTransDataStoreElement> cardSpecificData = applet.getAllCardSpecificData();

                ArrayList<PersoCommand> persoCommandsTemp = new ArrayList<PersoCommand>();
                // Only card-specific values that are PersoCommand objects are collected; other
                // values are logged and ignored. A single command of any type other than Store
                // Data aborts the whole operation.
                while (cardSpecificData.hasNext()) {
                    SimpleTransDataStoreElement stdse = cardSpecificData.next();
                    if (stdse.getValue() instanceof PersoCommand) {
                        PersoCommand perso = (PersoCommand) stdse.getValue();
                        if (!perso.getPersoCommandType().equals(PersoCommand.storeData)) {
                            logger.error("perso=" + perso.toString() + ") has unsupported type="
                                    + perso.getPersoCommandType());
                            throw new PackagerException("Command type=" + perso.getPersoCommandType()
                                    + " not handled by PackagerNg");
                        }

                        persoCommandsTemp.add(perso);
                    } else {
                        logger.info("Will not be handeled " + stdse.getValue());
                    }
                }

                // Commands are put into their declared order before becoming command bodies, since
                // card-specific data may yield them in any order.
                ArrayList<PersoCommand> persoCommands = orderCommands(persoCommandsTemp);

                // Each command becomes a CommandHolder with id 0 whose image is the raw command
                // data named COMMAND_BODY; the class, instruction and P1/P2 bytes are not carried.
                for (PersoCommand perso : persoCommands) {
                    BuildImageHolder bil = new BuildImageHolder();
                    bil.setName("COMMAND_BODY");
                    bil.addImage(perso.getPersoCommandData());
                    // Checked after the image is built, but the throw still discards the whole
                    // operation because nothing has been added to the package yet.
                    if (perso.isEncrypted()) {
                        throw new PackagerException("Encrypted PersoCommands are not supported with PackagerNg.");
                    }

                    CommandHolder persoBlock = new CommandHolder();
                    persoBlock.image = bil;
                    persoBlock.commandId = 0;

                    add_op.addCommandOperation(persoBlock);
                }
            } else {
                throw new PackagerException("Wrong applet type: " + AppletTypes.translate(applet.getAppletType()));
            }
        } catch (DataStoreException ex) {
            // Only the message of the data store failure is carried into the PackagerException.
            throw new PackagerException("Failed to get parameter from data store : " + ex.getMessage());
        }

        // Reached only when no branch threw, so the package gains exactly one operation per
        // successful call.
        deliveryPackage.addOperation(add_op);
    }

    /**
     * The shallow clone gives a list of the same size, then each command is written to the index
     * equal to its order. Example: input [A(order 1), B(order 0)] clones to [A, B]; set(1, A)
     * gives [A, A]; set(0, B) gives [B, A]. Orders must be distinct and run from 0 to size minus
     * 1: an order at or above the size throws IndexOutOfBoundsException, and a repeated order
     * leaves one command twice while another is dropped.
     */
    private ArrayList<PersoCommand> orderCommands(ArrayList<PersoCommand> ar) {
        ArrayList<PersoCommand> persoCommands = (ArrayList<PersoCommand>) ar.clone();
        logger.debug("orderCommands: persoCommands.size()=" + persoCommands.size());

        for (PersoCommand perso : ar) {
            persoCommands.set(perso.getOrder(), perso);
        }
        return persoCommands;
    }

    public void addDeleteAppletCommand(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, String aid,
            String appletIdentifier, DataStore dataStore) throws PackagerException {
        logger.warn("addDeleteAppletCommand is not implemented in PackagerNg");

    }

    public void addRePersoDeleteAppletCommand(UnitOfWork uow, DeliveryPackageHolder deliveryPackage,
            CardApplet applet, String aid, String appletIdentifier, DataStore dataStore) throws PackagerException {
        logger.warn("addRePersoDeleteAppletCommand is not implemented in PackagerNg");

    }

    public void addRePersoLoadAppletCommand(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, CardApplet applet,
            String appletIdentifier, DataStore dataStore) throws PackagerException {
        logger.warn("addRePersoLoadAppletCommand is not implemented in PackagerNg");

    }

    /**
     * Adds nothing to the package; only logs that the hook was reached.
     */
    @Override
    public void startDeliveryPackage(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, DataStore dataStore)
            throws PackagerException {
        logger.info("in PackagerNg.startDeliveryPackage()");

    }

    @Override
    public void finishDeliveryPackage(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, DataStore dataStore)
            throws PackagerException {
        logger.info("in PackagerNg.finishDeliveryPackage()");

    }

}
