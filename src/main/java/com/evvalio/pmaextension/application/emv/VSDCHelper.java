/*
 * Builds VSDC personalisation data groups from values held in the build data store, on top of the
 * shared EMV builder helper. The constructor registers the VSDC element map and name list with the
 * helper. getDataGroup reads each element's comma-separated data list and picks one of several
 * builders: record groups, DES key groups, RSA key groups, the PIN group, the select response, or
 * a plain list concatenation. Key and PIN builders produce mostly zero-filled payloads and attach
 * descriptors that carry the key or the encrypted PIN. The DES builder also writes a key check
 * value back to the data store.
 */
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

public class VSDCHelper extends EMVBuilderHelper {

	public VSDCHelper(DataStore dataStore) throws BuildEngineException {
		
		super();
		VSDCDataElements vsdcData = new VSDCDataElements();
		initialiseHelper(dataStore, vsdcData.getHashMap(), vsdcData.getDataItemNameList());
		
	}

	/**
	 * Synchronized, so concurrent calls on one helper do not interleave their use of buildData. A
	 * DataStoreException from any lookup or builder is rethrown as a BuildEngineException that
	 * names the element.
	 */
	@Override
	public synchronized DataGroup getDataGroup(ImageDataElements dataElement) throws BuildEngineException {
		
		DataGroup dataGroup = new DataGroup(dataElement.getName());
		TLVRecord record = new TLVRecord();
		
		try {
			
			String elementName = dataElement.getName() + " Data List";
			// The value of this entry is either a record name or a list of items. A missing entry
			// ends the build instead of returning an empty group.
			DataStoreElement simpleElement = buildData.getElement(elementName);
			if (simpleElement == null) {
				throw new BuildEngineException(getClass().getName() + " : Application Build Request terminated, data item [" + elementName +"] not found"); 
			}
			
			String dataGroupList = (String)simpleElement.getValue();
			
			if (dataGroupList.startsWith("Record")) {
							
				if (dataGroupList.equals("Record 13")) {
					
					// Only the first item of the list is used, as a hex string
					elementName = dataGroupList + " Data List";
					String value = buildData.getStringValue(elementName);
					StringTokenizer st = new StringTokenizer(value,",");
					// The first token is itself an element name. Its string value is parsed as
					// hex, so a value of 9F10 becomes the two bytes 0x9F 0x10.
					value = buildData.getStringValue(st.nextToken());
					byte[] clearData = ByteArrayUtilities.byteify_nospaces(value);
					record.setRecord(clearData);
					dataGroup.setDataGroup(record.getRecord());
					
				} else {
					
					elementName = dataGroupList + " Data List";
					// Other records concatenate every item named in the record's own data list.
					byte[] clearData=getDataFromList (buildData.getStringValue(elementName), false);
					record.setRecord(clearData);
					dataGroup.setDataGroup(record.getRecord());
	
				}
			
			} else {

				// elementName still carries the " Data List" suffix here, and its characters 11 to
				// 14 are taken as the four-digit DGI. Any DGI that begins with 8 goes to the RSA
				// builder, which rejects suffixes it does not list.
				String dgi = elementName.substring(11, 15);
				
				if (dgi.compareTo("9103") == 0) { 
					
					dataGroup = createDESDataGroup((String)simpleElement.getValue(), dataGroup);
						
				} else if (dgi.startsWith("8")) { // RSA Encrypted Data Group 
					dataGroup = createRSADataGroup((String)simpleElement.getValue(), dataGroup);
					
				} else if (dgi.compareTo("1101") == 0) { // PIN Data Group
					dataGroup = createPINDataGroup(dataGroup);
					
				} else if (dgi.compareTo("9102") == 0) { // Select Response Data Group.
					dataGroup = createSelectResponseDataGroup((String)simpleElement.getValue(), dataGroup);
					
				} else {
					dataGroup.setDataGroup(getDataFromList ((String)simpleElement.getValue(), false));
				}
			
			}
	
		} catch (DataStoreException e) {
			throw new BuildEngineException(getClass().getName() + " : Exception Detected Creating " + dataElement.getName() + " : " + e.toString());
		}

		return dataGroup;

	}

	/**
	 * Walks the list entries after the first and stops when the next comma is the last one. With
	 * "A,B,C," it handles B and C, but with "A,B,C" only B. Each entry must start with "emv.ICC
	 * DES ". The text after those 12 characters names both the issuer key to derive from and the
	 * KCV element to store.
	 */
	private DataGroup createDESDataGroup(String dataList, DataGroup dataGroup) throws BuildEngineException {
		int i=0;
		// Descriptor offsets begin at 3 and advance by each key's byte length. Two 128-bit keys
		// get offsets 3 and 19, and offset-3 gives a 32-byte payload.
		int offset=3;
		
		try {
			
			while (dataList.indexOf(",", i)!= dataList.lastIndexOf(",")) {
				i = dataList.indexOf(",", i) + 1; 
				String dataToFetch = dataList.substring(i, dataList.indexOf(",", i));
				
				if (dataToFetch.startsWith("emv.ICC DES")) {
					
					SCIKey issuerKey = buildData.getKeyValue("Issuer " + dataToFetch.substring(12));
					SCIKey keyToEncrypt = deriveKey(issuerKey);
					SimpleTransDataStoreElement derivedKeyElementKCV = new SimpleTransDataStoreElement("emv.ICC KCV " + dataToFetch.substring(12), 
																									calculateKCV(keyToEncrypt), 
																									"");
					dataStore.addElement(derivedKeyElementKCV);
					
					EncryptedObjectDescriptor eod = new EncryptedObjectDescriptor(2, offset, keyToEncrypt.getKeySize()/8);
					offset += keyToEncrypt.getKeySize()/8;
					eod.setEncryptedObject(keyToEncrypt);
					dataGroup.setEncryptedData(eod);
					
				} else {
					throw new BuildEngineException(getClass().getName() + " : Application Build Request terminated, Wrong Key type required");
				}
				
			} // while (dataList.indexOf(",", i)!= dataList.lastIndexOf(","))
			// The payload is a zero array sized to the sum of the key lengths, so a list with no
			// handled entries gives a zero-length group.
			dataGroup.setDataGroup(new byte[offset-3]);
		} catch (DataStoreException e) {
			throw new BuildEngineException(getClass().getName() + " : "  + e.toString());
		}
		
		return dataGroup;
		
	} //private DataGroup createDESDataGroup(String dataList, DataGroup dataGroup)

	/**
	 * The payload size depends on the DGI suffix. 8101 to 8103 take the full key length plus 8
	 * bytes, while the 82xx and 83xx groups take half the key length. For a 1024-bit key that is
	 * 136 or 64 bytes.
	 */
	private DataGroup createRSADataGroup(String dataToFetch, DataGroup dataGroup) throws BuildEngineException {
		
		try {
			
			SCIKey keyToEncrypt = buildData.getKeyValue(dataToFetch); 
			
			int keySize = keyToEncrypt.getKeySize()/8; 
			int keyLength = keySize;
			EncryptedObjectDescriptor eod;

			if (dataGroup.getDGI().endsWith("8101")|dataGroup.getDGI().endsWith("8102")) {
				eod = new EncryptedObjectDescriptor(4, 4, keySize);
				keySize += 8;
				
			} else if (dataGroup.getDGI().endsWith("8103")) {
				eod = new EncryptedObjectDescriptor(3, 4, keySize);
				keySize += 8;
				
			} else if (dataGroup.getDGI().endsWith("8201")|dataGroup.getDGI().endsWith("8301")) {
				keySize /= 2;
				eod = new EncryptedObjectDescriptor(9, 3, keySize); 
			
			} else if (dataGroup.getDGI().endsWith("8202")|dataGroup.getDGI().endsWith("8302")) {
				keySize /= 2;
				eod = new EncryptedObjectDescriptor(6, 3, keySize); 
		
			} else if (dataGroup.getDGI().endsWith("8203")|dataGroup.getDGI().endsWith("8303")) {
				keySize /= 2;
				eod = new EncryptedObjectDescriptor(5, 3, keySize); 
		
			} else if (dataGroup.getDGI().endsWith("8204")|dataGroup.getDGI().endsWith("8304")) {
				keySize /= 2;
				eod = new EncryptedObjectDescriptor(8, 3, keySize); 
		
			} else if (dataGroup.getDGI().endsWith("8205")|dataGroup.getDGI().endsWith("8305")) {
				keySize /= 2;
				eod = new EncryptedObjectDescriptor(7, 3, keySize); 
		
			} else {
				throw new BuildEngineException(getClass().getName() + " : Application Build Request terminated, DGI not recognised");
			}
			
			byte[] ba = new byte[keySize];
			
			// First byte carries the key length in bytes
			if (keySize != keyLength) {
				// Every accepted branch changes keySize for a nonzero key, so byte 0 is set. The
				// mask keeps only the low eight bits: a 1024-bit key gives 0x80 and a 2048-bit key
				// gives 0x00.
				ba[0] = (byte) (keyLength & 0xff);
			}
			
			dataGroup.setDataGroup(ba);
			eod.setEncryptedObject(keyToEncrypt);
			dataGroup.setEncryptedData(eod);
			
		} catch (DataStoreException e) {
			throw new BuildEngineException(getClass().getName() + " : " + e.toString());
		}
		
		return dataGroup;
		
	}

	/**
	 * Reads emv.PIN as a SecureString whose encrypted form must be at most 16 hex characters,
	 * which is one 8-byte block. Longer values are rejected before any bytes are built.
	 */
	private DataGroup createPINDataGroup(DataGroup dataGroup) throws BuildEngineException {
		
		try {
			SecureString encDataString = (SecureString) buildData.getValue("emv.PIN");
			String encDataStr = encDataString.getEncryptedValue();
			if (encDataStr.length() > 16) {
				throw new BuildEngineException("PIN/Key failed to decrypt");
			}
			
			byte[] encryptedData = ByteArrayUtilities.byteify_nospaces(encDataStr);
			SCIKey encryptedKey = encDataString.getTransportKey();
			byte[] clearData = encDataString.getClearData();
				
			// The descriptor holds both the encrypted bytes and the clear data, with the transport
			// key set as its DES key.
			EncryptedDataDescriptor edd = new EncryptedDataDescriptor(encryptedData, 3, clearData, 0, 8);
			edd.setDesKey(encryptedKey);
	
			// The payload is 16 bytes. Bytes 8 and 9 take the first byte of the try limit and the
			// try count, byte 10 is 0x80, and the rest stay zero. An empty try-limit or try-count
			// value makes arraycopy throw IndexOutOfBoundsException, which is not caught here.
			byte[] pinBytes = new byte[16];
			System.arraycopy(buildData.getByteArrayValue("emv.PIN Try Limit"), 0, pinBytes, 8, 1);
			System.arraycopy(buildData.getByteArrayValue("emv.PIN Try Count"), 0, pinBytes, 9, 1);
			pinBytes[10] = (byte)0x80;

			dataGroup.setDataGroup(pinBytes);
			dataGroup.setEncryptedData(edd);
		
		} catch (ClassCastException e) {
			throw new BuildEngineException("Problem Creating PIN Data Group - emv.PIN should be a SecureString:" + e);
		} catch (DataStoreException e) {
			throw new BuildEngineException("Problem Creating PIN Data Group: " + e);
		}
		
		return dataGroup;
	
	}

	/**
	 * The first character of the list is skipped, and the first entry runs to the next comma. A
	 * list with no comma after its first character makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private DataGroup createSelectResponseDataGroup(String dataList, DataGroup dataGroup) throws BuildEngineException {
		
		int i=1;
		byte[] value;
		byte[] tempBytes = new byte[0];
		byte[] fciPropTemplate = new byte[2];
		byte[] fciTemplate = new byte[2];
		// The 6F and A5 tags are each followed by a single length byte, and the casts below keep
		// only the low eight bits of each length.
		fciTemplate[0] =(byte)0x6F;
		fciPropTemplate[0] = (byte)0xA5;
		
		String dataToFetch = dataList.substring(i, dataList.indexOf(",", i));
		//If dataToFetch does not start with 'FCI Template' then don't add the tag to the data group
		if (dataToFetch.startsWith("tag.emv.FCI Template")) { 

			// Entries after the FCI Template one are fetched as raw byte values and appended in
			// list order until the proprietary template entry is met.
			while (dataList.indexOf(",", i)!= dataList.lastIndexOf(",")) {
				i = dataList.indexOf(",", i) + 1; 
				dataToFetch = dataList.substring(i, dataList.indexOf(",", i)); 
				
				if (!dataToFetch.startsWith("tag.emv.FCI Proprietary Template")) {
					
					try {
						value = buildData.getByteArrayValue(dataToFetch);
					} catch (DataStoreException dse) {
						throw new BuildEngineException("Building FCI terminated, value not found: ["+ dataToFetch + "]");
					}
					tempBytes = ByteArrayUtilities.addByteArrays(tempBytes, value);
					
				} else {
					// create Proprietary Template tag + data to add to tempBytes
					byte[] value2 = getDataFromList(dataList.substring(i), false);
					// The proprietary template takes in the rest of the list, starting from its
					// own entry. Any entries after it go inside A5, and the loop then ends.
					fciPropTemplate[1] = (byte)value2.length;
					fciPropTemplate = ByteArrayUtilities.addByteArrays(fciPropTemplate, value2);
					tempBytes= ByteArrayUtilities.addByteArrays(tempBytes,fciPropTemplate);
					break;
				}
			}
			// The outer 6F length covers everything gathered, including the nested A5 block. For
			// example, 10 bytes of values plus a 5-byte A5 block gives 6F 0F.
			fciTemplate[1] = (byte)tempBytes.length;
			dataGroup.setDataGroup(ByteArrayUtilities.addByteArrays(fciTemplate, tempBytes));
		
		} else if (dataToFetch.startsWith("tag.emv.FCI Proprietary Template")) {
			
			// Without an outer FCI Template, only A5 and its length wrap the list data, again
			// skipping the first character.
			byte[] value2 = getDataFromList(dataList.substring(1), false);
			fciPropTemplate[1] = (byte)value2.length;
			dataGroup.setDataGroup(ByteArrayUtilities.addByteArrays(fciPropTemplate, value2));
		} else {
			// A list that starts with anything else is concatenated as it stands, from its first
			// character.
			dataGroup.setDataGroup(getDataFromList (dataList, false));
		}
			
		return dataGroup;
	}
		
}
