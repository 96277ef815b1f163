package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.security.RsaCipher;
import com.evvalio.pmaextension.security.SecurityDataTranslationException;
import com.evvalio.pmaextension.utility.SHA1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org.apache.log4j.Logger;

/**
 * Parses and verifies an EMV Issuer Public Key certificate (Visa or MasterCard layout)
 * against its Certificate Authority public key certificate. <p>
 */

public class IssuerPKConverter {
	private static final Logger logger = Logger.getLogger(IssuerPKConverter.class);

	// offset into AID/RID
	private static final int RID_LENGTH = 5;
	/**
	 * The RID is the first five bytes of the AID.
	 */
	private static final int AID_RID_OFFSET = 0;
	
	/**
	 * Certificate Authority Certificate <p>
	 * 
	 */
	private class CaCertificate {
		// visa offsets
		private static final int VISA_CAPK_HEAD_OFFSET = 0;
		private static final int VISA_CAPK_LEN_OFFSET = 5;
		private static final int VISA_CAPK_ALG_ID_OFFSET = 7;
		private static final int VISA_CAPK_EXP_LEN_OFFSET = 8;
		private static final int VISA_CAPK_RID_OFFSET = 9;
		private static final int VISA_CAPK_INDEX_OFFSET = 14;
		private static final int VISA_CAPK_INDEX_LENGTH = 1;
		private static final int VISA_CAPK_OFFSET = 15;
		private static final byte VISA_CAPK_HEADER = 0x20;
		
		// MC offsets
		private static final int MC_CAPK_LEN_OFFSET = 7;
		private static final int MC_CAPK_ALG_ID_OFFSET = 6;
		private static final int MC_CAPK_EXP_LEN_OFFSET = 8;
		private static final int MC_CAPK_RID_OFFSET = 0;
		private static final int MC_CAPK_INDEX_OFFSET = 5;
		private static final int MC_CAPK_INDEX_LENGTH = 1;
		private static final int MC_CAPK_OFFSET = 9;
		
		// shared
		private static final byte CAPK_ALG_ID = 0x01;

		private byte[] certRID 		= new byte[RID_LENGTH];		// Registered Id
		private byte[] certCAPKI 	= new byte[1];		// Certification Authoirity Public Key Index
		/**
		 * Visa keys are always built with this exponent 3. The certificate's exponent byte is only
		 * compared against 03, never read into the key.
		 */
		private final byte[] exp 	= new byte[] {0x03};		// exponent
		private byte[] certificate;							// certificate
		private RSAPublicKey capk;								// CA public key

		private int keyLength;
	
		private boolean invalidCertificate = false;		// assume its valid
		private String anomaly = "none";

		/**
		 * Creates and verifies a CAPK given the certificate and whether its visa.
		 * @param caCert
		 * @param isVisa
		 * @throws SecurityDataTranslationException
		 */
		public CaCertificate(byte[] caCert, boolean isVisa) throws SecurityDataTranslationException {
			certificate = caCert;
			if (isVisa) {
				logger.trace("Visa CA Certificate");
	//		    0		Header (20h)
	//		    5-6		CAPK Length
	//		    7		CAPK Algorithm Indicator (01h)
	//		    8		CAPK Exponent Length
	//		    9–13	RID
	//		    14      CAPK Index
	//		    15–		CAPK Modulus (length from CAPK length field), followed by exponent (03h)
	//		    		and the 20 byte hash value
				
				if (certificate.length < VISA_CAPK_OFFSET) {
					invalidCertificate = true;
					anomaly = "Certifcate too short";
					logger.warn(anomaly);
					throw new SecurityDataTranslationException(anomaly);
				}
				
				System.arraycopy(certificate, VISA_CAPK_RID_OFFSET, certRID, 0, RID_LENGTH);
				System.arraycopy(certificate, VISA_CAPK_INDEX_OFFSET, certCAPKI, 0, VISA_CAPK_INDEX_LENGTH);
							
				// Extract the keyLength and the capk
				keyLength = (certificate[VISA_CAPK_LEN_OFFSET] & 0xFF) << 8 | (certificate[VISA_CAPK_LEN_OFFSET + 1] & 0xFF);
				// modulus, exponent (1 byte) and 20 byte hash value must be present
				requireRange(certificate, VISA_CAPK_OFFSET, keyLength + 1 + 20, "Certifcate too short");
				// The Visa key length is a two-byte big-endian field at 5-6. For example, 00 80
				// gives 128, so the range check needs 15 + 128 + 21 = 164 bytes.
				byte[] capkVal = new byte[keyLength];
				System.arraycopy(certificate, VISA_CAPK_OFFSET, capkVal, 0, keyLength);
					
				// Create the public Keyspec  
	       		 RSAPublicKeySpec capkSpec;
				try {
					// The modulus is read as unsigned (signum 1), so a leading byte of 80h or more
					// does not make it negative.
					capkSpec = new RSAPublicKeySpec(new BigInteger(1, capkVal), new BigInteger(1, exp));
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					capk = (RSAPublicKey) keyFactory.generatePublic(capkSpec);
				} catch (NoSuchAlgorithmException ne) {
					logger.warn(ne);
					throw new SecurityDataTranslationException("No Such Algorithm Exception");
				} catch (InvalidKeySpecException ie) {
					logger.warn(ie);
					throw new SecurityDataTranslationException("Invalid KeySpec Exception");
				}
	
				if (logger.isTraceEnabled())
					logger.trace("capk " + ByteArrayUtilities.stringify_nospaces(capkVal));
	
				// Verify
				if (!verifyVisa()) {
					logger.warn(anomaly);
					throw new SecurityDataTranslationException(anomaly);
				}
			} else {
				if (logger.isDebugEnabled())
					logger.debug("MasterCard CA Certificate = " + ByteArrayUtilities.stringify(certificate));
				requireRange(certificate, 0, MC_CAPK_OFFSET, "Certifcate too short");
				System.arraycopy(certificate, MC_CAPK_RID_OFFSET, certRID, 0, RID_LENGTH);
				System.arraycopy(certificate, MC_CAPK_INDEX_OFFSET, certCAPKI, 0, MC_CAPK_INDEX_LENGTH);
		
				// The MasterCard key length is a single byte, so it is at most 255. This layout
				// puts the algorithm id at 6, the length at 7 and the exponent length at 8.
				keyLength = certificate[MC_CAPK_LEN_OFFSET] & 0xFF;
				if (logger.isDebugEnabled()) logger.debug("keyLength = " + keyLength);
				requireRange(certificate, MC_CAPK_OFFSET, keyLength + 1, "Certifcate too short");
				byte[] capkVal = new byte[keyLength];
				// 9 is MC_CAPK_OFFSET and must agree with the range check above.
				System.arraycopy(certificate, 9, capkVal, 0, keyLength);
		
				// Get the exponent
				int expLength = certificate[MC_CAPK_EXP_LEN_OFFSET] & 0xFF;
				// exp holds one byte, so only an exponent length of 0 or 1 gets through. With 0
				// nothing is copied and the preset 03 stays. The copy changes the contents of the
				// final array, not the reference.
				if (expLength > exp.length) {
					throw new SecurityDataTranslationException("Wrong CAPK Exponent Length");
				}
				requireRange(certificate, MC_CAPK_OFFSET + keyLength, expLength, "Certifcate too short");
				System.arraycopy(certificate, 9+keyLength, exp, 0, expLength);
				if (logger.isDebugEnabled()) logger.debug("Exponent =" + ByteArrayUtilities.stringify(exp));
					
				 // Create the public Keyspec  
	       		RSAPublicKeySpec capkSpec;
				try {
					capkSpec = new RSAPublicKeySpec(new BigInteger(1, capkVal), new BigInteger(1, exp));
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					capk = (RSAPublicKey) keyFactory.generatePublic(capkSpec);
				} catch (NoSuchAlgorithmException ne) {
					logger.warn(ne);
					throw new SecurityDataTranslationException("No Such Algorithm Exception");
				} catch (InvalidKeySpecException ie) {
					logger.warn(ie);
					throw new SecurityDataTranslationException("Invalid KeySpec Exception");
				}

				// Verify
				if (!verifyMC()) {
					logger.warn(anomaly);
					throw new SecurityDataTranslationException(anomaly);
				}
			}
		}

		/**
		 * Checks the Visa CA certificate header, algorithm id, exponent and hash value.
		 * @return true if the certificate is valid
		 */
		private boolean verifyVisa() {
			// If the certificate is already marked invalid, no check runs and false is returned.
			// Otherwise every check runs, so anomaly keeps the message of the last one that
			// failed.
			if (!invalidCertificate) {
				// Offset 0 Header is 0x20
				if (certificate[VISA_CAPK_HEAD_OFFSET] != VISA_CAPK_HEADER) {	
					invalidCertificate = true;
					anomaly =  "Wrong CAPK Header";
						
				}
	
				// Offset 7 algoirthm indicator 0x01
				if (certificate[VISA_CAPK_ALG_ID_OFFSET] != CAPK_ALG_ID) {
					invalidCertificate = true;
					anomaly = "Wrong Algorithm ID";
				}
	
				// concatenation of RID, CAPK index, capk modulus and exponent
				byte[] dataToHash = new byte[keyLength+RID_LENGTH+2];
	
				// Exponent Should be 0x03  
				if (certificate[VISA_CAPK_OFFSET + keyLength] != 0x03) {
					invalidCertificate = true;
					anomaly = "Exponent is not 3";
				}
				// dataToHash is keyLength + 7 bytes. RID (5), index (1), modulus and exponent (1)
				// lie back to back from offset 9, so one copy takes them all; with keyLength 128
				// that is bytes 9 to 143.
				System.arraycopy(certificate, VISA_CAPK_RID_OFFSET, dataToHash, 0, dataToHash.length);
	
				SHA1 digest = new SHA1();
				byte[] checkDigest = digest.getHashDigest(dataToHash, dataToHash.length);
							
				// Hash value follows the exponent
				byte[] fileDigest = new byte[checkDigest.length];
				// The hash starts right after the exponent, at 16 + keyLength; the constructor's
				// range check kept 20 bytes for it there.
				System.arraycopy(certificate, VISA_CAPK_OFFSET + keyLength + 1, fileDigest, 0, checkDigest.length);
		
				if (!arrayCompare(fileDigest, 0, checkDigest, 0, checkDigest.length)) {
					invalidCertificate = true;
					anomaly = "Certification verification failed";
				}		
				
				
			} // invalidCertificate

			return !invalidCertificate;
		}
		
		private boolean verifyMC() {
			if (!invalidCertificate) {
				if (certificate[MC_CAPK_ALG_ID_OFFSET] != CAPK_ALG_ID) {
					invalidCertificate = true;
					anomaly = "Wrong Algorithm ID";
				}
				// This is the byte the exponent was copied from when its length is 1. Only the
				// algorithm id and this byte are checked for this layout.
				if (certificate[MC_CAPK_OFFSET + keyLength] != 0x03) {
					invalidCertificate = true;
					anomaly = "Exponent is not 3";
				}
				
			}	// invalidCertificate not set
			
			return !invalidCertificate;
		}	
		
		// simple getters
		public byte[] getCapki() { return certCAPKI; }
		public byte[] getRid() { return certRID; }
		public byte[] getCertificate() { return certificate; }
		public int getKeyLength() { return keyLength; }
		public RSAPublicKey getCapk() { return capk; }
	} // Ca Certificate Class type

	/**
	 * Issuer Public Key Certificate (IPK Certificate) encapsulates Issuer Public key from Chip <p>
	 * 
	 */
	private class IpkCertificate {
		// Common Header Offsets
		private static final int HEAD_OFFSET = 0;

		// Visa Offsets
		private static final byte VISA_HEADER = 0x24;
		private static final int VISA_BIN_OFFSET = 5;
		private static final int VISA_REM_LEN_OFFSET = 14;
		private static final int VISA_REM_OFFSET = 15;
	
		// MC offsets
		private static final int MC_BIN_OFFSET = 0;
		private static final int MC_REM_OFFSET = 8;
		
		// shared
		private static final int BIN_LENGTH = 4;
		private static final byte SIGNED_DATA_FORMAT = 0x03;
		private static final byte HASH_ALGORITHM_INDICATOR = 0x01;
		private byte[] dataAuthenticationCode = new byte[] {(byte) 0xDA, (byte) 0xC1};		// replaced when a dac is given
	
		// Universals		
		private final byte[] largeExp = new byte[] {0x01, 0x00, 0x01};

		private final byte[] ipkCert;
		private final byte[] remainder;
		private final byte[] exponent;
		private final byte[] bin = new byte[BIN_LENGTH];
		private byte[] iSDAHeader;
		private final byte[] issCertCAPKI;
		private final byte[] caCertCAPKI;
		private boolean isCertificateValid = true;		// assume it is valid, prove me wrong
		private String anomaly = "none";

		/**
		 * Parses the Ipk Certificate (issCertificate) using the ca CAPK, BIN and the caCert capi.
		 * File can be MC or Visa, determined by isVisa flag. Also verifies the Ipk Certificate.
		 *  @param issCertificate
		 * @param caCert
		 * @param dac - may be null
		 * @param isVisa
		 * @throws SecurityDataTranslationException 
		 */
		public IpkCertificate(byte[] issCertificate, CaCertificate caCert, byte[] dac, boolean isVisa) throws SecurityDataTranslationException {
			if (dac != null) {
				// The DAC is copied, so later changes to the caller's array do not reach the
				// header. With null, the default DA C1 stays.
				dataAuthenticationCode = new byte[dac.length];
				System.arraycopy(dac, 0, dataAuthenticationCode, 0, dac.length);
			}
			// This is read straight from the field. The CA certificate is fully parsed and
			// verified before this constructor can run.
			caCertCAPKI = caCert.certCAPKI;
			// Parse the IPK certificate
			if (isVisa) {
				logger.trace("Getting Visa IPK");
				//    Offset      Description
	    		//    0           Header (always 24h )
	    		//    5  –  8     Issuer identifier (bin)
	    		//    14          Remainder length
	    		//    15  –  n    Remainder of Issuer PK
	    		//    n + 1       Exponent length, followed by the exponent
	    		//    then        CAPK index (1 byte)
	    		//    then        Issuer PK Cert - Nca bytes
	    		//
	    		
	    		// first byte should be visa_header
		    	requireRange(issCertificate, 0, VISA_REM_OFFSET, "IPK Certificate too short");
		    	if (issCertificate[HEAD_OFFSET] != VISA_HEADER) {
		    		throw new SecurityDataTranslationException("Wrong IPK Certificate Header");
		    	}
				
		    	System.arraycopy(issCertificate, VISA_BIN_OFFSET, bin, 0, BIN_LENGTH);
		    	
		    	// get remainder
			    int remLength = issCertificate[VISA_REM_LEN_OFFSET] & 0xFF;
			    // remainder followed by the exponent length byte
			    requireRange(issCertificate, VISA_REM_OFFSET, remLength + 1, "IPK Certificate too short");
			    remainder = new byte[remLength];
			    System.arraycopy(issCertificate, VISA_REM_OFFSET, remainder, 0, remLength);
			    
				// get exponent. usuall 03 or 010001
			    int expLength = issCertificate[VISA_REM_OFFSET + remLength] & 0xFF;
				// exponent, CAPK index and Issuer PK Cert
				requireRange(issCertificate, VISA_REM_OFFSET + remLength + 1, expLength + 1 + caCert.getKeyLength(), "IPK Certificate too short");
				// The range check above covers the exponent, the CAPK index and Nca certificate
				// bytes. With a 36-byte remainder, a 1-byte exponent and Nca 176, the file needs
				// at least 15 + 36 + 1 + 1 + 1 + 176 = 230 bytes. Exponent lengths other than 1
				// and 3 are not checked and are copied as they are.
				if (expLength == 1) {
					if (issCertificate[VISA_REM_OFFSET + remLength + 1] != 0x03) {
						throw new SecurityDataTranslationException("Wrong IPK Exponent");
					}
				} else if (expLength == 0x03){
					// check large exp
					if (!arrayCompare(issCertificate, (VISA_REM_OFFSET + remLength) + 1, largeExp, 0, 3)) {
						throw new SecurityDataTranslationException("Wrong IPK Exponent");
					}
				}
				
				exponent = new byte[expLength];
				System.arraycopy(issCertificate, VISA_REM_OFFSET + remLength + 1, exponent, 0, expLength);
					
				// get CAPKi
				issCertCAPKI = new byte[1];
				System.arraycopy(issCertificate, VISA_REM_OFFSET + remLength + 1 + expLength, issCertCAPKI, 0, 1);
				
				// get ipkCert
				ipkCert = new byte[caCert.getKeyLength()];
				// The CAPK index sits right after the exponent. The certificate follows it and is
				// always as long as the CA key.
				System.arraycopy(issCertificate, (VISA_REM_OFFSET + remLength + 1 + expLength) + 1, ipkCert, 0, caCert.getKeyLength());
			} else {		// mastercard
				logger.trace("Getting MasterCard IPK");
	
				//    Offset  Description
	    		//    0  –  3   Bin
	    		//    7         CAPK index
	    		//    8   –     Remainder of Issuer PK
	    		//    then      Issuer Public key Exponent (03 or 010001)
	    		//    last      Issuer PK Cert (nca or caCert.getKeylength bytes)
				
				// get bin
				System.arraycopy(issCertificate, MC_BIN_OFFSET, bin, 0, BIN_LENGTH);

				// get the ipk cert
				int ipkCertLength = caCert.getKeyLength();
				// header, at least one exponent byte and the Issuer PK Cert
				requireRange(issCertificate, MC_REM_OFFSET, ipkCertLength + 1, "IPK Certificate too short");
				ipkCert = new byte[ipkCertLength];
				// The certificate is the last Nca bytes of the file, so every field before it is
				// found relative to the end. The range check guarantees 8 header bytes, one
				// exponent byte and the Nca certificate bytes.
				System.arraycopy(issCertificate, issCertificate.length - ipkCertLength, ipkCert, 0, ipkCertLength);
				
				// get exponent
				int expLength;
				int expOffset;

				// find exponenent, just before the ipk cert
				int mark = issCertificate.length - ipkCertLength - 1;
				// The byte just before the certificate is the last exponent byte. If it is 03, the
				// exponent is 03. Any other value is taken as the end of 01 00 01, which is
				// checked below.
				if (issCertificate[mark] == 0x03) {
					// simple
					expOffset = mark;
					expLength = 1;
				} else {
					// go 2 digits back, the exponent is either 03 or 010001
					expLength = 3;
					expOffset = issCertificate.length - ipkCertLength - 3;
				}
				// This keeps the remainder length expOffset - 8 from going negative. With a
				// 36-byte remainder, a 1-byte exponent and Nca 176, the file is 221 bytes, the
				// exponent sits at 44 and the certificate starts at 45.
				if (expOffset < MC_REM_OFFSET) {
					throw new SecurityDataTranslationException("IPK Certificate too short");
				}
				
				// calculate exp and remainder since it is now known
				if (expLength == 3) {
					// check large exp
					if (!arrayCompare(issCertificate, (expOffset), largeExp, 0, 3)) {
						throw new SecurityDataTranslationException("Wrong IPK Exponent");
					}
				}
				exponent = new byte[expLength];
				System.arraycopy(issCertificate, expOffset, exponent, 0, expLength);
				if (logger.isDebugEnabled()) logger.debug("Exponent " + ByteArrayUtilities.stringify(exponent));	
				int remLength = expOffset - MC_REM_OFFSET;

				// get CAPKi
				issCertCAPKI = new byte[1];
				// The CAPK index is byte 7 in this layout. The remainder is empty when the
				// exponent starts at 8.
				System.arraycopy(issCertificate, 7, issCertCAPKI, 0, 1);
				
				remainder = new byte[remLength];
				System.arraycopy(issCertificate, MC_REM_OFFSET, remainder, 0, remainder.length);
				if (logger.isDebugEnabled()) logger.debug("Remainder " + ByteArrayUtilities.stringify_nospaces(remainder));
			}
			
			// validate CAPKi
			if (!validateIssuerCertificateCAPKI(caCertCAPKI, issCertCAPKI)) {
				// The CAPK indexes must match before the certificate is recovered with the CA key.
				throw new SecurityDataTranslationException("CAPKI Validation failed");
			}
			// verify certificate
			if (!validateIPKCert(caCert)) {
				throw new SecurityDataTranslationException("IPK Validation failed: " + anomaly);
			}
		}

		/**
		 * checks if the certificate and the issuer Certificate's Capki exists and are same.
		 * @param caCertCAPKI
		 * @param issuerCertCAPKI
		 * @return true if both are present and equal
		 */
		public boolean validateIssuerCertificateCAPKI(byte[] caCertCAPKI, byte[] issuerCertCAPKI) {
			// The indexes are compared as hex strings, ignoring case. The result is false when
			// either array is null or renders as an empty string.
			boolean isValidated = false;
			// compare capki's
			if ((caCertCAPKI != null) && (issuerCertCAPKI != null)) {
				String caCAPKI = ByteArrayUtilities.stringify_nospaces(caCertCAPKI);
				String issCAPKI = ByteArrayUtilities.stringify_nospaces(issuerCertCAPKI);
				if (caCAPKI != null && issCAPKI != null && caCAPKI.length() > 0) {
					if (issCAPKI.length() > 0) {
						if (caCAPKI.equalsIgnoreCase(issCAPKI)) {
							isValidated = true;
						}
					} 
				}	
			}
			return isValidated;
		}

		/**
		 * Validates the ipk certificate by reversing the certificate using access to the CA Public key,
		 * @param caCert
		 * @return isCertificateValid
		 */
		public boolean validateIPKCert(CaCertificate caCert) {	
			// This makes up to five attempts, and only a GeneralSecurityException causes a retry.
			// Each attempt first resets the flag and anomaly, and the break ends the loop after
			// the first attempt that does not throw. After five failures, anomaly holds the last
			// exception's message. Field checks inside an attempt never stop early; each failure
			// appends its message to anomaly.
			for (int i = 0; i < 5; i++) {
				try {
					// set certificate to valid
					isCertificateValid = true;
					anomaly = "none";
					
					RsaCipher rsa = new RsaCipher(ipkCert, caCert.getCapk());
					byte[] encryptedCert = rsa.doCipher();			// recovered certificate data
					// 36 is the fixed part of the recovered block: 15 header bytes, the 20-byte
					// hash and the trailer. Anything shorter would make the index reads below go
					// out of bounds.
					if (encryptedCert == null || encryptedCert.length < 36) {
						String msg = "Recovered certificate data too short\n";
						anomaly = anomaly.concat(msg);
						logger.error(msg);
						isCertificateValid = false;
						return isCertificateValid;
					}
					
	
					// Validate Recovered data (0 based indexes)
					// 0		Header 6Ah
					// 1		Certificate Format 02h
					// 2 – 5	Bin
					// 11		Hash algorithm indicator 01h
					// 12		IPK algorithm indicator 01h
					// 13		Ipk Length
					// last 21	Hash value (20 bytes) and Trailer Byte = BCh
					
					
					// first byte
					if (encryptedCert[0] != 0x6A) {
						String  msg = "Header is not = 6A\n";
						anomaly = anomaly.concat(msg);
						isCertificateValid = false;
						logger.error(msg);
					}
					
					// second byte check: Certificate format should be 0x02
					if (encryptedCert[1] != 0x02) {
						String msg = "Certificate format is not = 02\n";
						anomaly = anomaly.concat(msg);
						isCertificateValid = false;
						logger.error(msg);
					}
					
					// check bin range, bytes 2-5
					if (!arrayCompare(encryptedCert, 2, bin, 0, BIN_LENGTH)) {
						String msg = "Bin range doesn't match\n";
						anomaly = anomaly.concat(msg);
						isCertificateValid = false;
						logger.error(msg);
					}
					

					// check hash alg. data: byte 11 is 0x01
					if (encryptedCert[11] != HASH_ALGORITHM_INDICATOR) {
						String msg = "Hash Algorithm Data is not = 01\n";
						anomaly = anomaly.concat(msg);
						isCertificateValid = false;
						logger.error(msg);
					}
					
					// check pk algorithm: byte 12 is 0x01
					if (encryptedCert[12] != HASH_ALGORITHM_INDICATOR) {
						String msg = "PK Algorithm data is not = 01\n";
						anomaly = anomaly.concat(msg);
						isCertificateValid = false;
						logger.error(msg);
					}
					
					// check length: byte 13 is the issuer public key length
					int ipkLength = (encryptedCert[13] & 0xFF);
					// take the remainder's length to refer to encrypted Key length
					if ((remainder.length != 0) 
							&& (ipkLength != encryptedCert.length + remainder.length - 36)) {
						String msg = "Encrypted key length doesn't match\n";
						anomaly = anomaly.concat(msg);
						isCertificateValid = false;
						logger.error(msg);
					}
					
					// Check the hash in the encrypted data.
					int extraBitsLength = remainder.length + exponent.length;
					// The hashed data is the block from index 1 up to the hash (length - 22
					// bytes), then the remainder, then the exponent. For 176, 36 and 1 that is 154
					// + 36 + 1 = 191 bytes.
					byte[] dataToHash = new byte[(encryptedCert.length - 1 - 20 - 1) + extraBitsLength];
						
					// concatenated byte array is encryptedCert from 1, length (encryptedCert.len -1 -20 -1)
					//                             remainder from 0, length [remainder length]
					//                             exponent from 0, length [exponent length]
					System.arraycopy(encryptedCert, 1, dataToHash, 0, dataToHash.length - extraBitsLength);
					System.arraycopy(remainder, 0, dataToHash, dataToHash.length - extraBitsLength, remainder.length);
					// The exponent goes at the very end. The remainder ends exactly where the
					// exponent starts because extraBitsLength is the sum of their lengths.
					System.arraycopy(exponent, 0, dataToHash, dataToHash.length - exponent.length, exponent.length);
					
					// now getting the hash and compare accordingly to byte indexed length-20-1
					SHA1 digest = new SHA1();
					byte[] hashDigest = digest.getHashDigest(dataToHash, dataToHash.length);
					
					// compare this hash with encrypted cert
					if (!arrayCompare(encryptedCert, encryptedCert.length - 20 -1, hashDigest, 0, 20)) {
						// The stored hash is the 20 bytes just before the trailer, starting at
						// length - 21.
						String msg = "Wrong hash - Expected : ";
						anomaly = anomaly.concat(msg).concat(ByteArrayUtilities.stringify_nospaces(hashDigest));
						logger.error(msg);
						isCertificateValid = false;
					}
					
					// verify the trailer
					if (encryptedCert[encryptedCert.length -1] != (byte) 0xBC) {
						String msg = "IPK Certificate verification failed: Recovered Trailer is not = BC"; 
						anomaly = anomaly.concat(msg);
						logger.error(msg);
						isCertificateValid = false;
					}
					
					// ISDA Header: length, 03, 01, data authentication code, then padded with BB
					if ((ipkLength - 22 + 1) < (3 + dataAuthenticationCode.length)) {
						String msg = "Issuer public key length too short for ISDA Header\n";
						anomaly = anomaly.concat(msg);
						logger.error(msg);
						isCertificateValid = false;
					} else {
						// The header is ipkLength - 21 bytes long and its first byte is ipkLength
						// - 22. For example, ipkLength 144 gives a 123-byte header starting with
						// 7A. The check above makes sure there is room for that byte, 03, 01 and
						// the DAC.
						iSDAHeader = new byte[ipkLength - 22 + 1];
						iSDAHeader[0] = (byte) (ipkLength - 22);
						iSDAHeader[1] = 0x03;
						iSDAHeader[2] = 0x01;
						System.arraycopy(dataAuthenticationCode, 0, iSDAHeader, 3, dataAuthenticationCode.length);
						// Padding begins at index 5, which is where a two-byte DAC ends.
						for (int index = 5; index < (ipkLength - 22 + 1); index++) {
							iSDAHeader[index] = (byte) 0xBB;
						}
					}
					
				} catch (GeneralSecurityException e) {
					logger.warn("Java security exception", e);
					anomaly = "java security exception: " + e.getMessage();
					isCertificateValid = false;
					continue;		// try again
				} 
				break;
			}
			
			return isCertificateValid;
		}

		// getters
		public byte[] getIpkCertificate() {return ipkCert;}
		public byte[] getRemainder() { return remainder; }
		public byte[] getExponent() { return exponent; }
		public byte[] getHeader() { return iSDAHeader; }
		public byte[] getBin() { return bin; }
	} // Ipk Certificate


	private CaCertificate caCert;
	private IpkCertificate ipkCertificate;


	// Misc
	private static Provider sp = null;          // security provider


	/**
	 * Constructs and IssuerPKConverter out of the CA certificate, issuer certificate and dac.
	 * @param CaCert
	 * @param ISSCert
	 * @param dac - may be null
	 * @param isVisa
	 * @throws SecurityDataTranslationException if any error in creating certificate
	 */
	public IssuerPKConverter(byte[] CaCert, byte[] ISSCert, byte[] dac, boolean isVisa) throws SecurityDataTranslationException {
		// The CA certificate must be built first, because the IPK parse uses its key length, index
		// and public key.
		caCert = new CaCertificate(CaCert, isVisa);
		ipkCertificate = new IpkCertificate(ISSCert, caCert, dac, isVisa);
	}
	
	/**
	 * Constructs and IssuerPKConverter out of the CA certificate and IPK certificate for visa only
	 * @param CaCert
	 * @param IPKCert
	 * @throws SecurityDataTranslationException if any error in creating certificate
	 */
	public IssuerPKConverter(byte[] CaCert, byte[] IPKCert) throws SecurityDataTranslationException {
		// The two-argument form is always Visa with the default DAC.
		this(CaCert, IPKCert, null, true);
	}
	
	
	/**
	 * Grabs the IPK Certificate
	 * @return the IPK certificate
	 */
	public byte[] getIPKCertificate() {
		return ipkCertificate.getIpkCertificate();
	}
	

	/**
	 * grabs the IPK Exponent
	 * @return the IPK exponent
	 */
	public byte[] getIPKExponent() {
		return ipkCertificate.getExponent();
	}
	

	/**
	 * Grabs the issuer public key remainder
	 * @return the IPK remainder
	 */
	public byte[] getIPKRemainder() {
		return ipkCertificate.getRemainder();
	}
	

	/**
	 * Grabs the ISDA Header
	 * @return the ISDA header
	 */
	public byte[] getISDAHeader() {
		return ipkCertificate.getHeader();
	}
	

	/**
	 * Get the Bin 
	 * @return the bin
	 */
	public byte[] getBin() {
		return ipkCertificate.getBin();
	}

	/**
	 * Grabs the capi
	 * @return the CAPK index
	 */
	public byte[] getCapki(){
		return caCert.getCapki();
	}


	/**
	 * Gets the RID
	 * @return the RID
	 */
	public byte[] getRid() {
		return caCert.getRid();
	}

	
	/**
	 * Verifies the AID
	 * @param capki
	 * @param bin
	 * @param aid
	 * @return valid
	 */
	public boolean verify(byte[] capki, byte[] bin, byte[] aid) {
		boolean valid = true;
		// capki needs at least 1 byte, bin at least 4 and aid at least 5 (the RID is its first
		// five bytes); otherwise arrayCompare throws ArrayIndexOutOfBoundsException. The checks
		// stop at the first mismatch.
		if (!arrayCompare(capki, 0, caCert.getCapki(), 0, 1)) {
			valid = false;
		} else if (!arrayCompare(bin, 0, ipkCertificate.getBin(), 0, 4)) {
			valid = false;
		} else if (!arrayCompare(aid, AID_RID_OFFSET, caCert.getRid(), 0, 5)) { 
			valid = false;
		}
		return valid;
	}
	
	/**
	 * Verifies this certificate 
	 * @param capki
	 * @param bin
	 * @param aid
	 * @return valid
	 */
	public boolean verify(byte[] capki, String bin, byte[] aid) {
		// append bin with the 8 F's.
		bin = bin.concat("FFFFFFFF");
		// Only the first four bytes reach the comparison, so the appended F digits fill whatever
		// part of those bytes the given bin leaves out.
		return verify(capki, ByteArrayUtilities.byteify_nospaces(bin), aid);
	}

	/**
	 * verifies an aid, the Bin of this class and capki of this class
	 * @param aid
	 * @return valid
	 */
	public boolean verifyAid(byte[] aid) {
		return verify(this.getCapki(), this.getBin(), aid);
	}
	
	private static void requireRange(byte[] data, int offset, int length, String message) throws SecurityDataTranslationException {
		// Written as offset > data.length - length rather than offset + length > data.length so
		// that a huge length read from the data cannot overflow int and pass. Null data, a
		// negative offset and a negative length are refused as well.
		if (data == null || offset < 0 || length < 0 || offset > data.length - length) {
			throw new SecurityDataTranslationException(message);
		}
	}

	private boolean arrayCompare(byte[] ba1, int offset1, byte[] ba2, int offset2, int compareLength) {
		// There is no bounds check, so callers must make sure both ranges exist. The loop stops at
		// the first differing byte.
		boolean identical = true;
		for (int i = 0; i < compareLength; i++) {
			if (ba1[offset1 + i] != ba2[offset2 + i]) {
				identical = false;
				break;
			}
		}
		return identical;
	}

	/**
	 * Console Main program. takes in two files, ipk file and capk file.
	 * @param args
	 */
	public static void main(String[] args) {
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		PrintStream stdout = System.out;
		FileInputStream ipkInputStream = null;
		FileInputStream caInputStream = null;
		int ret = 1;

		stdout.println("IPK Certificate File Name? (quit to exit): ");
		try {
			String input = stdin.readLine();
			String ipkFileName = null;
			String caFileName = null;
			while (input != null && !input.equals("quit")) {
				try {
					// read in the ipk
					ipkFileName = input;
					File ipkFile = new File(ipkFileName);
					if (!ipkFile.exists()) {
						System.out.println("IPK File [" + ipkFileName + "does't exist");
					} else {
						ipkInputStream = new FileInputStream(ipkFile);
						
						// read in the ca
						stdout.println("CA Certificate File Name? (return to restart): ");
						input = stdin.readLine();
						boolean found = false;
						// An empty line leaves the CA prompt and returns to the IPK prompt.
						while (input != null && !input.equals("") && !found) {
							caFileName = input;
							File caFile = new File(caFileName);
							if ((found = caFile.exists()) == false) {
								System.out.println("CA File [" + caFileName + "does't exist");
								stdout.println("CA Certificate File Name? (return to restart): ");
								input = stdin.readLine();
							} else {
								// read in both if we can
								caInputStream = new FileInputStream(caFile);
								// Each file is read with a single read sized by available(). The
								// converter here is always Visa.
								byte[] ipkCert = new byte[ipkInputStream.available()];
								ipkInputStream.read(ipkCert);
								byte[] caCert = new byte[caInputStream.available()];
								caInputStream.read(caCert);

								// Convert - Visa only
								IssuerPKConverter converter = new IssuerPKConverter(caCert, ipkCert);
								// display decomposition
								stdout.println("bin             = [" + ByteArrayUtilities.stringify_nospaces(converter.getBin()).toUpperCase() + "]");
								stdout.println("capki           = [" + ByteArrayUtilities.stringify_nospaces(converter.getCapki()).toUpperCase() + "]");
								stdout.println("ipkCertificate  = [" + ByteArrayUtilities.stringify_nospaces(converter.getIPKCertificate()).toUpperCase() + "]");
								stdout.println("ipkExponent     = [" + ByteArrayUtilities.stringify_nospaces(converter.getIPKExponent()).toUpperCase() + "]");
								stdout.println("ipkExponent     = [" + ByteArrayUtilities.stringify_nospaces(converter.getIPKExponent()).toUpperCase() + "]");
								stdout.println("ipkRemainder    = [" + ByteArrayUtilities.stringify_nospaces(converter.getIPKRemainder()).toUpperCase() + "]");
								stdout.println("isdaHeader      = [" + ByteArrayUtilities.stringify_nospaces(converter.getISDAHeader()).toUpperCase() + "]");
								stdout.println("rid             = [" + ByteArrayUtilities.stringify_nospaces(converter.getRid()).toUpperCase() + "]");
								
								// The exit code becomes 0 once any pair decodes and stays 1
								// otherwise.
								ret = 0;
								
								// test check
								stdout.println("Do you want to check the certificate against give capki, bin range and rid/aid? (y/n): ");
								String yn = null;
								// This loops until the answer is y or n, or input ends.
								while ((yn = stdin.readLine()) != null && !yn.equals("y") && !(yn.equals("n"))) {
									// wait for y or n
								}
								if ("y".equals(yn)) {
									stdout.println("bin range? (return to restart):");
									String bin = stdin.readLine();
									if (!bin.equals("")) {
										stdout.println("capki? (return to restart): ");
										String capki = stdin.readLine();
										if (!capki.equals("")) {
											stdout.println("aid/rid? (return to restart): ");
											String rid = stdin.readLine();
											if (!rid.equals("")) {
												stdout.println((converter.verify(
														ByteArrayUtilities.byteify_nospaces(capki), 
														bin, 
														ByteArrayUtilities.byteify_nospaces(rid)
												) ? "The certifcate is valid for thr given data" : "The certificate is NOT valid for the given data"));
											}
										}
									}
								}
							}
						} // Keep reading for ca
					}
				} catch (SecurityDataTranslationException e) {
					// A failed decode is only reported; the loop prompts again and ret keeps its
					// value.
					System.out.println("Error decoding certificate: " + e);
				}
				stdout.println("IPK Certificate File Name? (quit to exit): ");
				input = stdin.readLine();
			}	
		} catch (IOException e) {
			System.out.println("IO Error: " + e);
		} finally {
			try {
				if (ipkInputStream != null) {
					ipkInputStream.close();
				}
				if (caInputStream != null) {
					caInputStream.close();
				}
			} catch (IOException e) {
				System.out.println("Error closing files: " + e);
			}
		}
		System.exit(ret);
	}
}
