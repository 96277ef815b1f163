/*
 * Turns an unpopulated application image into TLV blocks, one for each image data element whose
 * name starts with "TLV". buildPopulatedImage wraps the supplied DataStore and walks the elements
 * in image order, and setTLVBlock fills each block from the "<tag> Data" element with clear bytes
 * or encrypted key descriptors, chosen by the element type. Each kept block goes into persoData
 * and into dataStoretoTagMap under its tag. A later Compound element uses that map to concatenate
 * and pad the TLS data of tags built before it, so element order matters. deriveMSAKey derives a
 * key from a master key and the ISIN.
 */
package com.evvalio.pmaextension.application.generic;

import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pmaextension.application.BasicBuildEngine;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * This build engine is used to create build instructions in TLV format.
 */
public class TLVBuilder extends BasicBuildEngine {

	/** logging variable */
	private static Logger logger = Logger.getLogger( TLVBuilder.class.getName() );
	
	/**
	 * Keyed by the upper-case hex tag string; written by setTLVBlock for every non-ignored block
	 * and read by buildTLSSepcificData to resolve the tag names a Compound element lists.
	 */
	private Map<String, SimpleTransDataStoreElement> dataStoretoTagMap = new HashMap<String, SimpleTransDataStoreElement>();
	/**
	 * Constructor
	 */
	public TLVBuilder()
	{
		super( "TLV" );
	}

	/**
	 * This method generates the TLV
	 * @throws BuildEngineException
	 */
	public void buildPopulatedImage( UnitOfWork uow, CardApplet applet, ApplicationImage unpopulatedImage, DataStore data ) throws BuildEngineException 
	{
		logger.trace( "Enter buildPopulatedImage(..)" );	
		
		// Both checks run before any field is assigned, so a rejected request leaves codeBlock,
		// dataBlock and persoData as they were.
		if ( unpopulatedImage == null )
		{
			String message = "Application Build Request terminated, received null ApplicationImage";
			logger.error( message );
			throw new BuildEngineException( this.getClass().getName() + " " + message );		
		}
		
		if ( data == null )
		{
			String message = "Build request terminated - DataStore is not available.";
			logger.error( message );
			throw new BuildEngineException( this.getClass().getName() + message );
		}
		
		// copy the TLS code and data blocks in place
		codeBlock = unpopulatedImage.getTLSCodeBlock();
		dataBlock = unpopulatedImage.getTLSDataBlock();
		
		// A fresh persoData on each call keeps blocks from an earlier build on this engine out of
		// the new result.
		persoData = new Vector<>();
		
		// The build data is installed before the elements are walked, because each element's
		// values are looked up while it is processed.
		SimpleTransDataStore inputDataStore = new SimpleTransDataStore();
		inputDataStore.addDataStore( data );
		setBuildData(inputDataStore);
	
		// iterate through the tlv's
		Vector dataElements = unpopulatedImage.getImageDataElements();			
		Enumeration dataElementEnum = dataElements.elements();
		
		// Elements are handled strictly in image order; a Compound element can only combine tags
		// handled before it.
		while ( dataElementEnum.hasMoreElements() )
		{
			ImageDataElements dataElement = (ImageDataElements)dataElementEnum.nextElement();
			getAndPutData(dataElement);
		}			
		
		// The applet is set only after every element succeeded; any BuildEngineException above
		// leaves it unset.
		setApplet( applet );
		logger.trace( "Exit buildPopulatedImage(..)" );
	}

	/**
	 * Synchronized on this engine, so two elements are never built into persoData and
	 * dataStoretoTagMap concurrently through this method.
	 */
	private synchronized void getAndPutData( ImageDataElements dataElement ) throws BuildEngineException 
	{
		String imageDataElementName = dataElement.getName();
		
		if ( logger.isTraceEnabled() )
		{
			logger.trace( "getAndPutData( " +imageDataElementName+ " )" );
		}		
		
		// Any other name aborts the whole build with an exception, and the remaining elements are
		// not processed.
		if ( imageDataElementName.startsWith( "TLV" ) )
		{
			setTLVBlock( dataElement );
			return;				
		}
		
		// Otherwise unknown data element
		throw( new BuildEngineException("Unrecognised Data Name: " + imageDataElementName ) );
	}

	
	/**
	 * Builds a TLV block for the given data element according to its element type.
	 * Acquires the data from the DataStore, and from the "Data"  DataStoreElement
	 * Wraps the acquired data in a TLVBlock, and adds the TLVBlock to the 
	 * BuildPersoElement Vector unless it is ignored.
	 * 
	 * @param dataElement
	 * @throws BuildEngineException
	 */
	private void setTLVBlock( ImageDataElements dataElement ) throws BuildEngineException 
	{
		DataStoreElement simpleElement = null;		
		TLVBlock tlvBlock;
		logger.trace( " Enter setTLVBlock(..)" );
		
		StringBuffer msg = new StringBuffer( this.getClass().getName() );
		
                String tagName = dataElement.getName();
		// The tag is the text after the first space, trimmed and upper-cased, e.g. "TLV dfc0"
		// gives "DFC0", which byteify turns into two bytes; an odd-length hex string gets a
		// leading "0". A name with no space makes indexOf return -1 and substring throw
		// StringIndexOutOfBoundsException.
		String tagData = tagName.substring( tagName.indexOf(" ") ).trim().toUpperCase();
		// The block starts with an empty payload; an element type matched by none of the branches
		// below keeps it empty.
		tlvBlock = new TLVBlock( UTIL.byteify( tagData ), new byte[0] );
				
		try 
		{
			// E.g. tag "DFC0" is looked up as "DFC0 Data"; a missing element ends the build.
			String elementName = tagData.concat(" Data");
			simpleElement = buildData.getElement( elementName );
			
			if ( simpleElement == null )
			{
				msg.append( " : Application Build Request terminated, data item [");
				msg.append( elementName );
				msg.append( "] not found" );
				throw new BuildEngineException( msg.toString() );		
			}
			
			String elementType = dataElement.getDataType();
			if ( logger.isDebugEnabled() )
			{
				logger.debug( "elementType=" + elementType );				
			}
			
			/* now we build the TLV ... */
			
			if( elementType.compareTo( "Simple" ) == 0 )
			{
                        	// For Simple the element's value names another build-data entry, whose
                        	// bytes become both the TLV payload and the TLS data.
                        	tlvBlock.setData( buildData.getByteArrayValue( (String) simpleElement.getValue() ) );
                        	tlvBlock.setTLSData( buildData.getByteArrayValue( (String) simpleElement.getValue() ) );
			}
			else if( elementType.compareTo("RSA_P") == 0 || 
				elementType.compareTo("RSA_Q") ==0 || 
				elementType.compareTo("RSA_DP") ==0 || 	
				elementType.compareTo("RSA_DQ") ==0 || 
				elementType.compareTo("RSA_U") ==0 || 	
				elementType.compareTo("RSA_Mod") ==0	|| 	
				elementType.compareTo("RSA_Exp") ==0 )	
			{				
				// The RSA component is placed at offset 0; the payload is a zero placeholder of
				// the encrypted length padded by getTLVClearData, and the TLS data carries a
				// two-byte length prefix.
				EncryptedObjectDescriptor eod = setRSAKey( elementType, (String) simpleElement.getValue(), 0 );
				tlvBlock.setEncryptedData( eod );
				tlvBlock.setData( getTLVClearData( eod.getLength() ) );
				tlvBlock.setTLSData( getTLSClearData( eod.getLength() ) );
				logger.trace( "RSA Key" );
				
				if ( logger.isDebugEnabled() )
				{
					logger.debug( "EncryptedObjectDescriptor=" + eod );
					logger.debug( "TLVBlockBytes=" + ByteArrayUtilities.stringify_nospaces( tlvBlock.getTLVBlockBytes() ) );				
				}				
			}
			else if( elementType.compareTo("DES") == 0 )
			{								
				String keyName = (String) simpleElement.getValue();
				logger.trace( "DES Key" );
				
				// A value beginning with a comma is a list of key names to combine; anything else
				// is a single key name.
				if(keyName.startsWith(",") == false){
					EncryptedObjectDescriptor eod = setDESKey( keyName, 0 );
					tlvBlock.setEncryptedData( eod );
					tlvBlock.setData( getTLVClearData( eod.getLength() ) );
					tlvBlock.setTLSData( getTLSClearDataForDES( eod.getLength() ) );
					
					if ( logger.isDebugEnabled() )
					{
						logger.debug( "EncryptedObjectDescriptor=" + eod );
						logger.debug( "TLVBlockBytes=" + ByteArrayUtilities.stringify_nospaces( tlvBlock.getTLVBlockBytes() ) );				
					}										
				} else {
					int i = 0;
					int offset = 0;
					
					
					logger.trace( "List of keys..." );
					
					/* we have a number of keys to combine... */
					while( keyName.indexOf(",",i) != keyName.lastIndexOf(",") )
					{									
						i = keyName.indexOf(",",i)+1;
						String keyToFetch = keyName.substring( i, keyName.indexOf(",",i) );
						
						if ( logger.isDebugEnabled() )
						{
							logger.debug( "keyToFetch " + keyToFetch );
						}
										
						EncryptedObjectDescriptor eod = setDESKey( keyToFetch, offset );
						tlvBlock.setEncryptedData( eod );
						// Each key is placed at the running byte offset, its key size divided by
						// 8; e.g. two keys of size 128 sit at offsets 0 and 16, giving a total of
						// 32.
						offset += (eod.getEncryptedObject().getKeySize()/8);
					}
					
					// The payload and TLS data are sized from the combined length, not from any
					// single key.
					tlvBlock.setData( getTLVClearData( offset ) );
					tlvBlock.setTLSData( getTLSClearDataForDES( offset ) );
					
					if ( logger.isDebugEnabled() )					
					{
						logger.debug( "TLVBlockBytes=" + ByteArrayUtilities.stringify_nospaces( tlvBlock.getTLVBlockBytes() ) );				
					}
				}
			}
			
			
			// Every block passes through this step, but only Compound elements are changed there;
			// the block is updated in place, so the return value is not needed.
			buildTLSSepcificData(elementType, tlvBlock, simpleElement );
			
			// Blocks whose element location is not applied here keep the default NoOrder of 99.
			tlvBlock.setOrder( dataElement.getLocation() );
			
				
		} 
		catch ( DataStoreException e ) 
		{
			msg.append( " : Exception Detected Creating " );
			msg.append( dataElement.getName() );
			msg.append( " : " );
			msg.append( e.toString() );						
			throw new BuildEngineException( msg.toString() );
		}	
		
		if( logger.isDebugEnabled() )
		{
			logger.debug("Adding element: tagData=" + tagData +", tlvBlock=" + tlvBlock);
		}                                              
        
		// Ignored blocks (Compound on a CREATE request) are neither output nor registered, so no
		// later Compound element can reference them.
		if(!tlvBlock.isIgnored()) {
			persoData.addElement(new SimpleTransDataStoreElement(tagData, tlvBlock, "", tagName));
			dataStoretoTagMap.put(tagData, new SimpleTransDataStoreElement(tagData, tlvBlock, "", tagName));
		}
		
		logger.trace("Exit setTLVBlock(..)" );
	}


	/**
	 * Builds the data of a Compound tag from the previously built tags it references.
	 * On a CREATE request the compound block is marked as ignored.
	 * 
	 * @param elementType
	 * @param tlv_tc
	 * @param simpleElement
	 * @return the block, or null when it is ignored
	 * @throws BuildEngineException 
	 */
	private TLVBlock buildTLSSepcificData(String elementType,
			TLVBlock tlv_tc, DataStoreElement simpleElement) throws BuildEngineException {
		
		TLVBlock tlvBlock = tlv_tc;
		
		boolean isCreateRequest = false;
		try {
			// "Request" is read for every element type; a DataStoreException here surfaces as an
			// unchecked RuntimeException carrying only the message.
			isCreateRequest = ((String) buildData.getValue("Request")).equalsIgnoreCase("CREATE");
		} catch (DataStoreException se) {
			throw new RuntimeException(se.getMessage());
		}
					
		if( elementType.compareTo("Compound")  == 0 ) {
			
			// On CREATE the compound block is only marked ignored; its data is not assembled.
			if(isCreateRequest) {
				tlv_tc.setIgnored(true);
				tlv_tc = null;
				return null;
			}
			
			// E.g. "DFC0,DFC1" names two tags; split does not trim, so names must match the map
			// keys exactly, and unknown or not-yet-built tags are skipped without error.
			String[] tagValueArr = ((String) simpleElement.getValue()).split(",");
			byte[] dataBytes = new byte[0];
			List<Vector<Serializable>> encData = new ArrayList<Vector<Serializable>>();
			List<Integer> offSetList = new ArrayList<Integer>(); 
			int offset = 0; 
			int offsetTemp = 0;
			// offSetList records where each encrypted tag's data starts in the concatenation: for
			// A (clear, 3 bytes), B (encrypted, 10 bytes), C (encrypted, 12 bytes), A adds
			// nothing, B adds 3 and C adds 13.
			for(String tag:tagValueArr) {
				SimpleTransDataStoreElement e = dataStoretoTagMap.get(tag);
					if(e != null) {
						TLVBlock tBlock = (TLVBlock)e.getValue();
						if(tBlock.isEncrypted()) {
							 offset++;
							 encData.add(tBlock.getEncryptedData());
						}
						if ( offsetTemp != offset  && offset > 0 ) {
							offSetList.add(dataBytes.length);
						}
						offsetTemp = offset;
						
						// The TLS data is concatenated, not the TLV payload: zero bytes for DES, a
						// length prefix plus zero bytes for RSA, or the raw bytes for Simple.
						dataBytes = ByteArrayUtilities.addByteArrays( dataBytes, tBlock.getTLSData() );
					}
			}
			tlvBlock.setOffset(offSetList);
			
			if(dataBytes != null) {
				// The strategy is chosen by the compound block's own tag; tags other than DFC0 and
				// DFC1 pass null, whose handling is up to PaddableDataContext.
				String paddingStrategy = paddingStrategiesPerTag.get(ByteArrayUtilities.stringify_nospaces(tlvBlock.getTag()).toUpperCase());
				PaddableDataContext context = new PaddableDataContext(paddingStrategy);
				
				dataBytes = context.addPadding(dataBytes);
				tlvBlock.setData( dataBytes );
				Iterator<Vector<Serializable>> it =  encData.iterator();
				
				int nextOffset = 0;
				while(it.hasNext()) {
					Vector<Serializable> v = it.next();
					Enumeration<Serializable> en = v.elements();
					while(en.hasMoreElements()) {
						EncryptedObjectDescriptor encDataDesc = (EncryptedObjectDescriptor)en.nextElement();
						// The creator class is picked by the descriptor's algorithm id, and each
						// creator's getNextOffset feeds the offset of the next descriptor,
						// chaining across all referenced blocks; the first, or any following a
						// next offset of 0, keeps its own offset.
						EncryptedObjectCreatable ec = new EncryptedObjectCreatorContext(fragmentImageLengthFormulaMap.get(encDataDesc.getAlgId()));
						
						int dataOffset = nextOffset ;
						if(dataOffset == 0)
							dataOffset = encDataDesc.getOffset();
						
						EncryptedObjectDescriptor encDataDescModified = ec.getEncryptedObject(encDataDesc.getEncryptedObject(),
								encDataDesc.getAlgId(),dataOffset,encDataDesc.getLength());
						nextOffset = ec.getNextOffset();
						// The rebuilt descriptors are added to the compound block and mark it
						// encrypted; the referenced blocks keep their original descriptors.
						tlvBlock.setEncryptedData(encDataDescModified);
					}
				}
			}
		}
		return tlvBlock;
	}

	/**
	 * Creates a zero filled buffer for the key, padded to a multiple of 8 bytes with 0x80 marking the padding.
	 * @param keySize
	 * @return
	 */
	private byte[] getTLVClearData(int keySize) {
		
		// A multiple of 8 still gets a full extra block, so index keySize is always in range: 16
		// gives 24 bytes with 0x80 at index 16, 20 gives 24 bytes with 0x80 at index 20, and 0
		// gives 8 bytes starting with 0x80.
		int paddingLen = 8 - keySize%8;
		byte[] clearData = new byte[keySize+paddingLen];
		clearData[keySize] = (byte)0x80;
		return clearData;
	}
	
	/**
	 * RSA TLS data is the rendered length followed by keySize zero bytes; a length that renders to
	 * one byte gets a zero byte in front, so the prefix is at least two bytes.
	 */
	private byte[] getTLSClearData(int keySize) {
		byte[] offSet = ByteArrayUtilities.renderToBytes( keySize );
		
		if(offSet.length < 2 ) {
			byte[] b = {0};
			offSet = ByteArrayUtilities.addByteArrays(b, offSet);
		}
		
		byte[] clearData = new byte[keySize];
		byte[] finalClearData = ByteArrayUtilities.addByteArrays( offSet, clearData );

		return finalClearData;
	}
	/**
	 * DES TLS data has no length prefix, only keySize zero bytes.
	 */
	private byte[] getTLSClearDataForDES(int keySize) {
		return new byte[keySize];
	}

		
	/* (non-Javadoc)
	 * @see com.evvalio.pmaextension.application.BasicBuildEngine#deriveMSAKey(com.evvalio.securecrypto.generickeyvalue.SCIKey)
	 */
	@Override
	protected SCIKey deriveMSAKey( SCIKey masterKey ) throws BuildEngineException 
	{
		logger.trace( "deriveMSAKey(SCIKey masterKey)" );
		
		SCIKey protDerivedKey = null;
		// The derivation input is as long as the master key size divided by 8, filled with
		// repeated ISIN bytes, e.g. a 128-bit key and an 8-byte ISIN give two copies in 16 bytes;
		// the IV is all zeros.
		byte[] imageBytes = new byte[masterKey.getKeySize()/8];
		byte[] iv = new byte[8];		
		
		try
		{
			String isinStr="";
			isinStr =(String)buildData.getValue("ISIN");
			
			// When present, UPDATEISIN replaces the ISIN as the derivation input.
			if( buildData.containsValue("UPDATEISIN") )
			{
				isinStr = (String)buildData.getValue("UPDATEISIN");
			}
			
			byte[] isin = ByteArrayUtilities.byteify_nospaces(isinStr);
			
			if( logger.isDebugEnabled() )
			{
				logger.debug("isin " + ByteArrayUtilities.stringify_nospaces(isin) );
				logger.debug("imageBytes " + ByteArrayUtilities.stringify_nospaces(imageBytes) );
				logger.debug("masterKey " + masterKey.toString() + " " + masterKey.getKeySize() );
			}
			
                        for ( int i = 0; i < imageBytes.length; i += isin.length )
                        {
                        	if( logger.isDebugEnabled() )
				{
					logger.debug("imageBytes \"" + ByteArrayUtilities.stringify_nospaces(imageBytes) + "\".");
				}
				
				System.arraycopy( isin, 0, imageBytes, i, isin.length );
			}
			
			if ( logger.isDebugEnabled() )
			{
				logger.debug( "Image Bytes = " + ByteArrayUtilities.stringify(imageBytes) );
			}
			
			// Locator, crypto and data-store failures are each wrapped in a BuildEngineException
			// with the same message prefix.
			final AffinaSCI ssc = AffinaSCILocator.locate();
			
			 protDerivedKey = ssc.generateDerivedKey(
                                          imageBytes, masterKey, CipherMode.CBC, iv );
		}
		
		catch ( SCILocatorException e )
		{
			throw new BuildEngineException( "Exception Detected Deriving MSA DES Key: " + e.toString() );
		} 
	
		catch (SecureCryptoException e) 
		{
			throw new BuildEngineException( "Exception Detected Deriving MSA DES Key: " + e.toString() );
		} 
		
		catch (DataStoreException e) 
		{
			throw new BuildEngineException( "Exception Detected Deriving MSA DES Key: " + e.toString() );
		} 
			
		return protDerivedKey;	
	}	
	
	/**
	 * Static list of formula for generating image bytes.
	 */
	private static final Map<Integer,String> fragmentImageLengthFormulaMap;
	
	
	private static final Map<String,String> paddingStrategiesPerTag;
	
	static { 
		// Keys are the algorithm ids returned by getAlgId: ids 1 to 3 use the DES creator class
		// and 4 to 11 the RSA one; any other id gives null to EncryptedObjectCreatorContext.
		fragmentImageLengthFormulaMap = new HashMap<Integer,String>();
		fragmentImageLengthFormulaMap.put(1, "com.evvalio.pmaextension.application.generic.DESKeyEncryptedObjectCreator");
		fragmentImageLengthFormulaMap.put(2, "com.evvalio.pmaextension.application.generic.DESKeyEncryptedObjectCreator");
		fragmentImageLengthFormulaMap.put(3, "com.evvalio.pmaextension.application.generic.DESKeyEncryptedObjectCreator");
		fragmentImageLengthFormulaMap.put(4, "com.evvalio.pmaextension.application.generic.RSAKeyEncryptedObjectCreator");
		fragmentImageLengthFormulaMap.put(5, "com.evvalio.pmaextension.application.generic.RSAKeyEncryptedObjectCreator");
		fragmentImageLengthFormulaMap.put(6, "com.evvalio.pmaextension.application.generic.RSAKeyEncryptedObjectCreator");
		fragmentImageLengthFormulaMap.put(7, "com.evvalio.pmaextension.application.generic.RSAKeyEncryptedObjectCreator");
		fragmentImageLengthFormulaMap.put(8, "com.evvalio.pmaextension.application.generic.RSAKeyEncryptedObjectCreator");
		fragmentImageLengthFormulaMap.put(9, "com.evvalio.pmaextension.application.generic.RSAKeyEncryptedObjectCreator");
		fragmentImageLengthFormulaMap.put(10, "com.evvalio.pmaextension.application.generic.RSAKeyEncryptedObjectCreator");
		fragmentImageLengthFormulaMap.put(11, "com.evvalio.pmaextension.application.generic.RSAKeyEncryptedObjectCreator");	
		
		// Keys are upper-case hex tag strings, matching the lookup in buildTLSSepcificData; only
		// DFC0 and DFC1 have a strategy.
		paddingStrategiesPerTag = new HashMap<String,String>();
		paddingStrategiesPerTag.put("DFC0", "com.evvalio.pmaextension.application.generic.DFC0Paddable");
		paddingStrategiesPerTag.put("DFC1","com.evvalio.pmaextension.application.generic.DFC1Paddable");
		
	}	

}
