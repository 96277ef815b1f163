package com.evvalio.pmaextension.security.visamastercard;

import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.DerivationOption;
import com.evvalio.securecrypto.KeyKcv;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import org.apache.log4j.Logger;

/**
 * A helper class for generating DES key.
 * <p>
 * This class can be changed in order to implement DES key for another type of application.
 * <p>
 *
*/
public class DesKeyHelper
{

	private static Logger logger = Logger.getLogger(DesKeyHelper.class.getName());

		/**
		 * Instance of secure crypto engine
		 */
		private AffinaSCI sce;

		/** Length of single DES key */
		private static final int S_DES_LEN = 8;

		/** Initialisation vector */
		private final byte[] iv = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

		/**
		 * Singleton pattern instance: this value changes when the class is initialized.
		 */
		private static DesKeyHelper instance = null;

		/**
		 * Guards lazy creation of the single instance.
		 */
		private static final Object lock = new Object();

		/**
		 * Creates an instance of DesKeyHelper.  As DesKeyHelper follows the
		 * Singleton pattern, this constructor will be private.
		 */
	private DesKeyHelper()
		throws DesKeyException
	{
		try
		{
			// If no engine can be located, instance stays null and the next call to instance()
			// tries again.
			this.sce = AffinaSCILocator.locate();
		}
		catch (SCILocatorException excp)
		{
			throw new DesKeyException (excp.toString() + " thrown while connecting to secure crypto engine.");
		}
	}

	/**
	 * Obtains instance of DesKeyHelper.
	 *
	 * @return DesKeyHelper
	 * @throws DesKeyException The tries to create a DesKeyHelper instance failed
	 */
	public static DesKeyHelper instance()
		throws DesKeyException
	{
		// Check and create happen under one lock, so two threads never build two helpers.
		synchronized (lock)
	    {
	    	if (instance == null)
	    	    instance = new DesKeyHelper ();
	    }

	    return instance;
	}

	/**
	 * Generates DES key KCV
	 *
	 * @param   issuerKey Key
	 * @return  KCV
	 * @throws  DesKeyException Failure occured when trying to generate KCV
	 */
	public byte[] generateKCV4Key (SCIKey issuerKey )
		throws DesKeyException
	{
		logger.trace("Enter generateKCV4Key()");
		byte[] kcv = null;
		try {
			kcv = calculateCheckValue(issuerKey );
			if(logger.isTraceEnabled())
				logger.debug("KCV4Key : "+ ByteArrayUtilities.stringify_nospaces(kcv));
		} catch (SecureCryptoException e) {
			String msg = e.getMessage();
			logger.error(msg);
			throw new DesKeyException( msg );
		}
		logger.trace("Exit generateKCV4Key()");
		return kcv;
	}


	/**
	 * Generate Application Key
	 *
	 * @param   panBytes Card pan
	 * @param   psn Card psn
	 * @param   issuerKey Issuer key
	 * @param   encryptionKey Key
	 * @return  Encrypted card key and kcv
	 * @throws  DesKeyException Failure occured when trying to generate encrypted card key
	 */
	public KeyKcv genEncryptedDerivedKey(byte[] panBytes, byte psn, SCIKey issuerKey,
										 SCIKey encryptionKey )
		throws DesKeyException
	{
		logger.trace("Enter genEncryptedDerivedKey()");
		// Runs outside the try; its DesKeyException reaches the caller as is.
		SCIKey keyToEncrypt = deriveKey( panBytes, psn, issuerKey );
		byte[] encryptedKey;
		KeyKcv keyKcv;
		try {
			encryptedKey = encryptDESKey( keyToEncrypt, encryptionKey );
			// The KCV is taken from the derived key, not from the encrypted bytes, so it can be
			// checked once the key is recovered.
			byte[] kcv = calculateCheckValue(keyToEncrypt);
			keyKcv = new KeyKcv(encryptedKey, kcv);
			if(logger.isTraceEnabled()) {
				logger.debug("Key "+ ByteArrayUtilities.stringify_nospaces(encryptedKey));
				logger.debug("KCV "+ ByteArrayUtilities.stringify_nospaces(kcv));
			}
		} catch (SCIKeyException e) {
			String msg = e.getMessage();
			logger.error(msg);
			throw new DesKeyException(msg);
		} catch (SecureCryptoException e) {
			String msg = e.getMessage();
			logger.error(msg);
			throw new DesKeyException(msg );
		}
		logger.trace("Exit genEncryptedDerivedKey()");
		return keyKcv;
	}

	/**
	 * Generate Application Key for EMV card types
	 *
	 * @param panBytes			Card pan
	 * @param psn				Card psn
	 * @param issuerKey			Issuer master derivation key
	 * @param encryptionKey		Key
	 * @param derivationOption	Derivation option
	 * @return  Encrypted card key and kcv
	 * @throws  DesKeyException Failure occurred when trying to generate encrypted card key
	 */
	public KeyKcv genEncryptedDerivedKey(byte[] panBytes, byte psn,
										 SCIKey issuerKey, SCIKey encryptionKey, DerivationOption derivationOption)
		throws DesKeyException
	{
		logger.trace("Exit genEncryptedDerivedKey()");

		// Drops 'f' padding nibbles, e.g. "12345f" becomes "12345". Only lowercase f is removed.
		String pan = ByteArrayUtilities.stringify_nospaces( panBytes );
		pan = pan.replaceAll( "f", "" );

		KeyKcv keyKcv = null;
		try
		{
			// Uses a freshly located engine rather than sce; a locate failure becomes
			// DesKeyException.
			AffinaSCI sci = AffinaSCILocator.locate();

			keyKcv = sci.deriveEmvCardKey(
				issuerKey, derivationOption, pan, psn, encryptionKey);
		} catch (SecureCryptoException e) {
			String msg = e.getMessage();
			logger.error(msg);
			throw new DesKeyException( msg );
		} catch (SCILocatorException e) {
			String msg = e.getMessage();
			logger.error(msg);
			throw new DesKeyException( msg );
		}

		if (logger.isDebugEnabled() && keyKcv != null)
		{
			logger.debug("Encrypted Key "+ ByteArrayUtilities.stringify_nospaces(keyKcv.getKeyData()));
			logger.debug("KCV "+ ByteArrayUtilities.stringify_nospaces(keyKcv.getKcv()));
		}

		logger.trace("Exit genEncryptedDerivedKey()");
		return keyKcv;
	}

	/**
	 * Calculates Key Check Value of key to be loaded.
	 *
	 * @param   key the key to check
	 * @return  Key Check Value
	 * @throws SecureCryptoException Failed to generate KCV for the specified key.
	 */
	private byte[] calculateCheckValue( SCIKey key ) throws SecureCryptoException
	{
		logger.trace("Enter calculateCheckValue()");
		byte[] kcv = sce.calculateKeyCheckValue( key );
		logger.trace("Exit calculateCheckValue()");
		return kcv;
	}

	/**
	 * Encrypt a key under another key
	 *
	 * @param   keyToEncrypt  the key to be encrypted
	 * @param   encryptionKey lmk
	 * @return  Encrypted key
	 * @throws  SCIKeyException Failed to perform encryption of the key.
	 * @throws  SecureCryptoException Failed to perform key encryption.
	 */
	private byte[] encryptDESKey( SCIKey keyToEncrypt, SCIKey encryptionKey )
		throws SCIKeyException, SecureCryptoException
	{
		logger.trace("Enter encryptKey()");
		// Sized from the key size in bits, e.g. a 128-bit key gives 16 bytes. buildEncipher's
		// return value replaces this buffer.
		byte[] encryptedImageData = new byte[keyToEncrypt.getKeySize()/8];
		SCIFragmentSet fs = new SCIFragmentSet(keyToEncrypt,
											new SCIFragOffset(0, SCIFragmentType.WHOLE));
		SCIFragmentSetArray fsa = new SCIFragmentSetArray(fs);

		// ECB with the all-zero iv field.
		encryptedImageData = sce.buildEncipher(encryptedImageData,
												encryptionKey, CipherMode.ECB, iv, fsa);

		logger.trace("Exit encryptKey()");
		return encryptedImageData;
	}

	/**
	 * Builds 16 bytes of derivation data: the rightmost 7 PAN bytes, then the PSN, then the
	 * bitwise complement of those 8 bytes. The engine derives a key from them under keyToDerive.
	 */
	public SCIKey deriveKey( byte[] pan, byte psn, SCIKey keyToDerive ) throws DesKeyException {

		byte[] imageBytes = new byte[16];
		SCIKey protDerivedKey;

		try {
			int i, k, PANsize;
			byte firstByte;
			byte secondByte;
			// pan must hold 1 to 19 bytes. The shift writes tempPAN[PANsize], and an empty pan
			// fails on pan[-1].
			byte[] tempPAN = new byte[20];

			PANsize = pan.length;

			System.arraycopy(pan, 0, tempPAN, 0, PANsize);

			// Shift the PAN right by one nibble when the last nibble is padding
			if ((pan[PANsize - 1] & 0x0F) > 0x09) {
				// Shifts right by one nibble, e.g. 12 34 5F becomes 01 23 45; the spilled F0 lands
				// at tempPAN[PANsize] and is never copied. The & 0x0F undoes sign extension from
				// >>.
				for ( i = PANsize; i > 0; i-- ) {
					firstByte	= (byte) (tempPAN[i] >> 4 & 0x0F);
					secondByte	= (byte) (tempPAN[i - 1] << 4);
					tempPAN[i]	= (byte) (firstByte | secondByte);
				}
				tempPAN[0] = (byte) (tempPAN[0] >> 4 & 0x0F);
			}
			// imageBytes
			if ( PANsize >= 7 ) {
				// Takes the rightmost 7 bytes of the PAN.
				System.arraycopy(tempPAN, PANsize-7, imageBytes, 0, 7);
			} else {
				// A shorter PAN is right-aligned with leading zeros, e.g. 3 bytes land in
				// positions 4-6.
				System.arraycopy(tempPAN, 0, imageBytes, 7 - PANsize, PANsize);
			}
			imageBytes[7] = psn;
			for ( k = 0; k < 8; k++) {
				imageBytes[k + 8] = (byte) (~imageBytes[k]);
			}

			if( logger.isDebugEnabled() )
				logger.debug( "imageBytes " + com.evvalio.pma.utils.ByteArrayUtilities.stringify( imageBytes ));

			// ECB takes no IV, so null is passed.
			protDerivedKey = sce.generateDerivedKey(imageBytes, keyToDerive, CipherMode.ECB, null );
		} catch(SecureCryptoModuleException e ) {
			String msg = e.getMessage();
			logger.error(msg);
			throw new DesKeyException(msg);
		} catch(SecureCryptoException e ) {
			String msg = e.getMessage();
			logger.error(msg);
			throw new DesKeyException(msg);
		}
		return protDerivedKey;

	}



}
