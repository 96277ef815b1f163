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

import java.util.StringTokenizer;

/**
 * The EMV Builder Helper class.
 * The base EMV builder helper with provisions for building the VSDC data items, using 08 padding in the PIN data group.
 */
public class VSDCHelperWith08Padding extends EMVBuilderHelper {

	/**
	 * Instantiator requires buildDataStore handle.
	 * 
	 * @param buildData
	 *            the buildDataStore to associate with this helper
	 * @throws BuildEngineException
	 *             if a problem is encountered
	 */
	public VSDCHelperWith08Padding(DataStore buildData) throws BuildEngineException {
		VSDCDataElements vsdcDataElements = new VSDCDataElements();
		initialiseHelper(buildData, vsdcDataElements.getHashMap(), vsdcDataElements.getDataItemNameList());
	}

	/**
	 * Builds one element's data group from the store entry "<name> Data List". A value starting
	 * with "Record" becomes a TLV record; any other value is dispatched on the DGI read from the
	 * entry name. Only DataStoreException is wrapped; runtime exceptions from parsing propagate
	 * unchanged.
	 */
	public synchronized DataGroup getDataGroup(ImageDataElements dataElementName) throws BuildEngineException {
		DataGroup dataGroupToEncrypt = new DataGroup(dataElementName.getName());
		TLVRecord tlvRecord = new TLVRecord(); // use this later when adding to
												// encrypted data
		String dataToFetch = new String();
		byte[] clearData;
		try {
			// get the data from the associated Data List
			dataToFetch = dataElementName.getName() + " Data List";
			DataStoreElement dse = buildData.getElement(dataToFetch);

			// A missing data list aborts the whole build instead of yielding an empty group.
			if (dse == null) {
				throw new BuildEngineException(this.getClass().getName() + " : Application Build Request terminated, data item [" + dataToFetch
						+ "] not found");
			}

			String dataList = (String) dse.getValue();

			// if it's a record then we need data enveloped in TTT, LLL, VVV
			// encoding
			if (dataList.startsWith("Record")) {

				// Record 13 uses only the first entry of its list and hex-decodes that entry's
				// value, instead of concatenating every listed item.
				if (dataList.equals("Record 13")) {

					dataToFetch = dataList + " Data List";
					dataList = buildData.getStringValue(dataToFetch);

					// tokenise it
					StringTokenizer tokenisedList = new StringTokenizer(dataList, ",");

					// only the first item of the list is used
					dataList = buildData.getStringValue(tokenisedList.nextToken());
					clearData = ByteArrayUtilities.byteify_nospaces(dataList);

					// add the value to the TLV data
					tlvRecord.setRecord(clearData);

					// set the tlvRecord as the data to encrypt
					dataGroupToEncrypt.setDataGroup(tlvRecord.getRecord());

				} else {

					// get the data from the associated Data List
					dataToFetch = dataList + " Data List";
					dse = buildData.getElement(dataToFetch);
					clearData = getDataFromList(buildData.getStringValue(dataToFetch), false); // no
																								// ignore
																								// unavailable
																								// items
																								// here

					// add the value to the TLV data
					tlvRecord.setRecord(clearData);

					// set the tlvRecord as the data to encrypt
					dataGroupToEncrypt.setDataGroup(tlvRecord.getRecord());

				}

			} else {

				// Characters 11 to 14 of "<name> Data List" must hold the four-digit DGI; a
				// shorter name throws StringIndexOutOfBoundsException. 9103 is tested before the
				// "8" prefix, so every other 8xxx DGI goes to the RSA builder.
				String dgi = dataToFetch.substring(11, 15); // parse dgi from
															// String

				if (dgi.compareTo("9103") == 0) {
					// create a DES data group from the dataList
					dataGroupToEncrypt = createDESDataGroup((String) dse.getValue(), dataGroupToEncrypt);
				} else if (dgi.startsWith("8")) {
					// create an RSA data group from the dataList
					dataGroupToEncrypt = createRSADataGroup((String) dse.getValue(), dataGroupToEncrypt);
				} else if (dgi.compareTo("1101") == 0) {
					// create a PIN data group from the dataList
					dataGroupToEncrypt = createPINDataGroup((String) dse.getValue(), dataGroupToEncrypt);
				} else if (dgi.compareTo("9102") == 0) {
					// create a Select Response data group from the dataList
					dataGroupToEncrypt = createSelectResponseDataGroup((String) dse.getValue(), dataGroupToEncrypt);
				} else {
					// get the data from the associated Data List and set as the
					// value to be encrypted
					dataGroupToEncrypt.setDataGroup(getDataFromList((String) dse.getValue(), false)); // no
																										// ignore
																										// unavailable
																										// items
																										// here
				}

			}

		}

		catch (DataStoreException dse) {
			throw new BuildEngineException(this.getClass().getName() + " : Exception Detected Creating " + dataElementName.getName() + " : "
					+ dse.toString());
		}

		return dataGroupToEncrypt;

	}

	/*
	 * DES Data Group: each derived key is stored encrypted into its key data
	 * location in the dataGroup
	 */
	private DataGroup createDESDataGroup(String dataList, DataGroup dataGroupToEncrypt) throws BuildEngineException {
		String dataToFetch;

		int dataListPointer = 0;
		int dataLength = 3; // offset of the first key in the data group

		// Only entries between commas are read. Text before the first comma and after the last is
		// skipped, so the list must end with a comma to include its final key. With no comma the
		// loop never runs and the group is empty.
		try {

			// loop over data list to pick out field names and substitute data
			// for them
			while (dataList.indexOf(",", dataListPointer) != dataList.lastIndexOf(",")) {

				dataListPointer = dataList.indexOf(",", dataListPointer) + 1;

				dataToFetch = dataList.substring(dataListPointer, dataList.indexOf(",", dataListPointer));

				// "emv.ICC DES " is 12 characters, so the suffix names both the source key "Issuer
				// <suffix>" and the KCV element "emv.ICC KCV <suffix>". Any other entry aborts the
				// build.
				if (dataToFetch.startsWith("emv.ICC DES")) { // then encrypt
															// that data item

					SCIKey keyToEncrypt = buildData.getKeyValue("Issuer " + dataToFetch.substring(12));

					keyToEncrypt = deriveKey(keyToEncrypt); // derive the key if
															// we need to
					SimpleTransDataStoreElement derivedKeyElementKCV = new SimpleTransDataStoreElement("emv.ICC KCV " + dataToFetch.substring(12),
							calculateKCV(keyToEncrypt), "");
					// The KCV of the derived key is stored in dataStore, not buildData.
					dataStore.addElement(derivedKeyElementKCV);
					EncryptedObjectDescriptor eod = new EncryptedObjectDescriptor(2, dataLength, keyToEncrypt.getKeySize() / 8);
					// Keys sit back to back from offset 3. For example, two 128-bit keys land at
					// offsets 3 and 19, and the blank group is 32 bytes.
					dataLength += keyToEncrypt.getKeySize() / 8;

					// add it to the data group
					eod.setEncryptedObject(keyToEncrypt);
					dataGroupToEncrypt.setEncryptedData(eod);

				} else {
					// exception
					throw new BuildEngineException(this.getClass().getName() + " : Application Build Request terminated, Wrong Key type required");
				}
			}

			byte[] blankData = new byte[dataLength - 3]; // -3 to remove the
															// starting offset
			dataGroupToEncrypt.setDataGroup(blankData);

		} catch (DataStoreException dse) {

			throw new BuildEngineException(this.getClass().getName() + " : " + dse.toString());

		}

		return dataGroupToEncrypt;
	}

	/**
	 * Places the RSA key in a zero-filled group sized from the key length. DGIs are matched with
	 * endsWith, so the DGI may carry a prefix.
	 */
	private DataGroup createRSADataGroup(String dataToFetch, DataGroup dataGroupToEncrypt) throws BuildEngineException {
		EncryptedObjectDescriptor eod = null;

		try {

			SCIKey keyToEncrypt = buildData.getKeyValue(dataToFetch);

			// A 1024-bit key gives 128 bytes. The group is 136 bytes for 8101 to 8103 and 64 bytes
			// for the 82xx and 83xx DGIs.
			int dataLength = keyToEncrypt.getKeySize() / 8;
			int keyLength = dataLength;
			if (dataGroupToEncrypt.getDGI().endsWith("8101") | dataGroupToEncrypt.getDGI().endsWith("8102")) {
				eod = new EncryptedObjectDescriptor(4, 4, dataLength);
				dataLength += 8;
			} else if (dataGroupToEncrypt.getDGI().endsWith("8103"))
			{
				eod = new EncryptedObjectDescriptor(3, 4, dataLength);
				dataLength += 8;
			} else if (dataGroupToEncrypt.getDGI().endsWith("8201") | dataGroupToEncrypt.getDGI().endsWith("8301"))
			{
				dataLength /= 2;
				eod = new EncryptedObjectDescriptor(9, 3, dataLength);
			} else if (dataGroupToEncrypt.getDGI().endsWith("8202") | dataGroupToEncrypt.getDGI().endsWith("8302"))
			{
				dataLength /= 2;
				eod = new EncryptedObjectDescriptor(6, 3, dataLength);
			} else if (dataGroupToEncrypt.getDGI().endsWith("8203") | dataGroupToEncrypt.getDGI().endsWith("8303"))
			{
				dataLength /= 2;
				eod = new EncryptedObjectDescriptor(5, 3, dataLength);
			} else if (dataGroupToEncrypt.getDGI().endsWith("8204") | dataGroupToEncrypt.getDGI().endsWith("8304"))
			{
				dataLength /= 2;
				eod = new EncryptedObjectDescriptor(8, 3, dataLength);
			} else if (dataGroupToEncrypt.getDGI().endsWith("8205") | dataGroupToEncrypt.getDGI().endsWith("8305"))
			{
				dataLength /= 2;
				eod = new EncryptedObjectDescriptor(7, 3, dataLength);
			} else {
				// exception

				throw new BuildEngineException(this.getClass().getName() + " : Application Build Request terminated, DGI not recognised");

			}

			byte[] blankData = new byte[dataLength];

			// Byte 0 carries the full key length in bytes whenever the group size differs from it.
			// Only the low 8 bits fit, so 128 is stored as 0x80.
			if (dataLength != keyLength) {
				blankData[0] = (byte) (keyLength & 0xFF);
			}

			dataGroupToEncrypt.setDataGroup(blankData);

			// add it to the data group
			eod.setEncryptedObject(keyToEncrypt);
			dataGroupToEncrypt.setEncryptedData(eod);

		} catch (DataStoreException dse) {
			throw new BuildEngineException(this.getClass().getName() + " : " + dse.toString());
		}
		return dataGroupToEncrypt;
	}

	/**
	 * Builds a 16-byte group. The transport-key-encrypted PIN from the SecureString "emv.PIN" is
	 * attached as a descriptor, and the clear bytes hold the try counters.
	 */
	private DataGroup createPINDataGroup(String dataList, DataGroup dataGroupToEncrypt) throws BuildEngineException {
		byte[] encryptedData;
		byte[] clearData;
		String encDataStr;
		byte[] blankData;
		SCIKey encryptedKey;
		SecureString encDataString;

		try {

			// get the PIN block from the dataStore
			encDataString = (SecureString) buildData.getValue("emv.PIN");

			encDataStr = encDataString.getEncryptedValue();
			encryptedData = ByteArrayUtilities.byteify_nospaces(encDataStr);

			encryptedKey = encDataString.getTransportKey();
			clearData = encDataString.getClearData();

			// Build the descriptor for the transport-key encrypted data
			EncryptedDataDescriptor edd = new EncryptedDataDescriptor(encryptedData, 3, clearData, 0, 8);
			edd.setDesKey(encryptedKey);

			/*
			 * create a blank data group and add the PIN Try Limit and PIN try
			 * count to it
			 */
			blankData = new byte[16];
			// Only the first byte of each value is copied. An empty array throws
			// IndexOutOfBoundsException, which is not wrapped.
			System.arraycopy(buildData.getByteArrayValue("emv.PIN Try Limit"), 0, blankData, 8, 1);
			System.arraycopy(buildData.getByteArrayValue("emv.PIN Try Count"), 0, blankData, 9, 1);
			// Bytes 0 to 7 stay zero, and bytes 8 and 9 hold the limit and count. Byte 10 is the
			// 0x08 padding this class is named for, and bytes 11 to 15 stay zero.
			blankData[10] = 8; // 08 padding byte
			dataGroupToEncrypt.setDataGroup(blankData);

			// add it to the data group
			dataGroupToEncrypt.setEncryptedData(edd);

		} catch (ClassCastException cce) {
			// A wrong type under "emv.PIN" surfaces as a build error instead of a raw
			// ClassCastException.
			throw new BuildEngineException("Problem Creating PIN Data Group - emv.PIN should be a SecureString:" + cce);
		} catch (DataStoreException dse) {

			throw new BuildEngineException("Problem Creating PIN Data Group: " + dse);

		}

		return dataGroupToEncrypt;
	}

	/**
	 * When the first entry is "tag.emv.FCI Template", the output is 6F, a length byte, each listed
	 * value, and optionally an A5 proprietary template. Any other list is handled like a plain
	 * data list.
	 */
	private DataGroup createSelectResponseDataGroup(String dataList, DataGroup dataGroupToEncrypt) throws BuildEngineException {

		// Starting at 1 skips the list's leading character, so the first entry runs from index 1
		// to the first comma. A list with no comma after index 1 throws.
		int dataListPointer = 1;
		String dataToFetch;
		byte[] value;

		byte[] fciTemplate = new byte[2];
		byte[] fciProprietaryTemplate = new byte[2];
		byte[] tempBytes = new byte[0];
		byte[] proprietaries = new byte[0];

		fciTemplate[0] = 0x6F;
		fciProprietaryTemplate[0] = (byte) 0xA5;

		dataToFetch = dataList.substring(dataListPointer, dataList.indexOf(",", dataListPointer));

		if (dataToFetch.startsWith("tag.emv.FCI Template"))
		{

			// loop over data list to build the FCI template
			while (dataList.indexOf(",", dataListPointer) != dataList.lastIndexOf(",")) {

				dataListPointer = dataList.indexOf(",", dataListPointer) + 1;

				dataToFetch = dataList.substring(dataListPointer, dataList.indexOf(",", dataListPointer));

				// Everything from this entry on goes to getDataFromList for the A5 template. Later
				// entries never reach the 6F body directly.
				if (dataToFetch.startsWith("tag.emv.FCI Proprietary Template")) // the rest of the list
																				// forms the proprietary
																				// template, then we're done
				{

					proprietaries = getDataFromList(dataList.substring(dataListPointer), false); // no
																									// ignore
																									// unavailable
																									// items
																									// here
					fciProprietaryTemplate[1] = (byte) proprietaries.length;
					fciProprietaryTemplate = ByteArrayUtilities.addByteArrays(fciProprietaryTemplate, proprietaries);
					tempBytes = ByteArrayUtilities.addByteArrays(tempBytes, fciProprietaryTemplate);
					break;

				} else {
					// get the data from the associated Data List and append to
					// the FCI template
					try {
						value = buildData.getByteArrayValue(dataToFetch);
					} catch (DataStoreException dse) {

						throw new BuildEngineException("Building FCI terminated, value not found: [" + dataToFetch + "]");

					}
					tempBytes = ByteArrayUtilities.addByteArrays(tempBytes, value);

				}

			}
			// complete iteration over items in data list
			// create data group, assuming tempBytes.length fits in a single
			// length byte
			fciTemplate[1] = (byte) tempBytes.length;
			dataGroupToEncrypt.setDataGroup(ByteArrayUtilities.addByteArrays(fciTemplate, tempBytes));

		} else {
			// just get the data from the associated data list
			dataGroupToEncrypt.setDataGroup(getDataFromList(dataList, false)); // no
																				// ignore
																				// unavailable
																				// items
																				// here
		}
		return dataGroupToEncrypt;
	}

}
