package com.evvalio.pmaextension.platform.TLV;

import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.delivery.BuildImageHolder;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.OperationHolder;
import com.evvalio.pma.platform.Packager;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.application.generic.TLVBlock;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.pmaextension.utility.MifarePackagerHelper;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.stdsds.ejb.destinationsubmit.AddOperation;
import com.evvalio.stdsds.ejb.destinationsubmit.BuildableImageLeaf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * The Mifare packager is responsible for all commands for Mifare
 * smart cards
 * 
 *
 */
public class MifarePackager implements Packager{
	
	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger( MifarePackager.class );

	/**
	 * Prefix for exception messages raised by this packager.
	 */
	private static final String TRACE_PATTERN = "MIFARE PACKAGER";
	
	/**
	 * Hex Characters
	 */
	private static String hexChars = "0123456789ABCDEF";
	/**
	 * pointer
	 */
	private int ptr = 0;
	/**
	 * length of tlv 5F40 
	 */
	private final byte[] tlvLen = new byte[2];
	/**
	 * value of tlv 5F40
	 */
	private byte[] tlv5F40 = null;
	
	/**
	 * count of no.of additional contracts in the Trasport Application 
	 */
	private int contractApplnCount = -1;
	
	/**
	 * the current applcationSeqNumber in the Transport Application
	 */
	private final byte[] applicationSequenceNumber = new byte[3];
	
	/**
	 * the new ApplicationSeqNumber to be updated in the Transport Application
	 * 
	 */
	private final byte[] newapplicationSequenceNumber = new byte[3];
	/**
	 * byte array to hold contractApplnCount
	 */
	private byte[] b_count;	
	
	/**
	 * index of the Transport applet
	 */
	private int transportIndex = -1;
	/**
	 * index of the contract applet
	 */
	private int contractIndex = -1;
	
	/**
	 * index of other(other than contract/transport) applet
	 */
	private int otherApplnIndex = -1;
	/**
	 * image 
	 */
	private byte[] img;
	
	/**
	 * image array for Transport Application
	 */
	private byte[] transportAppln_image;
	/**
	 *  contract image array 
	 */
	private byte[] contract_image;
	
	private byte[] otherAppln_image;
	
	/**
	 * Base value from the helper, raised by one for each contract image that carries a 5F5x tag.
	 */
	private int contractSerialNumber = 0;
	
	private String iCardType = null;
	
	private byte[] itPurseStatus = null;
	
	private byte[] iapplicationStatus = null;
	
	private MifarePackagerHelper helper = new MifarePackagerHelper();
	
	/**
	 * Counts every Contract load call, including repeated identifiers.
	 */
	private int addedContractApplnCount = 0;
	
	private Map<String, byte[]> dataArrayHolder = new HashMap<String, byte[]>(); 	
	
	private Map<String, byte[]> contractDataArrayHolder = new HashMap<String, byte[]>();
	
	/**
	 * The order in which images become operations: non-contracts in arrival order, then contracts
	 * by ascending serial number.
	 */
	private List<AppletHolder> sortedDataArrayList = new ArrayList<AppletHolder>();
	
	private AppletHolder[] contractHolders;
	
	/**
	 * The AID read at the last Transport applet and given to every add operation.
	 */
	String aidStr = null;

	/**
	 * Start Delivery Package, no packager code is used for start delivery package
	 * @param uow the unit of work for operation
	 * @param deliveryPackage the delivery package that is being built for this content
	 * @param dataStore the data store passed to the AdaptorPlatformExchange from the destination
	 * 
	 * @exception PackagerException Packager exceptions for the DeliveryPackage creation
	 */	
	@Override
	public void startDeliveryPackage( UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, DataStore dataStore )
			throws PackagerException {
	}

	/**
	 * Finish Delivery Package, sorts the contracts, adds the images to the
	 * delivery package and merges them into the transport application
	 * @param uow the unit of work for operation
	 * @param deliveryPackage the delivery package that is being built for this content
	 * @param dataStore the data store passed to the AdaptorPlatformExchange from the destination
	 * 
	 * @exception PackagerException Packager exceptions for the DeliveryPackage creation
	 */	
	@Override
	public void finishDeliveryPackage( UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, DataStore dataStore )
			throws PackagerException {		
		
        try { 
        	
        	// Contracts must be sorted into the list before addImages builds the operations.
        	// completeDP then needs those operations in place to merge them.
        	sortContracts();
        	addImages(deliveryPackage);
        	completeDP(deliveryPackage);
        	
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure during packaging is rethrown as a PackagerException with the original
			// exception as its cause.
			PackagerException pe = new PackagerException(e.getLocalizedMessage());
			pe.initCause(e);
			logger.error("Have you updated the configuration with contractSerialNumber?");
			throw pe;
		}
		
		
	}

	/**
	 * Add Load Applet command
	 * Called to add loading applets to the delivery package
	 * 
	 * 
	 * 
	 * @exception PackagerException Packager Exception for DeliveryPackage
	 */
	@Override
	public void addLoadAppletCommand( UnitOfWork uow, DeliveryPackageHolder deliveryPackage,
			CardApplet applet, String appletIdentifier, DataStore dataStore )
			throws PackagerException {		
		
		// Applets without TLV card data are not packaged at all.
		DataStoreElement tlvBlockElement = applet.getCardSpecificData("TLV");
        if (tlvBlockElement != null) {
			
			byte[] data = ((TLVBlock) applet.getCardSpecificData("TLV").
			getValue()).getTLVBlockBytes();
			// Only the first Transport applet after a non-null CardType builds the serial number
			// base. The AID comes from the data store at each Transport applet, and the last one
			// read is applied to every operation.
			if ( appletIdentifier.startsWith("Transport") ) {
				if( !isContractSerialNumberInitialized() ){
					buildContractSerialNumber(applet, dataStore);
				}	
				aidStr = getAID( dataStore );			
			}
			// A repeated Contract identifier replaces the earlier data in the map but is still
			// counted. The count can then exceed the number of contract images.
			if ( appletIdentifier.startsWith("Contract") ) {
				addedContractApplnCount++;
				contractDataArrayHolder.put(appletIdentifier, data);
			}
			// Non-contract applets keep their arrival order in the list, including repeats of the
			// same identifier.
			if( !appletIdentifier.startsWith("Contract") ){
				dataArrayHolder.put(appletIdentifier, data);
				sortedDataArrayList.add( new AppletHolder(0, appletIdentifier, data) );
			}
			
		}
		
		
	}
	
	private void sortContracts(){
		contractHolders = new AppletHolder[contractDataArrayHolder.size()];
		Set<Map.Entry<String,byte[]>> contractAppletEntrySet = contractDataArrayHolder.entrySet();
		Iterator<Map.Entry<String,byte[]>> dataIterator = contractAppletEntrySet.iterator();
		String add_op_operationId;
		byte[] data;
		int i = -1;
		while( dataIterator.hasNext() ){
			Map.Entry<String,byte[]> dataEntry = dataIterator.next();
			add_op_operationId = dataEntry.getKey();
			data = dataEntry.getValue();
			if ( add_op_operationId.startsWith("Contract") ) {				
				contractHolders[++i] = new AppletHolder( helper.getSerialNumberForTLV(data), add_op_operationId, data );
				logger.debug("Adding " + add_op_operationId + " to temproary variable @ " + i);
				
			}
		}
		logger.debug("Total number of Contracts = " + contractHolders.length );
		// Arrays.sort on objects is stable. Contracts with equal serial numbers keep the HashMap
		// iteration order, which has no defined order.
		Arrays.sort( contractHolders, new ContractSerialNumberComparator() );
		for( int x=0 ; x<contractHolders.length ; x++){
			// Contracts are appended after all non-contract applets, so non-contract images reach
			// the delivery package first.
			sortedDataArrayList.add( contractHolders[x] );
		}
	}
	
	private void addImages( DeliveryPackageHolder deliveryPackage ){
		ListIterator<AppletHolder> dataIterator = sortedDataArrayList.listIterator();
		AppletHolder appletHolder;
		String add_op_operationId;
		byte[] data;
		while( dataIterator.hasNext() ){
			appletHolder = dataIterator.next();
			add_op_operationId = appletHolder.getAppletIdentifier();
			data = appletHolder.getData();
			BuildImageHolder buildImage = new BuildImageHolder();
			OperationHolder addOp = new OperationHolder(0);
			addOp.aid = aidStr;
			addOp.operationId = add_op_operationId;
			if ( addOp.operationId.startsWith("Contract") ){			
				logger.debug("add_op.operationId =     " +  addOp.operationId);
				logger.debug("B4 serialNum=     " +  ByteArrayUtilities.stringify_nospaces(data));
				
				byte[] alteredData = addContractSerialNumber(data);
				logger.debug("After serialNum= " +  ByteArrayUtilities.stringify_nospaces(alteredData));
				buildImage.addImage(alteredData);
			} else {
				buildImage.addImage(data);
			}
			buildImage.setName("");		
			addOp.addBuildImage(buildImage);
			deliveryPackage.addOperation(addOp);	
		}		
	}
	
	private void completeDP( DeliveryPackageHolder deliveryPackage ){
		
		AddOperation[] addOpArr = null;
		contractApplnCount = addedContractApplnCount;
		// Each pass appends the first Contract image, in list order, to the Transport image and
		// drops that Contract operation. Contracts therefore land in the order addImages added
		// them.
		while (hasContractAndTransport(deliveryPackage.addoperations))	{
			addOpArr = getAddOperationArr(deliveryPackage.addoperations);
			
			transportAppln_image = null;
			contract_image = null;	
			transportIndex = -1;
			contractIndex = -1;
			
			for (int i=0;i<addOpArr.length;i++)	
			{ 			  
			  if (	  addOpArr[i].operationId.startsWith("Transport") || 
					  addOpArr[i].operationId.startsWith("Mifare")) {
				  transportIndex = i;
				  transportAppln_image = ((BuildableImageLeaf)addOpArr[i].image).image;
			  }
			  else if ((addOpArr[i].operationId.startsWith("Contract")) && contractIndex == -1)	{
				  contractIndex = i;
				  contract_image = ((BuildableImageLeaf)addOpArr[i].image).image;			  
			  }
			  if ((transportIndex != -1) && (contractIndex != -1))
			  {
				  break;
			  }
			  
			}	
			// Both an image to keep and an image to append must have been found before merging.
			if ((transportIndex >= 0) & (contractIndex >= 0)) {
				((BuildableImageLeaf)addOpArr[transportIndex].image).image = ByteArrayUtilities.addByteArrays(transportAppln_image,contract_image);
				deliveryPackage.addoperations.remove(addOpArr[contractIndex]);
				
			}			
		}
		// Once all contracts are merged, every remaining non-transport image is appended to the
		// Transport image, one per pass, until one operation is left.
		while ( deliveryPackage.addoperations != null && deliveryPackage.addoperations.size() > 1 && 
				hasTransport( deliveryPackage.addoperations ) ){
			addOpArr = getAddOperationArr(deliveryPackage.addoperations);
			transportAppln_image = null;
			otherAppln_image = null;
			transportIndex = -1;
			otherApplnIndex = -1;
			for (int i=0;i<addOpArr.length;i++)	
			{ 			  
			  if (	  addOpArr[i].operationId.startsWith("Transport") || 
					  addOpArr[i].operationId.startsWith("Mifare")) {
				  transportIndex = i;
				  transportAppln_image = ((BuildableImageLeaf)addOpArr[i].image).image;
			  }
			  else {
		    	  // Any operation that is not a transport is taken, and the last one seen before
		    	  // the break wins.
		    	  otherApplnIndex = i;
		    	  otherAppln_image = ((BuildableImageLeaf)addOpArr[i].image).image;
		      }
			  if ((transportIndex != -1) && (otherApplnIndex != -1))
			  {
			  	break;
			  }
			  
			}	
			if ((transportIndex >= 0) & (otherApplnIndex >= 0)) {
				((BuildableImageLeaf)addOpArr[transportIndex].image).image = ByteArrayUtilities.addByteArrays(transportAppln_image,otherAppln_image);
				deliveryPackage.addoperations.remove(addOpArr[otherApplnIndex]);
			}	
		}
		if (contractApplnCount > 0)	{
			// This reads addOpArr and transportIndex as the merge loops left them, so it must stay
			// after those loops.
			byte[] data = ( (BuildableImageLeaf)addOpArr[transportIndex].image).image;
			// getTLVptr leaves the shared ptr field on the 5F40 tag. The copies below depend on
			// that position, so no other TLV scan may run in between.
			ptr = getTLVptr(data,"5F40");
			System.arraycopy(data, ptr+2, tlvLen, 0, 2);
	  	  	tlv5F40 = new byte[(int)ByteArrayUtilities.evaluate(tlvLen)];
	  	    System.arraycopy(data, ptr+2+2, tlv5F40, 0, tlv5F40.length);
	  	    // The sequence number is the three bytes after the first byte of the 5F40 value: tag
	  	    // at ptr, two length bytes at ptr+2, the value from ptr+4, and the number at ptr+5 to
	  	    // ptr+7.
	  	    System.arraycopy(data, ptr+2+2+1, applicationSequenceNumber, 0, 3);
	  	    // The new sequence number is the stored one plus the contracts loaded for this
	  	    // package. For example, a stored 24 with two contracts gives 26.
	  	    contractApplnCount = contractApplnCount + (int)ByteArrayUtilities.evaluate(applicationSequenceNumber);
    	  	b_count = renderToBytes(contractApplnCount);
    	  	// The result is right-aligned in the three-byte field, and the array starts zeroed, so
    	  	// a short value gets leading zero bytes. A value needing more than three bytes gives a
    	  	// negative offset, and arraycopy throws.
    	  	System.arraycopy(b_count, 0, newapplicationSequenceNumber, newapplicationSequenceNumber.length - b_count.length, b_count.length);
    	  	System.arraycopy(newapplicationSequenceNumber, 0, ( (BuildableImageLeaf)addOpArr[transportIndex].image).image, ptr+2+2+1, 3);				
		}
		// A package reduced to a single Transport operation is renamed "Mifare1.0".
		if (deliveryPackage.addoperations != null && 
				deliveryPackage.addoperations.size() == 1 &&
				((AddOperation) deliveryPackage.addoperations.get(0)).operationId.startsWith("Transport")){
			((AddOperation) deliveryPackage.addoperations.get(0)).operationId = "Mifare1.0";	
		}
		// The TLV records are sorted only after everything has been merged into one operation.
		if (deliveryPackage.addoperations != null && 
				deliveryPackage.addoperations.size() == 1)	{
			sort(deliveryPackage.addoperations);
		}		
		
	}
	
/**
 * Converts the value to hex digits with no leading zeros. For example, 26 gives "1A". The digits
 * are built on the negated value, as Integer.toString does, so the loop only ever sees
 * non-positive numbers.
 */
private byte[] renderToBytes(int data){
		
		char[] buf = new char[8];
		int charPos = 7;
		for (data = -data; data <= -16; data /= 16) {
			buf[charPos--] = hexChars.charAt(-(data % 16));
		}
		buf[charPos] = hexChars.charAt(-data);
		return ByteArrayUtilities.byteify(new String(buf, charPos, (8 - charPos)));		
	}

	/**
	 * Gets the count of the number of Contract Applications
	 * and returns the integer value
	 * 
	 * @param addOperations
	 * @return int value of Contract Application count 
	 */
	private int getContractApplnCount(ArrayList addOperations) {
		int count = 0;
		if (addOperations == null)
			return count;
		Iterator iter = addOperations.iterator();
		AddOperation ao;
		while (iter.hasNext()) {
			ao = (AddOperation) iter.next();
			if (ao.operationId.startsWith("Contract"))
				count++;
		}
		return count;
	}

	/**
	 * Is there a transport Application?
	 * 
	 * @param addOperations
	 * @return boolean value stating if there is a transport application
	 */
	private boolean hasTransport(ArrayList addOperations) {
		if (addOperations == null)
			return false;
		Iterator iter = addOperations.iterator();
		AddOperation ao;
		while (iter.hasNext()) {
			ao = (AddOperation) iter.next();
			if (ao.operationId.startsWith("Transport")
					|| ao.operationId.startsWith("Mifare"))
				return true;
		}
		return false;
	}

	/**
	 * Does it have both Contract and transport applicationS 
	 * @param addOperations
	 * @return boolean value stating if there is both a transport and contract application
	 */
	
	private boolean hasContractAndTransport(ArrayList addOperations) {
		if (addOperations == null)
			return false;
		Iterator iter = addOperations.iterator();
		boolean hasTransport = false;
		boolean hasContract = false;
		AddOperation ao;
		while (iter.hasNext()) {
			ao = (AddOperation) iter.next();
			if (ao.operationId.startsWith("Transport")
					|| ao.operationId.startsWith("Mifare"))
				hasTransport = true;
			if (ao.operationId.startsWith("Contract"))
				hasContract = true;
			if (hasTransport & hasContract)
				return true;
		}
		return false;
	}

	/**
	 * 
	 * @param addOperations
	 * @return Array of addOperations
	 */
	private AddOperation[] getAddOperationArr(ArrayList addOperations) {
		if (addOperations == null)
			return new AddOperation[0];
		AddOperation[] ret = new AddOperation[addOperations.size()];
		ret = (AddOperation[]) addOperations.toArray(ret);
		return ret;
	}

	/**
	 * Sort the TLV
	 * 
	 * @param addOperations
	 */
	private void  sort(ArrayList addOperations) {
		if (addOperations == null || addOperations.size() == 0)
			return;
		AddOperation ao = (AddOperation) addOperations.get(0);
		byte[] completeImage = ( (BuildableImageLeaf)ao.image).image;
		byte[] sortedImage = TLVSort.sortImage(completeImage);
		((BuildableImageLeaf)ao.image).image = sortedImage;		
		
	}

	/**
	 * Add DeleteApplet Command
	 * Called to add a delete applet command to the delivery package
	 * 
	 * @param uow the unit of work for this operation
	 * @param deliveryPackage the delivery package to add teh command to
	 * @param aid the AID from the operation
	 * @param appletIdentifier the platform name of the applet to be deleted
	 * @param dataStore the data store passed to the AdaptorPlatformExchange
	 * from the destination
	 * 
	 * @exception PackagerException Packager Exception for DeliveryPackage
	 */
	@Override
	public void addDeleteAppletCommand( UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, String aid,
			String appletIdentifier, DataStore dataStore )
			throws PackagerException {
		//Stub code
		
	}

	/**
	 * Save UploadPS data from cards
	 * Called to save the uploadPS data in the cardPlatformDataStore
	 * 
	 * @param uow The unit of work for this operation
	 * @param request the data store passed in from the 
	 * AdaptorPlatformExchange  with the information from the destination
	 * for the uploadPS command
	 * @param cardData the data store passed to the AdaptorPlatformExchange 
	 * from the destination
	 *  
	 * @exception PackagerException Packager Exception for DeliveryPackage
	 */
	@Override
	public void saveUploadPSData( UnitOfWork uow, DataStore request,
			DataStore cardData ) throws PackagerException {
				//Stub code
	}

	/**
	 * Save UpdatePS data from cards
	 * Called to save the updatePS data in the cardPlatformDataStore
	 * 
	 * @param uow The unit of work for this operation
	 * @param request the data store passed in from the 
	 * AdaptorPlatformExchange  with the information from the destination
	 * for the updatePS command
	 * @param cardData the data store passed to the AdaptorPlatformExchange 
	 * from the destination
	 *  
	 * @exception PackagerException Packager Exception for DeliveryPackage
	 */
	@Override
	public void saveUpdatePSData( UnitOfWork uow, DataStore request,
			DataStore cardData ) throws PackagerException {
		//Stub code
	}

	/**
	 * Save IssuerPS data from cards
	 * Called to save the IssuerPS data in the cardPlatformDataStore
	 * 
	 * @param uow The unit of work for this operation
	 * @param request the data store passed in from the 
	 * AdaptorPlatformExchange with the information from the destination
	 * for the IssuerPS command
	 * @param cardData the data store passed to the AdaptorPlatformExchange 
	 * from the destination
	 *  
	 * @exception PackagerException Packager Exception for DeliveryPackage
	 */
	@Override
	public void saveIssuerPSData( UnitOfWork uow, DataStore request,
			DataStore cardData ) throws PackagerException {
		//Stub code
	}

	/**
	 * Save BureauPS data from cards
	 * Called to save the bureauPS data in the cardPlatformDataStore
	 * 
	 * @param uow The unit of work for this operation
	 * @param bureauData the data store passed in from the 
	 * AdaptorPlatformExchange with the information from the destination
	 * for the BureauPS command
	 * @param cardPlatformData the data store passed to the AdaptorPlatformExchange 
	 * from the destination
	 *  
	 * @exception PackagerException Packager Exception for DeliveryPackage
	 */
	@Override
	public void saveBureauPSData( UnitOfWork uow, DataStore bureauData,
			DataStore cardPlatformData ) throws PackagerException {
		
		// Both stores are required. A null one is rejected before anything is copied.
		if ( bureauData == null ) {
			
			throw new PackagerException( TRACE_PATTERN + " : Null bureau data store found in saveBureauPSData" );
			
		}
		if ( cardPlatformData == null ) {
			
			throw new PackagerException( TRACE_PATTERN + " : Null card data store found in saveBureauPSData" );
			
		}
		
		// copy all bureau data elements into
		// the cardPlatformData store except for the chip id
		// 
		//iterate over the bureau data store
		// elements
		//
		Iterator<? extends DataStoreElement> bureauDataIterator = bureauData.getElements();
		
		//holder for element to add to
		// card data
		//
		DataStoreElement bureauDSE;
		
		//iterate over the bureau
		// entries
		// 
		while ( bureauDataIterator.hasNext() ) {
			
			//get next element
			// 
			bureauDSE = bureauDataIterator.next();
			
			//skip the chip id entry
			//
			if ( !bureauDSE.getName().equals( "ChipId" ) ) {
				
				//save into the card platform data
				// store
				// 
				cardPlatformData.addElement( bureauDSE );
				
			}
		}
	}
	
	private String getAID( DataStore dataStore ) throws PackagerException {
		
		String aidStr;
		try {
			DataStoreHelper dsh = new DataStoreHelper(dataStore);
			aidStr = dsh.getStringValue("AID");
			return aidStr;
		}
		catch (DataStoreException e){
			throw new PackagerException("Can't retrieve AID: " + e);
		}
		
		
	}
	
	private byte[] addContractSerialNumber( byte[] img ) {
		
		this.img = img;
		
		byte[] evenHexStr = null;
		
		byte[] result = img;
		
		// Only images carrying a 5F5x tag get a serial number, and only those advance the counter.
		if( getTLVptr( img, "5F5" ) == -1 ){
			return result;
		}
		
		// The counter is incremented before use, so the first numbered contract gets the
		// calculated base plus one.
		contractSerialNumber++;
		logger.debug("New Serial Number is " + contractSerialNumber);
		String hexStr = Integer.toHexString(contractSerialNumber);
		// Only a single hex digit is padded. For example, 10 becomes "0a", but 300 stays "12c"
		// with an odd length.
		if(hexStr.length()==1){
			hexStr="0"+hexStr;
		}
		evenHexStr = ByteArrayUtilities.byteify_nospaces(hexStr);
		try {
			result = helper.addSerialNumber(img,evenHexStr);
		} catch (NullPointerException e) {
			logger.error("Have you loaded the contractSerialNumber configuration?");
			result = img;
		}
		return result;
		
	}
	
	/**
	 * Walks tag(2) length(2) value(len) records from the start of the image. It returns the offset
	 * of the first tag whose hex text starts with givenTag, so "5F5" matches any tag from 5F50 to
	 * 5F5F. This sets the img and ptr fields as a side effect.
	 */
	private int getTLVptr( byte[] img , String givenTag) {
		this.img = img;
		try{
			
			ptr = 0;
			
			byte[] tag;
		
			int len;
		
		
			do {
				tag = getTag();
				if(ByteArrayUtilities.stringify_nospaces(tag).toUpperCase().startsWith
						(givenTag.toUpperCase())) { 
					return ptr;
				}
				ptr=ptr+2;
				len = getLength();
				ptr=ptr+2;
				byte[] data = getData(len);
				ptr=ptr+data.length;
			} while(ptr<img.length);
			
		}catch(Exception e){
			// tag not found or image malformed
		}
		// Reached when no tag matches or a record runs past the end of the image. An empty image
		// also ends here, because getTag fails on the first read.
		return -1;
		
	}
	
	
	
	/**
	 * Reads the two-byte tag at the shared ptr, which the caller must keep within img.
	 */
	private byte[] getTag()
  	{
  		byte[] ret = new byte[2];
  		System.arraycopy(img,ptr,ret,0,2);
  		return ret;
  	}
  	
  	
  	/**
  	 * Reads the two-byte length field at the shared ptr.
  	 */
  	private int getLength()
  	{
    		byte[] ret = new byte[2];
    		System.arraycopy(img,ptr,ret,0,2);
		int value = (int)ByteArrayUtilities.evaluate(ret);
    		return value;
  	}
  	

  	/**
  	 * Copies len bytes from ptr. If the record runs past the image, this throws, and getTLVptr
  	 * reports that as -1.
  	 */
  	private byte[] getData(int len)
  	{
  		byte[] ret = new byte[len];
	  	System.arraycopy(img,ptr,ret,0,len);
  		return ret;
  	}
  	
  	private void buildContractSerialNumber( CardApplet applicationDataHolder, DataStore platformDataStore ){
  		
  		DataStoreElement cardTypeDSE = platformDataStore.getElement("CardType");
		DataStoreElement purseStatusDSE = applicationDataHolder.getApplicationSpecificData("tPurseStatus");
		DataStoreElement applicationStatusDSE = applicationDataHolder.getApplicationSpecificData("applicationStatus");	
		
		// Absent elements leave the previous values in place, which start as null.
		if ( cardTypeDSE != null ) {
			iCardType = (String)cardTypeDSE.getValue();
		}
		if ( purseStatusDSE != null ) {
			itPurseStatus = (byte[])purseStatusDSE.getValue();
		}
		if ( applicationStatusDSE != null ) {
			iapplicationStatus = (byte[])applicationStatusDSE.getValue();
		}
		try {
			contractSerialNumber = helper.calculateSerialNumber(iapplicationStatus, iCardType, itPurseStatus);
		} catch (NullPointerException e) {
			logger.error("Have you loaded configuration for contractSerialNumber?");
		}
  		
  	}

	private boolean isContractSerialNumberInitialized(){
		// Initialisation is judged by CardType alone. If that element is absent, the serial number
		// is recalculated for every Transport applet.
		if(iCardType!=null) return true;
		return false;
	}
	
	/**
	 * Pairs an applet's TLV data with the serial number used for ordering. Non-contract applets
	 * carry 0.
	 */
	class AppletHolder {
		
		int serialnumber;
		
		String appletIdentifier;
		
		byte[] data; 
		
		AppletHolder( int serialnumber, String appletIdentifier, byte[] data ){
			this.serialnumber = serialnumber ;
			this.appletIdentifier = appletIdentifier;
			this.data = data;
			logger.debug(
					"New Applet for serialNumber = " + serialnumber +
					" appletIdentifier = " + appletIdentifier
					);
		}	
		public int getSerialnumber() {
			return serialnumber;
		}
		public void setSerialnumber(int serialnumber) {
			this.serialnumber = serialnumber;
		}
		public String getAppletIdentifier() {
			return appletIdentifier;
		}
		public void setAppletIdentifier(String appletIdentifier) {
			this.appletIdentifier = appletIdentifier;
		}
		public byte[] getData() {
			return data;
		}
		public void setData(byte[] data) {
			this.data = data;
		}		
		
	}
	
	class ContractSerialNumberComparator implements Comparator{
		
		@Override
		public int compare(Object c1, Object c2) {
			// Compares with < and > rather than subtraction, so serial numbers of opposite sign
			// cannot overflow the result.
			int serialNumber1 = ( (AppletHolder)c1 ).getSerialnumber();
			int serialNumber2 = ( (AppletHolder)c2 ).getSerialnumber();
			
			if( serialNumber1 > serialNumber2 )
				return 1;
			if( serialNumber1 < serialNumber2 )
				return -1;
			return 0;
		}
		
	}

	/**
	 * addRePersoDeleteAppletCommand
	 * 
	 * Not supported by this packager, no command is added
	 * 
	 * @param uow The unit of work of the job
	 * @param deliveryPackage The effected delivery package that is being built 
	 * to send to the platform
	 * @param applet The package information supplied by the destination.
	 * 
	 * @param appletIdentifier this is the key for the operation identified by the
	 * job and element
	 */
	@Override
	public void addRePersoDeleteAppletCommand(UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, CardApplet applet,
			String aid, String appletIdentifier, DataStore dataStore)
			throws PackagerException {
		
		//stub method
		
	}

	/**
	 * addRePersoLoadAppletCommand
	 * 
	 * Not supported by this packager, no command is added
	 * 
	 * @param uow The unit of work of the job
	 * @param deliveryPackage The effected delivery package that is being built 
	 * to send to the platform
	 * @param applet The package information supplied by the destination
	 * @param appletIdentifier this is the key for the operation identified by the
	 * job and element
	 */
	@Override
	public void addRePersoLoadAppletCommand(UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, CardApplet applet,
			String appletIdentifier, DataStore dataStore)
			throws PackagerException {
		
		//stub method
		
	}

}
