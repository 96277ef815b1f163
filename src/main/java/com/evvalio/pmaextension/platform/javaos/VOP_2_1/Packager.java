/*
 * Builds Java Card VOP 2.1 delivery package operations on top of JavaPackager.
 * startDeliveryPackage and saveUploadPSData copy the card image number (CIN) between data stores,
 * and setPlatformSpecificData reads the CIN back from the operation's data store to derive static
 * authentication and MAC keys through the crypto engine. The load and delete builders each create
 * OperationHolder objects and set the AID or image. They then call setPlatformSpecificData for the
 * secure-channel settings and append install or delete parameters before adding the operation to
 * the package. Data store and crypto engine failures are rethrown as PackagerException carrying
 * the cause's message.
 */
package com.evvalio.pmaextension.platform.javaos.VOP_2_1;

import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.delivery.BuildImageHolder;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.OperationHolder;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pmaextension.platform.javaos.JavaPackager;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Packager for Java OS platform. This is VOP 2.1 specific.
 */

public class Packager extends JavaPackager {
	
	private static final String TRACE_PATTERN = "JAVACARD_2_1 PACKAGER";

	/**
	 * The name in the Delivery Package DataStore for the AuthentIC Card Image Number (CIN).
	 */
	private static final String CIN_NAME = "AuthentIC.CIN";

	private static final byte[] iv = {0,0,0,0,0,0,0,0};
	/**
	 * Set only by the constructor, and only when the debugMode system property equals "y" ignoring
	 * case.
	 */
	private boolean debugMode = false;
	/**
	 * Default delivery package path; the constructor replaces it with the dpFile system property,
	 * but only when debug mode is on.
	 */
	String deliveryPackageFile = "c:\\dp_2_1.dat";

	public Packager()
	{
		// An unset debugMode property leaves debug mode off and dpFile unread; "Y" also enables it
		// because the value is lowercased before comparing.
		String debugModeProp = System.getProperties().getProperty("debugMode");
		if (debugModeProp != null && debugModeProp.toLowerCase().equals("y"))
		{
			debugMode = true;
			String deliveryPackageFileProp = System.getProperties().getProperty("dpFile");
			if (deliveryPackageFileProp != null) deliveryPackageFile = deliveryPackageFileProp;
		}
	}

	/**
	 * Called when the framework creates a new delivery package for this platform
	 * @param uow the UOW to register the objects with
	 * @param deliveryPackage the delivery package
	 * @param dataStore the soft card hierachial data store
	 * @throws PackagerException if the card image number cannot be read from the data store
	 */
	public void startDeliveryPackage(
			UnitOfWork uow, DeliveryPackageHolder deliveryPackage, DataStore dataStore)
	    throws PackagerException
	{
		// The superclass setup runs first, so if it throws, the CIN is never copied.
		super.startDeliveryPackage(uow, deliveryPackage, dataStore);
		
		// Set the card image number as a dp element
		
		try
		{
			// Reads the CIN element through the helper and adds a new element under the same name
			// to dataStore; a DataStoreException from the read or add becomes a PackagerException
			// about initializing the delivery package.
			DataStoreHelper dsh = new DataStoreHelper(dataStore);
			dataStore.addElement(new SimpleDataStoreElement(CIN_NAME, dsh.getElement(CIN_NAME).getValue()));
		} catch (DataStoreException e)
		{
			throw new PackagerException("Error on initializing delivery package: " + e.getMessage());
		}
	}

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
		try
		{
			DataStoreHelper dsHelper = new DataStoreHelper(dataStore);

			// The counter gives the two operations distinct ids: for applet identifier "APPLET1"
			// they become "APPLET1#0" for the applet and "APPLET1#1" for its load file.
			int cmdSeqNum = 0;


			OperationHolder del_op1
				= new OperationHolder(1);
			del_op1.operationId = appletIdentifier + "#" + cmdSeqNum++;
			// A null AID fails before any operation reaches the package; this PackagerException is
			// not a DataStoreException, so it passes the outer catch unchanged.
			if (aid != null)
				del_op1.aid = aid;
			else
				throw new PackagerException("JAVACARD_2_1 PACKAGER : No AID found for applet to add to delivery package");

			// The security settings and derived keys go onto the operation before DeleteParam; the
			// key derivation runs again for the second operation.
			setPlatformSpecificData(uow, del_op1, dataStore);

			del_op1.addPlatformDataElement(
					new SimpleTransDataStoreElement(
							"DeleteParam",
							new Integer(0),
							"Integer"));

			// The applet delete is added before the load file AID is read, so a failure further
			// down leaves this first operation already in the package.
			deliveryPackage.addOperation(del_op1);

            /* 
             * Also delete the load file containing the applet.
             */             
            String aidLoadFile = null;
                        
            try
            {                
                // A failed lookup is rethrown here with its own message, and that
                // PackagerException also passes the outer catch unchanged.
                aidLoadFile = (String)dsHelper.getValue("AidLoadFile");                                              
            }catch(DataStoreException ex)
            {
                throw new PackagerException("JAVACARD_2_1 PACKAGER : Failed to get parameter from heirachical data store : " + ex.getMessage());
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
		catch (DataStoreException ex)
		{
			// Catches DataStoreExceptions not already handled by the inner steps; the message
			// names the class and createDeleteOperation.
			throw new PackagerException(this.getClass().getName()
					+ "::createDeleteOperation :" + ex.getMessage());
		}
	}
	
	public void addRePersoDeleteAppletCommand(UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, CardApplet applet,
			String aid, String appletIdentifier, DataStore dataStore)
			throws PackagerException {

	}

	/**
	 * Builds a single type 0 operation keyed by the applet identifier, carrying the applet image
	 * as a build image named "ALU", the security settings and four install parameters; the
	 * operation joins the package only on the last line, so any exception before it leaves the
	 * package unchanged.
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

		// Passed unchanged as the InstallRefControlParam value.
		Integer INSTALL_OPTION_PARAMETER = new Integer(0xE);
		
		OperationHolder add_op 
			= new OperationHolder(0);

		String aidStr = null;
		String aidWithinLoadFile = null;
        String aidLoadFile = null;
        String installEndDataField = null;
		
		try
		{
			DataStoreHelper dsHelper = new DataStoreHelper(dataStore);
			// getAID and getImage come from JavaPackager; the AID and image are set on the
			// operation before setPlatformSpecificData adds its elements.
			aidStr = getAID(dataStore);
			byte[] image = getImage(applet);
						
			add_op.aid = aidStr;				
			add_op.operationId = appletIdentifier;
			
			BuildImageHolder imageleaf = new BuildImageHolder();
			imageleaf.imageleaf = image;
			imageleaf.name = "ALU";
						
			add_op.addBuildImage( imageleaf );

			// Runs before the install values are read, so a key derivation failure is reported
			// before a missing AidLoadFile.
			setPlatformSpecificData(uow, add_op, dataStore);
			
			// Get aidLoadFile, aidWithinLoadFile and InstallEndDataField from dsHelper.
            
            aidLoadFile = (String)dsHelper.getValue("AidLoadFile");
            aidWithinLoadFile = (String)dsHelper.getValue("AidWithinLoadFile");
            installEndDataField =  (String)dsHelper.getValue("InstallEndDataField");

		}		
		catch (DataStoreException ex)
		{
			// A DataStoreException from creating the helper, reading the AID or reading any of the
			// three install values ends up here, and the partly built operation is dropped.
			throw new PackagerException("JAVACARD_2_1 PACKAGER : Failed to get parameter from heirachical data store : " + ex.getMessage());
		}        


			// The install parameters follow the security elements, and each value is passed as
			// read, with no null check.
			add_op.addPlatformDataElement(
					new SimpleTransDataStoreElement(
							"InstallRefControlParam",
							INSTALL_OPTION_PARAMETER,
							"Integer"));
		
			add_op.addPlatformDataElement(
					new SimpleTransDataStoreElement(
							"AidLoadFile",
							aidLoadFile,
							"string"));
		
			add_op.addPlatformDataElement(
					new SimpleTransDataStoreElement(
							"AidWithinLoadFile",
							aidWithinLoadFile,
							"string"));
		
			add_op.addPlatformDataElement(
					new SimpleTransDataStoreElement(
							"InstallEndDataField",
							installEndDataField,
							"string"));
		

		deliveryPackage.addOperation(add_op);
	}

	/**
	 * Attaches the secure-channel elements shared by the load and delete operations. It reads
	 * SecurityDomainAID and the CIN from the store, locates the crypto engine, then fills one
	 * derivation buffer and reuses it for both keys, changing only the key type bytes between the
	 * two derivations.
	 */
	private void setPlatformSpecificData(
			UnitOfWork uow,
		    OperationHolder operation,
		    DataStore dataStore)
	    throws PackagerException
	{
		String securityDomainAID	= null;
		byte[] cardImageNumber		= null;
		DataStoreHelper dsHelper	= null;

		try
		{
			dsHelper = new DataStoreHelper(dataStore);
			securityDomainAID	= dsHelper.getStringValue("SecurityDomainAID");
			cardImageNumber		= dsHelper.getByteArrayValue(CIN_NAME);
		}
		catch (DataStoreException ex)
		{
			throw new PackagerException("JAVACARD_2_1 PACKAGER : Failed to get parameter from heirachical data store : " + ex.getMessage());
		}

		AffinaSCI sce;
		try
		{
			sce = AffinaSCILocator.locate();
		}
		catch (SCILocatorException ex)
		{
			throw new PackagerException("JAVACARD_2_1 PACKAGER Unable to connect to Crypto Engine : " + ex.getMessage());
		}

		// Sixteen-byte derivation data: bytes 0-5 and 8-13 both hold the first six CIN bytes,
		// bytes 6 and 14 hold 0xF0 and 0x0F, and bytes 7 and 15 hold the key type, 1 for the
		// authentication key. A CIN shorter than six bytes makes arraycopy throw
		// IndexOutOfBoundsException, and a null one throws NullPointerException; neither is caught
		// here.
		byte[] derivationData = new byte[16];
		System.arraycopy(cardImageNumber, 0, derivationData, 0, 6);
		derivationData[6] = (byte)0xF0;
		derivationData[7] = (byte)1; // for encryption
		System.arraycopy(cardImageNumber, 0, derivationData, 8, 6);
		derivationData[14] = (byte)0x0F;
		derivationData[15] = (byte)1; // for encryption

		SCIKey staticKeyAuth;
		try
		{
			SCIKey newMasterKeyAuth = dsHelper.getKeyValue("VOPMKauthKey");
			// Derived in ECB mode from the VOPMKauthKey master key before bytes 7 and 15 are
			// changed, so this block must stay ahead of the MAC derivation.
			staticKeyAuth = sce.generateDerivedKey(derivationData, newMasterKeyAuth, CipherMode.ECB, null);
		}
		catch (DataStoreException ex)
		{
			throw new PackagerException("JAVACARD_2_1 PACKAGER Unable to create static key auth : " + ex.getMessage());
		}
		catch (SecureCryptoException ex)
		{
			throw new PackagerException("JAVACARD_2_1 PACKAGER Unable to create static key auth : " + ex.getMessage());
		}

		SCIKey staticKeyMac;
		try
		{
			// Only the key type bytes change, from 1 to 2, so the MAC key comes from the same CIN
			// bytes, different derivation data and the VOPMKMACKey master key.
			derivationData[7] = (byte)2; // For MAC
			derivationData[15] = (byte)2; // For MAC
			
			SCIKey newMasterKeyMac = dsHelper.getKeyValue("VOPMKMACKey");
			staticKeyMac = sce.generateDerivedKey(derivationData, newMasterKeyMac, CipherMode.ECB, null);
		}
		catch (SecureCryptoException ex)
		{
			throw new PackagerException("JAVACARD_2_1 PACKAGER Unable to create static key mac : " + ex.getMessage());
		}
		catch (DataStoreException ex)
		{
            throw new PackagerException("JAVACARD_2_1 PACKAGER" +
                    "Unable to create static key mac : " + ex.getMessage());
		}

		// Both keys are derived before any element is added, so a lookup or derivation failure
		// leaves the operation untouched. The key set version and index are fixed at 0 and the
		// security level at 1 on each call.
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

	public void addRePersoLoadAppletCommand(UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, CardApplet applet,
			String appletIdentifier, DataStore dataStore)
			throws PackagerException {
		
	}

	/**
	 * Copies the CIN from the request store into the card store under the same name; a read or add
	 * failure becomes a PackagerException that includes the exception's text.
	 */
	public void saveUploadPSData(
			UnitOfWork uow,
			DataStore request,
			DataStore card)
		throws PackagerException
	{
		try
		{
			DataStoreHelper dsh = new DataStoreHelper(request);
			card.addElement(new SimpleDataStoreElement(CIN_NAME, dsh.getValue(CIN_NAME)));		
		}
		catch (DataStoreException e)
		{
			throw new PackagerException(this.getClass().getName() + "::saveUploadPSData"
					+ " * " + "Exception transfering platform data to soft card: " + e);
		}
	}
}
