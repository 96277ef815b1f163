/*
 * Helpers shared by the data source tests. collect feeds name and value pairs into a data source
 * as the host would and returns its outputs, output and hexOutput read those outputs back, and
 * assertRefused expects a DataCollectionException. desKey and rsaKeyPair make keys to pass in.
 * tdes, oddParity and hex compute expected values apart from the code under test.
 */
package com.evvalio.pmaextension.datasources;

import static org.junit.Assert.fail;

import com.evvalio.pma.datagathering.DataFunctionInvocation;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataFunction;
import com.evvalio.pma.datasource.DataSource;
import com.evvalio.pma.datastorage.SimpleDataStore;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.Usage;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyPair;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyUsage;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyValue;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Runs data functions as the host does, and computes expected values with the JDK alone. */
public class DataSourceRunner {

    /**
     * namesAndValues alternates names and values, so an odd count fails at the last name and a
     * non-String name fails its cast; the first collect argument is passed as null.
     */
    public static DataStore collect(DataSource source, String function, Object... namesAndValues) throws Exception {
        SimpleDataStore input = new SimpleDataStore();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            input.addElement(new SimpleDataStoreElement((String) namesAndValues[i], namesAndValues[i + 1]));
        }
        DataFunctionInvocation invocation = new DataFunctionInvocation();
        source.collect(null, new DataFunction(function), input, invocation);
        // Outputs are read from the invocation the data source wrote into, not from a return
        // value.
        return invocation.getOutputData();
    }

    public static Object output(DataStore outputs, String name) {
        return outputs.getElement(name).getValue();
    }

    public static String hexOutput(DataStore outputs, String name) {
        // The value must be a byte array; the hex is uppercased to match the expected strings.
        return ByteArrayUtilities.stringify_nospaces((byte[]) output(outputs, name)).toUpperCase();
    }

    public static void assertRefused(DataSource source, String function, Object... namesAndValues) throws Exception {
        try {
            collect(source, function, namesAndValues);
            // Only a DataCollectionException counts as a refusal; any other exception propagates
            // and fails the test.
            fail(function + " accepted bad input");
        } catch (DataCollectionException expected) {
            // the data source refused the input
        }
    }

    /** A clear double-length DES key loaded into the HSM, as the host hands keys to data sources. */
    public static SCIKey desKey(String hex) {
        SCIKeyUsage[] usages = {new SCIKeyUsage(Algorithm.DES2EDE.toInt(), Usage.BDK.ordinal())};
        // The key length in bits is four per hex digit, so 32 digits give 128.
        return new SCIKeyValue(null, "SOFT", usages, 0, SCIKeyValue.SECRET, hex.length() * 4, 1, null,
                ByteArrayUtilities.byteify_nospaces(hex));
    }

    public static SCIKeyPair rsaKeyPair(int bits) throws Exception {
        // Generated through the located SCI, with an empty byte array as the last argument.
        return AffinaSCILocator.locate().generateKey(new KeyUsage(Algorithm.RSA_CRT, Usage.BDK), bits, new byte[0]);
    }

    /** Two-key 3DES ECB computed by the JDK. */
    public static byte[] tdes(String key, String data, boolean encrypt) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(ByteArrayUtilities.byteify_nospaces(key + key.substring(0, 16)), "DESede"));
        return cipher.doFinal(ByteArrayUtilities.byteify_nospaces(data));
    }

    /** The key with each byte's low bit set for odd parity. */
    public static byte[] oddParity(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            // The low bit is set only when the upper seven bits hold an even count of ones: 00
            // becomes 01, and 03 becomes 02.
            key[i] = (byte) ((key[i] & 0xFE) | (Integer.bitCount(key[i] & 0xFE) % 2 == 0 ? 1 : 0));
        }
        // The array is changed in place and returned for chaining.
        return key;
    }

    public static String hex(byte[] bytes) {
        return ByteArrayUtilities.stringify_nospaces(bytes).toUpperCase();
    }
}
