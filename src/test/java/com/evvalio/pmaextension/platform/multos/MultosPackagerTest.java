/*
 * Personalises the MULTOS example card with multos4_0.Packager in the Unprotected, Protected and
 * Confidential ALU forms, and parses the resulting ALU byte by byte. RSA keys are generated once
 * into target/multos-test. Each card file is rewritten to point at those keys, so the test can
 * recover signatures and decipher the key transfer unit with plain BigInteger arithmetic. For the
 * confidential case, bureau data is saved through the host's "psdata" command between perso runs.
 * That bureau data includes a card certificate built here under the TKCK key.
 */
package com.evvalio.pmaextension.platform.multos;

import static com.evvalio.pmaextension.datasources.DataSourceRunner.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.example.HostExample;
import com.evvalio.pma.delivery.BuildImageHolder;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.OperationHolder;
import com.evvalio.pma.platform.PackagerException;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** multos4_0.Packager on the applet generic.Builder builds from example/cards/multos.properties, in each ALU form. */
public class MultosPackagerTest {

    static final String PACKAGER = "com.evvalio.pmaextension.platform.multos.multos4_0.Packager";
    static final File DIR = new File("target/multos-test");
    /**
     * These keys are set once by keys() and shared by every test: provider checks signatures, card
     * deciphers the KTU, and tkck and hash build the certificate.
     */
    static RSAPrivateCrtKey provider, tkck, hash, card;

    /**
     * The card key is 880 bits with public exponent 3, which makes its modulus 110 bytes, the
     * length certificate() places in the message. The other three keys are 1024 bits with exponent
     * 65537.
     */
    @BeforeClass
    public static void keys() throws Exception {
        DIR.mkdirs();
        provider = key("provider", new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
        tkck = key("tkck", new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
        hash = key("hash", new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
        card = key("card", new RSAKeyGenParameterSpec(880, BigInteger.valueOf(3)));
    }

    /**
     * getEncoded on an RSA private key gives its PKCS#8 DER form, which is written to name.der.
     */
    static RSAPrivateCrtKey key(String name, RSAKeyGenParameterSpec spec) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(spec);
        KeyPair pair = generator.generateKeyPair();
        Files.write(new File(DIR, name + ".der").toPath(), pair.getPrivate().getEncoded());
        return (RSAPrivateCrtKey) pair.getPrivate();
    }

    /** Perso of the MULTOS example card as textualName, with the given BuildType and the keys made above. */
    static DeliveryPackageHolder perso(String textualName, String buildType, String... options) throws Exception {
        // Each call rewrites the example card: it gets the given textual name and BuildType, and
        // each "rsa:1024" entry is replaced by a path to a DER file written by keys().
        String card = new String(Files.readAllBytes(new File("example/cards/multos.properties").toPath()))
                .replace("MULTOS0001", textualName).replace("Confidential ALU", buildType)
                .replace("MultosHashKey=rsa:1024", "MultosHashKey=rsa:" + new File(DIR, "hash.der"))
                .replace("MultosTkCkPk=rsa:1024", "MultosTkCkPk=rsa:" + new File(DIR, "tkck.der"))
                .replace("AppProviderKeyName=rsa:1024", "AppProviderKeyName=rsa:" + new File(DIR, "provider.der"));
        File file = new File(DIR, textualName + ".properties");
        Files.write(file.toPath(), card.getBytes());
        String[] args = {"perso", "com.evvalio.pmaextension.application.generic.Builder", PACKAGER, file.getPath()};
        // copyOf pads the four fixed arguments with nulls, and the options then overwrite those
        // slots.
        String[] all = Arrays.copyOf(args, 4 + options.length);
        System.arraycopy(options, 0, all, 4, options.length);
        return HostExample.perso(all);
    }

    /**
     * Raw RSA: data is read as an unsigned number, raised to the exponent mod the modulus, then
     * fitted to exactly length bytes, dropping extra leading bytes or left-padding with zeros.
     */
    static byte[] rsa(byte[] data, BigInteger exponent, BigInteger modulus, int length) {
        byte[] value = new BigInteger(1, data).modPow(exponent, modulus).toByteArray();
        byte[] out = new byte[length];
        // For example, a 129-byte result with a leading 00 sign byte and length 128 copies from
        // index 1. A 127-byte result goes to index 1, leaving byte 0 as zero.
        System.arraycopy(value, Math.max(0, value.length - length), out, Math.max(0, length - value.length), Math.min(length, value.length));
        return out;
    }

    /** The records after the 8-byte MCD number: code, data, DIR, FCI, signature, each as 2-byte length and value. */
    static byte[][] records(byte[] alu, int count) {
        // Parsing starts after the 8-byte MCD number. Each record is a 2-byte big-endian length
        // followed by that many bytes, so bytes 00 0A are followed by 10 value bytes.
        byte[][] records = new byte[count][];
        int at = 8;
        for (int i = 0; i < count; i++) {
            int length = ((alu[at] & 0xFF) << 8) | (alu[at + 1] & 0xFF);
            records[i] = Arrays.copyOfRange(alu, at + 2, at + 2 + length);
            at += 2 + length;
        }
        // A length running past the end already throws inside copyOfRange, so this assertion only
        // ever sees at within the array.
        assertTrue("trailing bytes " + (alu.length - at), at <= alu.length);
        // One extra slot holds whatever follows the counted records, which may be empty.
        records = Arrays.copyOf(records, count + 1);
        records[count] = Arrays.copyOfRange(alu, at, alu.length);
        return records;
    }

    static void assertProviderSignature(byte[] signature) {
        // The signature is recovered with the provider's public exponent into 128 bytes.
        String recovered = hex(rsa(signature, provider.getPublicExponent(), provider.getModulus(), 128));
        // 16-byte asymmetric hash, 55 padding, 8 random bytes, eight 55 bytes
        assertTrue(recovered, recovered.matches("[0-9A-F]{32}(55){96}[0-9A-F]{16}(55){8}"));
    }

    @Test
    public void unprotectedAndProtectedAluRecordsAndProviderSignature() throws Exception {
        BuildImageHolder image = perso("MULTOS-U", "Unprotected ALU").getOperations().get(0).getBuildImages().get(0);
        // In the unprotected ALU, records 4 and 5 are both empty.
        byte[][] records = records(image.getCompositeImageElements().get(0).image, 6);
        assertEquals("80F00102030405060708", hex(records[0]));
        assertEquals(32, records[1].length);
        assertEquals("61094F05F0F0F0F0F050", hex(records[2]));
        assertEquals("6F075A0541424344", hex(records[3]));
        assertEquals(0, records[4].length);
        assertEquals(0, records[5].length);

        byte[] alu = perso("MULTOS-P", "Protected ALU").getOperations().get(0).getBuildImages().get(0)
                .getCompositeImageElements().get(0).image;
        // Only five records are counted here, so records[5] holds the bytes after them, which must
        // be 0000. records[4] is the 128-byte provider signature.
        records = records(alu, 5);
        assertEquals(128, records[4].length);
        assertProviderSignature(records[4]);
        assertEquals("0000", hex(records[5]));
    }

    @Test
    public void confidentialAluCarriesThePseudoKtuBeforeIssuanceAndTheCardKtuAfter() throws Exception {
        BuildImageHolder image = perso("MULTOS-C", "Confidential ALU").getOperations().get(0).getBuildImages().get(0);
        // Before the card's bureau data exists, the first composite element is the pseudo KTU,
        // sent with key placeholders rather than key bytes.
        BuildImageHolder.CompositeImageElement ktu = image.getCompositeImageElements().get(0);
        assertEquals("PSEUDO_KTU", ktu.name);
        // initial pad, MSM controls date, 8 zero MCD bytes, the ALC's 17-byte application id, 2 EADs: algorithm,
        // offset after DIR, FCI and code, length, key length, key space
        assertTrue(hex(ktu.image), hex(ktu.image).startsWith("55" + "00" + "0000000000000000" + "F0".repeat(17)
                + "02" + "02" + "0024" + "0008" + "10" + "00".repeat(16) + "01" + "002C" + "0010" + "08"));
        // Each of the two fragment sets corresponds to one key slot in the pseudo KTU.
        assertEquals(2, ktu.fragments.length);
        // each key at its slot: the first at 34, the next 6 header bytes after the first's 16
        assertEquals("[key part 0 at 34]", ktu.fragments[0].getFragments().toString());
        assertEquals("[key part 0 at 56]", ktu.fragments[1].getFragments().toString());

        // MULTOS-I is personalised once before any bureau data is saved, and again after the
        // psdata command stores the certificate, MCD data and MCD number for it.
        perso("MULTOS-I", "Confidential ALU");
        HostExample.main(new String[] {"psdata", PACKAGER, "bureau", "MULTOS-I", "Multos.MCDPublicKey=" + hex(certificate()),
                "Multos.MULTOS_Data=0102", "Multos.ManfData=0304", "Multos.MCDNumber=0102030405060708"});
        // With bureau data present, the image is read from imageleaf, and it starts with the
        // stored MCD number.
        byte[] alu = perso("MULTOS-I", "Confidential ALU").getOperations().get(0).getBuildImages().get(0).imageleaf;
        assertEquals("0102030405060708", hex(Arrays.copyOf(alu, 8)));
        byte[][] records = records(alu, 6);
        assertProviderSignature(records[4]);
        // records[5] is deciphered with the card's private key, so it must have been enciphered
        // under the card public key taken from the certificate. The keys then sit at the slots the
        // fragments named: bytes 34 to 50 and 56 to 64.
        String clearKtu = hex(rsa(records[5], card.getPrivateExponent(), card.getModulus(), 72)); // the 72-byte pseudo KTU
        assertTrue(clearKtu, clearKtu.contains("F0F0F0" + "02" + "02" + "0024" + "0008" + "10"));
        assertEquals("0123456789ABCDEFFEDCBA9876543210", clearKtu.substring(2 * 34, 2 * 50));
        assertEquals("1111111111111111", clearKtu.substring(2 * 56, 2 * 64));

        // An all-zero certificate replaces the valid one, so the next perso must fail with a
        // PackagerException whose message mentions the certificate.
        HostExample.main(new String[] {"psdata", PACKAGER, "bureau", "MULTOS-I", "Multos.MCDPublicKey=" + hex(new byte[128]),
                "Multos.MULTOS_Data=0102", "Multos.ManfData=0304", "Multos.MCDNumber=0102030405060708"});
        try {
            perso("MULTOS-I", "Confidential ALU");
            fail("a certificate the TKCK did not sign was used");
        } catch (PackagerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("certificate"));
        }
    }

    /** The card certificate: 6A, the card modulus, its asymmetric hash and BC, under the TKCK private key. */
    static byte[] certificate() {
        // Fits the card modulus to 110 bytes: exponent 1 modulo n+1 leaves the value unchanged,
        // and rsa() only trims the BigInteger sign byte.
        byte[] modulus = rsa(card.getModulus().toByteArray(), BigInteger.ONE, card.getModulus().add(BigInteger.ONE), 110);
        BigInteger h = BigInteger.ZERO;
        // Each 16-byte block is added to h and the sum squared mod the hash modulus. 110 bytes
        // give six full blocks and a seventh of 14 bytes, which copyOfRange pads with two zero
        // bytes at its end.
        for (int i = 0; i < modulus.length; i += 16) {
            h = h.add(new BigInteger(1, Arrays.copyOfRange(modulus, i, i + 16))).modPow(BigInteger.TWO, hash.getModulus());
        }
        // Takes the low 16 bytes of h, then clears the top bit of the first byte.
        byte[] ahash = rsa(h.toByteArray(), BigInteger.ONE, hash.getModulus().add(BigInteger.ONE), 16);
        ahash[0] &= 0x7F;
        // The layout is 1 byte 6A, 110 modulus bytes, 16 hash bytes and 1 byte BC, 128 bytes in
        // all, signed as raw RSA with the TKCK private exponent.
        byte[] message = new byte[128];
        message[0] = 0x6A;
        System.arraycopy(modulus, 0, message, 1, 110);
        System.arraycopy(ahash, 0, message, 111, 16);
        message[127] = (byte) 0xBC;
        return rsa(message, tkck.getPrivateExponent(), tkck.getModulus(), 128);
    }

    @Test
    public void deleteSendsTheAdc() throws Exception {
        // A protected-ALU card deleted by AID gives operation type 1 with 0A0B0C as its first
        // platform data value.
        OperationHolder delete = perso("MULTOS-D", "Protected ALU", "--delete", "F0F0F0F0F0").getOperations().get(0);
        assertEquals(1, delete.getOperationType());
        assertEquals("0A0B0C", hex((byte[]) delete.getPlatformData().get(0).getValue()));
    }
}
