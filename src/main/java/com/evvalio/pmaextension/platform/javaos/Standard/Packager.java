/*
 * Builds card delivery packages for a Java card platform. Each add method turns an applet and its
 * data store into an operation holding platform data elements, build images and ordered perso
 * commands, then appends that operation to the delivery package. Session keys for auth, MAC and
 * KEK are diversified from master keys in the data store. The diversification uses 16 bytes built
 * from the card image number or from supplied derivation data. The derived keys and the GP version
 * and IIN live in instance fields, so an add call must run before setCommonOperationData reads
 * them and before finishDeliveryPackage copies them into the package's fulfillment data.
 */
package com.evvalio.pmaextension.platform.javaos.Standard;

import com.evvalio.pma.application.AppletTypes;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.delivery.BuildImageHolder;
import com.evvalio.pma.delivery.CommandHolder;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.OperationHolder;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.platform.javaos.JavaPackager;
import com.evvalio.pmaextension.platform.javaos.PersoCommand;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyUsage;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyValue;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * getImage and buildEncryptedFragments are called here but not declared, so they come from
 * JavaPackager or its ancestors; only addLoadAppletCommand and addDeleteAppletCommand are
 * synchronized.
 */
public class Packager extends JavaPackager {
	private static final String		TRACE_PATTERN				= "JAVACARD OP PACKAGER";
	private static final String		CIN_NAME					= "AuthentIC.CIN";
	/**
	 * When this key has a value in the data store, getCIN returns its bytes directly instead of
	 * computing them from the card image number, and the CPG2.04 rewrite is skipped.
	 */
	private static final String		GP_DERIVATOINDATA			= "GPDerivationData";
	/**
	 * Fulfillment element names under which finishDeliveryPackage publishes authKey, macKey and
	 * kekKey.
	 */
	private static final String		GP_CDKENC					= "GP.CDKENC";
	private static final String		GP_CDKMAC					= "GP.CDKMAC";
	private static final String		GP_CDKKEK					= "GP.CDKKEK";
	private static final byte[]		iv							= { 0, 0, 0, 0, 0, 0, 0, 0 };
	private boolean					debugMode					= false;
	/**
	 * The three derived keys are instance state: each add call overwrites them,
	 * setCommonOperationData reads auth and MAC, and finishDeliveryPackage publishes whatever the
	 * most recent calls left here.
	 */
	private SCIKey					authKey;
	private SCIKey					macKey;
	private SCIKey					kekKey;
	/**
	 * Set only as a side effect of getCIN, and only when the data store holds a value, so a value
	 * from an earlier data store survives a later one that lacks it.
	 */
	private String					gpVersion;
	private String					gpIIN;
	private static final Logger		logger						= Logger.getLogger(Packager.class);

	// Copies into the data store the data that is not available at the time the deliveryPackage is finalyzed
	// but still needed for perso, typically the Card Image Number
	@Override
	public void startDeliveryPackage(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, DataStore dataStore) throws PackagerException {
		// The base packager's start logic runs before the CIN and derivation data are copied in.
		super.startDeliveryPackage(uow, deliveryPackage, dataStore);
		try {
			DataStoreHelper dsh = new DataStoreHelper(dataStore);

			// Derivation data is copied only when it has a value, while the CIN lookups below only
			// test that the element exists.
			if (dsh.containsValue(GP_DERIVATOINDATA))
				dataStore.addElement(new SimpleDataStoreElement(GP_DERIVATOINDATA, dsh.getElement(GP_DERIVATOINDATA).getValue()));

			// Exactly one CIN is written, under AuthentIC.CIN; for example, a store holding both
			// cin and GP.CIN gets the cin value. If none of the three exists, nothing is written,
			// and getCIN later falls back to an element named AuthenticCIN.
			if (dsh.containsElement(Packager.CIN_NAME)) {
				/* 1st priority is given to AuthentIC.CIN */
				dataStore.addElement(new SimpleDataStoreElement(Packager.CIN_NAME, dsh.getElement(Packager.CIN_NAME).getValue()));
			} else if (dsh.containsElement("cin")) {
				/* 2nd priority is given to cin */
				dataStore.addElement(new SimpleDataStoreElement(Packager.CIN_NAME, dsh.getElement("cin").getValue()));
			} else if (dsh.containsElement("GP.CIN")) {
				/* 3rd priority is given to GP.CIN */
				dataStore.addElement(new SimpleDataStoreElement(Packager.CIN_NAME, dsh.getElement("GP.CIN").getValue()));
			}
		} catch (DataStoreException e) {
			// Only the message of the data store failure is kept in the new exception.
			throw new PackagerException("Error on initializing delivery package: " + e.getMessage());
		}
	}

	/*
	 * ADD DELETE APPLET COMMAND
	 */
	public synchronized void addDeleteAppletCommand(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, String aid, String appletIdentifier,
			DataStore dataStore) throws PackagerException {

		try {
			logger.info("Java Packager: addDeleteAppletCommand for AID: " + aid);
			DataStoreHelper dsh = new DataStoreHelper(dataStore);

			// The constructor argument is 1 in both delete builders and 0 in both load builders.
			OperationHolder deleteOperation = new OperationHolder(1);
			deleteOperation.operationId = appletIdentifier;

			// The operationId was already set, but the operation is discarded when this throws,
			// because it is added to the package only at the end.
			if (aid == null) {
				throw new PackagerException(Packager.TRACE_PATTERN + " : No AID found for applet to add to delivery package");
			}
			deleteOperation.aid = aid;

			/*
			 * Derive Auth Key & Mac Key
			 */
			authKey = deriveAuthKey(dataStore);
			macKey = deriveMacKey(dataStore);

			setCommonOperationData(uow, deleteOperation, dataStore);

			/*
			 * Add the delete specific parameters
			 */
			deleteOperation.addPlatformDataElement(new SimpleTransDataStoreElement("SecurityLevel", getSecurityLevel(dataStore), "Integer"));
			// Delete operations always carry a DeleteParam of 0.
			deleteOperation.addPlatformDataElement(new SimpleTransDataStoreElement("DeleteParam", new Integer(0),
					"Integer"));
			deleteOperation.addPlatformDataElement(new SimpleTransDataStoreElement("PackageScope", deliveryPackage.getPackageScope(), "string"));
			// The data store must hold a BusinessApplication value; its toString form is stored as
			// a string element.
			deleteOperation.addPlatformDataElement(new SimpleTransDataStoreElement("BusinessApplication", dsh
					.getValue("BusinessApplication").toString(), "java.lang.String"));

			// The operation reaches the package only after every element was added, so any failure
			// above leaves the package unchanged.
			deliveryPackage.addOperation(deleteOperation);
		} catch (DataStoreException ex) {
			// All three failure kinds are rethrown as PackagerException with the same prefix and
			// only the original message.
			throw new PackagerException(this.getClass().getName() + "::createDeleteOperation :" + ex.getMessage());
		} catch (SecureCryptoException ex) {
			throw new PackagerException(this.getClass().getName() + "::createDeleteOperation :" + ex.getMessage());
		} catch (SCILocatorException ex) {
			throw new PackagerException(this.getClass().getName() + "::createDeleteOperation :" + ex.getMessage());
		}
	}

	public synchronized void addLoadAppletCommand(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, CardApplet applet, String appletIdentifier,
			DataStore dataStore) throws PackagerException {

		// Created outside the try but added to the package only after the try completes, so a
		// thrown exception never leaves a partial operation in the package.
		OperationHolder add_op = new OperationHolder(0);

		try {
			DataStoreHelper dsh = new DataStoreHelper(dataStore);

			add_op.aid = applet.getAid();
			add_op.operationId = appletIdentifier;

			// Type 2 is handled as a load file and type 3 as an applet install; any other type
			// throws below.
			if (applet.getAppletType() == 2) {
				// //////////////////////////////////
				// ////// LOADING A FILE ///////////
				// //////////////////////////////////
				byte[] image = getImage(applet);

				// Add the applet image to the operation
				BuildImageHolder appletimageleaf = new BuildImageHolder();
				// The load-file image goes into a build image named ALU, alongside the PDI and
				// COMMAND_BODY images used by the install path.
				appletimageleaf.setName("ALU");
				appletimageleaf.addImage(image);
				add_op.addBuildImage(appletimageleaf);

				// Add the additional parameters for load script
				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("InstallRefControlParam", new Integer(
						2), "Integer"));
				// Load-file operations get InstallRefControlParam 2 (set just above), while
				// install operations get 12.
				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("AidLoadFile", dsh.getStringValue("AidLoadFile"),
						"string"));
				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("BusinessApplication", dsh
						.getValue("BusinessApplication").toString(), "java.lang.String"));

				// InstallLoadEndDataField is optional and passed through only when the element
				// exists.
				if (dsh.containsElement("InstallLoadEndDataField"))
					add_op.addPlatformDataElement(new SimpleTransDataStoreElement("InstallLoadEndDataField", dsh
							.getStringValue("InstallLoadEndDataField"), "string"));

				/*
				 * Derive Auth Key
				 */
				authKey = deriveAuthKey(dataStore);
				/*
				 * Derive MAC Key
				 */
				macKey = deriveMacKey(dataStore);

			} else if (applet.getAppletType() == 3) {
				// //////////////////////////////////
				// ////// LOADING AN APPLET ////////
				// //////////////////////////////////
				String aidLoadFile = null;
				String aidWithinLoadFile = null;
				boolean isCommonPerso = false;

				// Both load file AIDs are read with getStringValue, and both must be present in
				// the data store.
				aidLoadFile = dsh.getStringValue("AidLoadFile");
				aidWithinLoadFile = dsh.getStringValue("AidWithinLoadFile");
				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("AidLoadFile", aidLoadFile, "string"));
				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("AidWithinLoadFile", aidWithinLoadFile, "string"));

				if (dsh.containsElement("InstallEndDataField"))
					add_op.addPlatformDataElement(new SimpleTransDataStoreElement("InstallEndDataField", dsh
							.getStringValue("InstallEndDataField"), "string"));

				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("InstallRefControlParam", new Integer(
						12), "Integer"));

				// A PDI in the applet's application-specific data takes priority, and the data
				// store PDI is consulted only when the applet has none.
				if (applet.getApplicationSpecificData("PDI") != null) {
					SimpleTransDataStore stds = new SimpleTransDataStore();
					stds.addElement(applet.getApplicationSpecificData("PDI"));

					// The single element is wrapped in a temporary store so the helper can read it
					// as a byte array under the name PDI.
					DataStoreHelper dsHelper = new DataStoreHelper(stds);
					byte[] pdi = dsHelper.getByteArrayValue("PDI");
					// An empty PDI adds no image and leaves isCommonPerso false, the same as
					// having no PDI at all.
					if (pdi.length != 0) {
						isCommonPerso = true;

						// Add the PDI image to the operation
						BuildImageHolder pdiImage = new BuildImageHolder();
						pdiImage.addImage(pdi);
						pdiImage.setName("PDI");
						add_op.addBuildImage(pdiImage);
					}

				} else
				// Otherwise fall back to a PDI found on the dataStore
				if (dsh.containsValue("PDI")) {
					byte[] pdi = dsh.getByteArrayValue("PDI");
					if (pdi.length != 0) {
						isCommonPerso = true;

						// Add the PDI image to the operation
						BuildImageHolder pdiImage = new BuildImageHolder();
						// The value is read again rather than reusing pdi, so the image holds the
						// bytes the store returns on this second read.
						pdiImage.addImage(dsh.getByteArrayValue("PDI"));
						pdiImage.setName("PDI");
						add_op.addBuildImage(pdiImage);
					}
				}

				// Tells the consumer whether a nonempty PDI image was attached to this operation.
				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("IsCommonPerso", new Boolean(isCommonPerso), "java.lang.Boolean"));

				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("BusinessApplication", dsh
						.getValue("BusinessApplication").toString(), "java.lang.String"));

				// First-time installs are tagged PERSO, while the re-perso builders tag their
				// operations REPERSO.
				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("REPERSO", ("PERSO"), "String"));
				/*
				 * Derive Auth Key & Mac Key
				 */
				authKey = deriveAuthKey(dataStore);
				macKey = deriveMacKey(dataStore);

				// Only the install paths derive kekKey, so a package built only from deletes or
				// file loads publishes whatever kekKey held before.
				kekKey = deriveKEKKey(dataStore);
				Iterator cardSpecificData = applet.getAllCardSpecificData();

				/*
				 * Package the perso data
				 */
				ArrayList persoCommandsTemp = new ArrayList();
				int persoArraySize = 0;
				// Card-specific entries whose value is not a PersoCommand are skipped. A
				// PersoCommand of an unsupported type aborts the whole operation, so no perso
				// command is ever silently dropped.
				while (cardSpecificData.hasNext()) {
					SimpleTransDataStoreElement stdse = (SimpleTransDataStoreElement) cardSpecificData.next();

					if (stdse.getValue() instanceof PersoCommand) {
						PersoCommand perso = (PersoCommand) stdse.getValue();
						// Currently Store Data, Put Data, Encrypted PIN, Put Key, Append Record & Command only are handled
						boolean condition = (perso.getPersoCommandType().compareTo("Store Data") == 0)
								| (perso.getPersoCommandType().compareTo("Put Data") == 0)
								| (perso.getPersoCommandType().compareTo("Encrypted PIN") == 0)
								| (perso.getPersoCommandType().compareTo("Put Key") == 0)
								| (perso.getPersoCommandType().compareTo("Append Record") == 0)
								| (perso.getPersoCommandType().compareTo("Command") == 0);

						// persoArraySize ends equal to persoCommandsTemp.size(), so the later loop
						// covers every accepted command once.
						if (condition == true) {
							// The command is supported by the current packager, it is added to the Perso commands vector
							persoCommandsTemp.add(perso);
							persoArraySize++;
						} else {
							// The command is not supported by the current packager
							throw new PackagerException("Command type not handled by standard packager.");
						}
					}
				}

				/*
				 * Ordering the commands
				 */
				ArrayList persoCommands = orderCommands(persoCommandsTemp);

				for (int i = 0; i < persoArraySize; i++) {
					PersoCommand perso = (PersoCommand) persoCommands.get(i);

					// Get the data fragments from the perso command
					BuildImageHolder bil = new BuildImageHolder();
					bil.setName("COMMAND_BODY");
					bil.addImage(perso.getPersoCommandData());

					/*
					 * Encrypt the fragment if necessary
					 */
					if (perso.isEncrypted()) {
						// Encryption works on the build image in place after the plain command
						// data was added to it.
						buildEncryptedFragments(bil, perso);
					}

					// Add the perso command to the operation
					CommandHolder persoBlock = new CommandHolder();
					persoBlock.cla = perso.getPersoCommandClassByte();
					persoBlock.instruction = perso.getPersoCommandInsByte();
					persoBlock.param1 = perso.getP1Byte();
					persoBlock.param2 = perso.getP2Byte();
					// No response length is requested for any perso command.
					persoBlock.lengthExpected = 0;
					persoBlock.image = bil;

					// Each accepted type maps to a fixed command id: Append Record 16, Put Data 7,
					// Store Data 15, Put Key 8, Command 0, Encrypted PIN 17. The filter above lets
					// only these six through, so every command gets an id.
					if (perso.getPersoCommandType().compareTo("Append Record") == 0) {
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
						logger.trace("Put Encrypted PIN");
						persoBlock.commandId = 17;

					}

					add_op.addCommandOperation(persoBlock);
				}
			} else {
				// The applet type is translated to a readable name only for the error message.
				throw new PackagerException(Packager.TRACE_PATTERN + " : Wrong applet type: " + AppletTypes.translate(applet.getAppletType()));
			}

			// Common data goes in after the type-specific elements and relies on the keys derived
			// above in this call.
			setCommonOperationData(uow, add_op, dataStore);

		} catch (DataStoreException ex) {
			throw new PackagerException(Packager.TRACE_PATTERN + " : Failed to get parameter from data store : " + ex.getMessage());
		} catch (SecureCryptoException ex) {
			throw new PackagerException(Packager.TRACE_PATTERN + " : Crypto engine failure: " + ex.getMessage());
		} catch (SCILocatorException ex) {
			throw new PackagerException(Packager.TRACE_PATTERN + " : Crypto engine location failure: " + ex.getMessage());
		}

		deliveryPackage.addOperation(add_op);
	}

	/**
	 * Defaults to 1 when SecurityLevel is missing or null; a non-Integer value fails the cast with
	 * ClassCastException.
	 */
	private Integer getSecurityLevel(DataStore data) {
		Integer secLev = new Integer(1);

		DataStoreElement el = data.getElement("SecurityLevel");
		if (el != null) {
			if (el.getValue() != null)
				secLev = (Integer) el.getValue();
		}
		return secLev;
	}

	/**
	 * Adds the data shared by every operation, including the auth and MAC keys taken from the
	 * fields, so callers must derive those first. Key set version and index default to 0 when the
	 * store lacks them.
	 */
	private void setCommonOperationData(UnitOfWork uow, OperationHolder operation, DataStore dataStore) throws DataStoreException,
			SecureCryptoException, SCILocatorException {

		operation.addPlatformDataElement(new SimpleTransDataStoreElement("SecureOperation", Boolean.TRUE, "Boolean"));
		operation.addPlatformDataElement(new SimpleTransDataStoreElement("SecurityDomainAID", getSecurityDomainAID(dataStore), "String"));
		operation.addPlatformDataElement(new SimpleTransDataStoreElement("JavaCardStaticAuthKey", authKey, "Key"));
		operation.addPlatformDataElement(new SimpleTransDataStoreElement("JavaCardStaticMacKey", macKey, "Key"));
		// Version and index come from the KeyVersion and KeyIndex elements but are published under
		// VOP names.
		operation.addPlatformDataElement(new SimpleTransDataStoreElement("VOPKeySetVersion", getKeySetVersion(dataStore), "Integer"));
		operation.addPlatformDataElement(new SimpleTransDataStoreElement("VOPKeySetIndex", getKeySetIndex(dataStore), "Integer"));

		// security level of the operation
		operation.addPlatformDataElement(new SimpleTransDataStoreElement("SecurityLevel", getSecurityLevel(dataStore), "Integer"));

		// SecureOperation and VopNewStaticKeys are always TRUE for every operation built here.
		operation.addPlatformDataElement(new SimpleTransDataStoreElement("VopNewStaticKeys", Boolean.TRUE, "Boolean"));
	}

	/**
	 * Copies derivation data (when present) and the CIN from the request store into the card
	 * store, so later packaging for that card can derive the same keys.
	 */
	@Override
	public void saveUploadPSData(UnitOfWork uow, DataStore request, DataStore card) throws PackagerException {
		try {
			DataStoreHelper dsh = new DataStoreHelper(request);

			if (dsh.containsValue(GP_DERIVATOINDATA))
				card.addElement(new SimpleDataStoreElement(GP_DERIVATOINDATA, dsh.getValue(GP_DERIVATOINDATA)));
			// Unlike derivation data, the CIN is copied without a presence check, so whatever the
			// helper returns for a missing CIN is stored.
			card.addElement(new SimpleDataStoreElement(CIN_NAME, dsh.getValue(CIN_NAME)));
		} catch (DataStoreException e) {
			throw new PackagerException(this.getClass().getName() + "::saveUploadPSData" + " * "
					+ "Exception transferring platform data to soft card: " + e);
		}
	}

	/**
	 * Places each command at the index given by getOrder(). Example: [A order 1, B order 0] is
	 * cloned to [A,B]; set(1,A) gives [A,A], then set(0,B) gives [B,A]. If two commands share an
	 * order, the later one wins and the slot nobody claims keeps what the clone held.
	 */
	private ArrayList orderCommands(ArrayList ar) {
		ArrayList persoCommands = (ArrayList) ar.clone();

		for (int i = 0; i < persoCommands.size(); i++) {
			PersoCommand perso = (PersoCommand) ar.get(i);
			// ArrayList.set throws IndexOutOfBoundsException for any order outside 0 to size-1, so
			// orders must be zero-based and smaller than the command count.
			persoCommands.set(perso.getOrder(), perso);
		}

		return persoCommands;
	}

	/**
	 * Builds 16 bytes as the first 6 CIN bytes, F0 01, the same 6 CIN bytes again, then 0F 01, and
	 * diversifies VOPMKauthKey with it in ECB mode through the located crypto engine.
	 */
	private SCIKey deriveAuthKey(DataStore data) throws DataStoreException, SecureCryptoException, SCILocatorException {
		DataStoreHelper ds = new DataStoreHelper(data);

		byte[] cardImageNumber = getCIN(data);
		// Diversify data
		byte[] derivationData = new byte[16];

		// getCIN must return at least 6 bytes, or System.arraycopy throws; bytes past the sixth
		// are ignored.
		System.arraycopy(cardImageNumber, 0, derivationData, 0, 6);
		// Only the first 6 bytes of the card image number are used.
		System.arraycopy(cardImageNumber, 0, derivationData, 8, 6);
		// The MAC and KEK derivations use the same layout but put 02 and 03 in bytes 7 and 15,
		// which makes each key's input differ.
		derivationData[6] = (byte) 0xf0;
		derivationData[7] = (byte) 0x01;
		derivationData[14] = (byte) 0x0f;
		derivationData[15] = (byte) 0x01;

		// MKauth key
		SCIKey masterKey = ds.getKeyValue("VOPMKauthKey");
		// diversify data with master key
		SCIKey derivedKey = AffinaSCILocator.locate().generateDerivedKey(derivationData, masterKey, CipherMode.ECB, null);

		// The derived key is returned, not stored; callers assign it to the matching field.
		return derivedKey;
	}

	/**
	 * Same layout as deriveAuthKey with 02 in bytes 7 and 15, diversified from VOPMKMACKey.
	 */
	private SCIKey deriveMacKey(DataStore data) throws DataStoreException, SecureCryptoException, SCILocatorException {
		DataStoreHelper ds = new DataStoreHelper(data);

		byte[] cardImageNumber = getCIN(data);

		// Diversify data
		byte[] derivationData = new byte[16];

		System.arraycopy(cardImageNumber, 0, derivationData, 0, 6);
		// Only the first 6 bytes of the card image number are used.
		System.arraycopy(cardImageNumber, 0, derivationData, 8, 6);
		derivationData[6] = (byte) 0xf0;
		derivationData[7] = (byte) 0x02;
		derivationData[14] = (byte) 0x0f;
		derivationData[15] = (byte) 0x02;

		// MKMAC key
		SCIKey masterKey = ds.getKeyValue("VOPMKMACKey");
		// diversify data with master key
		SCIKey derivedKey = AffinaSCILocator.locate().generateDerivedKey(derivationData, masterKey, CipherMode.ECB, null);

		return derivedKey;
	}

	/**
	 * Uses 03 in bytes 7 and 15 and the same VOPMKMACKey master, but derives from a rebuilt copy
	 * of that key with its first key usage removed.
	 */
	private SCIKey deriveKEKKey(DataStore data) throws DataStoreException, SecureCryptoException, SCILocatorException {
		DataStoreHelper ds = new DataStoreHelper(data);

		byte[] cardImageNumber = getCIN(data);

		// Diversify data
		byte[] derivationData = new byte[16];

		System.arraycopy(cardImageNumber, 0, derivationData, 0, 6);
		// Only the first 6 bytes of the card image number are used.
		System.arraycopy(cardImageNumber, 0, derivationData, 8, 6);
		derivationData[6] = (byte) 0xf0;
		derivationData[7] = (byte) 0x03;
		derivationData[14] = (byte) 0x0f;
		derivationData[15] = (byte) 0x03;

		// MKMAC key
		SCIKey masterKey = ds.getKeyValue("VOPMKMACKey");

		// copy of the master key without its first key usage
		byte[] kek_mkid = masterKey.getMKIdentifier();
		String kek_smtype = masterKey.getSMType();

		// The copy keeps key usages 1 onward; for example, three usages become two. A master key
		// with no usages makes this size -1 and throws NegativeArraySizeException.
		SCIKeyUsage[] kek_mkKeyusage = new SCIKeyUsage[masterKey.getKeyUsage().length - 1];
		for (int i = 0; i < kek_mkKeyusage.length; i++) {
			kek_mkKeyusage[i] = masterKey.getKeyUsage()[i + 1];
		}
		int kek_component = masterKey.getComponent();
		int kek_keytype = masterKey.getKeyType();
		int kek_keySize = masterKey.getKeySize();
		int kek_version = masterKey.getCryptoEngineVersion();
		byte[] kek_smExtension = masterKey.getSMExtension();
		byte[] kek_keyValue = masterKey.getKeyValue();

		// Every other attribute, including the key value, is passed unchanged, so the new key
		// differs from the master only in its usage list.
		SCIKey KEKMK = new SCIKeyValue(kek_mkid, kek_smtype, kek_mkKeyusage, kek_component, kek_keytype, kek_keySize, kek_version, kek_smExtension,
				kek_keyValue);
		SCIKey derivedKey = AffinaSCILocator.locate().generateDerivedKey(derivationData, KEKMK, CipherMode.ECB, null);

		return derivedKey;
	}

	/**
	 * Returns the bytes that feed key diversification. As a side effect it refreshes gpVersion and
	 * gpIIN whenever the store has them, and finishDeliveryPackage later reads those fields.
	 */
	private byte[] getCIN(DataStore data) throws DataStoreException {
		DataStoreHelper ds = new DataStoreHelper(data);

		byte[] cardImageNumber = null;
		String CIN = null;
		String gpCIN = null;
		String zeroPadding = "000000000000";

		if (ds.containsValue("GPVersion"))
			gpVersion = ds.getStringValue("GPVersion");
		if (ds.containsValue("GPIIN"))
			gpIIN = ds.getStringValue("GPIIN");

		// ///////////////////////
		// Derivation uses the last 12 digits of CIN
		// ///////////////////////
		if (ds.containsValue(GP_DERIVATOINDATA)) {
			// Precomputed derivation data wins outright and is returned as stored, with no
			// trimming or padding.
			cardImageNumber = ds.getByteArrayValue(GP_DERIVATOINDATA);
		} else {
			if (ds.containsValue(CIN_NAME)) {
				// The CIN's string form from stringify_nospaces is normalised to exactly 12
				// characters below.
				CIN = ByteArrayUtilities.stringify_nospaces(ds.getByteArrayValue(CIN_NAME));
			} else { // case where field name is "AuthenticCIN"
				CIN = CIN = ByteArrayUtilities.stringify_nospaces(ds.getByteArrayValue("AuthenticCIN"));
			}
			// Longer strings keep their last 12 characters; for example, 16 characters
			// "ABCDEFGHIJKLMNOP" become "EFGHIJKLMNOP".
			if (CIN.length() > 12) {
				gpCIN = CIN.substring(CIN.length() - 12, CIN.length());

			} else {
				if (CIN.length() < 12) {

					// Shorter strings are left-padded with zeros; for example, 10 characters take
					// the first 2 zeros of the 12-zero pad, giving "00" plus the CIN.
					String zeroToBePadded = zeroPadding.substring(0, (zeroPadding.length() - CIN.length()));
					gpCIN = zeroToBePadded + CIN;
				} else {
					if (CIN.length() == 12) {
						gpCIN = CIN;
					}
				}
			}
			// gpCIN is always set by one of the three branches, because every length is either
			// above, below or equal to 12.
			cardImageNumber = ByteArrayUtilities.byteify_nospaces(gpCIN);
		}
		if (gpVersion != null) {
			// For CPG2.04 without derivation data, the input becomes the last 4 characters of
			// gpIIN followed by the last 8 of gpCIN, again 12 characters. This needs gpIIN set,
			// from this store or an earlier one, with at least 4 characters.
			if (gpVersion.equals("CPG2.04") && !ds.containsValue(GP_DERIVATOINDATA)) {

				String derivationData = gpIIN.substring(gpIIN.length() - 4, gpIIN.length()) + gpCIN.substring(gpCIN.length() - 8, gpCIN.length());
				cardImageNumber = ByteArrayUtilities.byteify_nospaces(derivationData);

			}

		}
		return cardImageNumber;
	}

	/**
	 * Defaults to 0 only when no KeyVersion element exists; otherwise the stored integer is used.
	 */
	private Integer getKeySetVersion(DataStore data) throws DataStoreException {
		DataStoreHelper ds = new DataStoreHelper(data);

		Integer keySetVersion;

		if (!ds.containsElement("KeyVersion")) {
			keySetVersion = new Integer(0);
		} else {
			keySetVersion = ds.getIntegerValue("KeyVersion");
		}

		return keySetVersion;
	}

	/**
	 * Same rule as getKeySetVersion, applied to KeyIndex.
	 */
	private Integer getKeySetIndex(DataStore data) throws DataStoreException {
		DataStoreHelper ds = new DataStoreHelper(data);

		Integer keySetIndex;

		if (!ds.containsElement("KeyIndex")) {
			keySetIndex = new Integer(0);
		} else {
			keySetIndex = ds.getIntegerValue("KeyIndex");
		}

		return keySetIndex;
	}

	/**
	 * SecurityDomainAID has no default and must be readable as a string from the store.
	 */
	private String getSecurityDomainAID(DataStore data) throws DataStoreException {
		DataStoreHelper ds = new DataStoreHelper(data);

		return ds.getStringValue("SecurityDomainAID");
	}

	/**
	 * Publishes the keys left by the latest add calls, which may be null or stale for a kind no
	 * call derived, and adds GP.IIN only for CPG2.04 with an IIN known.
	 */
	@Override
	public void finishDeliveryPackage(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, DataStore dataStore) throws PackagerException {
		deliveryPackage.addFulfillmentDataElement(GP_CDKENC, authKey);
		deliveryPackage.addFulfillmentDataElement(GP_CDKMAC, macKey);
		deliveryPackage.addFulfillmentDataElement(GP_CDKKEK, kekKey);

		if (gpVersion != null && gpIIN != null) {
			if (gpVersion.equals("CPG2.04")) {
				deliveryPackage.addFulfillmentDataElement(new SimpleDataStoreElement("GP.IIN", gpIIN));
			}
		}
	}

	// this method is used to generate a re-perso image for an applet; load files are skipped
	public void addRePersoLoadAppletCommand(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, CardApplet applet, String appletIdentifier,
			DataStore dataStore) throws PackagerException {

		// Declared here but left unused, so each perso command creates its own build image in the
		// loop below.
		BuildImageHolder bil = null;
		OperationHolder add_op = new OperationHolder(0);

		try {

			DataStoreHelper dsh = new DataStoreHelper(dataStore);

			add_op.aid = applet.getAid();
			add_op.operationId = appletIdentifier;

			// Re-perso skips load files entirely: the method returns with nothing added and no
			// keys derived.
			if (applet.getAppletType() == 2) {

				// LOADING A FILE

				logger.trace("AddRePersoLoadAppletCommand:Inside GP_LOAD of reperso");
				return;

			} else if (applet.getAppletType() == 3) {
				// Executed if the AppletType is applet

				Message.trace("AddRePersoLoadAppletCommand:Inside GP_INSTALL of reperso");

				// The install data mirrors addLoadAppletCommand, but the operation is tagged
				// REPERSO, and the supported command list below lacks Encrypted PIN.
				String aidLoadFile = null;
				String aidWithinLoadFile = null;
				boolean isCommonPerso = false;

				aidLoadFile = dsh.getStringValue("AidLoadFile");
				aidWithinLoadFile = dsh.getStringValue("AidWithinLoadFile");
				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("AidLoadFile", aidLoadFile, "string"));
				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("AidWithinLoadFile", aidWithinLoadFile, "string"));

				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("BusinessApplication", dsh
						.getValue("BusinessApplication").toString(), "java.lang.String"));

				if (dsh.containsElement("InstallEndDataField"))
					add_op.addPlatformDataElement(new SimpleTransDataStoreElement("InstallEndDataField", dsh
							.getStringValue("InstallEndDataField"), "string"));

				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("InstallRefControlParam", new Integer(
						12), "Integer"));

				// Same PDI priority as in the first-time install: the applet's own PDI first, then
				// the data store.
				if (applet.getApplicationSpecificData("PDI") != null) {
					SimpleTransDataStore stds = new SimpleTransDataStore();

					stds.addElement(applet.getApplicationSpecificData("PDI"));
					DataStoreHelper dsHelper = new DataStoreHelper(stds);
					byte[] pdi = dsHelper.getByteArrayValue("PDI");

					if (pdi.length != 0) {
						isCommonPerso = true;
						// Add the PDI image to the operation
						BuildImageHolder pdiImage = new BuildImageHolder();
						pdiImage.addImage(pdi);
						pdiImage.setName("PDI");
						add_op.addBuildImage(pdiImage);
					}
				} else
				// Otherwise fall back to a PDI found on the dataStore
				if (dsh.containsValue("PDI")) {
					byte[] pdi = dsh.getByteArrayValue("PDI");
					if (pdi.length != 0) {
						isCommonPerso = true;

						// Add the PDI image to the operation
						BuildImageHolder pdiImage = new BuildImageHolder();
						pdiImage.addImage(dsh.getByteArrayValue("PDI"));
						pdiImage.setName("PDI");
						add_op.addBuildImage(pdiImage);
					}
				}

				// isCommonPerso is true only when a nonempty PDI image was attached.
				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("IsCommonPerso", new Boolean(isCommonPerso), "java.lang.Boolean"));
				add_op.addPlatformDataElement(new SimpleTransDataStoreElement("REPERSO", new String("REPERSO"), "String"));

				Iterator appSpecificData = applet.getAllApplicationSpecificData();
				SimpleTransDataStoreElement stdse = new SimpleTransDataStoreElement();
				/*
				 * Derive Auth Key, Mac Key & KEK Key
				 */
				authKey = deriveAuthKey(dataStore);
				macKey = deriveMacKey(dataStore);
				// Unlike the re-perso delete, this path also refreshes kekKey, so the next
				// finishDeliveryPackage publishes a KEK for this card.
				kekKey = deriveKEKKey(dataStore);

				while (appSpecificData.hasNext()) {
					stdse = (SimpleTransDataStoreElement) appSpecificData.next();
				}
				// stdse is reused from the loop above and reassigned on each card-specific entry.
				Iterator cardSpecificData = applet.getAllCardSpecificData();

				/*
				 * Package the perso data
				 */
				ArrayList persoCommandsTemp = new ArrayList();
				int persoArraySize = 0;
				// Encrypted PIN is not in this list, so re-perso data containing one throws before
				// any command is built.
				while (cardSpecificData.hasNext()) {

					stdse = (SimpleTransDataStoreElement) cardSpecificData.next();

					if (stdse.getValue() instanceof PersoCommand) {
						PersoCommand perso = (PersoCommand) stdse.getValue();
						// Currently Store Data, Put Data, Put Key, Append Record & Command only are handled
						boolean condition = (perso.getPersoCommandType().compareTo("Store Data") == 0)
								| (perso.getPersoCommandType().compareTo("Put Data") == 0)
								| (perso.getPersoCommandType().compareTo("Put Key") == 0)
								| (perso.getPersoCommandType().compareTo("Append Record") == 0)
								| (perso.getPersoCommandType().compareTo("Command") == 0);

						if (condition == true) {
							// The command is supported by the current packager, it is added to the Perso commands vector
							persoCommandsTemp.add(perso);
							persoArraySize++;
						} else {
							// The command is not supported by the current packager
							throw new PackagerException("Command type not handled by standard packager.");
						}
					}
				}
				/*
				 * Ordering the commands
				 */
				ArrayList persoCommands = orderCommands(persoCommandsTemp);

				// Built the same way as in addLoadAppletCommand, one CommandHolder per ordered
				// perso command.
				for (int i = 0; i < persoArraySize; i++) {
					PersoCommand perso = (PersoCommand) persoCommands.get(i);

					// Get the data fragments from the perso command
					bil = new BuildImageHolder();
					bil.setName("COMMAND_BODY");
					bil.addImage(perso.getPersoCommandData());

					/*
					 * Encrypt the fragments if necessary
					 */
					if (perso.isEncrypted()) {
						buildEncryptedFragments(bil, perso);
					}

					// Add the perso command to the operation
					CommandHolder persoBlock = new CommandHolder();
					persoBlock.cla = perso.getPersoCommandClassByte();
					persoBlock.instruction = perso.getPersoCommandInsByte();
					persoBlock.param1 = perso.getP1Byte();
					persoBlock.param2 = perso.getP2Byte();
					persoBlock.lengthExpected = 0;
					persoBlock.image = bil;

					if (perso.getPersoCommandType().compareTo("Append Record") == 0) {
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
						logger.trace("Encrypted PIN");
						persoBlock.commandId = 17;
					}

					add_op.addCommandOperation(persoBlock);
				}

			}

			// Applet types other than 2 and 3 reach this point without an exception and get only
			// the common data before being added.
			setCommonOperationData(uow, add_op, dataStore);

		} catch (DataStoreException ex) {
			throw new PackagerException(Packager.TRACE_PATTERN + " : Failed to get parameter from data store : " + ex.getMessage());
		} catch (SecureCryptoException ex) {
			throw new PackagerException(Packager.TRACE_PATTERN + " : Crypto engine failure: " + ex.getMessage());
		} catch (SCILocatorException ex) {
			throw new PackagerException(Packager.TRACE_PATTERN + " : Crypto engine location failure: " + ex.getMessage());
		}

		// Added only when no exception occurred and the type was not a load file.
		deliveryPackage.addOperation(add_op);

	}// end of addRepersoloadappletCommand

	// this method is used to generate a re-perso image for Delete Command

	public void addRePersoDeleteAppletCommand(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, CardApplet applet, String aid,
			String appletIdentifier, DataStore dataStore) throws PackagerException {

		// Builds a re-perso delete like addDeleteAppletCommand, but skips load-file applets,
		// suffixes the operation id and tags it REPERSO; unlike that method, it adds no
		// SecurityLevel beyond the common one.
		logger.trace("Inside addRePersoDeleteAppletCommand");
		try {

			// Load files produce no delete operation on re-perso, and the method returns before
			// any key derivation.
			if (applet.getAppletType() == 2) {
				logger.trace("addRePersoDeleteAppletCommand:Inside Delete GP_LOAD");
				return;
			}

			DataStoreHelper dsh = new DataStoreHelper(dataStore);

			int cmdSeqNum = 0;

			OperationHolder deleteOperation = new OperationHolder(1);

			// The post-increment makes the suffix #0; for example, identifier "X" becomes "X#0".
			deleteOperation.operationId = appletIdentifier + "#" + cmdSeqNum++;
			if (aid == null) {
				throw new PackagerException(Packager.TRACE_PATTERN + " : No AID found for applet to add to delivery package");
			}
			deleteOperation.aid = aid;

			/*
			 * Derive Auth Key & Mac Key
			 */
			authKey = deriveAuthKey(dataStore);
			// Only the auth and MAC keys are refreshed; kekKey keeps any earlier value.
			macKey = deriveMacKey(dataStore);

			// The common data is added before the delete-specific elements, using the keys derived
			// just above.
			setCommonOperationData(uow, deleteOperation, dataStore);

			deleteOperation.addPlatformDataElement(new SimpleTransDataStoreElement("DeleteParam", new Integer(0),
					"Integer"));
			deleteOperation.addPlatformDataElement(new SimpleTransDataStoreElement("PackageScope", deliveryPackage.getPackageScope(), "string"));

			deleteOperation.addPlatformDataElement(new SimpleTransDataStoreElement("BusinessApplication", dsh
					.getValue("BusinessApplication").toString(), "java.lang.String"));

			// Marks the operation REPERSO, matching the re-perso install path.
			deleteOperation.addPlatformDataElement(new SimpleTransDataStoreElement("REPERSO", new String("REPERSO"), "String"));
			// As with the other builders, the operation is added only once every element was
			// built.
			deliveryPackage.addOperation(deleteOperation);

		} catch (DataStoreException ex) {
			throw new PackagerException(this.getClass().getName() + "::createRePersoDeleteOperation :" + ex.getMessage());
		} catch (SecureCryptoException ex) {
			throw new PackagerException(this.getClass().getName() + "::createRePersoDeleteOperation :" + ex.getMessage());
		} catch (SCILocatorException ex) {
			throw new PackagerException(this.getClass().getName() + "::createRePersoDeleteOperation :" + ex.getMessage());
		}

	} // end of addRepersodeleteapplet

}
