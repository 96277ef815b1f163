/*
 * Exposes card-issuance cryptography as data functions: PIN translation between zone keys, SDA
 * signature generation, EMV DDA key and certificate generation, EMV card key derivation and key
 * wrapping. Each is a non-static inner class whose i_ fields are filled before execute and whose
 * o_ fields carry results. Each execute maps its string options to the SCI enum types and converts
 * byte inputs through byteify. It then calls the SCI returned by AffinaSCILocator.locate() and
 * rewraps any failure of that call as a DataCollectionException with the same message and the
 * original as cause.
 */
package com.evvalio.pmaextension.datasources.sce;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.securecrypto.CardScheme;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.DerivationOption;
import com.evvalio.securecrypto.EmvCertificateType;
import com.evvalio.securecrypto.EmvDdaData;
import com.evvalio.securecrypto.KeyKcv;
import com.evvalio.securecrypto.PINBlockFormat;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.RsaKeyType;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import org.eclipse.persistence.sessions.UnitOfWork;

public class SciEmvDataSource extends BasicDataSource {

	/**
	 * Null is returned as null without calling byteify_nospaces, so optional inputs such as i_iv
	 * can be passed to the SCI as null.
	 */
	private static byte[] byteify(String stringToByteify)
	{
		byte[] result = null;
		
		if (stringToByteify != null)
		{
			result = ByteArrayUtilities.byteify_nospaces(stringToByteify);
		}
		
		return result;
	}

	public SciEmvDataSource(String name) throws DataSourceConfigurationException {
		super(name);
	}

	public class TranslatePin implements BasicDataSource.IDataFunction {
		public static final String version = "1.0";

		public static final String description = "Translate a PIN from One ZPK to Another";

		public String i_PinFrom = null;

		public String i_accountNumber = null;

		public String i_FormatFrom = null;

		public String i_FormatTo = null;

		public SCIKey i_ZpkFrom = null;

		public SCIKey i_ZpkTo = null;

		public byte[] o_PinTo = null;

		/**
		 * TranslatePin.
		 */
		public void execute(UnitOfWork uow) throws DataCollectionException {
			// Both formats are parsed before the try block. An unsupported format therefore throws
			// its own DataCollectionException instead of the wrapped form used for SCI errors.
			PINBlockFormat pinBlockFormatFrom = stringToPinBlockFormat(i_FormatFrom);
			PINBlockFormat pinBlockFormatTo = stringToPinBlockFormat(i_FormatTo);

			try {
				o_PinTo = AffinaSCILocator.locate().translatePin(
						i_ZpkFrom, 
						i_ZpkTo, 
						pinBlockFormatFrom, 
						pinBlockFormatTo, 
						i_accountNumber, 
						byteify(i_PinFrom));
			} catch (Exception exception) {
				throw new DataCollectionException(exception.getMessage(),
						exception);
			}

		}

		private PINBlockFormat stringToPinBlockFormat(String pinBlockFormat)
				throws DataCollectionException {
			// Matching is exact and case-sensitive, so only FORMAT_0 and FORMAT_1 are accepted. A
			// null format fails here with a NullPointerException.
			if (pinBlockFormat.equals("FORMAT_0")) {
				return PINBlockFormat.FORMAT_0;
			} else if (pinBlockFormat.equals("FORMAT_1")) {
				return PINBlockFormat.FORMAT_1;
			} else {
				throw new DataCollectionException("Invalid pinBlockFormat="
						+ pinBlockFormat
						+ ". Allowed values are FORMAT_0 and FORMAT_1");
			}
		}
	}

	/**
	 * Generate SDA Signature.
	 */
	public class GenerateSdaSignature implements BasicDataSource.IDataFunction {
		public static final String version = "1.0";

		public static final String description = "Translate a PIN from One ZPK to Another";

		public byte[] i_staticAuthenticationData = null;

		public SCIKey i_signingKey = null;

		public String i_dataAuthenticationCode = null;

		public SCIKey i_mkDAC = null;

		public String i_pan = null;

		public String i_panSequenceNumber = null;

		public byte[] o_SdaSignature = null;

		/**
		 * GenerateSdaSignature.
		 */
		public void execute(UnitOfWork uow) throws DataCollectionException {
			try {
				// Without a data authentication code, the SCI is given the DAC master key, the PAN
				// and the first byte of the converted PSN. When a code is supplied, i_mkDAC, i_pan
				// and i_panSequenceNumber are not used.
				if (i_dataAuthenticationCode == null) {
					o_SdaSignature = AffinaSCILocator
							.locate().generateSdaSignature(
									i_mkDAC,
									i_pan,
									byteify(i_panSequenceNumber)[0],
									i_staticAuthenticationData,
									i_signingKey);
				} else {
					o_SdaSignature = AffinaSCILocator
							.locate().generateSdaSignature(
									byteify(i_dataAuthenticationCode),
									i_staticAuthenticationData, i_signingKey);
				}

			} catch (Exception exception) {
				throw new DataCollectionException(exception.getMessage(),
						exception);
			}
		}
	}

	/**
	 * Generate EMV DDA Certificate.
	 */
	public class GenEmvDdaCertificate implements BasicDataSource.IDataFunction {
		public static final String version = "2.0";

		public static final String description = "Generate an EMV DDA Certificate";

		public String i_rsaKeyType = null;

		public Integer i_keyLength = null;

		public SCIKey i_kek = null;

		public Integer i_lengthBytes = null;

		public String i_cipherMode = null;

		/**
		 * May be null, in which case byteify hands null to the SCI.
		 */
		public String i_iv = null;

		public String i_emvCertificateType = null;

		public String i_cardScheme = null;

		public String i_pan = null;

		public String i_certificateExpirationDate = null;

		public String i_certificateSerialNumber = null;

		public byte[] i_staticAuthenticationData = null;

		public SCIKey i_issuerPrivateKey = null;

		public byte[] o_emvDDAEncryptedCrtP = null;

		public byte[] o_emvDDAEncryptedCrtQ = null;

		public byte[] o_emvDDAEncryptedCrtDP = null;

		public byte[] o_emvDDAEncryptedCrtDQ = null;

		public byte[] o_emvDDAEncryptedCrtU = null;

		public byte[] o_emvDDAPublicKeyModulusExp = null;

		public byte[] o_emvIccCert = null;

		public byte[] o_emvIccPublicKeyRemainder = null;

		/**
		 * GenEmvDdaCertificate.
		 */
		public void execute(UnitOfWork uow) throws DataCollectionException {
			try {
				// Any value other than exactly CardCertificate, misspellings included, selects
				// CardPINEnciphermentCertificate. A null value fails here and is rewrapped by the
				// catch below.
				EmvCertificateType emvCertificateType = (i_emvCertificateType
						.equals("CardCertificate")) ? EmvCertificateType.CardCertificate
						: EmvCertificateType.CardPINEnciphermentCertificate;

				// Only the exact string CRT selects CRT, and every other string selects
				// MODULUS_EXPONENT. This choice decides which outputs are filled after generation.
				RsaKeyType rsaKeyType = i_rsaKeyType.equals("CRT") ? RsaKeyType.CRT
						: RsaKeyType.MODULUS_EXPONENT;

				// Cipher mode validation -
				// If no value is given then pass null into the SCI,
				// otherwise the value must be one of CBC or ECB.
				CipherMode cipherMode = null;
				if (i_cipherMode != null) {
					if (i_cipherMode.equals("ECB")) {
						cipherMode = CipherMode.ECB;
					} else if (i_cipherMode.equals("CBC")) {
						cipherMode = CipherMode.CBC;
					} else {
						// This throw sits inside the try, so the catch below wraps it in a second
						// DataCollectionException carrying the same message.
						throw new DataCollectionException(
								"Invalid i_cipherMode="
										+ i_cipherMode
										+ ". Allowed values are CBC and ECB");
					}
				}

				// Card Scheme validation
				CardScheme cardScheme;
				// Scheme names must match exactly, and there is no default scheme.
				if (i_cardScheme.equals("VSDC")) {
					cardScheme = CardScheme.VSDC;
				} else if (i_cardScheme.equals("MasterCard")) {
					cardScheme = CardScheme.MasterCard;
				} else if (i_cardScheme.equals("AmericanExpress")) {
					cardScheme = CardScheme.AmericanExpress;
				} else {
					throw new DataCollectionException(
							"Invalid cardscheme="
									+ i_cardScheme
									+ ". Allowed values are VSDC, MasterCard and AmericanExpress");
				}

				// retrieve the PadMode
				PadMode padMode;
				// i_lengthBytes picks the pad mode: 0, 1 and 2 map to L0_00, L1_00 and L2_00. For
				// example, 1 gives L1_00, while 3 or any negative value is rejected.
				switch (i_lengthBytes.intValue()) {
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
					throw new DataCollectionException(
							"Invalid lengthBytes value: " + i_lengthBytes);

				}

				// The public exponent of the RSA key pair:
				byte[] publicExponent = { 1, 0, 1 };

				EmvDdaData ddaData = AffinaSCILocator.locate()
						.generateEmvDdaData(
								rsaKeyType,
								i_keyLength,
								publicExponent,
								i_kek,
								padMode,
								cipherMode,
								byteify(i_iv),
								emvCertificateType,
								cardScheme,
								i_pan,
								byteify(i_certificateExpirationDate),
								byteify(i_certificateSerialNumber),
								i_staticAuthenticationData,
								i_issuerPrivateKey);

				// With CRT keys only the five encrypted CRT components are set, and
				// o_emvDDAPublicKeyModulusExp is left untouched. With MODULUS_EXPONENT only that
				// combined field is set, and the CRT fields are left untouched.
				if (RsaKeyType.CRT.equals(rsaKeyType)) {
					o_emvDDAEncryptedCrtP = ddaData.getEncryptedCrtP();
					o_emvDDAEncryptedCrtQ = ddaData.getEncryptedCrtQ();
					o_emvDDAEncryptedCrtDP = ddaData.getEncryptedCrtDP();
					o_emvDDAEncryptedCrtDQ = ddaData.getEncryptedCrtDQ();
					o_emvDDAEncryptedCrtU = ddaData.getEncryptedCrtU();
				} else {

					// The output is the encrypted private exponent
					// followed by the ICC public key modulus.
					byte[] modulusAndEncryptedExponent = ddaData
							.getEncryptedPrivateExponent();

					byte[] modulus = ddaData.getIccPublicModulus();

					// Handle potential null values in byte arrays
					if (modulusAndEncryptedExponent == null) {
						modulusAndEncryptedExponent = new byte[0];
					}
					if (modulus == null) {
						modulus = new byte[0];
					}

					o_emvDDAPublicKeyModulusExp = ByteArrayUtilities
							.addByteArrays(modulusAndEncryptedExponent, modulus);
				}

				// The ICC certificate and public key remainder are copied for both key types.
				o_emvIccCert = ddaData.getIccCert();
				o_emvIccPublicKeyRemainder = ddaData.getIccPublicKeyRemainder();

			} catch (Exception exception) {
				throw new DataCollectionException(exception.getMessage(),
						exception);
			}
		}
	}

	/**
	 * DeriveEmvCardKey.
	 */

	public class DeriveEmvCardKey implements BasicDataSource.IDataFunction {
		public static final String version = "1.0";

		public static final String description = "Derive EMV Card Keys";

		public SCIKey i_kek = null;

		public SCIKey i_masterKey = null;

		public String i_pan = null;

		public String i_psn = null;

		public String i_derivationOption = null;

		public byte[] o_emvIccKey = null;

		public byte[] o_emvIccKcv = null;

		public void execute(UnitOfWork uow) throws DataCollectionException {

			DerivationOption derivationOption;
			// Only A and B are accepted, compared exactly. This check runs before the SCI is
			// located, so an unsupported option never reaches it and is thrown without wrapping.
			if (i_derivationOption.equals("A")) {
				derivationOption = DerivationOption.A;
			} else if (i_derivationOption.equals("B")) {
				derivationOption = DerivationOption.B;
			} else {
				throw new DataCollectionException(
						"Invalid i_derivationOption=" + i_derivationOption
								+ ". Allowed values are A and B");
			}

			KeyKcv keyKcv;
			try {
				// Only the first byte of the converted PSN is passed to the derivation, and any
				// further bytes are ignored.
				keyKcv = AffinaSCILocator.locate().deriveEmvCardKey(
						i_masterKey, 
						derivationOption,
						i_pan, 
						byteify(i_psn)[0], 
						i_kek);
			} catch (Exception exception) {
				throw new DataCollectionException(
						exception.getMessage(),
						exception);
			}

			// keyKcv is always assigned when this line is reached, because every SCI failure
			// leaves through the catch above.
			o_emvIccKey = keyKcv.getKeyData();
			o_emvIccKcv = keyKcv.getKcv();

		}
	}

	/**
	 * WrapKey.
	 */
	public class WrapKey implements BasicDataSource.IDataFunction {

		public static final String version = "1.0";

		public static final String description = "Wrap Key";

		public SCIKey i_keyEncipheringKey = null;

		public String i_keyEncipheringKeyId = null;

		public SCIKey i_keyToBeWrapped = null;

		public String o_WrappedKeyData = null;

		public void execute(UnitOfWork uow) throws DataCollectionException {

			try {
				byte[] wrappedKeyData = AffinaSCILocator.locate().wrapKey(
						i_keyEncipheringKey, i_keyToBeWrapped);
				// The result is one comma-separated string. It holds the key-enciphering key ID,
				// the algorithm and key type of the wrapped key, then the wrapped bytes as text
				// from stringify_nospaces. The ID is copied as given and is not checked against
				// i_keyEncipheringKey.
				o_WrappedKeyData = i_keyEncipheringKeyId
						+ ','
						+ i_keyToBeWrapped.getAlgorithm()
						+ ','
						+ i_keyToBeWrapped.getKeyType()
						+ ','
						+ ByteArrayUtilities.stringify_nospaces(wrappedKeyData);

			} catch (Exception exception) {
				throw new DataCollectionException(exception.getMessage(),
						exception);
			}

		}

	}

}
