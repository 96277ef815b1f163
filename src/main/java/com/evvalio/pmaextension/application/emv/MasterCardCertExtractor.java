/*
 * Verifies a CA public key record and an issuer public key certificate, then extracts the issuer
 * key parts and an SDA header for other code to read. The constructor must run CA extraction
 * first, because the issuer step uses the CA modulus and its length stored by it. The issuer
 * certificate is opened with RSA under the CA modulus and exponent 3. Its header bytes, 0xBC
 * trailer and SHA-1 hash are checked, and the issuer modulus is rebuilt from the recovered part
 * plus the clear remainder. Each failed check marks the instance invalid and throws
 * SecurityDataTranslationException.
 */
package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.security.RsaCipher;
import com.evvalio.pmaextension.security.SecurityDataTranslationException;
import com.evvalio.pmaextension.utility.SHA1;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.apache.log4j.Logger;

public class MasterCardCertExtractor
{
    private static final Logger log = Logger.getLogger(MasterCardCertExtractor.class);

    /**
     * Starts true and is only ever set false, just before a failure is thrown.
     */
    private boolean isCertificateValid = true;
    private int CApublicKeyLength;

    private byte RID[] = null;
    private byte CAMod[] = null;

    private byte issuerPublicKeyReminder[];
    private byte issuerPublicKeyExponent[];
    private byte issuerPublicKeyMod[];
    private byte issuerPublicCertificate[];

    private byte CAPKI[] = new byte[1];
    private byte iSDAHeader[];
    /**
     * Copied into the SDA header from position 3; the constructor replaces it with its dac
     * argument when one is given.
     */
    private byte[] dataAuthenticationCode = { (byte) 0xda, (byte) 0xc1 };

    /**
     * Byte offsets in the CA record: bytes 0 to 4 are the RID, followed by the index, algorithm
     * indicator and modulus length bytes; the modulus starts two bytes after the length byte.
     */
    private final int CA_PK_INDEX_OFFSET = 5;
    private final int CA_PK_ALG_INDICATOR_OFFSET = 6;
    private final int CA_PK_LENGTH_OFFSET = 7;
    private final int ISS_PK_REMINDER_OFFSET = 8;
    private final int ISS_PK_LENGTH_OFFSET = 13;
    private final byte TBS_HEADER = (byte) 0x6A;
    private final static byte SIGNED_DATA_FORMAT = (byte) 0x03;
    private final static byte HASH_ALGORITHM_INDICATOR = (byte) 0x01;

    public MasterCardCertExtractor(byte[] caCert, byte[] issuerCert, byte[] dac) throws SecurityDataTranslationException
    {
        if (dac != null)
        {
            dataAuthenticationCode = new byte[dac.length];
            System.arraycopy(dac, 0, dataAuthenticationCode, 0, dac.length);
        }
        verifyAndExtractCaCertificate(caCert);
        verifyAndExtractIssuerCertificate(issuerCert);
    }

    public void verifyAndExtractCaCertificate(byte[] caCert) throws SecurityDataTranslationException
    {
        try
        {
            // For a modulus length of 144 the record must hold at least 154 bytes: the modulus at
            // bytes 9 to 152 and the exponent byte at 153.
            CApublicKeyLength = caCert[CA_PK_LENGTH_OFFSET] & 0xff;
            if (caCert.length < CApublicKeyLength + (CA_PK_LENGTH_OFFSET + 1) + 2)
                throw new Exception("Invalid CA Certificate length");
        }
        catch (Exception x)
        {
            log.warn("Invalid CA Certificate length", x);
            isCertificateValid = false;
            throw new SecurityDataTranslationException("Invalid CA Certificate length");
        }

        if (caCert[CA_PK_ALG_INDICATOR_OFFSET] != HASH_ALGORITHM_INDICATOR)
        {
            isCertificateValid = false;
            throw new SecurityDataTranslationException("Invalid CA Public Key Algorithm Indicator");
        }
        // The byte right after the modulus must be 0x03, so only CA keys with exponent 3 are
        // accepted, matching the key built later.
        if (caCert[CA_PK_LENGTH_OFFSET + CApublicKeyLength + 2] != SIGNED_DATA_FORMAT)
        {
            isCertificateValid = false;
            throw new SecurityDataTranslationException("Invalid CA Public Key Exponent");
        }
        CAMod = new byte[CApublicKeyLength];
        System.arraycopy(caCert, CA_PK_LENGTH_OFFSET + 2, CAMod, 0, CApublicKeyLength);
        RID = new byte[5];
        System.arraycopy(caCert, 0, RID, 0, 5);
        CAPKI[0] = caCert[CA_PK_INDEX_OFFSET];
    }

    public void verifyAndExtractIssuerCertificate(byte[] issuerCert) throws SecurityDataTranslationException
    {
        // N is the CA modulus length. The byte just before the trailing N-byte certificate ends
        // the exponent field: 0x03 means exponent 3, and 0x01 is taken as the three-byte exponent
        // 01 00 01.
        if (issuerCert[issuerCert.length - CApublicKeyLength - 1] == (byte) 0x03)
        {
            issuerPublicKeyExponent = new byte[1];
            issuerPublicKeyExponent[0] = SIGNED_DATA_FORMAT;
        }
        else if (issuerCert[issuerCert.length - CApublicKeyLength - 1] == (byte) 0x01)
        {
            issuerPublicKeyExponent = new byte[3];
            issuerPublicKeyExponent[0] = 0x01;
            issuerPublicKeyExponent[1] = 0x00;
            issuerPublicKeyExponent[2] = 0x01;
        }
        else
        {
            isCertificateValid = false;
            throw new SecurityDataTranslationException("Invalid Exponent in Issuer Certificate");
        }
        // The layout is the remainder from byte 8, then the exponent, then N certificate bytes
        // ending the array. With N = 144, a one-byte exponent and a 189-byte array, the remainder
        // is 36 bytes at 8 to 43, the exponent is at 44 and the certificate is at 45 to 188.
        int issuerCertRemainderLength = issuerCert.length - CApublicKeyLength - 8 - issuerPublicKeyExponent.length;
        // The whole exponent field must match, not only the final byte tested above.
        if (!arrayCompare(issuerPublicKeyExponent, 0, issuerCert, (ISS_PK_REMINDER_OFFSET + issuerCertRemainderLength), issuerPublicKeyExponent.length))
        {
            isCertificateValid = false;
            throw new SecurityDataTranslationException("Invalid Exponent in Issuer Certificate");
        }

        issuerPublicKeyReminder = new byte[issuerCertRemainderLength];
        System.arraycopy(issuerCert, ISS_PK_REMINDER_OFFSET, issuerPublicKeyReminder, 0, issuerCertRemainderLength);

        issuerPublicCertificate = new byte[CApublicKeyLength];
        System.arraycopy(issuerCert, issuerCertRemainderLength + ISS_PK_REMINDER_OFFSET + issuerPublicKeyExponent.length, issuerPublicCertificate, 0, issuerPublicCertificate.length);

        byte[] certified;
        try
        {
            byte[] exp = new byte[1];
            exp[0] = 0x03;
            // CA public key from the CA certificate modulus and exponent 3

            RSAPublicKeySpec capkSpec = new RSAPublicKeySpec(new BigInteger(1, CAMod), new BigInteger(1, exp));

            // The certificate is opened with the CA modulus and exponent 3, through the JDK RSA
            // key factory and RsaCipher.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey capk = (RSAPublicKey) keyFactory.generatePublic(capkSpec);

            RsaCipher rsa = new RsaCipher(this.issuerPublicCertificate, capk);
            certified = rsa.doCipher();
        }
        catch (Exception x)
        {
            log.warn("Exception whilst doing RSA cipher on certificate", x);
            isCertificateValid = false;
            throw new SecurityDataTranslationException("java security exception");
        }

        // Checks on the recovered data: byte 0 is header 0x6A, byte 1 is format 0x02, bytes 11 and
        // 12 are both 0x01, and the last byte is 0xBC.
        if (certified[0] != TBS_HEADER)
        {
            isCertificateValid = false;
            throw new SecurityDataTranslationException("Invalid Data Header in the recovered Issuer Certificate, not equal to 6A");
        }

        if (certified[1] != 0x02)
        {
            isCertificateValid = false;
            throw new SecurityDataTranslationException("Invalid Certificate Format in the recovered Issuer Certificate, not equal to 02");
        }

        if (certified[11] != 0x01)
        {
            isCertificateValid = false;
            throw new SecurityDataTranslationException("Invalid Hash Algorithm Indicator in the recovered Issuer Certificate, not equal to 01");
        }

        if (certified[12] != 0x01)
        {
            isCertificateValid = false;
            throw new SecurityDataTranslationException("Invalid Public Key Algorithm Indicator in the recovered Issuer Certificate, not equal to 01");
        }

        if (certified[certified.length - 1] != (byte) 0xBC)
        {
            isCertificateValid = false;
            throw new SecurityDataTranslationException("Invalid Trailer in the recovered Issuer Certificate, not equal to BC");
        }

        // Byte 13 gives the issuer modulus length L. The recovered data holds its first L minus
        // remainder bytes from byte 15, and the stored remainder fills the rest.
        issuerPublicKeyMod = new byte[certified[13] & 0xff];
        // Get part of key between header and trailer.
        System.arraycopy(certified, 15, this.issuerPublicKeyMod, 0, issuerPublicKeyMod.length - issuerCertRemainderLength);

        // Append remainder
        System.arraycopy(issuerPublicKeyReminder, 0, this.issuerPublicKeyMod, issuerPublicKeyMod.length - issuerCertRemainderLength, issuerCertRemainderLength);

        // the header fields and the key field with its padding, as certified, then the remainder and the exponent
        byte[] dataToHash = new byte[certified.length - 22 + issuerCertRemainderLength + issuerPublicKeyExponent.length];
        // The hashed data is everything from byte 1 up to the 21 trailing bytes (the 20-byte hash
        // and the trailer), then the remainder and exponent. For a 144-byte recovery, that is 122
        // bytes before them.
        System.arraycopy(certified, 1, dataToHash, 0, certified.length - 22);
        System.arraycopy(issuerPublicKeyReminder, 0, dataToHash, certified.length - 22, issuerCertRemainderLength);
        System.arraycopy(issuerPublicKeyExponent, 0, dataToHash, certified.length - 22 + issuerCertRemainderLength, issuerPublicKeyExponent.length);

        // Generate hash
        SHA1 digest = new SHA1();
        byte[] calculatedHash = digest.getHashDigest(dataToHash, dataToHash.length);

        // The SHA-1 value must equal the 20 bytes just before the trailer, at length - 21 to
        // length - 2.
        if (!arrayCompare(calculatedHash, 0, certified, (certified.length - 20 - 1), 20))
        {
            isCertificateValid = false;
            throw new SecurityDataTranslationException("Invalid Hash in the recovered Issuer Certificate");
        }
        // The SDA header has L - 21 bytes: a length byte counting what follows, then 0x03, 0x01,
        // the data authentication code and 0xBB fill. For L = 144 that is 123 bytes, with byte 0
        // holding 122 and fill at 5 to 122.
        iSDAHeader = new byte[issuerPublicKeyMod.length - 22 + 1];
        iSDAHeader[0] = (byte) (issuerPublicKeyMod.length - 22);
        iSDAHeader[1] = SIGNED_DATA_FORMAT;
        iSDAHeader[2] = 0x01;
        System.arraycopy(this.dataAuthenticationCode, 0, this.iSDAHeader, 3, dataAuthenticationCode.length);
        for (int i = 5; i < iSDAHeader.length; i++)
        {
            this.iSDAHeader[i] = (byte) 0xbb;
        }
    }

    /**
     * Getters return the internal arrays themselves, so a caller's changes show up in this object;
     * each stays null until the step that fills it has run.
     */
    public byte[] getIPKRemainder()
    {
        return this.issuerPublicKeyReminder;
    }

    public byte[] getIPKModulus()
    {
        return this.issuerPublicKeyMod;
    }

    public byte[] getIPKExponent()
    {
        return this.issuerPublicKeyExponent;
    }

    public byte[] getIPKCertificate()
    {
        return this.issuerPublicCertificate;
    }

    public byte[] getISDAHeader()
    {
        return this.iSDAHeader;
    }

    public byte[] getCapki()
    {
        return CAPKI;
    }

    /**
     * True only when the AID has at least five bytes and they equal the RID taken from the CA
     * record.
     */
    public boolean verifyAid(byte[] aid)
    {
        return (aid != null && aid.length >= 5 && arrayCompare(aid, 0, RID, 0, 5));
    }

    /**
     * Both ranges must lie inside their arrays, otherwise an ArrayIndexOutOfBoundsException ends
     * the comparison.
     */
    private boolean arrayCompare(byte[] ba1, int offset1, byte[] ba2, int offset2, int compareLength)
    {
        for (int i = 0; i < compareLength; i++)
        {
            if (ba1[offset1 + i] != ba2[offset2 + i])
                return false;
        }
        return true;
    }

    public boolean isCertificateValid()
    {
        return isCertificateValid;
    }

    public static void main(String[] args) throws Exception
    {
        new MasterCardCertExtractor(ByteArrayUtilities.byteify("a000000004"
                + "fa019001a90fcd55aa2d5d9963e35ed0f440177699832f49c6bab15cdae5794be93f934d4462d5d12762e48c38ba83d8445deaa74195a30" + "1a102b2f114eada0d180ee5e7a5c73e0c4e11f67a43ddab5d55683b1474cc0627f44b8d3088a492ffaadad" + "4f42422d0e7013536c3c49ad3d0fae96459b0f6b1b6056538a3d6d44640f94467b108867dec40faaecd74"
                + "0c00e2b7a8852d033c9b62792eb0eb786e6de56437b8faa7f541976efd012a9af5b72b71ec0be5bed428"
                + "7819af0717d742c0ee3485bafe743026520823547dc0ac6b24c7b464257402cfb1885e6d8cf1988001ef" + "13f81db1dda3332f34871acc6087a2a671d1b4a04ccaac2d0fafac9a3d0f56ef917dd307d3cffa5d3bb8497ce55b5308996e8c990ea765c9d094a0728bbec96b5e672ffd"), ByteArrayUtilities.byteify("200003ff" + "000009fa68f07c74fd7544a67a0ec464579e8d47adbe170d03217ce804eb7af4f460a9d26e2bda1ed471b9d20dfe3f20ab70cbd2d" + "d6432d963a08057c6052ea1aa436451294f2247f48ae8af4bb2e2ce3151188051010c33fe440f2c7e0984eead062ec3a35989228eeef167de" + "5db1c01511dfce8271fead17e1376c6f629286de940854b81d5802e4873bce6790e20b063b2e5df24b645b4f402ff89cbd96" + "778ee5ac4e3094098635"), ByteArrayUtilities.byteify("DAC1"));
    }
}
