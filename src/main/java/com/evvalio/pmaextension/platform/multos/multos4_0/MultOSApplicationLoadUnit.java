/*
 * Builds MULTOS application load units from four byte blocks (code, data, directory and FCI) that
 * the caller supplies at construction. Every variant starts from getALUBytes, which writes an
 * 8-byte MCD and then each block with a two-byte length in front of it. The unprotected form then
 * adds four zero bytes. The protected form adds a length-prefixed signature and two zero bytes,
 * and the confidential form adds the signature and then a length-prefixed KTU. Random data, the
 * A-hash, raw signing and KTU creation all go through the AffinaSCI, which the constructor
 * locates. The signed image orders the blocks directory, FCI, code, data, and the KTU data offset
 * is computed against that order.
 */
package com.evvalio.pmaextension.platform.multos.multos4_0;

import com.evvalio.pma.application.EAD;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.utility.SHA1;
import com.evvalio.securecrypto.MultosVerifyAlgorithm;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIHashAlgorithm;
import com.evvalio.securecrypto.generickeyvalue.SCIHashParams;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

public class MultOSApplicationLoadUnit
{
	// -- MultOS Constants --
	public static int MCD_MAX_LENGTH = 8;
	/**
	 * Width of the length prefix written before each block in getALUBytes.
	 */
	public static int RECORD_LENGTH_LEN = 2;
	public static int MULTOS_40_HASH_LEN = 72;
	/**
	 * Raw KTU bytes are padded with random data to exactly this many bytes, and larger raw KTUs
	 * are rejected.
	 */
	public static int PSEUDO_KTU_SIZE = 72;
	
	// -- Private Members --
	private byte[] m_codeBlock;
	private byte[] m_dataBlock;
	private byte[] m_dirBlock;
	private byte[] m_fciBlock;
	private byte[] m_signatureBlock;
	private byte[] m_ktuBlock;
	/**
	 * Set by initialiseSCI during construction. Every random, hash, sign and KTU call goes through
	 * it.
	 */
	private AffinaSCI sci;
	
	
	
	// Secured here so that it can be used for the Multos 4.0 Signature calcs.
	private static final byte s_secondHashee[] = { 
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, 
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, 
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, 
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, 
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, 
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, 
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, 
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55
																};
	
	/**
	 * Flag of eight 0x55 bytes placed after the random bytes at the end of the signature block.
	 */
	private static final byte[] eightFiveFives = {
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, 
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55
												};
	
	// -- Constructors --
	public MultOSApplicationLoadUnit( byte[] code, byte[] data, byte[] dir, byte[] fci)
		throws ALUException
	{
		// The arrays are kept by reference, not copied, so a change the caller makes to them shows
		// up in every ALU built afterwards.
		m_codeBlock = code;
		m_dataBlock = data;
		m_dirBlock = dir;
		m_fciBlock = fci;
		
		SHA1 digest = new SHA1();
		digest.getHashDigest( code, code.length );
		
		// Must succeed before any build method is used, because random data, hashing and signing
		// all need sci. A lookup failure surfaces as ALUException from the constructor.
		initialiseSCI();
	}
	
	
	// -- Public Methods --
	
	public byte[] getUnprotectedALU(byte[] mcdbytes)
	{
		// The ALU bytes are an 8-byte MCD, then code, data, directory and FCI, each preceded by a
		// two-byte length.
		byte alubytes[] = getALUBytes(mcdbytes);
		
		// MultOS requires a minimum of 4 bytes in the CAD section...
		// As this ALU is not protected, just send 4 null (0x00) bytes.
		byte[] cadbytes = new byte[4];

		byte[] returnData = ByteArrayUtilities.addByteArrays(alubytes, cadbytes);
		return returnData;
	}
	
	public byte[] getUnprotectedALU()
	{
		// With no MCD supplied, eight zero bytes are used.
		byte[] mcdbytes = new byte[8];														// Dummy MCD
		return( getUnprotectedALU( mcdbytes));
	}
	
	public byte[] getProtectedALU( byte[] mcdBytes, SCIKey appProviderKey, SCIKey multosHashKey )
		throws ALUException
	{
		// Result so far is the ALU bytes, then the two-byte signature length, then the signature
		// from getMultosSignature.
		byte[] protectedALU = ByteArrayUtilities.addByteArrays(
									getALUBytes( mcdBytes ),
										getMultosSignature( appProviderKey, multosHashKey ));	
		protectedALU = ByteArrayUtilities.addByteArrays(
									protectedALU,
										// MultOS requires a minimum of 2 bytes in the CSD section...
										// As this ALU is not confidential, just send 2 null (0x00) bytes.
										new byte[2]);
		return protectedALU;
	}
	
	// For MultOS4.0
	public byte[] getProtectedALU( SCIKey appProviderKey, SCIKey multosHashKey )
		throws ALUException
	{
		byte[] mcdbytes = new byte[8];														// Dummy MCD
		return( getProtectedALU( mcdbytes, appProviderKey, multosHashKey));
	}
	
	
	/**
	 * Uses the same ALU and signature as the protected form, but follows them with a
	 * length-prefixed KTU instead of the two zero bytes. The KTU is built for MULTOS4 verification
	 * with multosHashKey as the hash key.
	 */
	public byte[] getConfidentialALUPostIssue( byte[] mcdBytes, SCIKey appProviderKey, SCIKey multosHashKey, SCIKey multosTkCkPk, KeyTransformationUnit ktu, byte[] cardCertificate )
		throws ALUException
	{
		byte[] confidentialALU = ByteArrayUtilities.addByteArrays(
									getALUBytes( mcdBytes ),
										getMultosSignature( appProviderKey, multosHashKey ));

		byte[] debugKTUBytes = getKTUBytes( ktu, multosTkCkPk, cardCertificate, MultosVerifyAlgorithm.MULTOS4, multosHashKey);
		// Once we have the KTU bytes, prepend their length
		// (two bytes, most significant first)...
		int ktu_len = debugKTUBytes.length;	
		
		// Big-endian two-byte length, so a 300-byte KTU gives 0x01, 0x2C. The casts keep only the
		// low 16 bits of the length.
		byte[] ktulengthBytes = { (byte) (ktu_len >> 8), (byte) ktu_len };

		byte[] ktuBuffer = ByteArrayUtilities.addByteArrays( ktulengthBytes, debugKTUBytes );

		byte[] debugReturnData = ByteArrayUtilities.addByteArrays( confidentialALU, ktuBuffer );

		return debugReturnData;
	}
	
	/**
	 * Builds the pseudo KTU from the raw KTU bytes, padded with random
	 * data up to PSEUDO_KTU_SIZE bytes.
	 */
	public byte[] getKeyTransformerBytes( KeyTransformationUnit ktu )
		throws ALUException
	{
		// getMultosSignature joins directory, FCI, code and then data, so this sum is where the
		// data block starts in that image. For example, 20 + 30 + 500 gives 550.
		int auDataOffset =	m_dirBlock.length +
							m_fciBlock.length +
							m_codeBlock.length;
		
		byte ktuBytes[] = ktu.getRawKTUBytes( auDataOffset);
		
		// If the "Unencrypted Data" is already bigger than the required
		// size, throw an error...
		if(ktuBytes.length > PSEUDO_KTU_SIZE )
		{
			// Reached when the raw bytes alone exceed PSEUDO_KTU_SIZE (72).
			throw new ALUException("Error Producing Pseudo KTU: No space for EADs");
		}
		else
		{
			// Pad it to the required size...
			int padSize = PSEUDO_KTU_SIZE - ktuBytes.length;
			
			try
			{
				// For example, 50 raw bytes get 22 random bytes, giving exactly 72.
				ktuBytes = ByteArrayUtilities.addByteArrays( ktuBytes, sci.generateRandom(padSize));
			}
			catch(SecureCryptoException sce)
			{
				throw new ALUException("Error Producing Pseudo KTU: Random Data: " + sce);
			}
		}
		
		return ktuBytes;
	}
	
	// --Private methods --
	
	private byte[] getALUBytes( byte[] mcd )
	{
		// First thing to do to the MCD is ensure it's MCD_MAX_LENGTH bytes!
		byte[] mcdBytes = ByteArrayUtilities.padLeft( mcd, MCD_MAX_LENGTH, (byte )0x00 );
		
		// Blocks are written here in the order code, data, directory, FCI, which differs from the
		// order in the signed image.
		byte[] codeBytes = m_codeBlock;
		byte[] dataBytes = m_dataBlock;
		byte[] dirBytes = m_dirBlock;
		byte[] fciBytes = m_fciBlock;

		byte[] loadingData = mcdBytes;

		// Add CSD
		byte[] lengthBytes = ByteArrayUtilities.renderToBytes( codeBytes.length, RECORD_LENGTH_LEN );
		// Zero-padding on the left makes the rendered length fill exactly RECORD_LENGTH_LEN bytes,
		// so each block keeps a fixed two-byte prefix.
		lengthBytes = ByteArrayUtilities.padLeft( lengthBytes, RECORD_LENGTH_LEN, (byte) 0x00 );						// Length of CSD
		loadingData = ByteArrayUtilities.addByteArrays( loadingData, lengthBytes );
		
		loadingData = ByteArrayUtilities.addByteArrays( loadingData, codeBytes );
							
		// Add DSD
		lengthBytes = ByteArrayUtilities.renderToBytes( dataBytes.length, RECORD_LENGTH_LEN );
		lengthBytes = ByteArrayUtilities.padLeft( lengthBytes, RECORD_LENGTH_LEN, (byte) 0x00 );						// Length of DSD
		loadingData = ByteArrayUtilities.addByteArrays( loadingData, lengthBytes );
		
		loadingData = ByteArrayUtilities.addByteArrays( loadingData, dataBytes );
							
		// Add ADF
		lengthBytes = ByteArrayUtilities.renderToBytes( dirBytes.length, RECORD_LENGTH_LEN );
		lengthBytes = ByteArrayUtilities.padLeft( lengthBytes, RECORD_LENGTH_LEN, (byte) 0x00 );						// Length of ADF
		loadingData = ByteArrayUtilities.addByteArrays( loadingData, lengthBytes );
		
		loadingData = ByteArrayUtilities.addByteArrays( loadingData, dirBytes );
							
		// Add FSD
		lengthBytes = ByteArrayUtilities.renderToBytes( fciBytes.length, RECORD_LENGTH_LEN );
		lengthBytes = ByteArrayUtilities.padLeft( lengthBytes, RECORD_LENGTH_LEN, (byte) 0x00 );						// Length of FSD
		loadingData = ByteArrayUtilities.addByteArrays( loadingData, lengthBytes );
		
		loadingData = ByteArrayUtilities.addByteArrays( loadingData, fciBytes );
		
		return loadingData;
	}
	/**
	 * Signs the application-unit image and returns the signature with a two-byte length in front,
	 * ready to follow the ALU bytes.
	 */
	private byte[] getMultosSignature(	SCIKey apKey, SCIKey hmKey )
		throws ALUException
	{
		// The order directory, FCI, code, data must match the data offset computed in
		// getKeyTransformerBytes.
		byte[] applicationUnit = ByteArrayUtilities.addByteArrays( m_dirBlock, m_fciBlock );
		applicationUnit = ByteArrayUtilities.addByteArrays( applicationUnit, m_codeBlock );
		applicationUnit = ByteArrayUtilities.addByteArrays( applicationUnit, m_dataBlock );

		byte signature[] = createMultOS40Signature( applicationUnit, apKey, hmKey );

		// Prepend the Signature length...
		byte[] lengthBytes = ByteArrayUtilities.renderToBytes( signature.length, 2 );
		lengthBytes = ByteArrayUtilities.padLeft( lengthBytes, 2, (byte) 0x00 );
		signature = ByteArrayUtilities.addByteArrays( lengthBytes, signature );
	
		return signature;
	}
	
	
	
	/**
	 * Builds a message block exactly as wide as the signing key and signs it without hashing or
	 * padding.
	 */
	private byte[] createMultOS40Signature(	byte[] anImage, SCIKey signingKey, SCIKey multosHashKey )
		throws ALUException							  
	{
		byte signature[] = null;

		// Always adds between 1 and 56 bytes of 0x55, so the image length becomes a multiple of
		// 56.
		anImage = padHashImage( anImage, 56, (byte)0x55 );
		
		byte[] hashedImage = getMultos4DigestFor( anImage, multosHashKey );
		
		// If the SCI returns no digest, signing is skipped and null is returned.
		if( hashedImage != null )
		{
			/*
			 * Pad the hash with 0x55 up to the key length, then append
			 * a random number of 8 bytes, followed by the
			 * Secure Functions Flag {0x55.....} of 8 bytes
			 */
			
			int signingKeyLength = signingKey.getKeySize() / 8;

			byte sigArray[] = hashedImage;

			// The block is hash, 0x55 filler, 8 random bytes and 8 flag bytes, and these add up to
			// the key length in bytes. For example, a 1024-bit key (128 bytes) with a 72-byte
			// digest leaves 128 - 72 - 16 = 40 filler bytes.
			int padSize = signingKeyLength - hashedImage.length - 8 - 8;
			byte padding[] = new byte[0];
			padding = ByteArrayUtilities.padLeft(
					padding , padSize, (byte )0x55 );

			sigArray =	ByteArrayUtilities.addByteArrays(sigArray, padding);

			byte random[];
			try
			{
				random = sci.generateRandom( 8 );
			}
			catch( SecureCryptoException sce )
			{
				throw new ALUException("Error getting Random Number for Multos4.0 Signature: " + sce);
			}
			
			sigArray = ByteArrayUtilities.addByteArrays( sigArray, random);
			sigArray = ByteArrayUtilities.addByteArrays( sigArray, eightFiveFives);
			
			try
			{
				// No hash and no padding are applied here, so the block must already be exactly
				// the key size, as the filler count above arranges.
				signature = sci.signMessage(	sigArray,
												SCIHashParams.NO_HASH,
												PadMode.NoPadding,
												signingKey );
			}
			catch( SecureCryptoException sce )
			{
				throw new ALUException("Error Signing Multos4.0 Signature: " + sce);
			}
		}
		
		return signature;
	}

	private byte[] getMultos4DigestFor(	byte[] img, SCIKey hmKey )
		throws ALUException
	{
		
		// s_secondHashee adds one more full 56-byte block of 0x55 after the padded image before
		// hashing.
		img = ByteArrayUtilities.addByteArrays( img, MultOSApplicationLoadUnit.s_secondHashee );		// The padded image with the static second hashee added to it...
		
		try
		{
			// The A-hash is keyed by hmKey. Key errors and SCI errors both become ALUException.
			SCIHashParams hp = new SCIHashParams( SCIHashAlgorithm.AHASH, hmKey );
			return sci.buildHash( img, hp );
		}
		catch( SCIKeyException e )
		{	
			throw new ALUException("Error Producing A-Hash Digest: " + e);
		}
		catch( SecureCryptoException sce )
		{
			throw new ALUException("Error Producing A-Hash Digest: " + sce);			
		}
	}
	
	private byte[] padHashImage(	byte[] img, int length, byte padValue )
	{
		int padLength;
		// For 100 bytes, 100 % 56 = 44, so padLength is 12 and the result is 112 bytes. An input
		// already 112 bytes long gets a full 56 more (168), never zero.
		padLength = length - img.length % length;
	
		img = ByteArrayUtilities.padLeft( img, padLength + img.length, padValue);		
		return img;
	}
	
		
	/**
	 * Produces the final KTU from the pseudo KTU and one fragment set per encryption area, each
	 * locating that area's DES key, and hands them to the SCI.
	 */
	private byte[] getKTUBytes(KeyTransformationUnit ktu, SCIKey tkck_pk,
			byte[] cardCertificate, MultosVerifyAlgorithm multosVerifyAlgorithm, SCIKey hashModulus)
								throws ALUException
	{
		SCIFragmentSetArray fsa = null;
		
		byte[] pseudoKTU = getKeyTransformerBytes( ktu );
		
		EAD[] eads = ktu.getEncryptionAreas();
		
		// Each key entry takes 6 bytes plus its key, which is 8 bytes when the algorithm id is 1
		// and 16 otherwise. Starting at F, an id-1 area and then another area place their keys at
		// F and F + 14, and a third would start at F + 36.
		int keyOffset = KeyTransformationUnit.FIRST_KEY_OFFSET;
		try
		{
			for(int i = 0; i < eads.length; i ++)
			{
				EAD ead = eads[ i ];
				SCIFragmentSet fs = new SCIFragmentSet( ead.getDesKey(),
						new SCIFragOffset( keyOffset, SCIFragmentType.WHOLE ));
				keyOffset += 6 + (ead.getAlgId() == 1 ? 8 : 16);
			
				// The array is created from the first fragment set. With no encryption areas fsa
				// stays null and is passed on as null.
				if(fsa == null)
				{
					fsa = new SCIFragmentSetArray( fs );
				}
				else
				{
					fsa.addFragmentSet( fs );
				}

			}
		}
		catch( SCIKeyException e )
		{
			throw new ALUException("Problem Creating KTU: " + e);
		}

		// If its got this far, its fine. Just go and ask the SCI to
		// make the KTU stuff...
		try
		{
			// The SCI builds the real KTU from the pseudo KTU, the key fragments, the card public
			// key, its certificate, the verify algorithm and the hash key.
			return sci.createRealMultosKTU(pseudoKTU, fsa, tkck_pk, cardCertificate, multosVerifyAlgorithm, hashModulus);
		}
		catch( SecureCryptoException sce )
		{
			throw new ALUException("Problem Creating KTU: " + sce);
		}

	}
	
	
	private void initialiseSCI()
		throws ALUException
	{
		try
		{
			// A locator failure is wrapped in ALUException, leaving sci unset.
			sci = AffinaSCILocator.locate();
		}
		catch( SCILocatorException sle )
		{
			throw new ALUException("Error Locating SCI " + sle);
		}
	}
}
