/*
 * Variant of the VOP 2.1 packager whose load and delete builders take both static keys straight
 * from the data store instead of deriving them from the CIN and master keys. The parent's
 * setPlatformSpecificData is private, so the builders here call this class's own version. The
 * inherited constructor, startDeliveryPackage and saveUploadPSData behave as in the parent. The
 * load operation also carries an InstallLoadEndDataField parameter. The delete builder rewraps any
 * exception under a single createDeleteOperation message.
 */
package com.evvalio.pmaextension.platform.javaos.VOP_2_1;

import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.delivery.BuildImageHolder;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.OperationHolder;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import org.eclipse.persistence.sessions.UnitOfWork;

public class Packager_palmera_protect extends Packager {

	private static final String TRACE_PATTERN = "JAVACARD_PALMERA_PROTECT_PACKAGER";

	private static final byte[] iv = {0,0,0,0,0,0,0,0};

    /**
     * Adds a delete command to the package
     * @param uow the uow to register the objects with
     * @param deliveryPackage the DP that we're creating
     * @param aid the AID to delete from the card
     * @param appletIdentifier the applet identifier
     * @param dataStore the soft card dataStore hierachy
     */
	public synchronized void addDeleteAppletCommand(
			UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage,
			String aid,
			String appletIdentifier,
			DataStore dataStore) throws PackagerException
	{
		// The outer catch takes any Exception, so the PackagerException for a null AID and those
		// from setPlatformSpecificData are rewrapped with the class name and
		// createDeleteOperation; a failure after the first operation is added still leaves that
		// operation in the package.
		try
		{
			int cmdSeqNum = 0;
			DataStoreHelper dsHelper = new DataStoreHelper(dataStore);

			OperationHolder del_op1
				= new OperationHolder(1);

			// Ids follow the parent's scheme: identifier "APPLET1" gives "APPLET1#0" for the
			// applet and "APPLET1#1" for its load file.
			del_op1.operationId = appletIdentifier + "#" + cmdSeqNum++;
			if (aid != null)
				del_op1.aid = aid;
			else
				throw new PackagerException("JAVACARD_PALMERA_PROTECT_PACKAGER : No AID found for applet to add to delivery package");

			// Calls this class's setPlatformSpecificData, which reads the stored keys rather than
			// deriving them.
			setPlatformSpecificData(uow, del_op1, dataStore);

			del_op1.addPlatformDataElement(
					new SimpleTransDataStoreElement(
							"DeleteParam",
							new Integer(0),
							"Integer"));

			// Added before the load file AID is read, so a lookup failure below does not remove
			// this operation.
			deliveryPackage.addOperation(del_op1);

            /* 
             * Also delete the load file containing the applet.
             */             
            String aidLoadFile = null;
                        
            try                
            {                
                // The PackagerException thrown on failure is itself caught by the outer catch, so
                // its message ends up nested inside the createDeleteOperation message.
                aidLoadFile = (String)dsHelper.getValue("AidLoadFile");                                              
            }catch(DataStoreException ex)
            {
                throw new PackagerException("JAVACARD_PALMERA_PROTECT_PACKAGER : Failed to get parameter from heirachical data store : " + ex.getMessage());
            }
            
            
            OperationHolder del_op2
                = new OperationHolder(1);

            del_op2.operationId = appletIdentifier + "#" + cmdSeqNum++;
            del_op2.aid = aidLoadFile;

            setPlatformSpecificData(uow, del_op2, dataStore);

            del_op2.addPlatformDataElement(
                    new SimpleTransDataStoreElement(
                            "DeleteParam",
                            new Integer(0),
                            "Integer"));

            deliveryPackage.addOperation(del_op2);
			
		}
		catch (Exception ex)
		{
			throw new PackagerException(this.getClass().getName()
					+ "::createDeleteOperation :" + ex.getMessage());
		}
	}

	/**
	 * Builds one type 0 install operation like the parent's, but reads the AID directly from the
	 * AID key and adds a fifth install parameter, InstallLoadEndDataField.
	 */
	public synchronized void addLoadAppletCommand(
			UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage,
			CardApplet applet,
			String appletIdentifier,
			DataStore dataStore)
		throws PackagerException
	{
		byte[] persoData = null;

		Integer INSTALL_OPTION_PARAMETER = new Integer(0xE);

		OperationHolder add = new OperationHolder(0);

		DataStoreHelper dsHelper = null;
		String aidStr = null;
		String aidWithinLoadFile = null;
        String aidLoadFile = null;
        String installEndDataField = null;
        String installLoadEndDataField = null;
		
		try
		{
			dsHelper = new DataStoreHelper(dataStore);
			// A null AID throws PackagerException, which the DataStoreException catch below does
			// not intercept, so it leaves with its own message.
			aidStr = dsHelper.getStringValue("AID");
			if(aidStr == null)
			    throw new PackagerException("JAVACARD_PALMERA_PROTECT_PACKAGER : No AidLoadFile found for applet to add to delivery package");
			add.aid = aidStr;
		}
		catch (DataStoreException ex)
		{
			throw new PackagerException("JAVACARD_PALMERA_PROTECT_PACKAGER : Failed to retrieve AID from heirachical data store : " + ex.getMessage());
		}

		// The image and security data are attached after the AID check and before the install
		// values are read; getImage is inherited from JavaPackager.
		byte[] image = getImage(applet);
		add.operationId = appletIdentifier;
		BuildImageHolder bil = new BuildImageHolder();
		bil.name = "ALU";
		bil.imageleaf = image;
		add.addBuildImage(bil);
		// A key lookup failure here stops the build before any install value is read.
		setPlatformSpecificData(uow, add, dataStore);
				
		try
		{
			// Get aidLoadFile, aidWithinLoadFile and InstallEndDataField from dsHelper.
            aidLoadFile = (String)dsHelper.getValue("AidLoadFile");
            aidWithinLoadFile = (String)dsHelper.getValue("AidWithinLoadFile");
            installEndDataField =  (String)dsHelper.getValue("InstallEndDataField");
            installLoadEndDataField =  (String)dsHelper.getValue("InstallLoadEndDataField");

		}
		catch (DataStoreException ex)
		{
			throw new PackagerException("JAVACARD_PALMERA_PROTECT_PACKAGER : Failed to get parameter from heirachical data store : " + ex.getMessage());
		}

		// The install parameters are added after the security elements, without null checks; the
		// operation reaches the package only on the last line, so any earlier exception leaves the
		// package unchanged.
		add.addPlatformDataElement(
				new SimpleTransDataStoreElement(
						"InstallRefControlParam",
						INSTALL_OPTION_PARAMETER,
						"Integer"));
		
		add.addPlatformDataElement(
				new SimpleTransDataStoreElement(
						"AidLoadFile",
						aidLoadFile,
						"string"));
		

		add.addPlatformDataElement(
				new SimpleTransDataStoreElement(
						"AidWithinLoadFile",
						aidWithinLoadFile,
						"string"));
		
		add.addPlatformDataElement(
				new SimpleTransDataStoreElement(
						"InstallEndDataField",
						installEndDataField,
						"string"));
		
		add.addPlatformDataElement(
				new SimpleTransDataStoreElement(
						"InstallLoadEndDataField",
						installLoadEndDataField,
						"string"));		

		deliveryPackage.addOperation(add);
	}

	/**
	 * Attaches the same elements as the parent's version, with the same fixed key set version 0,
	 * index 0 and security level 1. It takes JavaCardStaticAuthKey and JavaCardStaticMacKey from
	 * the data store under the names they are written under, so no CIN or master key is read.
	 */
	private void setPlatformSpecificData(
			UnitOfWork uow,
		    OperationHolder operation,
		    DataStore dataStore)
	    throws PackagerException
	{
		String securityDomainAID	= null;

		try
		{
			DataStoreHelper dsHelper = new DataStoreHelper(dataStore);
			securityDomainAID	= (String)dsHelper.getValue("SecurityDomainAID");
		}
		catch (DataStoreException ex)
		{
			throw new PackagerException("JAVACARD_PALMERA_PROTECT_PACKAGER : Failed to get parameter from heirachical data store : " + ex.getMessage());
		}

		DataStoreHelper dsHelper = null;
		SCIKey staticKeyAuth = null;
		SCIKey staticKeyMac = null;
		try
		{
			// The located engine is not kept; a SCILocatorException here fails the operation with
			// a connection error before the keys are read.
			AffinaSCILocator.locate();
			dsHelper = new DataStoreHelper(dataStore);
			staticKeyAuth = dsHelper.getKeyValue("JavaCardStaticAuthKey");			
			staticKeyMac = dsHelper.getKeyValue("JavaCardStaticMacKey");			
		}
		catch (SCILocatorException ex)
		{
			throw new PackagerException("JAVACARD_PALMERA_PROTECT_PACKAGER Unable to connect to Crypto Engine : " + ex.getMessage());
		}
		catch (DataStoreException ex)
		{
			throw new PackagerException("JAVACARD_PALMERA_PROTECT_PACKAGER Failed to extract key " + ex.getMessage());
		}

		// Elements are added only after the security domain AID and both keys are read, so a
		// lookup failure leaves the operation untouched.
		operation.addPlatformDataElement(
				new SimpleTransDataStoreElement(
						"SecureOperation",
						new Boolean(true),
						"Boolean"));
		
		operation.addPlatformDataElement(
		        new SimpleTransDataStoreElement(
		                "SecurityDomainAID",
		                securityDomainAID,		                
		                "String"));		
			
		operation.addPlatformDataElement(
		        new SimpleTransDataStoreElement(
		                "JavaCardStaticAuthKey",
		                staticKeyAuth,		                
		                "Key"));
		
		operation.addPlatformDataElement(
		        new SimpleTransDataStoreElement(
		                "JavaCardStaticMacKey",
		                staticKeyMac,		                
		                "Key"));
		
		operation.addPlatformDataElement(
		        new SimpleTransDataStoreElement(
		                "VOPKeySetVersion",
		                new Integer(0),		                
		                "Integer"));
		
		operation.addPlatformDataElement(
		        new SimpleTransDataStoreElement(
		                "VOPKeySetIndex",
		                new Integer(0),		                
		                "Integer"));

		operation.addPlatformDataElement(
		        new SimpleTransDataStoreElement(
		                "SecurityLevel",
		                new Integer(1),		                
		                "Integer"));
		
		operation.addPlatformDataElement(
		        new SimpleTransDataStoreElement(
		                "VopNewStaticKeys",
		                new Boolean(true),		                
		                "Boolean"));

	}
}
