package com.evvalio.pmaextension.platform.javaos.g_and_d;

import com.evvalio.pma.application.AppletTypes;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.pma.delivery.BuildImageHolder;
import com.evvalio.pma.delivery.CommandHolder;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.FragmentSetHolder;
import com.evvalio.pma.delivery.KeyHolder;
import com.evvalio.pma.delivery.OperationHolder;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pmaextension.platform.javaos.JavaPackager;
import com.evvalio.pmaextension.platform.javaos.PersoCommand;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.pmaextension.utility.EncryptedDataDescriptor;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Packager for the G and D JavaOS platform. Builds the load and perso
 * operations of a delivery package, including the encrypted fragments
 * of the perso commands.
 */
public class Packager extends JavaPackager {
    // Logger
    private static final Logger logger = Logger.getLogger(Packager.class);
    /**
     * Prefix for every PackagerException message this class builds, so the failing platform shows
     * in the text.
     */
    private static final String TRACE_PATTERN = "G and D PACKAGER";

    /**
     * Start delivery package - no action for this platform
     *
     * @param conn       The database connection
     * @param packageObj The delivery as an object
     * @param request    The request
     * @throws PackagerException
     */
    @Override
    public void startDeliveryPackage(UnitOfWork conn,
                                     DeliveryPackageHolder packageObj,
                                     DataStore request)
            throws PackagerException {

        logger.trace("startDeliveryPackage() - no action");
    }

    /**
     * Add delete applet commands - no action for this platform
     *
     * @param conn         The database connection
     * @param packageObj   The delivery as an object
     * @param aid          The applets aid
     * @param bureauHandle The applet identifier
     * @param request      the delivery request including all submitted data
     * @throws PackagerException
     */
    public synchronized void addDeleteAppletCommand(UnitOfWork conn,
                                                    DeliveryPackageHolder packageObj,
                                                    String aid,
                                                    String bureauHandle,
                                                    DataStore request)
            throws PackagerException {
        logger.trace("addDeleteAppletCommand() - no action");
    }

    /**
     * Send the commands that relate to the loading of the java applet
     *
     * @param conn         The database connection
     * @param packageObj   The delivery as an object
     * @param applet       The applet being added
     * @param bureauHandle The applet identifier, used as operation id
     * @param request      the delivery request including all submitted data
     * @throws PackagerException
     */
    public synchronized void addLoadAppletCommand(UnitOfWork conn,
                                                  DeliveryPackageHolder packageObj,
                                                  CardApplet applet,
                                                  String bureauHandle,
                                                  DataStore request)
            throws PackagerException {

        logger.trace("Enter addLoadAppletCommand()");
        // The operation is only added to the package after every step below succeeds; any
        // exception leaves the package unchanged.
        OperationHolder add_op = new OperationHolder(0);

        try {
            DataStoreHelper dsh = new DataStoreHelper(request);

            add_op.aid = applet.getAid();
            add_op.operationId = bureauHandle;

            // Type 2 gets an operation carrying only the aid, the bureau handle as operation id,
            // and the common data; no load elements, images or commands are added.
            if (applet.getAppletType() == 2) {
                //Instantiation needs no load data
                logger.trace("Load not supported/required in this version");
            } else if (applet.getAppletType() == 3) {

                // Both load-file values are read from the request, not from the applet, and are
                // stored as strings.
                String aidLoadFile = dsh.getStringValue("AidLoadFile");
                String aidWithinLoadFile = dsh.getStringValue("AidWithinLoadFile");
                add_op.addPlatformDataElement(new SimpleTransDataStoreElement("AidLoadFile", aidLoadFile, "string"));
                add_op.addPlatformDataElement(new SimpleTransDataStoreElement("AidWithinLoadFile", aidWithinLoadFile, "string"));
                // This control parameter is fixed at 12 for every type 3 applet; nothing in the
                // request changes it.
                add_op.addPlatformDataElement(new SimpleTransDataStoreElement("InstallRefControlParam", 12, "Integer"));
                //PDI handling

                if (applet.getApplicationSpecificData("PDI") != null) {
                    logger.trace("Load PDI");
                    // The applet's own PDI element is wrapped in a one-element store so the helper
                    // can read it as bytes. If the applet holds a PDI, the request's PDI is never
                    // looked at.
                    SimpleTransDataStore stds = new SimpleTransDataStore();
                    stds.addElement(applet.getApplicationSpecificData("PDI"));

                    DataStoreHelper dsHelper = new DataStoreHelper(stds);
                    byte[] pdi = dsHelper.getByteArrayValue("PDI");
                    // An empty PDI adds no build image rather than an empty one.
                    if (pdi.length != 0) {

                        BuildImageHolder pdiImage = new BuildImageHolder();
                        pdiImage.addImage(pdi);
                        pdiImage.setName("PDI");
                        add_op.addBuildImage(pdiImage);
                    }

                } else {

                    // Falls back to the request's PDI only when the applet has none; here too an
                    // empty array adds nothing.
                    if (dsh.containsValue("PDI")) {
                        byte[] pdi = dsh.getByteArrayValue("PDI");
                        if (pdi.length != 0) {

                            BuildImageHolder pdiImage = new BuildImageHolder();
                            pdiImage.addImage(dsh.getByteArrayValue("PDI"));
                            pdiImage.setName("PDI");
                            add_op.addBuildImage(pdiImage);
                        }
                    }
                }

                // Add perso instruction

                // Get all the card specific data elements out
                Iterator cardSpecificData = applet.getAllCardSpecificData();

                // array of commands
                ArrayList persoCommandsTemp = new ArrayList();

                // number of perso commands found
                int persoArraySize = 0;

                // Only card-specific elements whose value is a PersoCommand are counted; other
                // elements are skipped. "Encrypted PIN" is not accepted as an input type here and
                // aborts the whole load like any other unlisted type.
                while (cardSpecificData.hasNext()) {

                    // get a card specific element
                    SimpleTransDataStoreElement stdse = (SimpleTransDataStoreElement) cardSpecificData.next();

                    // if it stores objects
                    if (stdse.getValue() instanceof PersoCommand) {
                        // get it
                        PersoCommand perso = (PersoCommand) stdse.getValue();
                        // check for the right type
                        if (
                                (perso.getPersoCommandType().compareTo("Store Data") == 0) |
                                (perso.getPersoCommandType().compareTo("Put Data") == 0) |
                                (perso.getPersoCommandType().compareTo("Put Key") == 0) |
                                (perso.getPersoCommandType().compareTo("Append Record") == 0) |
                                (perso.getPersoCommandType().compareTo("Command") == 0)
                           ) {
                            // add it
                            persoCommandsTemp.add(perso);
                        } else {
                            throw new PackagerException("Command type not handled by standard packager.");
                        }

                        // Incremented only for accepted commands, so it always equals the size of
                        // persoCommandsTemp.
                        persoArraySize++;
                    }
                }

                // Each command's getOrder() must be an index from 0 to n-1 and the orders must be
                // distinct. Example: commands A, B, C with orders 2, 0, 1 come back as B, C, A.
                ArrayList persoCommands = orderCommands(persoCommandsTemp);

                // for each perso command stored
                for (int i = 0; i < persoArraySize; i++) {
                    // get it
                    PersoCommand perso = (PersoCommand) persoCommands.get(i);
                    // build image to hold data to perso
                    BuildImageHolder bil = new BuildImageHolder();
                    // set name
                    bil.setName("COMMAND_BODY");
                    // set the data
                    bil.addImage(perso.getPersoCommandData());
                    // is it encrypted data
                    if (perso.isEncrypted()) {
                        // do encryption
                        buildEncryptedFragments(bil, perso);
                    }
                    // build a command block
                    CommandHolder persoBlock = new CommandHolder();
                    // class byte
                    persoBlock.cla = perso.getPersoCommandClassByte();
                    // ins byte
                    persoBlock.instruction = perso.getPersoCommandInsByte();
                    // param 1
                    persoBlock.param1 = perso.getP1Byte();
                    // param 2
                    persoBlock.param2 = perso.getP2Byte();
                    // length expected = 0 means expect all
                    persoBlock.lengthExpected = 0;
                    // command image
                    persoBlock.image = bil;
                    // command type
                    if (perso.getPersoCommandType().compareTo("Append Record") == 0) {
                        // The type is read after buildEncryptedFragments has run, so a command
                        // whose encrypted data includes an EncryptedDataDescriptor has been
                        // renamed "Encrypted PIN" and maps to 17. Moving the encryption step below
                        // this chain would change the command id.
                        persoBlock.commandId = 16;
                    } else if (perso.getPersoCommandType().compareTo("Put Data") == 0) {
                        persoBlock.commandId = 7;
                    } else if (perso.getPersoCommandType().compareTo("Store Data") == 0) {
                        persoBlock.commandId = 15;
                    } else if (perso.getPersoCommandType().compareTo("Put Key") == 0) {
                        persoBlock.commandId = 8;
                    } else if (perso.getPersoCommandType().compareTo("Command") == 0) {
                        persoBlock.commandId = 0;
                    } else if (perso.getPersoCommandType().compareTo("Encrypted PIN") == 0) {
                        persoBlock.commandId = 17;
                    }


                    // record in operation
                    add_op.addCommandOperation(persoBlock);
                }
            } else {
                // Load for unknown applet type ?
                throw new PackagerException(
                        TRACE_PATTERN + " : Wrong applet type: " + AppletTypes.translate(applet.getAppletType()));
            }

            // plug in stuff that is the same for every applet type (if there is any)
            setCommonOperationData(conn, add_op, request);

        } catch (DataStoreException ex) {
            // Only the message text of the cause is kept; the original exception and its stack
            // trace are not chained.
            throw new PackagerException(TRACE_PATTERN + " : Failed to get parameter from data store : " + ex.getMessage());
        } catch (SecureCryptoException ex) {
            throw new PackagerException(TRACE_PATTERN + " : Crypto engine failure: " + ex.getMessage());
        } catch (SCILocatorException ex) {
            throw new PackagerException(TRACE_PATTERN + " : Crypto engine location failure: " + ex.getMessage());
        }
        // so, add it.
        packageObj.addOperation(add_op);
    }

    /**
     * Runs after the type-specific data for both supported applet types, so anything set here can
     * overwrite it.
     */
    private void setCommonOperationData(UnitOfWork conn, OperationHolder operation, DataStore request) throws DataStoreException, SecureCryptoException, SCILocatorException {

        // add stuff here that is the same for every applet type
    }

    /**
     * Save PS data from upload
     *
     * @param conn    The connection to the database
     * @param request The request
     * @param card    The details of the card being used
     * @throws PackagerException
     */
    @Override
    public void saveUploadPSData(UnitOfWork conn,
                                 DataStore request,
                                 DataStore card)
            throws PackagerException {
    }

    /**
     * Order the commands in a package by their order number
     *
     * @param ar The arrayList of commands
     * @return The ordered arrayList of commands
     */
    private ArrayList orderCommands(ArrayList ar) {

        // The clone gives a list of the same size, so set() below accepts any index from 0 to n-1.
        // Reads come from the untouched original, so earlier overwrites do not change which
        // command is read.
        ArrayList persoCommands = (ArrayList) ar.clone();

        for (int i = 0; i < persoCommands.size(); i++) {
            //for each object
            PersoCommand perso = (PersoCommand) ar.get(i);

            // An order outside 0 to n-1 throws IndexOutOfBoundsException from ArrayList.
            persoCommands.set(perso.getOrder(), perso);
        }
        return persoCommands;
    } // end "order commands"

    /**
     * Finish delivery package
     *
     * @param conn The database connection
     * @param packageObj The delivery as an object
     * @param request The request
     * @throws PackagerException
     */
    @Override
    public void finishDeliveryPackage(UnitOfWork conn,
                                      DeliveryPackageHolder packageObj,
                                      DataStore request)
            throws PackagerException {

        logger.trace("finishDeliveryPackage() - no action");
    }

    /**
     * Save PS data in the bureau
     *
     * @param conn        The connection to the database
     * @param bureauInput The bureau data
     * @param acqRequest  The card data
     * @throws PackagerException
     */
    @Override
    public void saveBureauPSData(UnitOfWork conn,
                                 DataStore bureauInput,
                                 DataStore acqRequest)
            throws PackagerException {
    }

    /**
     * Add commands to re-perso card - no action for this platform
     *
     * @param conn The database connection
     * @param packageObj The delivery as an object
     * @param applet The applet being added
     * @param bureauHandle The applet identifier
     * @param request the delivery request including all submitted data
     * @throws PackagerException
     */
    public void addRePersoLoadAppletCommand(UnitOfWork conn,
                                            DeliveryPackageHolder packageObj,
                                            CardApplet applet,
                                            String bureauHandle,
                                            DataStore request)
            throws PackagerException {
        logger.trace("addRePersoLoadAppletCommand() - no action");
    }

    /**
     * Add commands to delete applet in re-perso delivery - no action for this platform
     *
     * @param conn The database connection
     * @param packageObj The delivery as an object
     * @param applet The applet being added
     * @param aid The applets aid
     * @param bureauHandle The applet identifier
     * @param request the delivery request including all submitted data
     * @throws PackagerException
     */
    public void addRePersoDeleteAppletCommand(UnitOfWork conn,
                                              DeliveryPackageHolder packageObj,
                                              CardApplet applet,
                                              String aid,
                                              String bureauHandle,
                                              DataStore request)
            throws PackagerException {
        logger.trace("addRePersoDeleteAppletCommand() - no action");
    }

    /**
     * Builds the encrypted fragments
     *
     * @param bih  The reference to the build image holder
     * @param perso The command to be encrypted
     * @throws PackagerException
     */
    @Override
    protected void buildEncryptedFragments(BuildImageHolder bih, PersoCommand perso)
            throws PackagerException {
        logger.trace("buildEncryptedFragments()");

        // Each descriptor becomes its own fragment set with its own key holder; objects of any
        // other class are ignored.
        Iterator it = perso.getEncryptedData().iterator();

        while (it.hasNext()) {
            // get an object
            Object ob = it.next();
            // is it an EOD
            if (ob instanceof EncryptedObjectDescriptor) {
                // cast it
                EncryptedObjectDescriptor eod = (EncryptedObjectDescriptor) ob;
                // build initial keys holder
                KeyHolder ik = new KeyHolder();
                // add key
                ik.key = eod.getEncryptedObject();
                // add fragment set
                FragmentSetHolder fs = new FragmentSetHolder();
                // put in key holder
                fs.key = ik;
                // add key fragment
                fs.addKeyFragment(eod.getOffset(), eod.getSCEFragmentType());
                // add set
                bih.addFragmentSet(fs);
                // is it an EDD
            } else if (ob instanceof EncryptedDataDescriptor) {
                // cast it
                EncryptedDataDescriptor edd = (EncryptedDataDescriptor) ob;
                // build initial keys holder
                KeyHolder ik = new KeyHolder();
                // add key
                ik.key = edd.getDesKey();
                // add fragment set
                FragmentSetHolder fs = new FragmentSetHolder();
                // put in key holder
                fs.key = ik;
                // add data fragment
                fs.addDataFragment(edd.getOffset(), edd.getEncData(), null, edd.getItemStartAsInt(), edd.getItemLength());
                // add set
                bih.addFragmentSet(fs);

                // Set for every EncryptedDataDescriptor found. The caller's command-id mapping
                // depends on this type change, which is why encryption must come before it.
                perso.setPersoCommandType("Encrypted PIN");
            }

        }


    }


}
