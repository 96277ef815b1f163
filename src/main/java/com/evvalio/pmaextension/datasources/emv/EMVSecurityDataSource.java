/*
 * Groups EMV and key-handling data functions as inner classes of a security datasource. Each
 * function is filled through its public i_ fields, works through the AffinaSCI service found by
 * AffinaSCILocator or through DesKeyHelper, and leaves its results in o_ fields. Four functions
 * build DDA material: three pass key generation and certificate creation to generateEmvDdaData,
 * and one frames, hashes and signs a certificate block itself before wrapping it with tag 9F46.
 * The SecurityDataFunction subclasses pick a data set group in getSetLists and do their key work
 * in extractSecurityData. Failures are raised as DataCollectionException, many of them carrying a
 * negative code.
 */
package com.evvalio.pmaextension.datasources.emv;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.pma.security.ClassifiedSecurityDataSetGroup;
import com.evvalio.pma.security.SecurityDataSetGroup;
import com.evvalio.pma.security.SecurityDataSource;
import com.evvalio.pmaextension.security.visamastercard.DesKeyException;
import com.evvalio.pmaextension.security.visamastercard.DesKeyHelper;
import com.evvalio.pmaextension.utility.SHA1;
import com.evvalio.securecrypto.CardScheme;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.DerivationOption;
import com.evvalio.securecrypto.EmvCertificateType;
import com.evvalio.securecrypto.EmvDdaData;
import com.evvalio.securecrypto.KeyKcv;
import com.evvalio.securecrypto.PINBlockFormat;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.RsaKeyType;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIHashParams;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

//--------------------------------------------------------------------------------------------------------
/**
 * Security datasource providing the EMV data functions.
 */
public class EMVSecurityDataSource extends SecurityDataSource
{
	/**
	 * One static log4j logger is shared by every inner function. Most debug output is wrapped in
	 * isTraceEnabled checks, so those input and output dumps appear only when the TRACE level is
	 * on.
	 */
	private static Logger	logger	= Logger.getLogger(EMVSecurityDataSource.class);

	/**
	 * The datasource path goes straight to SecurityDataSource. A configuration problem found there
	 * propagates to the caller as DataSourceConfigurationException.
	 */
	public EMVSecurityDataSource(String a_sDSPath) throws DataSourceConfigurationException
	{
		super(a_sDSPath);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Function to create a DDA certificate signed with the issuer private key
	// ///////////////////////////////////////////////////////////////////////////
	public class GenerateEMVDDACertificate8000 implements BasicDataSource.IDataFunction
	{
		/**
		 * Each function exposes a public static version and description string alongside its i_
		 * inputs and o_ outputs.
		 */
		public final static String	version					= "1.0";
		public final static String	description			= "Generate a RSA CRT key and associated Data for DDA ";
		/**
		 * The key size is read in bits and divided by 8 to size the signed block. For example, a
		 * 1024-bit key gives a 128-byte block and a 128-byte signature.
		 */
		public SCIKey				i_IssPrivateKey		= null;						// SCI Private Key
		/**
		 * The byte at offset 18 is read as a modulus length, so this array must hold at least 19
		 * bytes. When the padding branch runs, it must hold at least that length plus 20 bytes.
		 */
		public byte[]				i_staticAuthenticationData	= null;						// Static
		                                                                                // Authentication
		                                                                                // Data (SDA)
		public byte[]				o_emvIccCert		= null;						// Signed
		                                                                                // DDA
		                                                                                // certificate
		                                                                                // with
		                                                                                // tag
		                                                                                // 9F46

		@Override
		public void execute(UnitOfWork a_uw) throws DataCollectionException
		{
			logger.trace("Enter execute()");
			// The result is written only on success. createDDACertificate throws
			// DataCollectionException on any SCI failure, so o_emvIccCert then keeps its previous
			// value, which is null on a fresh instance.
			o_emvIccCert = createDDACertificate();
			logger.trace("Exit execute()");
		}

		/**
		 * Builds a block exactly as long as the issuer key. Byte 0x6A goes first and 0xBC goes
		 * last, the input data starts at index 1, and a 20-byte SHA-1 digest sits just before the
		 * trailer. Gaps are filled with 0xBB. The block is signed raw, with no hash and no
		 * padding, and the signature is returned behind tag 9F46 and a DER length.
		 */
		private byte[] createDDACertificate() throws DataCollectionException
		{
			// The SHA1 helper returns a 20-byte digest. The placement of the digest below relies
			// on that exact length.
			SHA1 digest = new SHA1();

			try
			{
				// --------------------------------------------
				// -- ISSUER PRIVATE KEY REQUEST ELEMENTS --
				// --------------------------------------------

				int iKeySizeInBytes = i_IssPrivateKey.getKeySize() / 8;

				// baData starts as the caller's array. In the padding branch it is replaced by a
				// rebuilt copy, and whichever array it holds at the end is the one that gets
				// hashed.
				byte[] baData = i_staticAuthenticationData;
				// Masking with 0xFF reads the byte as unsigned, from 0 to 255. For example, byte
				// 0x80 gives 128 instead of -128.
				int iModLen = 0xFF & i_staticAuthenticationData[18]; // Issuer
				                                                        // PK
				                                                        // modulus
				                                                        // extract
				                                                        // the
				                                                        // Modullus
				                                                        // length
				                                                        // from
				                                                        // the
				                                                        // baData

				byte[] baDataDDA = new byte[iKeySizeInBytes];

				// Presetting every byte to 0xBB means any position not written later by the data,
				// the digest, the header or the trailer already holds the fill value.
				for (int x = 0; x < baDataDDA.length; x++)
					baDataDDA[x] = (byte) 0xbb; // Preset Array with 0xBB

				// 42 is the fixed overhead: 1 header byte, 20 bytes copied beyond the modulus, 20
				// digest bytes and 1 trailer byte. For a 128-byte key and iModLen 64, the data
				// goes to indices 1 to 84, indices 85 to 106 keep 0xBB, the digest fills 107 to
				// 126, and 0xBC goes at 127.
				if (iModLen <= (iKeySizeInBytes - 42))
				{
					// need padding
					System.arraycopy(baData, 0, baDataDDA, 1, iModLen + 20);

					// baAA is the leading iModLen+20 bytes already placed in the block. baHash is
					// every input byte after them, and it is sized from the remainder, so a
					// shorter input gives a negative array size here.
					byte[] baAA = new byte[iModLen + 20];
					System.arraycopy(baData, 0, baAA, 0, baAA.length);
					byte[] baHash = new byte[baData.length - baAA.length];
					System.arraycopy(baData, baAA.length, baHash, 0, baHash.length);

					// There are key size minus 42 minus iModLen fill bytes, which is exactly the
					// gap between the copied data and the digest. That is 22 bytes in the 128/64
					// example.
					byte[] baBBs = new byte[iKeySizeInBytes - 42 - iModLen];
					for (int x = 0; x < baBBs.length; x++)
						baBBs[x] = (byte) 0xbb;

					// The hashed input is rebuilt as the leading bytes, then the 0xBB run, then
					// the trailing input bytes. The fill bytes that sit in the block are therefore
					// also covered by the digest.
					baData = addByteArrays(baAA, baBBs);
					baData = addByteArrays(baData, baHash);
				}
				else if (baData.length < baDataDDA.length)
				{
					// If the modulus is too long for padding but the input is still shorter than
					// the block, the whole input is copied from index 1. Positions past it keep
					// 0xBB until the digest and trailer are written.
					System.arraycopy(baData, 0, baDataDDA, 1, baData.length);
				}
				else
				{
					// If the input is as long as the block or longer, only key size minus 1 bytes
					// fit after the header. The last 21 of those positions are then overwritten by
					// the digest and the trailer.
					System.arraycopy(baData, 0, baDataDDA, 1, iKeySizeInBytes - 1);
				}

				// The digest covers all of baData: the rebuilt array in the padding branch, or the
				// caller's array as given in the other two.
				byte[] baHashDigest = digest.getHashDigest(baData, baData.length);
				// The 20 digest bytes land at indices key size minus 21 through key size minus 2,
				// just before the trailer byte.
				System.arraycopy(baHashDigest, 0, baDataDDA, iKeySizeInBytes - 21, 20);

				// Header and trailer are set after every copy. The full-length copy above writes
				// up to the last index, and these two values must not be lost.
				baDataDDA[0] = (byte) 0x6A;
				baDataDDA[iKeySizeInBytes - 1] = (byte) 0xBC;

				// Now sign the DDADATA (DDA Certificate Request Data) with the
				// Issuer PK private Key
				AffinaSCI ssc = AffinaSCILocator.locate();

				// Call signMessage with HashParams None and Padding Mode None
				byte[] signedDataImage = ssc.signMessage(baDataDDA, SCIHashParams.NO_HASH, PadMode.NoPadding, i_IssPrivateKey);

				// -- Convert to DER format (ASN1 format) --
				byte[] lenBytes = getDERLengthBytes(iKeySizeInBytes);
				// The output holds 2 tag bytes, then the DER length bytes, then room for key-size
				// bytes of signature. For a 128-byte key, the length bytes are 0x81 0x80, so the
				// array is 132 bytes.
				byte[] signedData = new byte[2 + lenBytes.length + iKeySizeInBytes];

				// Signature starts after tag 9F46 and length bytes
				System.arraycopy(signedDataImage, 0, signedData, signedData.length - signedDataImage.length, signedDataImage.length);
				// Put the actual length bytes into the signed data array
				System.arraycopy(lenBytes, 0, signedData, 2, lenBytes.length);
				// Place the 2 tag (9f46) bytes into the signed data array
				signedData[0] = (byte) 0x9F;
				// The signature was copied right-aligned into the tail. If it is shorter than the
				// key size, the bytes between the length field and the signature stay zero.
				signedData[1] = (byte) 0x46;

				// The returned array is the complete tag, length and value sequence, ready for
				// o_emvIccCert.
				return signedData;
			}
			catch (SCILocatorException ex)
			{
				// Both locator and crypto failures go through the helper, which logs the exception
				// and always throws. Neither catch block falls through with a result.
				handleGetEmvDDAKeyDataException(ex.getMessage(), ex);
			}
			catch (SecureCryptoException ex)
			{
				handleGetEmvDDAKeyDataException(ex.getMessage(), ex);
			}

			// Every catch path has already thrown inside the helper, so this return only satisfies
			// Java's rule that a non-void method ends with a return.
			return null;
		}

		/**
		 * Logs the message with its stack trace at WARN, then throws a DataCollectionException
		 * whose text joins the message and the exception's toString. Unlike the other functions'
		 * helpers, it attaches no numeric code.
		 */
		private void handleGetEmvDDAKeyDataException(String a_sMessage, Exception a_ex) throws DataCollectionException
		{
			logger.warn(a_sMessage, a_ex);
			throw new DataCollectionException("Failed to generate DDA Certificate: " + a_sMessage + a_ex.toString());
		}

		/**
		 * Treats a null argument as empty and returns a new array with the first array's bytes
		 * followed by the second's. For example, {1,2} and {3} give {1,2,3}, and null with {3}
		 * gives {3}.
		 */
		private byte[] addByteArrays(byte[] first, byte[] second)
		{
			if (first == null)
				first = new byte[0];
			if (second == null)
				second = new byte[0];

			byte[] combo = new byte[first.length + second.length];
			int index = 0;
			for (byte x : first)
				combo[index++] = x;
			for (byte x : second)
				combo[index++] = x;

			return combo;
		}

		/**
		 * Encodes a DER length. Values below 0x80 take one byte, so 96 gives 0x60. Values from
		 * 0x80 to 0xFF take 0x81 followed by the value, so 128 gives 0x81 0x80. Any value from 256
		 * upwards leaves the result null.
		 */
		private byte[] getDERLengthBytes(int length)
		{
			byte[] lenBytes = null;
			if (length < 0x80)
			{
				lenBytes = new byte[1];
				lenBytes[0] = (byte) length;
			}
			else if (0x80 <= length & length < 0x100)
			{
				lenBytes = new byte[2];
				lenBytes[0] = (byte) 0x81;
				lenBytes[1] = (byte) length;
			}

			return lenBytes;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Function to generate an RSA key and a matching ICC
	// Certificate for DDA
	// ///////////////////////////////////////////////////////////////////////////
	public class GenerateEMVDDACertificate implements BasicDataSource.IDataFunction
	{
		public final static String	version					= "1.0";
		public final static String	description			= "Generate a RSA CRT key and associated Data for DDA ";
		/**
		 * The PAN string is handed unchanged to generateEmvDdaData. It must be non-null.
		 */
		public String				i_pan					= null;						// Account PAN
		/**
		 * The size is passed in bits to the SCI key generator, as in the example of 1024.
		 */
		public Integer				i_KeySize				= null;						// RSA
		                                                                                // Key
		                                                                                // Size
		                                                                                // in
		                                                                                // bits e.g. 1024
		public SCIKey				i_IssPrivateKey		= null;						// SCI Private Key
		/**
		 * Only the last hex digit of this array's text form matters. A value ending in 3 selects
		 * exponent 03, and anything else selects 010001.
		 */
		public byte[]				i_publicKeyExponent	= null;						// DESTask
		                                                                                // format
		public byte[]				i_ExpiryDate			= null;						// Date
		                                                                                // format
		public String				i_rsaKeyType			= null;						// Either
		                                                                                // CRT
		                                                                                // or
		                                                                                // MI
		public SCIKey				i_kek					= null;						// Theoretical
		                                                                                // generic
		                                                                                // KEK
		                                                                                // or
		                                                                                // keyspec
		public Integer				i_lengthBytes			= null;						// 0,
		                                                                                // 1
		                                                                                // or
		                                                                                // 2
		public String				i_cipherMode			= null;						// ECB
		                                                                                // or
		                                                                                // CBC
		public String				i_cardScheme			= null;						// VSDC,
		                                                                                // MasterCard
		                                                                                // or
		                                                                                // AmericanExpress
		public byte[]				i_certSN				= null;						// Array
		                                                                                // of
		                                                                                // 3
		                                                                                // bytes
		public byte[]				i_staticAuthenticationData	= null;						// Static
		                                                                                // Authentication
		                                                                                // Data
		                                                                                // (SDA)
		                                                                                // To
		                                                                                // sign
		public byte[]				o_emvDDAEncryptedCrtP	= null;						// For
		                                                                                // client
		public byte[]				o_emvDDAEncryptedCrtQ	= null;
		/**
		 * In CRT mode the five encrypted components fill o_emvDDAEncryptedCrtP through
		 * o_emvDDAEncryptedCrtU.
		 */
		public byte[]				o_emvDDAEncryptedCrtDP	= null;
		public byte[]				o_emvDDAEncryptedCrtDQ	= null;
		public byte[]				o_emvDDAEncryptedCrtU	= null;
		/**
		 * In modulus/exponent mode this field holds the encrypted private exponent followed
		 * directly by the ICC public modulus, in one array.
		 */
		public byte[]				o_emvDDAPublicKeyModulusExp	= null;
		/**
		 * Set from the SCI result for both key types, together with the public key remainder.
		 */
		public byte[]				o_emvIccCert			= null;						// ICC
		                                                                                // Public
		                                                                                // Key
		                                                                                // Certificate
		                                                                                // to
		                                                                                // be
		                                                                                // used
		                                                                                // with
		                                                                                // generated
		                                                                                // ICC
		                                                                                // Private
		                                                                                // Key
		                                                                                // for
		                                                                                // DDA
		public byte[]				o_emvIccPublicKeyRemainder	= null;						// Remainder
		                                                                                // of
		                                                                                // the
		                                                                                // public
		                                                                                // key
		                                                                                // to
		                                                                                // be
		                                                                                // used
		                                                                                // with
		                                                                                // generated
		                                                                                // ICC
		                                                                                // Private
		                                                                                // Key
		                                                                                // for
		                                                                                // DDA

		@Override
		public void execute(UnitOfWork a_uw) throws DataCollectionException
		{
			// ------------------
			// -- TRACE ENTRY --
			// ------------------
			if (logger.isTraceEnabled())
			{
				// These dumps run only when trace is enabled. They call toString on
				// i_IssPrivateKey and i_kek, so both must be non-null whenever trace logging is
				// on.
				logger.debug("GenerateEMVDDACertificate");
				logger.debug("i_pan"+i_pan); 
				logger.debug("i_publicKeyExponent: " + ByteArrayUtilities.stringify_nospaces(i_publicKeyExponent));
				logger.debug("i_ExpiryDate: " + ByteArrayUtilities.stringify_nospaces(i_ExpiryDate));
				logger.debug("i_rsaKeyType: " + i_rsaKeyType);
				logger.debug("i_lengthBytes: " + i_lengthBytes);
				logger.debug("i_cipherMode: " + i_cipherMode);
				logger.debug("i_cardScheme: " + i_cardScheme);
				logger.debug("i_certSN: " + ByteArrayUtilities.stringify_nospaces(i_certSN));
				logger.debug("i_staticAuthenticationData: " + ByteArrayUtilities.stringify_nospaces(i_staticAuthenticationData));
				logger.debug("i_KeySize" + i_KeySize);
				logger.debug("i_IssPrivateKey: " + i_IssPrivateKey.toString());
				logger.debug("i_kek" + i_kek.toString()); }

			String PAN = i_pan.concat("FFFFFFFFFFFFFFFFFFFF");
			PAN = PAN.substring(0, 20);
			CipherMode cipherMode;
			// A null cipher mode is accepted and passed to the SCI as null. Otherwise only the
			// exact, case-sensitive strings ECB and CBC are allowed, and anything else fails with
			// code -1200.
			if (i_cipherMode == null)
			{
				cipherMode = null;
			}
			else if (i_cipherMode.equals("ECB"))
			{
				cipherMode = CipherMode.ECB;
			}
			else if (i_cipherMode.equals("CBC"))
			{
				cipherMode = CipherMode.CBC;
			}
			else
			{
				throw new DataCollectionException("Invalid i_cipherMode=" + i_cipherMode + ". Allowed values are CBC and ECB", -1200);
			}

			CardScheme cardScheme;
			// equals is called on i_cardScheme, so it must not be null. Only the three exact
			// scheme strings listed in the message are accepted, and any other value fails with
			// code -1201.
			if (i_cardScheme.equals("VSDC"))
				cardScheme = CardScheme.VSDC;
			else if (i_cardScheme.equals("MasterCard"))
				cardScheme = CardScheme.MasterCard;
			else if (i_cardScheme.equals("AmericanExpress"))
				cardScheme = CardScheme.AmericanExpress;
			else
				throw new DataCollectionException("Invalid cardscheme=" + i_cardScheme + ". Allowed values are VSDC, MasterCard and AmericanExpress", -1201);

			// Swap the two expiry date bytes for the SCI format
			byte[] ddaExpirationDate = new byte[2];
			// Requires at least two expiry bytes and swaps them for the SCI. For example, {0x01,
			// 0x02} becomes {0x02, 0x01}.
			ddaExpirationDate[0] = i_ExpiryDate[1];
			ddaExpirationDate[1] = i_ExpiryDate[0];

			try
			{

				RsaKeyType rsaKeyType;
				// Only the exact string CRT selects CRT. Any other non-null string, MI included,
				// selects MODULUS_EXPONENT, and a null value raises NullPointerException.
				rsaKeyType = (0 == (i_rsaKeyType.compareTo("CRT"))) ? RsaKeyType.CRT : RsaKeyType.MODULUS_EXPONENT;

				// Initialisation Vector (8 bytes)
				byte[] iv = new byte[8];

				// pkExp always ends up as one of two fixed byte strings, one or three bytes long.
				byte[] pkExp; // Exponent, either 03 or 065537

				// The exponent bytes are turned into hex text and only the final character is
				// checked. {0x03} gives 03, while {0x01,0x00,0x01} or any value whose last digit
				// is not 3 gives 010001.
				if (ByteArrayUtilities.stringify_nospaces(i_publicKeyExponent).endsWith("3"))
				{
					pkExp = ByteArrayUtilities.byteify_nospaces("03");
				}
				else
				{
					pkExp = ByteArrayUtilities.byteify_nospaces("010001");
				}

				PadMode padMode;
				// Switching on the Integer unboxes it, so a null value raises
				// NullPointerException, which the catch blocks below do not handle. The values 0,
				// 1 and 2 map to the L0, L1 and L2 modes with 00 fill, and other numbers fail with
				// code -1202.
				switch (i_lengthBytes)
				{
				case 0:
					padMode = PadMode.L0_00;
					break;
				case 1:
					padMode = PadMode.L1_00;
					break;
				case 2:
					padMode = PadMode.L2_00;
					break;
				default:
					throw new DataCollectionException("Invalid lengthBytes: " + i_lengthBytes, -1202);
				};

				// ///////////////////////////////////////////////////
				// CALL TO SCI - generateEmvDdaData METHOD
				// ///////////////////////////////////////////////////
				AffinaSCI ssc = AffinaSCILocator.locate();
				// One SCI call generates the card RSA key, encrypts its private parts under i_kek
				// with the chosen pad and cipher mode, and issues a card certificate signed with
				// i_IssPrivateKey. The IV is a fresh 8-byte array, zero-filled by Java.
				EmvDdaData ddaData = ssc.generateEmvDdaData(rsaKeyType, i_KeySize, pkExp, i_kek, padMode, cipherMode, iv,
					EmvCertificateType.CardCertificate, cardScheme, i_pan, ddaExpirationDate, i_certSN,i_staticAuthenticationData, i_IssPrivateKey);

				// The branch follows the key type chosen above. CRT fills five separate outputs,
				// and modulus/exponent fills one combined output.
				if (RsaKeyType.CRT.equals(rsaKeyType))
				{
					o_emvDDAEncryptedCrtP = ddaData.getEncryptedCrtP();
					o_emvDDAEncryptedCrtQ = ddaData.getEncryptedCrtQ();
					o_emvDDAEncryptedCrtDP = ddaData.getEncryptedCrtDP();
					o_emvDDAEncryptedCrtDQ = ddaData.getEncryptedCrtDQ();
					o_emvDDAEncryptedCrtU = ddaData.getEncryptedCrtU();
				}
				else if (RsaKeyType.MODULUS_EXPONENT.equals(rsaKeyType))
				{
					// Null parts from the SCI become empty arrays before joining. If the exponent
					// is missing, the combined output is just the modulus.
					byte[] privExp = ddaData.getEncryptedPrivateExponent();
					byte[] mod = ddaData.getIccPublicModulus();

					privExp = (privExp == null) ? new byte[0] : privExp;
					mod = (mod == null) ? new byte[0] : mod;

					o_emvDDAPublicKeyModulusExp = ByteArrayUtilities.addByteArrays(privExp, mod);
				}
				else
				{
					throw new SecureCryptoException("Invalid RSA Key type = " + rsaKeyType);
				}

				// The certificate and remainder are copied for either key type. They are written
				// only after the key fields, so a failure earlier in the try block leaves them
				// unset.
				o_emvIccCert = ddaData.getIccCert();
				o_emvIccPublicKeyRemainder = ddaData.getIccPublicKeyRemainder();
			}
			catch (SecureCryptoException e)
			{
				// Both exception kinds are turned into DataCollectionException with code -1203.
				// The helper always throws, so the trace output below runs only after a successful
				// call.
				handleGetEmvDDAKeyDataException(e.getMessage(), e);
			}
			catch (SCILocatorException e)
			{
				handleGetEmvDDAKeyDataException(e.getMessage(), e);
			}

			// ---------------------------------------------------
			// -- TRACE OUTPUT --
			// ---------------------------------------------------
			if (logger.isTraceEnabled())
			{
				// In modulus/exponent mode the five CRT outputs stay null, and the utility prints
				// them however it handles null.
				logger.debug(" o_emvDDAEncryptedCrtP : "+ByteArrayUtilities.stringify_nospaces(o_emvDDAEncryptedCrtP));
				logger.debug(" o_emvDDAEncryptedCrtQ : "+ByteArrayUtilities.stringify_nospaces(o_emvDDAEncryptedCrtQ));
				logger.debug(" o_emvDDAEncryptedCrtDP: "+ByteArrayUtilities.stringify_nospaces(o_emvDDAEncryptedCrtDP));
				logger.debug(" o_emvDDAEncryptedCrtDQ: "+ByteArrayUtilities.stringify_nospaces(o_emvDDAEncryptedCrtDQ));
				logger.debug(" o_emvDDAEncryptedCrtU : "+ByteArrayUtilities.stringify_nospaces(o_emvDDAEncryptedCrtU));
				logger.debug(" o_emvIccCert: "+ByteArrayUtilities.stringify_nospaces(o_emvIccCert));
				logger.debug(" o_emvIccPublicKeyRemainder : "+ByteArrayUtilities.stringify_nospaces(o_emvIccPublicKeyRemainder));
			}
		}

		// Function to handle some exceptions
		private void handleGetEmvDDAKeyDataException(String a_sMessage, Exception a_ex) throws DataCollectionException
		{
			// Logs at WARN with the stack trace and throws with code -1203, so every SCI failure
			// in this function shares that code.
			logger.warn(a_sMessage, a_ex);
			throw new DataCollectionException("Failed to generate DDA Certificate: " + a_sMessage + a_ex.toString(), -1203);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Function to generate an RSA key and a matching ICC
	// Certificate for DDA, with a selectable pad mode
	// ///////////////////////////////////////////////////////////////////////////

	public class GenerateEMVDDACertificateWithPadMode implements BasicDataSource.IDataFunction
	{
		public final static String	version					= "1.0";
		public final static String	description			= "Generate a RSA CRT key and associated Data for DDA ";
		public String				i_pan					= null;						// Account
		                                                                                // PAN
		public Integer				i_KeySize				= null;						// RSA
		                                                                                // Key
		                                                                                // Size
		                                                                                // in
		                                                                                // bits e.g. 1024
		public SCIKey				i_IssPrivateKey		= null;						// SCI
		                                                                                // Private Key
		public byte[]				i_publicKeyExponent	= null;						// DESTask
		                                                                                // format
		public byte[]				i_ExpiryDate			= null;						// Date
		                                                                                // format
		public String				i_rsaKeyType			= null;						// Either
		                                                                                // CRT
		                                                                                // or MI
		public SCIKey				i_kek					= null;						// Theoretical
		                                                                                // generic
		                                                                                // KEK
		                                                                                // or keyspec
		public Integer				i_lengthBytes			= null;						// 0,
		                                                                                // 1 or 2
		public String				i_cipherMode			= null;						// ECB or CBC
		/**
		 * The card scheme must be one of the three exact strings checked in execute.
		 */
		public String				i_cardScheme			= null;						// VSDC, MasterCard or AmericanExpress
		/**
		 * Passed as-is to the SCI as the certificate serial number.
		 */
		public byte[]				i_certSN				= null;						// Array of 3 bytes
		public byte[]				i_staticAuthenticationData	= null;						// Static
		                                                                                // Authentication
		                                                                                // Data (SDA) To sign
		public String				i_padMode			= null;
		/**
		 * Outputs are filled exactly as in GenerateEMVDDACertificate. The only difference is that
		 * the pad mode is chosen by i_padMode.
		 */
		public byte[]				o_emvDDAEncryptedCrtP	= null;						// For client
		public byte[]				o_emvDDAEncryptedCrtQ	= null;
		public byte[]				o_emvDDAEncryptedCrtDP	= null;
		public byte[]				o_emvDDAEncryptedCrtDQ	= null;
		public byte[]				o_emvDDAEncryptedCrtU	= null;
		/**
		 * Holds the encrypted private exponent followed by the modulus, and only when the key type
		 * is not CRT.
		 */
		public byte[]				o_emvDDAPublicKeyModulusExp	= null;
		/**
		 * Set from the SCI result for both key types.
		 */
		public byte[]				o_emvIccCert			= null;						// ICC
		                                                                                // Public
		                                                                                // Key
		                                                                                // Certificate
		                                                                                // to
		                                                                                // be
		                                                                                // used
		                                                                                // with
		                                                                                // generated
		                                                                                // ICC
		                                                                                // Private
		                                                                                // Key
		                                                                                // for DDA
		public byte[]				o_emvIccPublicKeyRemainder	= null;						// Remainder
		                                                                                // of
		                                                                                // the
		                                                                                // public
		                                                                                // key to
		                                                                                // be
		                                                                                // used
		                                                                                // with
		                                                                                // generated
		                                                                                // ICC
		                                                                                // Private
		                                                                                // Key
		                                                                                // for DDA

		@Override
		public void execute(UnitOfWork a_uw) throws DataCollectionException
		{
			// ------------------
			// -- TRACE ENTRY --
			// ------------------
			if (logger.isTraceEnabled())
			{
				// Identical to the other generator's trace dump with i_padMode added.
				// i_IssPrivateKey and i_kek must again be non-null when trace is on.
				logger.debug("GenerateEMVDDACertificateWithPadMode");
				logger.debug("i_pan"+i_pan); 
				logger.debug("i_publicKeyExponent: " + ByteArrayUtilities.stringify_nospaces(i_publicKeyExponent));
				logger.debug("i_ExpiryDate: " + ByteArrayUtilities.stringify_nospaces(i_ExpiryDate));
				logger.debug("i_rsaKeyType: " + i_rsaKeyType);
				logger.debug("i_lengthBytes: " + i_lengthBytes);
				logger.debug("i_cipherMode: " + i_cipherMode);
				logger.debug("i_cardScheme: " + i_cardScheme);
				logger.debug("i_certSN: " + ByteArrayUtilities.stringify_nospaces(i_certSN));
				logger.debug("i_staticAuthenticationData: " + ByteArrayUtilities.stringify_nospaces(i_staticAuthenticationData));
				logger.debug("i_KeySize" + i_KeySize);
				logger.debug("i_IssPrivateKey: " + i_IssPrivateKey.toString());
				logger.debug("i_kek" + i_kek.toString());
				logger.debug("i_padMode: " + i_padMode);}

			String PAN = i_pan.concat("FFFFFFFFFFFFFFFFFFFF");
			PAN = PAN.substring(0, 20);
			// Same cipher-mode rules as the previous function, but an invalid value fails here
			// with code -1210.
			CipherMode cipherMode;
			if (i_cipherMode == null)
			{
				cipherMode = null;
			}
			else if (i_cipherMode.equals("ECB"))
			{
				cipherMode = CipherMode.ECB;
			}
			else if (i_cipherMode.equals("CBC"))
			{
				cipherMode = CipherMode.CBC;
			}
			else
			{
				throw new DataCollectionException("Invalid i_cipherMode=" + i_cipherMode + ". Allowed values are CBC and ECB", -1210);
			}

			CardScheme cardScheme;
			// The scheme string must be non-null and one of the three exact values, otherwise the
			// call fails with code -1211.
			if (i_cardScheme.equals("VSDC"))
				cardScheme = CardScheme.VSDC;
			else if (i_cardScheme.equals("MasterCard"))
				cardScheme = CardScheme.MasterCard;
			else if (i_cardScheme.equals("AmericanExpress"))
				cardScheme = CardScheme.AmericanExpress;
			else
				throw new DataCollectionException("Invalid cardscheme=" + i_cardScheme + ". Allowed values are VSDC, MasterCard and AmericanExpress", -1211);

			// Swap the two expiry date bytes for the SCI format
			byte[] ddaExpirationDate = new byte[2];
			// The two expiry bytes are swapped before the SCI call, so the input must hold at
			// least two bytes.
			ddaExpirationDate[0] = i_ExpiryDate[1];
			ddaExpirationDate[1] = i_ExpiryDate[0];

			try
			{

				RsaKeyType rsaKeyType;
				// CRT only for the exact string CRT. Any other non-null string selects
				// modulus/exponent.
				rsaKeyType = (0 == (i_rsaKeyType.compareTo("CRT"))) ? RsaKeyType.CRT : RsaKeyType.MODULUS_EXPONENT;

				// Initialisation Vector (8 bytes)
				byte[] iv = new byte[8];

				byte[] pkExp; // Exponent, either 03 or 065537

				// As before, an exponent whose hex text ends in 3 selects 03, and any other
				// selects 010001.
				if (ByteArrayUtilities.stringify_nospaces(i_publicKeyExponent).endsWith("3"))
				{
					pkExp = ByteArrayUtilities.byteify_nospaces("03");
				}
				else
				{
					pkExp = ByteArrayUtilities.byteify_nospaces("010001");
				}

				PadMode padMode;
				// The literal is the receiver, so a null i_padMode does not fail and simply takes
				// the 00 branch. Only 80, in any case, selects the 80-fill modes, and both
				// branches reject lengths outside 0 to 2 with code -1212.
				if ("80".equalsIgnoreCase(i_padMode))
				{
					switch (i_lengthBytes)
					{
					case 0:
						padMode = PadMode.L0_80;
						break;
					case 1:
						padMode = PadMode.L1_80;
						break;
					case 2:
						padMode = PadMode.L2_80;
						break;
					default:
						throw new DataCollectionException("Invalid lengthBytes: " + i_lengthBytes, -1212);
					};

				}
				else
				{

					switch (i_lengthBytes)
					{
					case 0:
						padMode = PadMode.L0_00;
						break;
					case 1:
						padMode = PadMode.L1_00;
						break;
					case 2:
						padMode = PadMode.L2_00;
						break;
					default:
						throw new DataCollectionException("Invalid lengthBytes: " + i_lengthBytes, -1212);
					};
				}

				// //////////////////////////////////////////////////
				// CALL TO SCI - generateEmvDdaData METHOD
				// //////////////////////////////////////////////////
				AffinaSCI ssc = AffinaSCILocator.locate();
				// The call is the same as in GenerateEMVDDACertificate except for the pad mode
				// computed above.
				EmvDdaData ddaData = ssc.generateEmvDdaData(rsaKeyType, i_KeySize, pkExp, i_kek, padMode, cipherMode, iv,
					EmvCertificateType.CardCertificate, cardScheme, i_pan, ddaExpirationDate, i_certSN,i_staticAuthenticationData, i_IssPrivateKey);

				// Same output mapping as the other generator: five CRT parts, or one joined
				// exponent-plus-modulus array.
				if (RsaKeyType.CRT.equals(rsaKeyType))
				{
					o_emvDDAEncryptedCrtP = ddaData.getEncryptedCrtP();
					o_emvDDAEncryptedCrtQ = ddaData.getEncryptedCrtQ();
					o_emvDDAEncryptedCrtDP = ddaData.getEncryptedCrtDP();
					o_emvDDAEncryptedCrtDQ = ddaData.getEncryptedCrtDQ();
					o_emvDDAEncryptedCrtU = ddaData.getEncryptedCrtU();
				}
				else if (RsaKeyType.MODULUS_EXPONENT.equals(rsaKeyType))
				{
					byte[] privExp = ddaData.getEncryptedPrivateExponent();
					byte[] mod = ddaData.getIccPublicModulus();

					privExp = (privExp == null) ? new byte[0] : privExp;
					mod = (mod == null) ? new byte[0] : mod;

					o_emvDDAPublicKeyModulusExp = ByteArrayUtilities.addByteArrays(privExp, mod);
				}
				else
				{
					throw new SecureCryptoException("Invalid RSA Key type = " + rsaKeyType);
				}

				// Certificate and remainder are stored for both key types.
				o_emvIccCert = ddaData.getIccCert();
				o_emvIccPublicKeyRemainder = ddaData.getIccPublicKeyRemainder();
			}
			catch (SecureCryptoException ex)
			{
				// Both failure kinds end as DataCollectionException with code -1213.
				handleGetEmvDDAKeyDataException(ex.getMessage(), ex);
			}
			catch (SCILocatorException ex)
			{
				handleGetEmvDDAKeyDataException(ex.getMessage(), ex);
			}

			// ---------------------------------------------------
			// -- TRACE OUTPUT --
			// ---------------------------------------------------
			if (logger.isTraceEnabled())
			{
				// Reached only on success, because the catch helpers always throw.
				logger.debug(" o_emvDDAEncryptedCrtP : "+ ByteArrayUtilities.stringify_nospaces(o_emvDDAEncryptedCrtP));
				logger.debug(" o_emvDDAEncryptedCrtQ : "+ ByteArrayUtilities.stringify_nospaces(o_emvDDAEncryptedCrtQ));
				logger.debug(" o_emvDDAEncryptedCrtDP: "+ ByteArrayUtilities.stringify_nospaces(o_emvDDAEncryptedCrtDP));
				logger.debug(" o_emvDDAEncryptedCrtDQ: "+ ByteArrayUtilities.stringify_nospaces(o_emvDDAEncryptedCrtDQ));
				logger.debug(" o_emvDDAEncryptedCrtU : "+ ByteArrayUtilities.stringify_nospaces(o_emvDDAEncryptedCrtU));
				logger.debug(" o_emvIccCert: "+ ByteArrayUtilities.stringify_nospaces(o_emvIccCert));
				logger.debug(" o_emvIccPublicKeyRemainder : "+ ByteArrayUtilities.stringify_nospaces(o_emvIccPublicKeyRemainder));
			}
		}

		// Function to handle some exceptions
		private void handleGetEmvDDAKeyDataException(String a_sMessage, Exception a_ex) throws DataCollectionException
		{
			// Logs at WARN and throws with code -1213, which marks SCI failures in this pad-mode
			// variant.
			logger.warn(a_sMessage, a_ex);
			throw new DataCollectionException("Failed to generate DDA Certificate: " + a_sMessage + a_ex.toString(), -1213);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Generate RSA modulus/exponent keys and associated data for DDA
	// ////////////////////////////////////////////////////////////////////////

	public class GenerateRSAMODEXPKeys implements BasicDataSource.IDataFunction
	{
		public final static String	version					= "1.0";
		public final static String	description			= "Generate a RSA MODULUS EXPONENT keys and associated Data for DDA ";
		/**
		 * The PAN is passed unchanged to the SCI and must not be null.
		 */
		public String				i_pan					= null;						// Account
		                                                                                // PAN
		public Integer				i_KeySize				= null;						// RSA
		                                                                                // Key
		                                                                                // Size
		                                                                                // in
		                                                                                // bits
		                                                                                // e.g.
		                                                                                // 1024
		public SCIKey				i_IssPrivateKey		= null;						// SCI
		                                                                                // Private
		                                                                                // Key
		public String				i_publicKeyExponent	= null;						// DESTask
		                                                                                // format
		public byte[]				i_ExpiryDate			= null;						// Date
		                                                                                // format
		public String				i_rsaKeyType			= null;						// Either
		                                                                                // CRT
		                                                                                // or
		                                                                                // MI
		public SCIKey				i_kek					= null;						// Theoretical
		                                                                                // generic
		                                                                                // KEK
		                                                                                // or
		                                                                                // keyspec
		public Integer				i_lengthBytes			= null;						// 0,
		                                                                                // 1 or
		                                                                                // 2
		public String				i_cipherMode			= null;						// ECB
		                                                                                // or
		                                                                                // CBC
		public String				i_cardScheme			= null;						// VSDC,
		                                                                                // MasterCard
		                                                                                // or
		                                                                                // AmericanExpress
		public byte[]				i_certSN				= null;						// Array
		                                                                                // of
		                                                                                // 3
		                                                                                // bytes
		public byte[]				i_staticAuthenticationData	= null;						// Static
		                                                                                // Authentication
		                                                                                // Data
		                                                                                // (SDA)
		                                                                                // To
		                                                                                // sign
		public byte[]				o_emvDDAEncryptedCrtP	= null;						// For
		                                                                                // client
		public byte[]				o_emvDDAEncryptedCrtQ	= null;
		/**
		 * CRT outputs are filled only when i_rsaKeyType is exactly CRT.
		 */
		public byte[]				o_emvDDAEncryptedCrtDP	= null;
		public byte[]				o_emvDDAEncryptedCrtDQ	= null;
		public byte[]				o_emvDDAEncryptedCrtU	= null;
		/**
		 * In modulus/exponent mode this field receives the ICC public modulus, or an empty array
		 * if the SCI returns none.
		 */
		public byte[]				o_emvDDAPublicKeyModulus	= null;
		/**
		 * In modulus/exponent mode this field receives the SCI's encrypted private exponent, or an
		 * empty array if none is returned.
		 */
		public byte[]				o_emvDDAPublicKeyExponent	= null;
		public byte[]				o_emvIccCert			= null;						// ICC
		                                                                                // Public
		                                                                                // Key
		                                                                                // Certificate
		                                                                                // to
		                                                                                // be
		                                                                                // used
		                                                                                // with
		                                                                                // generated
		                                                                                // ICC
		                                                                                // Private
		                                                                                // Key
		                                                                                // for
		                                                                                // DDA
		public byte[]				o_emvIccPublicKeyRemainder	= null;						// Remainder
		                                                                                // of
		                                                                                // the
		                                                                                // public
		                                                                                // key
		                                                                                // to
		                                                                                // be
		                                                                                // used
		                                                                                // with
		                                                                                // generated
		                                                                                // ICC
		                                                                                // Private
		                                                                                // Key
		                                                                                // for
		                                                                                // DDA

		@Override
		public void execute(UnitOfWork a_uw) throws DataCollectionException
		{
			// This function logs no input trace, and none of the errors it raises directly carry a
			// numeric code.
			String PAN = i_pan.concat("FFFFFFFFFFFFFFFFFFFF");
			PAN = PAN.substring(0, 20);
			CipherMode cipherMode;
			// Null passes through as a null cipher mode. Only exact ECB or CBC is accepted, and
			// anything else fails without a code.
			if (i_cipherMode == null)
			{
				cipherMode = null;
			}
			else if (i_cipherMode.equals("ECB"))
			{
				cipherMode = CipherMode.ECB;
			}
			else if (i_cipherMode.equals("CBC"))
			{
				cipherMode = CipherMode.CBC;
			}
			else
			{
				throw new DataCollectionException("Invalid i_cipherMode=" + i_cipherMode + ". Allowed values are CBC and ECB");
			}

			CardScheme cardScheme;
			// The scheme string must be non-null and match one of the three exact values.
			if (i_cardScheme.equals("VSDC"))
				cardScheme = CardScheme.VSDC;
			else if (i_cardScheme.equals("MasterCard"))
				cardScheme = CardScheme.MasterCard;
			else if (i_cardScheme.equals("AmericanExpress"))
				cardScheme = CardScheme.AmericanExpress;
			else
				throw new DataCollectionException("Invalid cardscheme=" + i_cardScheme + ". Allowed values are VSDC, MasterCard and AmericanExpress");

			// Swap the two expiry date bytes for the SCI format
			byte[] ddaExpirationDate = new byte[2];
			// The first two input bytes are swapped into the order the SCI expects.
			ddaExpirationDate[0] = i_ExpiryDate[1];
			ddaExpirationDate[1] = i_ExpiryDate[0];

			try
			{

				RsaKeyType rsaKeyType;
				// The exact string CRT selects CRT, and any other non-null string selects
				// modulus/exponent.
				rsaKeyType = (0 == (i_rsaKeyType.compareTo("CRT"))) ? RsaKeyType.CRT : RsaKeyType.MODULUS_EXPONENT;

				// Initialisation Vector (8 bytes)
				byte[] iv = new byte[8];

				byte[] pkExp; // Exponent, either 03 or 065537

				// Here the exponent arrives as a String and is tested directly, so a null value
				// raises NullPointerException. Text ending in 3 selects 03, and any other text
				// selects 010001.
				if (i_publicKeyExponent.endsWith("3"))
				{
					pkExp = ByteArrayUtilities.byteify_nospaces("03");
				}
				else
				{
					pkExp = ByteArrayUtilities.byteify_nospaces("010001");
				}

				PadMode padMode;
				// A null Integer fails on unboxing. Values 0, 1 and 2 choose the 00-fill modes,
				// and anything else fails without a code.
				switch (i_lengthBytes)
				{
				case 0:
					padMode = PadMode.L0_00;
					break;
				case 1:
					padMode = PadMode.L1_00;
					break;
				case 2:
					padMode = PadMode.L2_00;
					break;
				default:
					throw new DataCollectionException("Invalid lengthBytes: " + i_lengthBytes);
				};

				// ////////////////////////////////////////////////////
				// CALL TO SCI - generateEmvDdaData METHOD
				// ////////////////////////////////////////////////////
				AffinaSCI ssc = AffinaSCILocator.locate();
				// The SCI call is the same as in the other generators, with a zero-filled 8-byte
				// IV and the card certificate type.
				EmvDdaData ddaData = ssc.generateEmvDdaData(rsaKeyType, i_KeySize, pkExp, i_kek, padMode, cipherMode, iv,
					EmvCertificateType.CardCertificate, cardScheme, i_pan, ddaExpirationDate, i_certSN, i_staticAuthenticationData,
					i_IssPrivateKey);

				if (RsaKeyType.CRT.equals(rsaKeyType))
				{
					o_emvDDAEncryptedCrtP = ddaData.getEncryptedCrtP();
					o_emvDDAEncryptedCrtQ = ddaData.getEncryptedCrtQ();
					o_emvDDAEncryptedCrtDP = ddaData.getEncryptedCrtDP();
					o_emvDDAEncryptedCrtDQ = ddaData.getEncryptedCrtDQ();
					o_emvDDAEncryptedCrtU = ddaData.getEncryptedCrtU();
				}
				else if (RsaKeyType.MODULUS_EXPONENT.equals(rsaKeyType))
				{
					// Unlike the other generators, the exponent and modulus are kept in two
					// separate outputs instead of one joined array.
					byte[] privExp = ddaData.getEncryptedPrivateExponent();
					byte[] mod = ddaData.getIccPublicModulus();

					privExp = (privExp == null) ? new byte[0] : privExp;
					mod = (mod == null) ? new byte[0] : mod;

					o_emvDDAPublicKeyModulus = mod;
					o_emvDDAPublicKeyExponent = privExp;
				}
				else
				{
					throw new SecureCryptoException("Invalid RSA Key type = " + rsaKeyType);
				}

				// Certificate and remainder are set for both key types.
				o_emvIccCert = ddaData.getIccCert();
				o_emvIccPublicKeyRemainder = ddaData.getIccPublicKeyRemainder();
			}
			catch (SecureCryptoException ex)
			{
				// Both exception kinds are logged and rethrown through the helper without a code.
				handleGetEmvDDAKeyDataException(ex.getMessage(), ex);
			}
			catch (SCILocatorException ex)
			{
				handleGetEmvDDAKeyDataException(ex.getMessage(), ex);
			}

			// ---------------------------------------------------
			// -- TRACE OUTPUT --
			// ---------------------------------------------------
			if (logger.isTraceEnabled())
			{
				// Only the certificate and remainder are traced for this function.
				logger.debug(" ICC PK Cert : " + ByteArrayUtilities.stringify_nospaces(o_emvIccCert));
				logger.debug(" ICC PK Rem : " + ByteArrayUtilities.stringify_nospaces(o_emvIccPublicKeyRemainder));
			}
		}

		// Function to handle some exceptions
		private void handleGetEmvDDAKeyDataException(String a_sMessage, Exception a_ex) throws DataCollectionException
		{
			// Logs at WARN and throws a DataCollectionException carrying the joined message, with
			// no numeric code.
			logger.warn(a_sMessage, a_ex);
			throw new DataCollectionException("Failed to generate DDA Certificate: " + a_sMessage + a_ex.toString());
		}
	}

	// /////////////////////////////////////////////////////////////////
	// Generate SDA Signature
	// /////////////////////////////////////////////////////////////////
	public class GenerateSDASignature extends SecurityDataSource.SecurityDataFunction implements BasicDataSource.IDataFunction
	{
		public final static String			version						= "1.0";
		public final static String			description					= "Generate SDA Signature";
		/**
		 * The static data to be signed is passed unchanged to whichever generateSdaSignature
		 * overload runs.
		 */
		public byte[]						i_staticAuthenticationData	= null;										// ICC SDA
		                                                                                                                // Static
		                                                                                                                // Application
		                                                                                                                // Data
		                                                                                                                // to
		                                                                                                                // be
		                                                                                                                // hashed
		public SCIKey						i_signingKey			= null;										// SCI
		                                                                                                                // PK
		                                                                                                                // Signing
		                                                                                                                // Key
		public byte[]						i_dataAuthenticationCode	= null;										// Data
		                                                                                                                // Authentication
		                                                                                                                // Code
		public ClassifiedSecurityDataSetGroup	i_dacDataSets				= null;										// Classified
		                                                                                                                // data
		                                                                                                                // set
		                                                                                                                // to
		                                                                                                                // get
		                                                                                                                // the
		                                                                                                                // DAC
		                                                                                                                // key
		                                                                                                                // from
		                                                                                                                // during
		                                                                                                                // execute
		public String						i_selector				= null;										// selector
		                                                                                                                // key
		                                                                                                                // of
		                                                                                                                // classified
		                                                                                                                // data
		                                                                                                                // set
		public String						i_keyName				= null;										// Key
		                                                                                                                // Name
		                                                                                                                // to
		                                                                                                                // be
		                                                                                                                // used
		                                                                                                                // to
		                                                                                                                // generate
		                                                                                                                // DAC
		public byte[]						i_pan					= null;										// PAN
		/**
		 * Only the first byte of this array reaches the SCI, and it must hold at least one byte
		 * when no DAC is supplied.
		 */
		public byte[]						i_panSequenceNumber		= null;										// Pan
		                                                                                                                // Seq
		                                                                                                                // Number
		public byte[]						o_SdaSignature			= null;										// Signed
		                                                                                                                // hash

		public GenerateSDASignature()
		{
			// The outer datasource instance is handed to SecurityDataFunction, which is why these
			// functions can only be created through an EMVSecurityDataSource.
			super(EMVSecurityDataSource.this);
		}

		// Get Set Lists for one DAC Key "DACDataSets"
		@Override
		protected SecurityDataSetGroup[] getSetLists() throws DataCollectionException
		{
			// Exactly one slot is returned. When a DAC is supplied, that slot is left null because
			// no data set is needed.
			SecurityDataSetGroup[] result = new SecurityDataSetGroup[1];

			// A non-empty DAC skips every later check. Selector, data set, key name, PAN and
			// sequence number then go unused.
			if (i_dataAuthenticationCode != null && i_dataAuthenticationCode.length != 0)
			{
				// If i_dataAuthenticationCode is provided, we don't need to
				// extract any more data from DAC data sets
				return result;
			}

			// Otherwise Extract DAC Key from DAC Data Set collection
			if (i_selector == null || i_selector.trim().length() == 0)
				throw new DataCollectionException("Error: Selector is not specified",
					-1250);

			// i_dacDataSets must be non-null here. A selector with no matching group fails with
			// code -1251.
			SecurityDataSetGroup sdsg = i_dacDataSets.getSecurityDataSetGroup(i_selector);
			if (sdsg == null)
				throw new DataCollectionException("Error: DAC data set is not specified", -1251);
			// The group is stored before the remaining checks. Any check that fails still throws,
			// so a partly validated array is never returned.
			result[0] = sdsg;

			// Checks run in a fixed order: selector (-1250), group (-1251), key name (-1252), PAN
			// (-1253), then sequence number (-1254). The first missing value decides the code.
			if (i_keyName == null || i_keyName.trim().length() == 0)
				throw new DataCollectionException("Error: DAC KeyName is not specified", -1252);

			if (i_pan == null || i_pan.length == 0)
				throw new DataCollectionException("Error: Pan is not specified", -1253);

			if (i_panSequenceNumber == null || i_panSequenceNumber.length == 0)
				throw new DataCollectionException("Error: Pan Sequence Number is not specified", -1254);

			return result;
		}

		/**
		 * Signs the static data with i_signingKey. Without a DAC, the DAC key is read from the
		 * data set and combined with the PAN and sequence number. With a DAC, the given bytes are
		 * passed to the SCI as they are.
		 */
		@Override
		public void extractSecurityData(UnitOfWork a_uw, SecurityDataSet a_sds) throws DataCollectionException
		{
			// Generate Signature
			try
			{
				// A null or empty DAC selects the data-set path, matching the test in getSetLists.
				byte[] bActualDAC = i_dataAuthenticationCode;
				if (bActualDAC == null || bActualDAC.length == 0)
				{
					if (a_sds == null)
						throw new DataCollectionException("Error: Data Set is not specified", -1255);

					// The key named by i_keyName is pulled from the supplied data set through the
					// base class helper.
					SCIKey dacKey = extractKey(a_sds, i_keyName);

					AffinaSCI oASCI = AffinaSCILocator.locate();
					// The PAN bytes are sent as their hex text, and only the first sequence-number
					// byte is passed.
					o_SdaSignature = oASCI.generateSdaSignature(dacKey, ByteArrayUtilities.stringify_nospaces(i_pan), i_panSequenceNumber[0],
						i_staticAuthenticationData, i_signingKey);
				}
				else
				{
					AffinaSCI oASCI = AffinaSCILocator.locate();
					// With a caller-supplied DAC, neither the data set nor the PAN is consulted.
					o_SdaSignature = oASCI.generateSdaSignature(bActualDAC, i_staticAuthenticationData, i_signingKey);
				}
			}
			catch (Exception ex)
			{
				// Every exception is rewrapped with its message and cause, including the -1255
				// DataCollectionException thrown inside this try. That code is not carried into
				// the new exception.
				throw new DataCollectionException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Re-encrypts a PIN block from the transport key held in the data set to a key supplied
	 * directly. Input and output block formats are chosen by integer.
	 */
	public class TranslatePIN extends SecurityDataSource.SecurityDataFunction implements BasicDataSource.IDataFunction
	{
		public final static String				version				= "1.0";
		public final static String				description			= "Translate a PIN from PIN Transport Key to Bureau Transport Key";
		/**
		 * i_dataSets and i_selector pick the group holding the key named by i_transportKeyName.
		 */
		public ClassifiedSecurityDataSetGroup	i_dataSets;
		public String							i_selector;
		public String							i_transportKeyName;
		public String							i_encipheredPIN;
		public String							i_pan;
		/**
		 * 1 selects PIN block format 1, and any other integer selects format 0.
		 */
		public int								i_iFormat;
		public int								i_oFormat;
		/**
		 * The target key for the re-encrypted PIN, supplied directly rather than read from a data
		 * set.
		 */
		public SCIKey							i_transportKey;
		public byte[]							o_reEncipheredPIN;

		public TranslatePIN()
		{
			// Binds the function to the outer datasource through the base class constructor.
			super(EMVSecurityDataSource.this);
		}

		/**
		 * i_dataSets must be non-null. A selector with no matching group leaves a null entry, and
		 * the data set check in extractSecurityData reports that case.
		 */
		protected SecurityDataSetGroup[] getSetLists()
		{
			SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
			setList[0] = i_dataSets.getSecurityDataSetGroup(i_selector);
			return setList;
		}

		/**
		 * Checks for a data set and a source key in that order, maps the format numbers, then
		 * calls translatePin. Any SCI failure is rewrapped without a code.
		 */
		@Override
		protected void extractSecurityData(UnitOfWork a_uw, SecurityDataSet a_sds) throws DataCollectionException
		{
			// ------------------
			// -- TRACE ENTRY --
			// ------------------
			if (logger.isTraceEnabled())
			{
				// Trace mode calls toString on i_dataSets and i_transportKey, so both must be
				// non-null while TRACE is enabled.
				logger.debug("TranslatePIN ");
				logger.debug("i_dataSets: " + i_dataSets.toString());
				logger.debug("i_selector: " + i_selector);
				logger.debug("i_transportKeyName: " + i_transportKeyName);
				logger.debug("i_encipheredPIN: " + i_encipheredPIN);
				logger.debug("i_pan" + i_pan);
				logger.debug("i_iFormat: " + i_iFormat);
				logger.debug("i_oFormat: " + i_oFormat);
				logger.debug("i_transportKey: " + i_transportKey.toString());
			}
			// A missing data set fails with code -1220 before any key lookup.
			if (a_sds == null)
			{
				throw new DataCollectionException("Failed to Translate PIN Block : " + "No Secure PIN Security Data Set!",
					-1220);
			}

			// --- check for transport key
			SCIKey transportKey = extractMIKey(a_sds, i_transportKeyName);
			// A name not found in the data set fails with code -1221.
			if (transportKey == null)
			{
				throw new DataCollectionException("Failed to Translate PIN Block : " + "No Pin Transport Key found!",
					-1221);
			}

			// --- translate pin block
			PINBlockFormat in = (i_iFormat == 1) ? PINBlockFormat.FORMAT_1 : PINBlockFormat.FORMAT_0;
			// For example, i_iFormat 1 with i_oFormat 0 translates a format 1 block into a format
			// 0 block. Values such as 2 also map to format 0.
			PINBlockFormat out = (i_oFormat == 1) ? PINBlockFormat.FORMAT_1 : PINBlockFormat.FORMAT_0;
			try
			{
				// ///////////////////////////////////////////////////
				// CALL TO SCI - TRANSLATE PIN FUNCTION
				// ////////////////////////////////////////////////
				AffinaSCI ssc = AffinaSCILocator.locate();
				// The source key comes from the data set, and the target is i_transportKey. The
				// PIN block is given as hex text and parsed into bytes first.
				o_reEncipheredPIN = ssc.translatePin(transportKey, i_transportKey, in, out, i_pan,
					ByteArrayUtilities.byteify_nospaces(i_encipheredPIN));

				// -----------------
				// -- TRACE EXIT --
				// -----------------
				if (logger.isTraceEnabled())
				{
					logger.debug("PIN in: " + i_encipheredPIN);
					logger.debug("PIN out" + ByteArrayUtilities.stringify_nospaces(o_reEncipheredPIN));
				}
			}
			catch (Exception a_se)
			{
				// Every failure, including a locator error, becomes a DataCollectionException that
				// keeps the cause but has no code.
				throw new DataCollectionException(a_se.getMessage(), a_se);
			}
		}
	}

	/**
	 * Re-encrypts data from an input key found in the data set to an output key passed in
	 * directly, using ECB on both sides.
	 */
	public class TranslateData4Remote extends SecurityDataSource.SecurityDataFunction implements BasicDataSource.IDataFunction
	{
		public final static String				version					= "1.0";
		public final static String				description				= "Translate a DATA from Local Transport ZEK Key to Remote Bureau Transport ZEK Key";
		public ClassifiedSecurityDataSetGroup	i_dataSets;
		public String							i_selector;
		public String							i_iTransportKeyName;
		/**
		 * The data is hex text and is parsed into bytes before the SCI call.
		 */
		public String							i_encipheredData;                     /*
		                                                                                 * Clear Data Encrypted By
		                                                                                 * Old ZEK
		                                                                                 */
		public SCIKey							i_oTransportKey;                     /*
		                                                                                 * New ZEK
		                                                                                 */
		public byte[]							o_reEncipheredData;

		public TranslateData4Remote()
		{
			// Binds to the outer datasource, as the other SecurityDataFunction subclasses do.
			super(EMVSecurityDataSource.this);
		}

		/**
		 * Returns one slot holding the group chosen by i_selector. i_dataSets must be non-null.
		 */
		@Override
		protected SecurityDataSetGroup[] getSetLists()
		{
			SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
			setList[0] = i_dataSets.getSecurityDataSetGroup(i_selector);
			return setList;
		}

		/**
		 * Checks the data set (-1230), the input key (-1231) and the output key (-1232) in order,
		 * then re-encrypts.
		 */
		@Override
		protected void extractSecurityData(UnitOfWork a_uw, SecurityDataSet a_sds) throws DataCollectionException
		{
			// ------------------
			// -- TRACE ENTRY --
			// ------------------
			if (logger.isTraceEnabled())
			{
				logger.debug("TranslateData4Remote");
				// With trace on, i_dataSets and i_oTransportKey must be non-null because toString
				// is called on both.
				logger.debug("i_iDataSets           : " + i_dataSets.toString());
				logger.debug("i_iSelector           : " + i_selector);
				logger.debug("i_iTransportKeyName   : " + i_iTransportKeyName);
				logger.debug("i_encipheredData      : " + i_encipheredData);
				logger.debug("i_oTransportKey       : " + i_oTransportKey.toString());
			}

			// A missing data set stops here with code -1230.
			if (a_sds == null)
			{
				throw new DataCollectionException("Failed to Translate Data Block : " + "No Security Data Set!", -1230);
			}

			// --- check for in transport key
			SCIKey iTransportKey = extractMIKey(a_sds, i_iTransportKeyName);
			// The output key is checked only after the input key is found, so when both are
			// missing the code reported is -1231.
			if (iTransportKey == null)
			{
				throw new DataCollectionException("Failed to Translate Data Block : "
					+ "No In Transport Key (ZEK) in Security Data Set!", -1231);
			}
			else if (i_oTransportKey == null)
			{
				throw new DataCollectionException("Failed to Translate Data Block : " + "No Out Transport Key (ZEK) found!",
					-1232);
			}
			else
			{
				try
				{
					// ///////////////////////////////////////////////////////
					// CALL TO SCI - Re_encipher data
					// ///////////////////////////////////////////////////////
					AffinaSCI ssc = AffinaSCILocator.locate();
					// Separate new 8-byte IV arrays, zero-filled by Java, go in for the input and
					// output sides. Both sides use ECB, and the hex text is parsed into bytes.
					o_reEncipheredData = ssc.reEncipherData(iTransportKey,  /* ZEK IN Local Transport Key */
						i_oTransportKey,  /* ZEK OUT Remote Partner Key */
						CipherMode.ECB,CipherMode.ECB,new byte[8], new byte[8],              /* IV */
						ByteArrayUtilities.byteify_nospaces(i_encipheredData));

					// The input and result are logged only after the call succeeds.
					if (logger.isTraceEnabled())
					{
						logger.debug("i_encipheredData  : " + i_encipheredData);
						logger.debug("o_reEncipheredData:" + ByteArrayUtilities.stringify_nospaces(o_reEncipheredData));
					}
				}
				catch (Exception a_se)
				{
					// Any exception is rewrapped with its cause and no code.
					throw new DataCollectionException(a_se.getMessage(), a_se);
				}
			}
		}
	}

	/**
	 * Re-encrypts data between two keys, both found by name in the same data set, using ECB on
	 * both sides.
	 */
	public class TranslateData4Local extends SecurityDataSource.SecurityDataFunction implements BasicDataSource.IDataFunction
	{
		public final static String				version					= "1.0";
		public final static String				description				= "Translate a Data from ZEK IN Local Transport Key to ZEK OUT Local Transport Key";
		public ClassifiedSecurityDataSetGroup	i_dataSets;
		public String							i_selector;
		public String							i_iTransportKeyName;
		/**
		 * Unlike the remote variant, the output key is also looked up by name in the data set.
		 */
		public String							i_oTransportKeyName;
		public String							i_encipheredData;
		public byte[]							o_reEncipheredData;

		public TranslateData4Local()
		{
			// Binds to the outer datasource.
			super(EMVSecurityDataSource.this);
		}

		/**
		 * i_dataSets must be non-null. A selector with no match yields a null entry, and
		 * extractSecurityData reports it with code -1240.
		 */
		@Override
		protected SecurityDataSetGroup[] getSetLists()
		{
			SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];
			setList[0] = i_dataSets.getSecurityDataSetGroup(i_selector);
			return setList;
		}

		private byte[] extractByteEncryptedValue(String a_strEncryptedPin)
		{
			byte[] temp = ByteArrayUtilities.byteify_nospaces(a_strEncryptedPin);
			int modLen = 8 - temp.length % 8; //length must be modulo 8
			if (modLen < 8)
			{ /*
				 * if less than 8, will increase length to make its multiple of 8
				 */
				byte[] encrypt = new byte[temp.length + modLen];
				System.arraycopy(temp, 0, encrypt, 0, temp.length);
				for (int x = 0; x < modLen; x++)
					encrypt[x + temp.length] = 0x00;

				return encrypt;
			}

			byte[] encrypt = new byte[temp.length];
			System.arraycopy(temp, 0, encrypt, 0, temp.length);

			return encrypt;
		}

		/**
		 * Requires a data set, then an input key, then an output key, and stops with -1240, -1241
		 * or -1242 at the first one missing.
		 */
		@Override
		protected void extractSecurityData(UnitOfWork a_uw, SecurityDataSet a_sds) throws DataCollectionException
		{
			// ------------------
			// -- TRACE ENTRY --
			// ------------------
			if (logger.isTraceEnabled())
			{
				// toString on i_dataSets runs only with trace on, and it needs a non-null value.
				logger.debug("TranslateData4Local ");
				logger.debug("i_dataSets: " + i_dataSets.toString());
				logger.debug("i_selector: " + i_selector);
				logger.debug("i_iTransportKeyName: " + i_iTransportKeyName);
				logger.debug("i_oTransportKeyName: " + i_oTransportKeyName);
				logger.debug("i_encipheredData: " + i_encipheredData);
			}

			if (a_sds == null)
				throw new DataCollectionException("Failed to Translate Data Block : " + "No Security Data Set!", -1240);

			// --- check for in transport key
			SCIKey iTransportKey = extractMIKey(a_sds, i_iTransportKeyName);
			// The input key name must match a key in the data set.
			if (iTransportKey == null)
				throw new DataCollectionException("Failed to Translate Data Block : "
					+ "No In Transport Key (ZEK) in Security Data Set!", -1241);

			// --- check for out transport key
			SCIKey oTransportKey = extractMIKey(a_sds, i_oTransportKeyName);
			// The output key comes from the same data set as the input key.
			if (oTransportKey == null)
				throw new DataCollectionException("Failed to Translate Data Block : "
					+ "No Out Transport Key (ZEK) in Security Data Set!", -1242);

			// re-encipher data
			try
			{
				// ////////////////////////////////////////////////////////////
				// CALL TO SCI - Re-encipher data
				// ////////////////////////////////////////////////////////////
				AffinaSCI ssc = AffinaSCILocator.locate();
				// The data is given as hex text and parsed into bytes. No padding is added before
				// it reaches the SCI.
				o_reEncipheredData = ssc.reEncipherData(iTransportKey,  /* ZEK IN Source Key */
					oTransportKey,  /* ZEK OUT Destination Key */
					CipherMode.ECB,   /* In Cipher Mode */
					CipherMode.ECB,   /* Out Cipher Mode */
					new byte[8],        /* IV In */
					new byte[8],        /* IV Out */
					ByteArrayUtilities.byteify_nospaces(i_encipheredData));

				// The result is traced only when the re-encryption succeeded.
				if (logger.isTraceEnabled())
				{
					logger.debug("i_encipheredData  : " + i_encipheredData);
					logger.debug("o_reEncipheredData:" + ByteArrayUtilities.stringify_nospaces(o_reEncipheredData));
				}
			}
			catch (Exception a_se)
			{
				// Failures are rewrapped with their cause and without a code.
				throw new DataCollectionException(a_se.getMessage(), a_se);
			}
		}
	}

	/**
	 * Derives up to four DES keys from named data-set keys using the PAN and first sequence-number
	 * byte. Each derived key is encrypted under i_transportKey, and the encrypted keys and their
	 * check values are returned as two concatenated arrays.
	 */
	public class GenerateEncryptedDESData extends SecurityDataSource.SecurityDataFunction implements BasicDataSource.IDataFunction
	{
		public final static String			version				= "1.0.0";
		public final static String			description			= "Data Function for getting generic data as string";
		public String						i_selector;
		/**
		 * Typed as Object because the selector decides the cast. With a blank selector it must be
		 * a SecurityDataSetGroup, and otherwise a ClassifiedSecurityDataSetGroup.
		 */
		public Object						i_dataSets;
		public byte[]						i_pan;
		public byte[]						i_psn;
		/**
		 * Only key1 is required. Keys 2 to 4 are used when their names are non-empty.
		 */
		public String						i_key1Name;
		public String						i_key2Name;
		public String						i_key3Name;
		public String						i_key4Name;
		public SCIKey						i_transportKey;
		/**
		 * The empty string selects the overload without a derivation option, and A or B select
		 * those options. Null raises NullPointerException on the first key.
		 */
		public String						i_derivationOption;
		public byte[]						o_encryptedKeys;
		public byte[]						o_kcvs;

		public GenerateEncryptedDESData()
		{
			// Binds to the outer datasource.
			super(EMVSecurityDataSource.this);
		}

		@Override
		protected SecurityDataSetGroup[] getSetLists() throws DataCollectionException
		{
			// With trace on, i_transportKey and i_dataSets must be non-null because toString is
			// called on both.
			if (logger.isTraceEnabled())
			{
				logger.debug("GenerateEncryptedDESData");
				logger.debug("i_selector: " + i_selector);
				logger.debug("i_key1Name:" + i_key1Name);
				logger.debug("i_key2Name:" + i_key2Name);
				logger.debug("i_key3Name:" + i_key3Name);
				logger.debug("i_key4Name:" + i_key4Name);
				logger.debug("i_derivationOption:" + i_derivationOption);
				logger.debug("i_pan:" + ByteArrayUtilities.stringify_nospaces(i_pan));
				logger.debug("i_psn:" + ByteArrayUtilities.stringify_nospaces(i_psn));
				logger.debug("i_transportKey: " + i_transportKey.toString());
				logger.debug("i_dataSets: " + i_dataSets.toString());
			}

			SecurityDataSetGroup[] setList = new SecurityDataSetGroup[1];

			// The branches below only record a message and a code, and a single check afterwards
			// throws. Without those defaults, the variables would be unassigned on the success
			// paths.
			String errMessage = "";
			int errCode = 0;

			SecurityDataSetGroup sdsg;
			// A null or blank selector uses i_dataSets directly as an unclassified group. Any
			// other selector looks it up in a classified group, and a wrong object type raises
			// ClassCastException.
			if (null == i_selector || i_selector.trim().length() == 0)
			{
				sdsg = (SecurityDataSetGroup) i_dataSets;
				if (sdsg == null)
				{
					errMessage = "Symmetric unclassifiled security data set is not defined";
					errCode = -1100;
				}
			}
			else
			{
				ClassifiedSecurityDataSetGroup claSecDataGroup = (ClassifiedSecurityDataSetGroup) i_dataSets;
				// A selector with no matching group records code -1101 and the selector in the
				// message.
				sdsg = claSecDataGroup.getSecurityDataSetGroup(i_selector);
				if (sdsg == null)
				{
					errMessage = "Classifier " + i_selector + " is not defined for symmetric classified security data set ";
					errCode = -1101;
				}
			}

			// At this point sdsg is null only if one branch recorded an error, so the recorded
			// code is always -1100 or -1101.
			if (sdsg == null)
			{
				throw new DataCollectionException("Error: " + errMessage, errCode);
			}
			else
			{
				setList[0] = sdsg;
			}
			return setList;
		}

		@Override
		protected void extractSecurityData(UnitOfWork a_uw, SecurityDataSet a_sds) throws DataCollectionException
		{
			// ------------------
			// -- TRACE ENTRY --
			// ------------------
			if (logger.isTraceEnabled())
				logger.trace("Enter extractSecurityData()");

			// An empty or null first key name fails with code -1102 before anything is derived.
			if (i_key1Name == null || i_key1Name.compareTo("") == 0)
				throw new DataCollectionException("Key1Name must have a value!", -1102);

			// key1 always comes first. Each later key is appended only if named, so naming keys 1
			// and 3 returns key1's data followed by key3's, with the KCVs in the same order.
			KeyKcv keyKcv = getEncryptedDerivedKey(extractKey(a_sds, i_key1Name), i_derivationOption);
			byte[] encryptedKeys = keyKcv.getKeyData();
			byte[] kcvs = keyKcv.getKcv();

			if (i_key2Name != null && i_key2Name.compareTo("") != 0)
			{
				keyKcv = getEncryptedDerivedKey(extractKey(a_sds, i_key2Name), i_derivationOption);
				// addByteArrays builds a new array each time, so the outputs grow in the order
				// keys are processed.
				encryptedKeys = ByteArrayUtilities.addByteArrays(encryptedKeys, keyKcv.getKeyData());
				kcvs = ByteArrayUtilities.addByteArrays(kcvs, keyKcv.getKcv());
			}

			if (i_key3Name != null && i_key3Name.compareTo("") != 0)
			{
				keyKcv = getEncryptedDerivedKey(extractKey(a_sds, i_key3Name), i_derivationOption);
				encryptedKeys = ByteArrayUtilities.addByteArrays(encryptedKeys, keyKcv.getKeyData());
				kcvs = ByteArrayUtilities.addByteArrays(kcvs, keyKcv.getKcv());
			}

			if (i_key4Name != null && i_key4Name.compareTo("") != 0)
			{
				keyKcv = getEncryptedDerivedKey(extractKey(a_sds, i_key4Name), i_derivationOption);
				encryptedKeys = ByteArrayUtilities.addByteArrays(encryptedKeys, keyKcv.getKeyData());
				kcvs = ByteArrayUtilities.addByteArrays(kcvs, keyKcv.getKcv());
			}

			// The outputs are set only after every named key has been derived. A failure on any
			// key leaves both untouched.
			o_encryptedKeys = encryptedKeys;
			o_kcvs = kcvs;

			// -----------------
			// -- TRACE EXIT --
			// -----------------
			if (logger.isTraceEnabled())
			{
				logger.debug("o_encryptedKeys: " + ByteArrayUtilities.stringify_nospaces(o_encryptedKeys));
				logger.debug("o_kcvs: " + ByteArrayUtilities.stringify_nospaces(o_kcvs));
				logger.trace("Exit extractSecurityData()");
			}
		}

		/**
		 * Maps the option string, then asks DesKeyHelper for a derived key encrypted under
		 * i_transportKey. The PAN and the first PSN byte drive the derivation, so i_psn must hold
		 * at least one byte.
		 */
		private KeyKcv getEncryptedDerivedKey(SCIKey a_derKey, String a_derivationOption) throws DataCollectionException
		{
			logger.trace("Enter getEncryptedDerivedKey()");
			DerivationOption derOp = null;

			// The empty string means no option and uses the shorter overload. Because the option
			// is checked for every key, an invalid value fails with -1103 on key1.
			if (a_derivationOption.equals(""))
			{
				derOp = null;
			}
			else if (a_derivationOption.equals("A"))
			{
				derOp = DerivationOption.A;
			}
			else if (a_derivationOption.equals("B"))
			{
				derOp = DerivationOption.B;
			}
			else
			{
				throw new DataCollectionException("Invalid derivationOption=" + a_derivationOption + ". Allowed values are A and B",
					-1103);
			}

			KeyKcv keyKcv;
			try
			{
				// DesKeyHelper is obtained through its static instance method on every call.
				DesKeyHelper dKeyHelper = DesKeyHelper.instance();
				if (derOp == null)
				{
					keyKcv = dKeyHelper.genEncryptedDerivedKey(i_pan, i_psn[0], a_derKey, i_transportKey);
				}
				else
				{
					keyKcv = dKeyHelper.genEncryptedDerivedKey(i_pan, i_psn[0], a_derKey, i_transportKey, derOp);
				}
			}
			catch (DesKeyException e)
			{
				// A DesKeyException becomes code -1104, and only its message is kept.
				throw new DataCollectionException(e.getMessage(), -1104);
			}
			logger.trace("Exit getEncryptedDerivedKey()");
			return keyKcv;
		}
	}

	/**
	 * Wraps i_iTransportKey under i_oTransportKey through the SCI and returns the wrapped bytes
	 * with the check value computed for i_oTransportKey. Neither key is read from a data set.
	 */
	public class GenerateEncryptedWrapData extends SecurityDataSource.SecurityDataFunction implements BasicDataSource.IDataFunction
	{
		public final static String		version					= "1.0.0";
		public final static String		description				= "Data Function for getting generic data as string";
		/**
		 * Both keys are supplied directly, and getSetLists rejects either one being null.
		 */
		public SCIKey					i_iTransportKey;
		public SCIKey					i_oTransportKey;
		public byte[]					o_encryptedKeys;
		public byte[]					o_kcvs;

		public GenerateEncryptedWrapData()
		{
			// Binds to the outer datasource.
			super(EMVSecurityDataSource.this);
		}

		/**
		 * Validates the two keys with codes -1110 and -1111, then returns one null slot because no
		 * stored data set is needed.
		 */
		@Override
		protected SecurityDataSetGroup[] getSetLists() throws DataCollectionException
		{
			if (logger.isTraceEnabled())
			{
				logger.debug("GenerateEncryptedWrapData");
				logger.debug("i_iTransportKey: " + i_iTransportKey);
				logger.debug("i_oTransportKey: " + i_oTransportKey);
			}

			if (i_iTransportKey == null)
				throw new DataCollectionException("Todo error: No data set for in transportKey", -1110);
			if (i_oTransportKey == null)
				throw new DataCollectionException("Todo error: No data set for out transportKey", -1111);
			// The single slot is left null.
			return new SecurityDataSetGroup[1];
		}

		@Override
		protected void extractSecurityData(UnitOfWork a_uw, SecurityDataSet a_sds) throws DataCollectionException
		{
			logger.trace("Enter extractSecurityData()");
			try
			{
				// ////////////////////////////////////////////////////
				// CALL TO SCI - WRAPKEY FUNCTION
				// ////////////////////////////////////////////////////
				byte[] wrappedKeyData = AffinaSCILocator.locate().wrapKey(i_iTransportKey, i_oTransportKey);
				o_encryptedKeys = wrappedKeyData;
				DesKeyHelper dKeyHelper = DesKeyHelper.instance();
				// The check value is taken from i_oTransportKey, not from the wrapped key.
				o_kcvs = dKeyHelper.generateKCV4Key(i_oTransportKey);
			}
			catch (SCILocatorException e)
			{
				// All three catch blocks keep only the message, with no code and no cause.
				throw new DataCollectionException(e.getMessage());
			}
			catch (DesKeyException e)
			{
				throw new DataCollectionException(e.getMessage());

			}
			catch (Exception e)
			{
				throw new DataCollectionException(e.getMessage());
			}

			// -----------------
			// -- TRACE EXIT --
			// -----------------
			if (logger.isTraceEnabled())
			{
				logger.debug("o_encryptedKeys: " + ByteArrayUtilities.stringify_nospaces(o_encryptedKeys));
				logger.debug("o_kcvs: " + ByteArrayUtilities.stringify_nospaces(o_kcvs));
				logger.trace("Exit extractSecurityData()");
			}
		}
	}

	/**
	 * Computes the check value of a key supplied directly, through DesKeyHelper, and reports a
	 * null result as an error.
	 */
	public class generateKCV4Key extends SecurityDataSource.SecurityDataFunction implements BasicDataSource.IDataFunction
	{
		public final static String	version					= "1.0.0";
		public final static String	description			= "Data Function for getting kcv value for a key";
		public byte[]				o_kcvs;
		/**
		 * Supplied by the caller rather than read from a data set. getSetLists rejects null with
		 * code -1120.
		 */
		public SCIKey				i_key;

		public generateKCV4Key()
		{
			// Binds to the outer datasource.
			super(EMVSecurityDataSource.this);
		}

		@Override
		protected SecurityDataSetGroup[] getSetLists() throws DataCollectionException
		{
			if (logger.isTraceEnabled())
			{
				logger.debug("generateKCV4Key");
				// With trace on, toString is called on i_key here, before the null check that
				// follows.
				logger.debug("i_iTransportKey: " + i_key.toString());
			}

			if (i_key == null)
				throw new DataCollectionException("Todo error: No data set for the key", -1120);
			// As in GenerateEncryptedWrapData, one null slot is returned because no data set is
			// read.
			return new SecurityDataSetGroup[1];
		}

		@Override
		protected void extractSecurityData(UnitOfWork a_uw, SecurityDataSet a_sds) throws DataCollectionException
		{
			logger.trace("Enter extractSecurityData()");
			try
			{
				// ////////////////////////////////////////////////////
				// Generate the KCV for the key
				// ////////////////////////////////////////////////////
				DesKeyHelper dKeyHelper = DesKeyHelper.instance();
				// generateKCV4Key on DesKeyHelper produces the check value bytes for i_key.
				o_kcvs = dKeyHelper.generateKCV4Key(i_key);
			}
			catch (DesKeyException e)
			{
				// A DesKeyException becomes code -1121, and only its message is kept.
				throw new DataCollectionException(e.getMessage(), -1121);
			}

			// A null result is reported as code -1122, so o_kcvs is non-null whenever this method
			// returns normally.
			if (o_kcvs == null)
				throw new DataCollectionException("Todo error: No KCV data generated for the key", -1122);
			if (logger.isTraceEnabled())
				logger.debug("o_kcvs: " + ByteArrayUtilities.stringify_nospaces(o_kcvs));

			// -----------------
			// -- TRACE EXIT --
			// -----------------
			if (logger.isTraceEnabled())
				logger.trace("Exit extractSecurityData()");
		}
	}
}
