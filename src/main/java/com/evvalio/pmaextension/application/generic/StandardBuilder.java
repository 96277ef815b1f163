package com.evvalio.pmaextension.application.generic;

import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pmaextension.application.BasicBuildEngine;
import com.evvalio.pmaextension.application.emv.TLVRecord;
import com.evvalio.pmaextension.platform.javaos.PersoCommand;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import java.util.Enumeration;
import java.util.Vector;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Builds perso commands and TLV blocks from image data elements, reading values from a transient
 * copy of the supplied data store.
 */
public class StandardBuilder extends BasicBuildEngine
{
	private Vector dataElements;
	protected Vector encryptedDataStore;

	public StandardBuilder()
	{
		super("Standard");
	}
	
	
	/**
	 * unpopulatedImage and data must be non-null; applet is passed on unchecked.
	 */
	public void buildPopulatedImage(UnitOfWork uow, CardApplet applet, ApplicationImage unpopulatedImage,
			DataStore data)
			throws BuildEngineException
	{
		
		if (unpopulatedImage == null)
		{
			// Warn the world.
			throw new BuildEngineException(getClass().getName()
					+ " : Application Build Request terminated, received null ApplicationImage");
		}

		if (data == null)
		{
			throw new BuildEngineException(getClass().getName()
					+ " : Build request terminated - DataStore is not available.");
		}

		try
		{
			codeBlock = unpopulatedImage.getCodeBlock();
			dataBlock = unpopulatedImage.getDataBlock();

			DataStoreHelper dsh = new DataStoreHelper(data);

			//	 Create a temporary data store to hold all of the data for the build
			SimpleTransDataStore inputDataStore = new SimpleTransDataStore();

			// Add to the temp data store
			inputDataStore.addDataStore(data);

			dsh = new DataStoreHelper(inputDataStore);

			// Set up the inputDataStore as the build data.
			setBuildData(inputDataStore);

			// Create the encryptedDataStore
			encryptedDataStore = new Vector();

			//stomp all over any data we might have already
			persoData = new Vector();

			// Iterate through the application image elements.
			dataElements = unpopulatedImage.getImageDataElements();

			Enumeration elements = dataElements.elements();

			// Elements are handled in image order; persoData order and each command's order number
			// follow it.
			while (elements.hasMoreElements())
			{
				ImageDataElements dataElement = (ImageDataElements) elements
						.nextElement();
				// Call getAndPut DAta Element
				getAndPutData(dataElement);
			}

			setApplet(applet);

		}
		catch (DataStoreException e)
		{
			throw new BuildEngineException(getClass().getName()
					+ " : Application Build Request terminated : " + e.toString());
		}
	}



	/**
	 * Dispatch is on the exact type name, except PutKey, which is matched by prefix so the key
	 * type can follow it.
	 */
	private synchronized void getAndPutData(ImageDataElements dataElement)
			throws BuildEngineException
	{
		// Check the type of ImageDataElement.
		// Create the appropriate Data Store element,
		// based on the type of data to be stored.
		if (dataElement.getDataType().compareTo("TLV") == 0)
		{
			setTLVBlock(dataElement);
		}
		else if (dataElement.getDataType().compareTo("Simple") == 0)
		{
			setSimpleDataElement(dataElement);
		}
		else if ( dataElement.getDataType().compareTo("Static") == 0 )
		{
			setStaticDataElement( dataElement );
		}

		else if ((dataElement.getDataType().compareTo("RSA_P") == 0)
				|| (dataElement.getDataType().compareTo("RSA_Q") == 0)
				|| (dataElement.getDataType().compareTo("RSA_DP") == 0)
				|| (dataElement.getDataType().compareTo("RSA_DQ") == 0)
				|| (dataElement.getDataType().compareTo("RSA_U") == 0)
				|| (dataElement.getDataType().compareTo("RSA_Mod") == 0)
				|| (dataElement.getDataType().compareTo("RSA_Exp") == 0))
		{
			//create the key, storing it in the encrypted data store
			setRSAKey(dataElement.getDataType(), dataElement.getName(),0);
		}
		else if (dataElement.getDataType().startsWith("PutKey"))
		{
			// Only the literal PutKey is passed; setCommand reads the key type back from the
			// element's full data type.
			setCommand(dataElement,"PutKey");
		}
		else if (dataElement.getDataType().compareTo("PutData") == 0)
		{
			setCommand(dataElement,"PutData");
		}
		else if (dataElement.getDataType().compareTo("StoreData") == 0)
		{
			setCommand(dataElement,"StoreData");
		}
		else if (dataElement.getDataType().compareTo("AppendRecord") == 0)
		{
			setCommand(dataElement,"AppendRecord");
		}
		else if (dataElement.getDataType().compareTo("Command") == 0)
		{
			setCommand(dataElement,"Command");
		}
		else
		{
			// Assume anything else is invalid.
			throw new BuildEngineException("Unrecognised Data Type: "
					+ dataElement.getDataType().toString());
		}
	}


	/**
	 * Values are listed under "<name> Data List" and built up to the element's expected length.
	 */
	private void setTLVBlock(ImageDataElements dataElement)
			throws BuildEngineException
	{
		TLVBlock tlvBlock = new TLVBlock();
		try
		{
			String tlvElements = buildData.getStringValue(dataElement.getName()
					+ " Data List");

			tlvBlock.setData(getDataFromList(tlvElements,
					(SimpleTransDataStore) dataStore, dataElement
							.getExpectedLength()));
			persoData.addElement(new SimpleTransDataStoreElement(dataElement
					.getName(), tlvBlock, ""));
		}
		catch (DataStoreException e)
		{
			throw new BuildEngineException(getClass().getName()
					+ " : Exception Detected Creating " + dataElement.getName() + " : "
					+ e.toString());
		}
	}


	private void setCommand(ImageDataElements dataElement, String type)
			throws BuildEngineException
	{
		try
		{
			PersoCommand persoCommand = new PersoCommand();
			// The order is the number of PersoCommands already in persoData, so commands are
			// numbered 0, 1, 2 in insertion order; TLV blocks are not counted.
			persoCommand.setOrder((int) persoData.stream().filter(e -> e.getValue() instanceof PersoCommand).count());
			// PutKey commands - get the key value and KCV
			Vector encryptedData = new Vector();
			if( type.startsWith("PutKey") )
			{
				// Bits to bytes, so a 128-bit key gives 16.
				int keySize = (buildData.getKeyValue(dataElement.getName())).getKeySize();
				keySize = keySize/8;


				byte [] persoBytes;
				// Skips PutKey plus one separator, so PutKey_RSA_P gives RSA_P. A data type of
				// exactly PutKey throws StringIndexOutOfBoundsException.
				String keyType = dataElement.getDataType().substring(7);
				// RSA or 3DES put Key
				if(keyType.startsWith("RSA"))
				{
					encryptedData.addElement(setRSAKey(keyType, dataElement.getName(),2));
					// Key ID byte, fragment size byte, then keySize zero bytes.
					persoBytes= new byte [2+keySize];
				}
				else
				{
					encryptedData.addElement(setDESKey(dataElement.getName(),2));
					// Two header bytes, the key area, an indicator byte, then 3 KCV bytes. For a
					// 16-byte key that is 22 bytes, with the indicator at index 18 and the KCV at
					// 19 to 21.
					persoBytes= new byte [6+keySize];
					// set the keycheckvalue indicator
					persoBytes[2+keySize] = 0x03;
					// Need: 1.build Key Type Descriptor (1 byte)
					//2.calculate the key check value (3 bytes)
					//3.Create key check value block (4 bytes)

					byte [] kcv = calculateKCV(buildData.getKeyValue(dataElement.getName()));
					// Only the first 3 KCV bytes are used, so the KCV must have at least 3.
					System.arraycopy(kcv,0,persoBytes,2+keySize+1,3);
				}
				persoBytes[0] = getKeyID(keyType);
				persoBytes[1] = getKeyFragmentSize(keySize, keyType);

				// Store the command
				persoCommand.setPersoCommand("Put Key", persoBytes, true);
				persoCommand.setEncryptedData(encryptedData);
				// Set the P1 byte.
				persoCommand.setP1Byte((byte) 0);
				persoCommand.setP2Byte((byte) 0);

				// Store in the persoData DataStore
				persoData.addElement(new SimpleTransDataStoreElement(dataElement.getName()+dataElement.getDataType(), persoCommand, ""));
			}
			// StoreData commands. create a tlv block and return in command
			if(type.compareTo("StoreData")==0)
			{
				byte [] persoBytes = new byte[dataElement.getExpectedLength()];


				// The Store Data body is a TLV block built from "<name> Data List", capped at the
				// expected length.
				TLVBlock tlvBlock = new TLVBlock();

				try
				{
					String tlvElements = buildData.getStringValue(dataElement
							.getName()
							+ " Data List");

					tlvBlock.setData(getDataFromList(tlvElements,
							(SimpleTransDataStore) dataStore, dataElement
									.getExpectedLength()));
				}
				catch (DataStoreException e)
				{
					throw new BuildEngineException(getClass().getName()
							+ " : Exception Detected Creating Store Data Command " + dataElement.getName() + " : "
							+ e.toString());
				}
				persoCommand.setPersoCommand("Store Data", tlvBlock.getTLVBlockBytes(), true);
				// The location is truncated to one byte to give P2.
				persoCommand.setP2Byte((byte) dataElement.getLocation());

				persoData
				.addElement(new SimpleTransDataStoreElement(dataElement
						.getName(), persoCommand, ""));
			}
			// Put Data Commands
			else if (type.compareTo("PutData")==0)
			{
				byte [] persoBytes = new byte[dataElement.getExpectedLength()];
				try
				{
					// Locate the data element for the command.
					String dataElementName = buildData.getStringValue(dataElement.getName() + " Data Element");
					byte [] putData;
					// A tag. prefix gives a tagged Put Data. tag.FCI builds the FCI template from
					// "FCI Data List"; any other name reads the byte array stored under that name.
					if(dataElementName.startsWith("tag."))
					{
						if(dataElementName.compareTo("tag.FCI") == 0)
						{
							putData = getFCIData(buildData.getStringValue("FCI Data List"));
						}
						else
						{
							putData = buildData.getByteArrayValue(buildData.getStringValue(dataElement.getName() + " Data Element"));
						}

						//								store as a tagged put data value
						persoCommand.setPutDataCommand(putData, true, false);
					}
					else
					{
						putData = buildData.getByteArrayValue(buildData.getStringValue(dataElement.getName() + " Data Element"));

						persoCommand.setPersoCommand("Put Data", putData, true);
						persoCommand.setP2Byte((byte) dataElement.getLocation());
					}

					persoData
					.addElement(new SimpleTransDataStoreElement(dataElement
							.getName(), persoCommand, ""));
				}
				catch (DataStoreException e)
				{
					throw new BuildEngineException(getClass().getName()
							+ " : Exception Detected Creating Put Data Command "+  dataElement.getName() + " : "
							+ e.toString());
				}
			}
			// Append Record Commands
			if (type.compareTo("AppendRecord")==0)
			{
				// Create a tlv record for the command
				TLVRecord record = new TLVRecord();
				byte [] recordData;
				String tlvElements = new String();
				try
				{
					tlvElements = buildData.getStringValue(
							dataElement.getName() + " Data List");
					recordData = getDataFromList(tlvElements,
							(SimpleTransDataStore) dataStore, dataElement.getExpectedLength());
					record.setRecord(recordData);
				}
				catch (DataStoreException e)
				{
					throw new BuildEngineException(getClass().getName()
							+ " : Exception Detected Creating Append Record Command " + dataElement.getName() + " : "
							+ e.toString());
				}
				//		set the append record here
				persoCommand.setPersoCommand(
						"Append Record", 
						record.getRecord(), 
						true);
				persoCommand.setP2Byte((byte) dataElement.getLocation());

				persoData
				.addElement(new SimpleTransDataStoreElement(dataElement
						.getName(), persoCommand, ""));


			}
			// Generic commands
			else if (type.compareTo("Command")==0)
			{
				byte [] persoBytes = new byte[dataElement.getExpectedLength()];
				try
				{
					// The "<name> Details" string holds the header bytes and data list parsed by
					// getCommandParameters.
					persoCommand = getCommandParameters(persoCommand, buildData.getStringValue(dataElement.getName()+" Details"));
					persoData
					.addElement(new SimpleTransDataStoreElement(dataElement
							.getName(), persoCommand, ""));
				}
				catch (DataStoreException e)
				{
					throw new BuildEngineException(getClass().getName()
							+ "Exception Detected Creating Command "+ dataElement.getName() + " : "
							+ e.toString());
				}
			}
		}
		catch (PackagerException e)
		{
			throw new BuildEngineException(getClass().getName()
					+ " : Exception Detected Creating " + dataElement.getName() + " : "
					+ e.toString());
		}
		catch (DataStoreException e)
		{
			throw new BuildEngineException(getClass().getName()
					+ " : Exception Detected Creating " + dataElement.getName() + " : "
					+ e.toString());
		}

	}


	/**
	 * Maps an RSA component name to its key ID byte; any other name, including 3DES, gets 0x81.
	 */
	private byte getKeyID(String keyID)
	{
		// RSA values
		if (keyID.compareTo("RSA_P") == 0)
		{
			return 	(byte)0xA4;
		}
		else if (keyID.compareTo("RSA_Q") == 0)
		{
			return 	(byte)0xA5;
		}
		else if (keyID.compareTo("RSA_DP") == 0)
		{
			return 	(byte)0xA7;
		}
		else if (keyID.compareTo("RSA_DQ") == 0)
		{
			return 	(byte)0xA8;
		}
		else if (keyID.compareTo("RSA_U") == 0)
		{
			return 	(byte)0xA6;
		}
		else if (keyID.compareTo("RSA_Mod") == 0)
		{
			return 	(byte)0xA2;
		}
		else if (keyID.compareTo("RSA_Exp") == 0)
		{
			return 	(byte)0xA1;
		}
		// default - 3DES Key
		return (byte) 0x81;
	}
	/**
	 * CRT components P, Q, DP, DQ and U get half the key size, so a 256-byte key gives 128. The
	 * cast keeps 8 bits, so a 256-byte modulus is recorded as 0.
	 */
	private byte getKeyFragmentSize(int size, String keyID)
	{
		// RSA values
		if	(  (keyID.compareTo("RSA_P") == 0) | 
				(keyID.compareTo("RSA_Q") == 0) | 
				(keyID.compareTo("RSA_DP") == 0)| 
				(keyID.compareTo("RSA_DQ") == 0)| 
				(keyID.compareTo("RSA_U") == 0) )
		{
			// integer divide key value by 2
			return  ((byte)((size/2) & 0xFF));
		}
		else if (keyID.compareTo("RSA_Mod") == 0)
		{
			return 	((byte) (size & 0xFF));
		}
		else if (keyID.compareTo("RSA_Exp") == 0)
		{
			return 	((byte) (size & 0xFF));
		}// default - 3DES Key
		return 	((byte) (size & 0xFF));

	}	
	/**
	 * Expects cla=, ins=, p1= and p2=, each followed by exactly 2 hex digits and matched
	 * case-insensitively. Everything after the two p2 digits is the data list, so p2 must come
	 * last.
	 */
	private PersoCommand getCommandParameters(PersoCommand pc, String cmdData) throws BuildEngineException
	{
		// CAUTION CLA, INS, P1 and P2 must each be 1 byte long
		try
		{
			String commandData = cmdData.toLowerCase();
			// Get the command cla value
			int index = commandData.indexOf("cla=");
			byte [] cla = ByteArrayUtilities.byteify_nospaces(commandData.substring(index + 4,index+6));
			// Get the command ins value
			index = commandData.indexOf("ins=");
			byte [] ins = ByteArrayUtilities.byteify_nospaces(commandData.substring(index + 4,index+6));
			// Get the p1 value
			index = commandData.indexOf("p1=");
			byte [] p1 = ByteArrayUtilities.byteify_nospaces(commandData.substring(index + 3,index+5));
			// Get the p2 value
			index = commandData.indexOf("p2=");
			byte [] p2 = ByteArrayUtilities.byteify_nospaces(commandData.substring(index + 3,index+5));
			// Get the data values for the command
			TLVBlock tlvBlock = new TLVBlock();
			// Slices the original-case string so data names keep their case; toLowerCase keeps the
			// indexes aligned for ASCII. The data is capped at 255.
			tlvBlock.setData(getDataFromList(cmdData.substring(index + 5), (SimpleTransDataStore) dataStore,255));


			pc.setSpecificCommand(tlvBlock.getTLVBlockBytes(), cla[0], ins[0], p1[0], p2[0]); 
			return pc;
		}
		catch (PackagerException e)
		{
			throw new BuildEngineException(getClass().getName()
					+ " : Exception Detected Creating Command : " + e.toString());
		}
	}

	/**
	 * Both handlers throw, so a null KCV is never returned after a failure.
	 */
	private byte[] calculateKCV(SCIKey protectedKey) throws BuildEngineException
	{
		AffinaSCI ssc;
		byte[] kcv = null;
		try
		{
			ssc = AffinaSCILocator.locate();

			kcv = ssc.calculateKeyCheckValue(protectedKey);
		}
		catch (SCILocatorException e)
		{
			// handleSCILocatorException never returns - it throws
			// an exception instead
			handleSCILocatorException(e);
		}
		catch (SecureCryptoException e)
		{
			// handleSecureCryptoException never returns - it throws
			// an exception instead
			handleSecureCryptoException(e);
		}
		return kcv;
	}

	/**
	 * A list that does not start with tag.FCI Template is built as plain TLV. Otherwise raw values
	 * are joined until tag.FCI Proprietary Template; the rest of the list is wrapped as A5, and
	 * the whole is wrapped as 6F.
	 */
	private byte[] getFCIData(String dataList) throws BuildEngineException
	{
		// Get the FCI Template.
		// this method will determine whether the first item is a template or not
		// build the data into the appropriate tlv structure.
		int i = 1;
		byte [] tempBytes = new byte[0];
		byte [] value2 = null;
		byte [] value = null;
		byte [] fciPropTemplate = new byte [2];
		byte [] fciTemplate = new byte [2];
		fciTemplate[0] = (byte) 0x6F;
		fciPropTemplate[0] = (byte) 0xA5;

		// The first item runs from index 1 to the first comma, so the list needs a comma and one
		// leading character before the first item.
		String dataToFetch =  dataList.substring(i,dataList.indexOf(",",i));

		// if the first entry is a template proceed otherwise process as normal
		if (dataToFetch.startsWith("tag.FCI Template"))
		{
			//get the rest of the data required where there are other data elements
			while (dataList.indexOf(",",i) != dataList.lastIndexOf(","))
			{
				// move i to the next ","
				i = dataList.indexOf(",",i);
				// dataToFetch starts just past the ","
				dataToFetch =  dataList.substring(i+1,dataList.indexOf(",",i+1));

				if (!dataToFetch.startsWith("tag.FCI Proprietary Template"))
				{
					try
					{
						value = buildData.getByteArrayValue(dataToFetch);
					}
					catch(DataStoreException dse)
					{
						throw new BuildEngineException ("Building FCI terminated, value not found: [" +dataToFetch +"]");
					}
					tempBytes=  ByteArrayUtilities.addByteArrays(tempBytes,value);
					
				}
				else
				{
					// build the FCI proprietary template before we continue
					value2 = getDataFromList(dataList.substring(i+1),
							(SimpleTransDataStore) dataStore,256);
					// The length is a single byte, so only bodies up to 255 bytes are represented
					// exactly.
					fciPropTemplate[1] = (byte) value2.length;
					fciPropTemplate = ByteArrayUtilities.addByteArrays(fciPropTemplate,value2);
					tempBytes = ByteArrayUtilities.addByteArrays(tempBytes,fciPropTemplate);
					break;
				}
				// Steps past the current comma so the next indexOf finds the following one.
				i++;
			}

		}
		else
		{
			// process the data list as normal
			return getDataFromList(dataList,(SimpleTransDataStore) dataStore,256);
		}
		// build the FCI template before we end
		fciTemplate[1] = (byte) tempBytes.length;
		return ByteArrayUtilities.addByteArrays(fciTemplate,tempBytes);
	}

}
