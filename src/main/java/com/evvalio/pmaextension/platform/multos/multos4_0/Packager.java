package com.evvalio.pmaextension.platform.multos.multos4_0;

import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.EAD;
import com.evvalio.pma.card.SoftCard;
import com.evvalio.pma.card.partactions.CardRequest;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.delivery.BuildImageHolder;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.FragmentSetHolder;
import com.evvalio.pma.delivery.KeyHolder;
import com.evvalio.pma.delivery.OperationHolder;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pma.request.Request;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.securecrypto.generickeyvalue.SCIHashParams;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;

import java.util.Iterator;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Packager for the MULTOS 4.0 platform.
 */
public class Packager implements com.evvalio.pma.platform.Packager
{
	private static final String TRACE_PATTERN = "MULTOS PACKAGER";
	private static final String OS_PREFIX = "0001";
	private static final int MCDNUMBER_LENGTH = 8;
	/**
	 * These are bounds into the ALC string for the application id: 274 - 240 = 34 characters.
	 */
	private static final int AID_start =  240;
	private static final int AID_end = 274;
	private static final int WHOLE = 0;

	/********************************************************************************************************************
	* See interface
	*/
	public void finishDeliveryPackage(
		UnitOfWork uow,
		DeliveryPackageHolder deliveryPackage,
		DataStore dataStore
	) throws PackagerException	{
		// No extra-post package processing to be performed
	}

	/********************************************************************************************************************
	* See interface
	*/
	public void saveBureauPSData(
		UnitOfWork uow,
		DataStore bureauData,
		DataStore cardData
	) throws PackagerException {

		// Both stores are checked before anything is written, so a null argument leaves cardData
		// unchanged.
		if( bureauData == null )
		{
			throw new PackagerException( TRACE_PATTERN + " : Null data store found (bureau data)" );
		}
		if( cardData == null )
		{
			throw new PackagerException( TRACE_PATTERN + " : Null data store found (card data)" );
		}

		// A public key already in the card data takes precedence over the bureau copy. Either way
		// it is saved again as MCDTKCERTIFICATE.
		DataStoreElement element = cardData.getElement("Multos.MCDPublicKey");
		if( element == null )
		{
			element = getMandatoryElement( bureauData, "Multos.MCDPublicKey" );
		}

		cardData.addElement( new SimpleDataStoreElement( "MCDTKCERTIFICATE", element.getValue() ));

		// The remaining elements must come from the bureau data. A missing one throws after the
		// earlier elements have been added to cardData.
		element = getMandatoryElement( bureauData, "Multos.MULTOS_Data" );
		cardData.addElement( new SimpleDataStoreElement( "MULTOS_Data", element.getValue() ));

		element = getMandatoryElement( bureauData, "Multos.ManfData" );
		cardData.addElement( new SimpleDataStoreElement( "ManfData", element.getValue() ) );

		element = getMandatoryElement( bureauData, "Multos.MCDNumber" );
		cardData.addElement( new SimpleDataStoreElement( "McdNumber", element.getValue() ));
	}

	/********************************************************************************************************************
	* See interface
	*/
	public void saveUpdatePSData(
		UnitOfWork uow,
		DataStore request,
		DataStore cardData
	) throws PackagerException {

		//Copy over elements...
		for( Iterator elements = request.getElements(); elements.hasNext(); )
		{
			DataStoreElement element = (DataStoreElement)elements.next();
			// Elements are copied under their own names, unlike the bureau and upload paths, which
			// save them under new names.
			cardData.addElement( element );
			Message.trace( TRACE_PATTERN + " :SaveUpdatePSData : Saved element '" + element.getName() + "' to platform data store" );
		}
	}

	/********************************************************************************************************************
	* See interface
	*
	* Not required
	*/
	public void saveIssuerPSData(
			UnitOfWork uow,
			DataStore request,
			DataStore cardData
	) throws PackagerException
	{
		//NO OP
	}

	/********************************************************************************************************************
	* See interface
	*/
	public void saveUploadPSData(
		UnitOfWork uow,
		DataStore request,
		DataStore cardData
	) throws PackagerException {

		if( request == null )
		{
			throw new PackagerException( TRACE_PATTERN + " : Null data store found (platform specific data)" );
		}
		if( cardData == null )
		{
			throw new PackagerException( TRACE_PATTERN + " : Null data store found (platform data)" );
		}

		DataStoreElement element = getMandatoryElement( request, "Multos.MCDNumber");

		cardData.addElement( new SimpleDataStoreElement( "McdNumber", element.getValue()) );
		// The full public key is preferred, and the truncated key is stored under its own name
		// only when Multos.MCDPublicKey is absent. If both are absent, the exception from the
		// second lookup propagates after McdNumber has already been written to cardData.
		try
		{
			element = getMandatoryElement( request, "Multos.MCDPublicKey");
			cardData.addElement( new SimpleDataStoreElement ( "MCDTKCERTIFICATE", element.getValue()) );
		}
		catch (PackagerException ex)
		{
			element = getMandatoryElement( request, "Multos.TruncatedMCDPublicKey");
			cardData.addElement(new SimpleDataStoreElement("TRUNCATEDMCDTKCERTIFICATE",element.getValue()));
		}

	}

	/********************************************************************************************************************
	* See interface
	*/
	public void startDeliveryPackage(
		UnitOfWork uow,
		DeliveryPackageHolder deliveryPackage,
		DataStore dataStore
	) throws PackagerException {

		// No extra-package initialisation required
	}

	/********************************************************************************************************************
	* See interface
	*/
	public synchronized void addLoadAppletCommand(
		UnitOfWork uow,
		DeliveryPackageHolder deliveryPackage,
		CardApplet applet,
		String appletIdentifier,
		DataStore dataStore
	) throws PackagerException {
		/*
		 *	Upon the addition of each applet load command, the following occurs:
		 *
		 *		o	The identification of the given generic applet is extracted from the request
		 *			and stored in the operation
		 *		o	Load image determined
		 *		o	An image is then created using the generic image associated with the supplied
		 *			applet. This image is added to the operation image directory.
		 */

		try
		{
			DataStoreHelper buildData = new DataStoreHelper( dataStore );
			// The AID recorded on the operation comes from the build data, not from the applet.
			String aidStr = buildData.getStringValue("AID");

			OperationHolder add_op = getAddOperationForAlu( applet, dataStore, uow, deliveryPackage );
			add_op.operationId = appletIdentifier;
			add_op.aid = aidStr;

			String alcStr = buildData.getStringValue("ALC");
			// ALC is stored as bytes, though it is tagged with the type "String".
			add_op.addPlatformDataElement( new SimpleTransDataStoreElement( "ALC", ByteArrayUtilities.byteify_nospaces( alcStr ), "String" ) );

			deliveryPackage.addOperation( add_op );
		}
		catch( DataStoreException e )
		{
			throw new PackagerException( TRACE_PATTERN + " : AddLoadAppletCommand : Error adding load operation to delivery package : " + e.getMessage() );
		}
	}

	/********************************************************************************************************************
	* See interface
	*
	* Not supported by Multos
	*/
	public void addRePersoLoadAppletCommand(
		UnitOfWork uow,
		DeliveryPackageHolder deliveryPackage,
		CardApplet applet,
		String appletIdentifier,
		DataStore dataStore
	) throws PackagerException {
		//not supported
	}

	/********************************************************************************************************************
	* See interface
	*/
	public synchronized void addDeleteAppletCommand(
		UnitOfWork uow,
		DeliveryPackageHolder deliveryPackage,
		String aid,
		String appletIdentifier,
		DataStore dataStore
	) throws PackagerException {
		/*
		 *	Upon the addition of each applet delete command, the following occurs:
		 *
		 *		o	The identification of the given parent generic applet is extracted from the request and
		 *			stored in the operation
		 *		o	AID (Application Identifier) of the applet to be deleted is set
		 *		o	A Delete Command is created. This is added to the operation image
		 *			directory
		 */

		try
		{
			DataStoreHelper buildData = new DataStoreHelper( dataStore );

			String adcStr = buildData.getStringValue("ADC");

			// Delete operations are built as OperationHolder(1), and load operations as
			// OperationHolder(0).
			OperationHolder del_op = new OperationHolder( 1 );
			del_op.operationId = appletIdentifier;
			del_op.aid = aid;
			del_op.addPlatformDataElement( new SimpleTransDataStoreElement("ADC", ByteArrayUtilities.byteify_nospaces( adcStr ), "String" ) );

			deliveryPackage.addOperation( del_op );
		}
		catch( DataStoreException e )
		{
			throw new PackagerException( TRACE_PATTERN + " : AddDeleteAppletCommand : Error adding delete operation to delivery package : " + e.getMessage() );
		}
	}

	/********************************************************************************************************************
	* See interface
	*
	* Not supported by Multos
	*/
	public void addRePersoDeleteAppletCommand(
		UnitOfWork uow,
		DeliveryPackageHolder deliveryPackage,
		CardApplet applet,
		String aid,
		String appletIdentifier,
		DataStore dataStore
	) throws PackagerException {
		//not supported
	}

	/********************************************************************************************************************
	* Builds the load operation for the applet's ALU (Application Load Unit), according to the "BuildType"
	* of the build data: an unprotected, a protected or a confidential ALU.
	*
	*	For a confidential ALU before issuance, a composite image is built from the pseudo KTU and the
	*	protected ALU, with a fragment set referencing the DES key of each encrypted area descriptor.
	*	After issuance, the confidential ALU is built using the card certificate (MCDTKCERTIFICATE).
	*/
	private OperationHolder getAddOperationForAlu( CardApplet applet,
		DataStore dataStore, UnitOfWork uow, DeliveryPackageHolder holder ) throws PackagerException
	{
		OperationHolder add_op = null;
		byte[] mcdNumber = null;
		DataStoreElement mcdNumberElement = null;
		try
		{
				// Get PSD from Card.
			Scope scope = Scope.locate( uow, holder.getPackageScope() );
			CardRequest cardRequest = Request.locateCardRequest( uow, scope, holder.getPackageId()  );
			SoftCard sc = cardRequest.getSoftCard();
			// McdNumber in the card's platform data, stored by saveBureauPSData or
			// saveUploadPSData, is what marks the update phase. Without it the build is treated as
			// pre-issuance, and an all-zero array of MCDNUMBER_LENGTH (8) bytes is used in its
			// place.
			mcdNumberElement  = sc.getPlatformData().getElement( "McdNumber" );
			boolean preIssuance = true;

			//If in update phase.
			if( mcdNumberElement != null )
			{
				mcdNumber = ByteArrayUtilities.byteify_nospaces( (String)mcdNumberElement.getValue() );
				preIssuance = false;
			}
			else
			{
				//Else in initialisation phase.
				mcdNumber = new byte[MCDNUMBER_LENGTH];
			}

			DataStoreHelper buildData = new DataStoreHelper( dataStore );
			String fciStr = buildData.getStringValue("FCI");
			String dirStr = buildData.getStringValue("DIR");
			SCIKey multosTkCkPk = null;
			SCIKey multosHashKey = buildData.getKeyValue("MultosHashKey");
			multosTkCkPk = buildData.getKeyValue("MultosTkCkPk");

			// Depending on a specific setting in the card type; we can use a non secure ALU
			String buildType = getMandatoryString( dataStore, "BuildType" );

			MultOSApplicationLoadUnit alu = new MultOSApplicationLoadUnit(
				applet.getCodeBlock(), applet.getDataBlock(),
				ByteArrayUtilities.byteify_nospaces( dirStr ),
				ByteArrayUtilities.byteify_nospaces( fciStr ) );

			//Unprotected ALU.
			if(buildType.compareTo("Unprotected ALU") == 0)
			{
				BuildImageHolder appletimage = new BuildImageHolder();
				appletimage.setName("ALU");

				add_op = new OperationHolder( 0 );
				appletimage.addCompositeImageElement("ALU_NO_KTU", alu.getUnprotectedALU( mcdNumber ), null );
				add_op.addBuildImage( appletimage );

				return add_op;
			}

			// The provider key is read only after the unprotected case has returned, so an
			// unprotected build needs no AppProviderKeyName.
			SCIKey appProviderKey;

			//Key used to protect the ALU.
			appProviderKey = buildData.getKeyValue("AppProviderKeyName");

			//This is the middle option; use an encrypted ALU (Application Permissioning).
			if(buildType.compareTo("Protected ALU") == 0)
			{
				BuildImageHolder appletimage = new BuildImageHolder();
				appletimage.setName("ALU");

				add_op = new OperationHolder( 0 );
				appletimage.addCompositeImageElement( "ALU_NO_KTU", alu.getProtectedALU( mcdNumber, appProviderKey, multosHashKey ), null );
				add_op.addBuildImage( appletimage );

				return add_op;
			}

			//Use a Confidential ALU (Application and Data Permissioning)
			if(buildType.compareTo("Confidential ALU") == 0)
			{
				int setMsmControlsDataDate = 0; 	//So, we go on to create a confidential ALU.
				add_op = new OperationHolder( 0 );

				String elementName = "NumberOfEADs";
				Integer eadsNumber;
				try{
					eadsNumber = (Integer)getMandatoryValue(
						applet.getCardSpecificData( elementName )
					);
				}
				catch( ClassCastException e )
				{
					throw new PackagerException( TRACE_PATTERN + " : GetAddOperationForAlu : Application Build Request terminated, data ["
					+ elementName + "] is not an Integer" );
				}

				// The array is sized from NumberOfEADs, but only EncryptAreaDescriptor1 and
				// EncryptAreaDescriptor2 are read. With zero the array is empty and no key
				// fragments are created.
				EAD[] eads = new EAD[eadsNumber.intValue()];
				if ( eadsNumber.intValue() > 0 )
				{
					elementName = "EncryptAreaDescriptor1";
					try{
						eads[0] = (EAD)getMandatoryValue( applet.getCardSpecificData( elementName ) );
					}
					catch( ClassCastException e )
					{
						throw new PackagerException( TRACE_PATTERN + " : GetAddOperationForAlu :" +
						"Application Build Request terminated, data [" + elementName	+ "] is not an EAD" );
					}
				}
				if ( eadsNumber.intValue() > 1 )
				{
					elementName = "EncryptAreaDescriptor2";
					try{
						eads[1] = (EAD)getMandatoryValue( applet.getCardSpecificData( elementName ) );
					}
					catch( ClassCastException e )
					{
						throw new PackagerException( TRACE_PATTERN + " : GetAddOperationForAlu : Application Build Request terminated, data ["
						+ elementName + "] is not an EAD" );
					}
				}

				//Create keytransform
				String alcStr = buildData.getStringValue( "ALC" );
				// Characters 240 to 273 of the ALC string, 34 in all, give the application id for
				// the KTU. An ALC shorter than 274 characters makes substring throw
				// StringIndexOutOfBoundsException, which none of the catch blocks here turns into
				// a PackagerException.
				byte[] appId = ByteArrayUtilities.byteify_nospaces( alcStr.substring(AID_start,AID_end) );
				KeyTransformationUnit ktu = new KeyTransformationUnit( appId, mcdNumber, (byte)setMsmControlsDataDate, eads );

				if( preIssuance == true )
				{
					Message.trace("Multos Packager:Inside Pre Issuance");
					add_op = new OperationHolder( 0 );

					// fill in tuples
					BuildImageHolder composite_buildimage = new BuildImageHolder();
					byte[] ktuImage_image = alu.getKeyTransformerBytes( ktu );
					String ktuImage_name = "PSEUDO_KTU";
					// This getProtectedALU overload takes no MCD number, unlike the call in the
					// protected build type.
					byte[] aluImage_image = alu.getProtectedALU( appProviderKey, multosHashKey );
					String aluImage_name = "ALU_NO_KTU";

					// Now add a fragment set with a reference to each encryption key
					FragmentSetHolder[] ktu_fragments;
					ktu_fragments = new FragmentSetHolder[eads.length];
					// The first EAD key fragment starts at byte 34 of the PSEUDO_KTU image. Later
					// offsets depend on the key size of every earlier descriptor, so the loop must
					// run in EAD order.
					int keyOffset = 34;
					for(int lp=0; lp<eads.length; lp++)
					{
						// Create new fragment set block
						EAD area = eads[lp];
						ktu_fragments[lp] = new FragmentSetHolder();

						// Add the DES key
						SCIKey key = area.getDesKey();
						KeyHolder imageKey = new KeyHolder();
						imageKey.key = key;
						ktu_fragments[lp].key = imageKey;

						// Fragment type is a key, so specify the position in the block to put the key when the composite key set is constructed
						ktu_fragments[lp].addKeyFragment(keyOffset, 0);
						// Each key slot lies 6 bytes plus the key length after the previous one: 8
						// bytes when getAlgId() is 1, otherwise 16. With two descriptors where the
						// first has algId 1, the keys go at offsets 34 and 48.
						keyOffset += 6 + (area.getAlgId() == 1 ? 8 : 16);
					}

					composite_buildimage.setName("ALU");
					// The KTU element is added before the ALU element, and only the KTU element
					// carries fragment sets.
					composite_buildimage.addCompositeImageElement( ktuImage_name, ktuImage_image, ktu_fragments );
					composite_buildimage.addCompositeImageElement( aluImage_name, aluImage_image, null );
					add_op.addBuildImage( composite_buildimage );
				}
				else
				{
					Message.trace("Multos Packager:Inside Post Issuance");
					// Its a postissuance of the application, we retrieve the card certificate (MCDTKCERTIFICATE)
					byte[] cardCertificate = ByteArrayUtilities.byteify_nospaces(	getMandatoryString( sc.getPlatformData(), "MCDTKCERTIFICATE" ) );

					// fill in tuples
					BuildImageHolder appletimage = new BuildImageHolder();
					appletimage.addImage( alu.getConfidentialALUPostIssue(
						mcdNumber, appProviderKey, multosHashKey, multosTkCkPk, ktu, cardCertificate ) );
					appletimage.setName("ALU");
					add_op.addBuildImage( appletimage );
				}
				return add_op;
			}

			// Reached when BuildType matches none of the three exact, case-sensitive strings
			// above.
			throw new PackagerException( TRACE_PATTERN + " : GetAddOperationForAlu : ALU Construction Failure, Invalid Build Type" );
		}
		catch( ALUException alue )
		{
			//ALU Creation Exception Occurred...
			throw new PackagerException( TRACE_PATTERN + " : GetAddOperationForAlu : ALU Creation Exception Detected : " + alue.getMessage()  );
		}
		catch( DataStoreException e )
		{
			throw new PackagerException( TRACE_PATTERN + " : GetAddOperationForAlu : Error retrieving build data : " + e.toString()  );
		}
		catch( ScopeNotFoundException se)
		{
			// The scope exception message is passed on without the TRACE_PATTERN prefix.
			throw new PackagerException( se.getMessage() );
		}
	}



	/**
	 * Utilities
	 */

	private DataStoreElement getMandatoryElement( DataStore dataStore, String elementName ) throws PackagerException
	{
		// Only the element's presence is checked here; its value may still be null.
		DataStoreElement element = dataStore.getElement( elementName );
		if( element == null )
		{
			throw new PackagerException( TRACE_PATTERN + " : Application Build Request terminated, data not found: [" + elementName + "]" );
		}
		return element;
	}

	/**
	 * A present element whose value is not a String is reported as a PackagerException, not a
	 * ClassCastException.
	 */
	private String getMandatoryString( DataStore dataStore, String elementName ) throws PackagerException
	{
		Object elementValue = getMandatoryValue( getMandatoryElement( dataStore, elementName ) );
		try{
			return (String)elementValue;
		}
		catch( ClassCastException e )
		{
			throw new PackagerException( TRACE_PATTERN + " : Application Build Request terminated, data is not a String: [" + elementName + "]" );
		}
	}

	/**
	 * Accepts a null element so lookup results can be passed straight in. A missing element and a
	 * null value both throw PackagerException.
	 */
	private Object getMandatoryValue( DataStoreElement element ) throws PackagerException
	{
		if( element == null )
		{
			throw new PackagerException( TRACE_PATTERN + " : Application Build Request terminated, element is null" );
		}
		Object value = element.getValue();
		if( value == null )
		{
			throw new PackagerException( TRACE_PATTERN + " : Application Build Request terminated, null value for data: [" + element.getName() + "]" );
		}
		return value;
	}

	/********************************************************************************************************************
	* This method calculates the checksums of the applet's data block, depending upon the builder.
	*/
	private void calculateCheckSums( DeliveryPackageHolder deliveryPackage, DataStore dataStore, CardApplet applet, String builderName)
	{
		try {
			AffinaSCI sci = AffinaSCILocator.locate();
			//we have to calculate the checksum of the data block.
			if(builderName.equals("SPAN"))
			{
				// The hash overwrites the first checkSum.length bytes of the data block, which are
				// themselves part of the hashed input.
				byte[] checkSum = sci.buildHash( applet.getDataBlock(), SCIHashParams.MULTOS4 );

				Message.trace("CheckSum = " + ByteArrayUtilities.stringify_nospaces(checkSum));

				for (int i = 0; i < checkSum.length;i++)
				{
					applet.getDataBlock()[i] = checkSum[i];
				}
				applet.setDataBlock(applet.getDataBlock());
			}
			else
			{
				if (builderName.equals("MICA"))
				{
					// Each call hashes length bytes starting at address and writes the hash
					// starting at location. This first call hashes bytes 12 to 511 and writes the
					// result from offset 0.
					calculateAndCopy( 0, 12, 500, applet );
					calculateAndCopy( 532, 512, 20, applet );
					calculateAndCopy( 566, 544, 22, applet );
					calculateAndCopy( 576, 588, 264, applet );
					calculateAndCopy( 580, 750, 8, applet );
					calculateAndCopy( 571, 852, 44, applet );
					calculateAndCopy( 4, 896, 186, applet );
					calculateAndCopy( 8, 1082, 448, applet );
					calculateAndCopy( 584, 1878, 38, applet );
					applet.setDataBlock(applet.getDataBlock());
				}
			}
		}
		catch (Exception e)
		{
			// Failures are printed and not rethrown, so the caller cannot tell whether the data
			// block was updated.
			e.printStackTrace();
		}
	}

	/********************************************************************************************************************
	* This method hashes an area of the data block and copies the checksum to the given location.
	*/
	private void calculateAndCopy(int location, int address, int length, CardApplet applet)
	{
		byte[] arrayToCopy = new byte[length];

		try
		{
			AffinaSCI sci = AffinaSCILocator.locate();
			// Bytes address to address+length-1 are copied. A range past the end of the data block
			// throws here, before any byte is written, and is caught below.
			for (int index = 0; index < length;index++,address++)
			{
				arrayToCopy[index] = applet.getDataBlock()[address];
			}

			byte[] checkSum = sci.buildHash( arrayToCopy, SCIHashParams.MULTOS4);
			for (int i = 0; i < checkSum.length;i++,location++)
			{
				applet.getDataBlock()[location] = checkSum[i];
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/********************************************************************************************************************
	* This method returns the element name of the location, calculation area address or calculation area length
	* of a given checksum.
	*/
	private String getElementName(String name, int number)
	{
		// An unrecognised name returns the empty string. For example, ("Address", 3) gives
		// "CheckSum3CalculationAreaAddress".
		String elementName = "";
		if (name.equals("Location"))
		{
			elementName = "CheckSum" + number + "Location";
		}
		else
		{
			if (name.equals("Address"))
			{
				elementName = "CheckSum" + number + "CalculationAreaAddress";
			}
			else
			{
				if (name.equals("Length"))
				{
					elementName = "CheckSum" + number + "CalculationAreaLength";
				}
			}
		}
		return elementName;
	}

}
