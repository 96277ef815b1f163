package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.EncryptedDataDescriptor;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.security.SecureString;

import org.apache.log4j.Logger;

/**
 * Turns an image data group into DataGroup contents. The builder used is chosen from the DGI.
 */
public class MChip4Helper extends EMVBuilderHelper {
	private static final Logger logger = Logger.getLogger(MChip4Helper.class);

	/**
	 * Uses the same EMV data element map as GPBuilderMChip.
	 */
	public MChip4Helper(DataStore dataStore) throws BuildEngineException {
		EMVDataElements emvData = new EMVDataElements();
		initialiseHelper(dataStore,
				emvData.getHashMap(),
				emvData.getDataItemNameList());
	}

	@Override
	public synchronized DataGroup getDataGroup(ImageDataElements dataElement) 
	throws BuildEngineException {

		logger.trace("getDataGroup()");

		StringBuffer msg = new StringBuffer(this.getClass().getName());

		// Initialise objects to send back later:
		DataGroup dataGroup = new DataGroup(dataElement.getName());
		TLVRecord record = new TLVRecord();

		try {
			// Get the data:
			// ============
			// Add ' Data List' onto the data name...
			String elementName = dataElement.getName().concat(" Data List");

			// Every data group must have a "<name> Data List" item, or the build stops.
			DataStoreElement simpleElement = buildData.getElement(elementName);

			// Check...the data element exists:
			if (simpleElement == null) {
				msg.append(" : Application Build Request terminated, data item [");
				msg.append(elementName);
				msg.append("] not found");	
				throw new BuildEngineException(msg.toString());
			}

			// The value is cast to String. A non-String value throws ClassCastException, which is
			// not caught here.
			String dataGroupList = (String)simpleElement.getValue();
			if (logger.isDebugEnabled()){logger.debug("dataGroupList: " + dataGroupList);}

			// Now build the DataGroup according to the value of dataGroupList...
			// If got a Dataitem named "Record..." then this dataGroup contains a Record...:

			if (dataGroupList.startsWith("Record")) {

				// Then read this Record 'Field Data List' data item...:
				byte clearData[] = null;

				// Example: a list value of "Record 1" reads the item "Record 1 Data List".
				elementName = dataGroupList + " Data List";
				clearData = getDataFromList (buildData.getStringValue(elementName),false);

				record.setRecord(clearData);
				dataGroup.setDataGroup(record.getRecord());


			} else { 

				// Key or other non-record data group
				// If got a key ... create key data group:
				// ========================================
				// Get the first four digits of the data group tag
				// as in the DPM Datacode as used it 'emv.ICC Data List' 
				// for example:  
				// An emv.ICC Data List=(emv.ICC Device Manager,)
				// where emv.ICC Device Manager is an MChip4 Key, for example : 
				//            An <Name="emv.ICC Device Manager" ... DataType="DES" DGI="8000" ... />
				String dgi = elementName.substring(11, 15);

				//TODO: We need to have a list of known DataGroup Tags and their associated data types
				//      Let's just match on those ones that we actually support.

				// Check to see if this is the Device Key...:
				if (dgi.compareTo("8000") == 0) {
					if (logger.isDebugEnabled()){logger.debug(dgi + " createDESDataGroup");}
					dataGroup = createDESDataGroup ((String)simpleElement.getValue(), dataGroup);
				}

				else if (dgi.compareTo("9103") == 0) {     //1e008000036032003190aeb6
					if (logger.isDebugEnabled()){logger.debug(dgi + " createDESDataGroup");}
					dataGroup = createDESDataGroup ((String)simpleElement.getValue(), dataGroup);

				}

				// Check to see if this is the Encrypted PIN...
				else if (dgi.compareTo("8010") == 0) {     //1e008010051f5a8208------
					if (logger.isDebugEnabled()){logger.debug(dgi + " createEMVPINDataGroup");}
					dataGroup = createEMVPINDataGroup (dataGroup);
				}

				else if (dgi.startsWith("8")) {
					// This branch is reached only for 8xxx DGIs other than 8000 and 8010, which
					// are tested first. Moving it up would send those two to the RSA builder.
					if (logger.isDebugEnabled()){logger.debug(dgi + " createRSADataGroup");}
					dataGroup = createRSADataGroup ((String)simpleElement.getValue(), dataGroup);

					// See if the PIN data group...
					// 1e0049011048
				} else if (dgi.compareTo("1101") == 0) {
					if (logger.isDebugEnabled()){logger.debug(dgi + " createPINDataGroup");}
					dataGroup = createPINDataGroup (dataGroup);

				} else if (((dgi.compareTo("9102") == 0) |  (dgi.compareToIgnoreCase("A001") == 0))) {
					// then build as SELECT Response
					// 1e00 9102 0f1dc3fe   
					// from emv.ICC Processing Options Data List=(0,0,0,0,0,0,0,0,80,0,70,70,1,0,102,0,0,0,0,0,0,0,0,1,0)

					if (logger.isDebugEnabled()){logger.debug(dgi + " createSelectResponseDataGroup");}
					// 9102 and A001 (A001 in either case) are built as a SELECT response.
					dataGroup = createSelectResponseDataGroup ((String)simpleElement.getValue(), dataGroup);

				

				} else if (dgi.compareToIgnoreCase("A006") == 0) {
					if (logger.isDebugEnabled()){logger.debug(dgi + " createDESDataGroup");}
					dataGroup = createDESDataGroup ((String)simpleElement.getValue(), dataGroup);

				} else  {
					// Normal DataGroup:
					if (logger.isDebugEnabled()){logger.debug(dgi + " Standard list");}
					// Any other DGI is built from its list as plain data.
					dataGroup.setDataGroup(getDataFromList (
							(String)simpleElement.getValue(),
							false	));
				}
			}
		}
		catch (DataStoreException e) {
			// Only DataStoreException is wrapped here. Other runtime exceptions pass through
			// unchanged.
			msg.append(" : Exception Detected Creating ");
			msg.append(dataElement.getName());
			msg.append(" : ");
			msg.append(e.toString());
			throw new BuildEngineException(msg.toString());	
		}
		return dataGroup;
	}



	/**
	 * Only entries between the first and last comma are fetched. For "(A,B,C,)" that means B and
	 * C; A is skipped. With one comma or none, the loop does not run and the group is empty.
	 */
	protected DataGroup createDESDataGroup (String dataList, DataGroup dataGroup)
	throws BuildEngineException {

		StringBuffer msg = new StringBuffer(this.getClass().getName());
		int i = 0;
		int offset = 3;

		// If need to fetch data otherwise stays empty:
		try {
			while (dataList.indexOf(",",i) != dataList.lastIndexOf(",")) {

				i = dataList.indexOf(",",i)+1;
				String dataToFetch = dataList.substring(i, dataList.indexOf(",",i));

				// Check that we are looking for the correct type of key...:
				if (!dataToFetch.startsWith("emv.ICC DES")) {
					msg.append(" : Application Build Request terminated, Wrong Key type required");
					throw new BuildEngineException(msg.toString());
				}

				// Get the data from the data list:
				// ================================
				SCIKey issuerKey = buildData.getKeyValue("Issuer ".concat(dataToFetch.substring(12)));
				// Now derive the Key	
				SCIKey keyToEncrypt = deriveKey(issuerKey);

				SimpleTransDataStoreElement derivedKeyElementKCV =
					// Save derived Key KCV:
					new SimpleTransDataStoreElement
					("emv.ICC KCV ".concat(dataToFetch.substring(12)),
							calculateKCV(keyToEncrypt),
					"");
				dataStore.addElement(derivedKeyElementKCV);


				// SET Encrypted data, offset, length as specified in cref="user guide for the applet"
				// Specify it is a Quad-length key etc...:
				EncryptedObjectDescriptor eod = new EncryptedObjectDescriptor(
						2, //XP_KEY_ENCODING_VALUE_4,
						offset,
						keyToEncrypt.getKeySize()/8);
				// Keys are laid out back to back from offset 3. Two 128-bit keys sit at offsets 3
				// and 19, and the next offset is 35.
				offset = offset + (keyToEncrypt.getKeySize()/8);

				// Set the Encrypted Data:
				eod.setEncryptedObject(keyToEncrypt);
				dataGroup.setEncryptedData(eod);

			}
			// Set the blank data needed within dataGroup
			dataGroup.setDataGroup(new byte[offset-3]);
		}
		catch (DataStoreException e) {
			throw(new BuildEngineException(
					msg.append(" : ").append(e.toString()).toString()));
		}
		return dataGroup;
	}



	/**
	 * The whole list value is used as the key name.
	 */
	protected DataGroup createRSADataGroup (String dataToFetch, DataGroup dataGroup)
	throws BuildEngineException {

		try {
			// Get the key from the data list:
			// ================================
			SCIKey keyToEncrypt = buildData.getKeyValue(dataToFetch);
			int keySize = keyToEncrypt.getKeySize()/8;

			// Now build the encrypted
			EncryptedObjectDescriptor eod;

			// 8101/8102 use encoding 4 and 8103 uses encoding 3. Both use the full key length and
			// return early.
			if (dataGroup.getDGI().endsWith("8101") | dataGroup.getDGI().endsWith("8102")) {
				// XP Options:
				// Method 4 encoding
				// Two byte Prepended Length before encrypted data
				eod = new EncryptedObjectDescriptor
				(4, //XP_KEY_ENCODING_RSA_PUBLIC_KEY,
						3, //XP_DATA_PREPEND_2_BYTE_LENG,
						keySize);

				dataGroup.setDataGroup(getClearData(keySize));

				// Set the Encrypted Data:
				eod.setEncryptedObject(keyToEncrypt);
				dataGroup.setEncryptedData(eod);
				return dataGroup;


			} else if (dataGroup.getDGI().endsWith("8103")) {
				// XP Options:
				// Method 3 encoding
				// Two byte Prepended Length before encrypted data
				eod = new EncryptedObjectDescriptor
				(3, //XP_KEY_ENCODING_EMV_RSA_PUBLIC_KEY,
						3, //XP_DATA_PREPEND_2_BYTE_LENG,
						keySize);

				dataGroup.setDataGroup(getClearData(keySize));

				// Set the Encrypted Data:
				eod.setEncryptedObject(keyToEncrypt);
				dataGroup.setEncryptedData(eod);
				return dataGroup;


			
			} else if (dataGroup.getDGI().endsWith("8201") | dataGroup.getDGI().endsWith("8301")) {
				// CRT components are half the key length. A 1024-bit key gives 128 bytes, so each
				// component is 64 bytes.
				keySize = keySize/2;
				// XP Options:
				// CRT Parameters P
				// Two byte Prepended Length before encrypted data
				eod = new EncryptedObjectDescriptor(
					9, //XP_KEY_ENCODING_CRT_PARM_P,
					3, //XP_DATA_PREPEND_2_BYTE_LENG,
					keySize);


			} else if (dataGroup.getDGI().endsWith("8202") | dataGroup.getDGI().endsWith("8302")) {
				keySize = keySize/2;
				// XP Options:
				// CRT Parameter dp
				// Two byte Prepended Length before encrypted data
				eod = new EncryptedObjectDescriptor
				(6, //XP_KEY_ENCODING_CRT_PARM_dp,
						3, //XP_DATA_PREPEND_2_BYTE_LENG,
						keySize);

			} else if (dataGroup.getDGI().endsWith("8203") | dataGroup.getDGI().endsWith("8303")) {
				keySize = keySize/2;
				// XP Options:
				// CRT Parameter dq
				// Two byte Prepended Length before encrypted data
				eod = new EncryptedObjectDescriptor
				(5, //XP_KEY_ENCODING_CRT_PARM_dq,
						3, //XP_DATA_PREPEND_2_BYTE_LENG,
						keySize);
			} else if (dataGroup.getDGI().endsWith("8204") | dataGroup.getDGI().endsWith("8304")) {
				keySize = keySize/2;
				// XP Options:
				// CRT Parameter Q
				// Two byte Prepended Length before encrypted data
				eod = new EncryptedObjectDescriptor
				(8, //XP_KEY_ENCODING_CRT_PARM_ICC_Q,
						3, //XP_DATA_PREPEND_2_BYTE_LENG,
						keySize);

			} else if (dataGroup.getDGI().endsWith("8205") | dataGroup.getDGI().endsWith("8305")) {
				keySize = keySize/2;
				// XP Options:
				// CRT Parameter PN
				// Two byte Prepended Length before encrypted data
				eod = new EncryptedObjectDescriptor
				(7, //XP_KEY_ENCODING_CRT_PARM_ICC_PN,
						3, //XP_DATA_PREPEND_2_BYTE_LENG,
						keySize);

			} else {
				// Throw an error as the DGI has not been detected:
				throw new BuildEngineException(
						this.getClass().getName() +
						" : Application Build Request terminated, DGI not recognised");
			}

			// Reached only by the CRT branches. An unrecognised DGI has already thrown.
			dataGroup.setDataGroup(getClearData(keySize));

			// Set the Encrypted Data:
			eod.setEncryptedObject(keyToEncrypt);
			dataGroup.setEncryptedData(eod);
			return dataGroup;

		} catch (DataStoreException e) {
			throw(new BuildEngineException(
					getClass().getName()+ " : " + e.toString()));
		}

	}

	private byte [] getClearData(int keySize) {
		// Padding is always 1 to 8 bytes, so a length that is already a multiple of 8 gains a full
		// block. keySize 64 gives 72 bytes, and keySize 67 also gives 72.
		int paddingLen = 8 - (keySize%8);
		byte [] clearData = new byte[keySize + paddingLen];
		// A 0x80 marker directly after the key, followed by zeros.
		clearData[keySize]= (byte)0x80;
		return clearData;
	}

	protected DataGroup createPINDataGroup (DataGroup dataGroup)
	throws BuildEngineException {

		try {
			SecureString encDataString = (SecureString) buildData.getValue("emv.PIN"); 
			String encDataStr = encDataString.getEncryptedValue();
			// An encrypted value longer than 16 characters aborts the build.
			if (encDataStr.length() > 16) {
				throw new BuildEngineException("PIN/Key failed to decrypt");
			}
			byte [] encryptedData = ByteArrayUtilities.byteify_nospaces(encDataStr);
			SCIKey encryptedKey = encDataString.getTransportKey();
			byte [] clearData = encDataString.getClearData();

			// The encrypted PIN block covers offset 0 and length 8 of the group data, with a
			// two-byte length prefix.
			EncryptedDataDescriptor edd = 
				new EncryptedDataDescriptor(
						encryptedData,
						3, //XP_DATA_PREPEND_2_BYTE_LENG,
						clearData,
						0,
						8);
			edd.setDesKey(encryptedKey);


			// Layout: bytes 0-7 are the PIN block placeholder, byte 8 the try limit, byte 9 the
			// try count, byte 10 0x80, and the rest zero. Only the first byte of each value is
			// copied, and an empty value throws an index exception that is not caught here.
			byte[] pinBytes = new byte[16];
			// Insert the Try Limit:
			System.arraycopy(buildData.getByteArrayValue("emv.PIN Try Limit"),0,pinBytes,8,1);


			// insert the try counter:
			System.arraycopy(buildData.getByteArrayValue("emv.PIN Try Count"),0,pinBytes,9,1);

			pinBytes[10] = (byte)0x80;

			dataGroup.setDataGroup(pinBytes);

			// Set the Encrypted Data:
			dataGroup.setEncryptedData(edd);

			return dataGroup;
		} // Class cast exception if emv.PIN is not secure string
		catch (ClassCastException e) {
			throw new BuildEngineException("Problem Creating PIN Data Group - emv.PIN should be a SecureString:" + e);

		} // data store exception on request of data
		catch (DataStoreException e) {
			throw new BuildEngineException("Problem Creating PIN Data Group: " + e);
		}
	}

	/**
	 * Same as createPINDataGroup, but the group is only the 8-byte PIN block placeholder, with no
	 * try limit or count.
	 */
	private DataGroup createEMVPINDataGroup (DataGroup dataGroup)
	throws BuildEngineException {

		try {
			SecureString encDataString = (SecureString) buildData.getValue("emv.PIN");
			String encDataStr = encDataString.getEncryptedValue();
			if (encDataStr.length() > 16) {
				throw new BuildEngineException("PIN/Key failed to decrypt");
			}
			byte [] encryptedData = ByteArrayUtilities.byteify_nospaces(encDataStr);
			SCIKey encryptedKey = encDataString.getTransportKey();
			byte [] clearData = encDataString.getClearData();

			EncryptedDataDescriptor edd = 
				new EncryptedDataDescriptor(
						encryptedData,
						3, //XP_DATA_PREPEND_2_BYTE_LENG,
						clearData,
						0,
						8);
			edd.setDesKey(encryptedKey);


			byte[] pinBytes = new byte[8];

			dataGroup.setDataGroup(pinBytes);

			// Set the Encrypted Data:
			dataGroup.setEncryptedData(edd);

			return dataGroup;
		} // Class cast exception if emv.PIN is not secure string
		catch (ClassCastException e) {
			throw new BuildEngineException("Problem Creating PIN Data Group - emv.PIN should be a SecureString:" + e);

		} // data store exception on request of data
		catch (DataStoreException e) {
			throw new BuildEngineException("Problem Creating PIN Data Group: " + e);
		}
	}

	/**
	 * Builds a 6F FCI template, an A5 proprietary template, or a plain list. i starts at 1 to skip
	 * the list's opening character.
	 */
	protected DataGroup createSelectResponseDataGroup (String dataList, DataGroup dataGroup)
	throws BuildEngineException {

		int i = 1;
		byte[] tempBytes = new byte[0];
		byte[] fciPropTemplate = new byte[2];
		byte[] fciTemplate = new byte[2];
		fciTemplate[0] = 0x6f;
		fciPropTemplate[0] = (byte)0xa5;
		// The first entry ends at the first comma. A list with no comma throws
		// StringIndexOutOfBoundsException.
		String dataToFetch = dataList.substring(i, dataList.indexOf(",", i));
		byte[] value;

		// If need to fetch data otherwise stays empty:
		if (dataToFetch.startsWith("tag.emv.FCI Template")) {
			// Entries before the proprietary template are appended as raw values. The proprietary
			// template entry, and everything after it, is wrapped in A5 and ends the loop.
			while (dataList.indexOf(",",i) != dataList.lastIndexOf(",")) {

				i= dataList.indexOf(",", i)+1;
				dataToFetch = dataList.substring(i, dataList.indexOf(",", i));

				if(!dataToFetch.startsWith("tag.emv.FCI Proprietary Template")) {

					try {
						value = buildData.getByteArrayValue(dataToFetch);
					} catch (DataStoreException dse) {
						throw(new BuildEngineException(
								"Building FCI terminated, value not found: [" +
								dataToFetch + "]"));
					}
					tempBytes = ByteArrayUtilities.addByteArrays(tempBytes, value);
				} else {
					// Insert the FCI Prop Template preamble:
					byte[] propData = getDataFromList(dataList.substring(i), false);
					// Single length byte; the cast keeps only the low 8 bits.
					fciPropTemplate[1] = (byte) propData.length;
					fciPropTemplate = ByteArrayUtilities.addByteArrays(fciPropTemplate, propData);
					tempBytes = ByteArrayUtilities.addByteArrays(tempBytes, fciPropTemplate);
					break;
				}
			}
			// Insert the FCI Template preamble:
			fciTemplate[1] = (byte) tempBytes.length;
			dataGroup.setDataGroup(ByteArrayUtilities.addByteArrays(fciTemplate, tempBytes));

		} else {
			// Not FCI and the data list starts with tag.emv.FCI Proprietary Template...:
			if(dataToFetch.startsWith("tag.emv.FCI Proprietary Template")){
				// Insert the FCI Prop Template preamble:
				byte[] propData = getDataFromList(dataList.substring(1), false);
				if (logger.isDebugEnabled()){ logger.debug("Value2: " + 
						ByteArrayUtilities.stringify_nospaces(propData));}
				fciPropTemplate[1] = (byte) propData.length;
				dataGroup.setDataGroup(
					ByteArrayUtilities.addByteArrays(fciPropTemplate, propData));
			} else {
				// Neither FCI nor FCIProp!
				dataGroup.setDataGroup(getDataFromList(dataList, false));
			}
		}
		return dataGroup;
	}



}
