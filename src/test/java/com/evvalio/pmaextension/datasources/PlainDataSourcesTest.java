/*
 * Checks the data sources that need no keys: ISO 3166 country codes, the current time, hex and
 * date conversion, string editing, the EMV PIN block PAN field, APS records and TLVs, and the
 * expiry date check in the DataCard build data. Each check passes a method name and name/value
 * inputs to collect, then reads one named output from the result. Bad inputs go to assertRefused,
 * which takes the same arguments.
 */
package com.evvalio.pmaextension.datasources;

import static com.evvalio.pmaextension.datasources.DataSourceRunner.assertRefused;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.collect;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.output;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvalio.pmaextension.application.datacardstandard.BuilderAdapter;
import com.evvalio.pmaextension.datasources.emv.EmvDataHandler;
import com.evvalio.pmaextension.datasources.misc.APSBuilderAdapter;
import com.evvalio.pmaextension.datasources.misc.DataConversionDataSource;
import com.evvalio.pmaextension.datasources.misc.ISO3166DataSource;
import com.evvalio.pmaextension.datasources.misc.StringManipulation;
import com.evvalio.pmaextension.datasources.misc.TimeDataSource;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** Runs the plain data sources as the host does: inputs in a store, collect, outputs read back. */
public class PlainDataSourcesTest {

    @Test
    public void iso3166ConvertsCountryCodes() throws Exception {
        ISO3166DataSource source = new ISO3166DataSource("iso");
        // Each ISO 3166 numeric code maps to its three-letter code, as bytes from
        // get3CharacterAlpha and as a String from get3CharacterAlphaStr. The reverse lookup
        // returns bytes, and XYZ, which is no country code, must be refused.
        assertArrayEquals("DEU".getBytes(), (byte[]) output(collect(source, "get3CharacterAlpha", "numericCode", "276"), "alphaCode"));
        assertEquals("GBR", output(collect(source, "get3CharacterAlphaStr", "numericCode", "826"), "alphaCode"));
        assertArrayEquals("840".getBytes(), (byte[]) output(collect(source, "get3DigitNumeric", "alphaCode", "USA"), "numericCode"));
        assertRefused(source, "get3DigitNumeric", "alphaCode", "XYZ");
    }

    @Test
    public void timeGivesNow() throws Exception {
        // The time is taken before the call and read again after it, and both bounds are
        // inclusive, so a result in the same millisecond still passes.
        long before = System.currentTimeMillis();
        Calendar now = (Calendar) output(collect(new TimeDataSource("time"), "getNow"), "now");
        assertTrue(now.getTimeInMillis() >= before && now.getTimeInMillis() <= System.currentTimeMillis());
    }

    @Test
    public void dataConversionConvertsHexAndDates() throws Exception {
        DataConversionDataSource source = new DataConversionDataSource("conv");
        // Odd-length hex is padded with a zero nibble on the left: "ABC" becomes 0A BC. The
        // reverse direction gives lowercase hex with no separators.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xbc}, (byte[]) output(collect(source, "byteifyNoSpaces", "stringValue", "ABC"), "byteArrayValue"));
        assertEquals("0a1bff", output(collect(source, "stringifyNoSpaces", "bytearrayValue", new byte[] {0x0a, 0x1b, (byte) 0xff}), "stringValue"));
        java.util.Date date = new GregorianCalendar(2027, Calendar.MARCH, 15).getTime();
        // The string is the two year digits followed by the two month digits. The byte form packs
        // the same four digits two to a byte, giving 0x27 0x03.
        assertEquals("2703", output(collect(source, "dateToYyMy", "date", date), "yymm"));
        assertArrayEquals(new byte[] {0x27, 0x03}, (byte[]) output(collect(source, "dateToYyMmAsBytes", "date", date), "yymm"));
        assertEquals("15/03/2027", output(collect(source, "dateToGivenFormat", "iDate", date, "iFormat", "dd/MM/yyyy"), "oDate"));
    }

    @Test
    public void stringManipulationConcatenatesCutsAndInserts() throws Exception {
        StringManipulation source = new StringManipulation("strings");
        // Numbered pieces are appended in number order, and missing numbers are skipped: "ab" +
        // "cd" + "g".
        assertEquals("abcdg", output(collect(source, "ConcatenateStrings", "baseString", "ab", "newString1", "cd", "newString7", "g"), "concatenatedString"));
        // The start offset is inclusive and the end offset exclusive, so 2..5 of "abcdefgh" is
        // "cde". Without an end offset the result runs to the end of the string.
        assertEquals("cde", output(collect(source, "GetSubString", "baseString", "abcdefgh", "startOffset", 2, "endOffset", 5), "subString"));
        assertEquals("cdefgh", output(collect(source, "GetSubString", "baseString", "abcdefgh", "startOffset", 2), "subString"));
        assertArrayEquals("AB1".getBytes(), (byte[]) output(collect(source, "GetASCII", "baseString", "AB1"), "ascii"));
        // Characters 2 and 3 ("cd") are replaced, not just inserted before: "ab" + "XYZ" + "efgh".
        assertEquals("abXYZefgh", output(collect(source, "InsertSubString", "baseString", "abcdefgh", "inString", "XYZ", "startOffset", 2, "endOffset", 4), "outString"));
        // A start past the end of a 3-character string is refused, and so is a start after the
        // end.
        assertRefused(source, "GetSubString", "baseString", "abc", "startOffset", 5);
        assertRefused(source, "InsertSubString", "baseString", "abcdef", "inString", "X", "startOffset", 4, "endOffset", 2);
    }

    @Test
    public void emvDataHandlerMakesIso0PanBlock() throws Exception {
        EmvDataHandler source = new EmvDataHandler("emv");
        // The 17-digit PAN loses its last (check) digit, leaving 4123456789012345. Its rightmost
        // 12 digits, 456789012345, follow four zero digits. The output name is used as spelled by
        // the source.
        assertEquals("0000456789012345", ByteArrayUtilities.stringify_nospaces(
                (byte[]) output(collect(source, "generateEmvPinEncryptionClearData", "pan", "41234567890123456"), "encrpytionClearData")));
        assertRefused(source, "generateEmvPinEncryptionClearData", "pan", "412345678901");
    }

    @Test
    public void apsBuilderAdapterBuildsRecordAndTlvs() throws Exception {
        APSBuilderAdapter source = new APSBuilderAdapter("aps");
        // Expected record: BIN 412345 padded with ff to four bytes, then the format byte 01, the
        // four-byte kekVersion, a two-byte length 0004 and the four TLV bytes.
        byte[] record = (byte[]) output(collect(source, "createAPSSmartCardData", "aid", "A0000000031010", "bin", "412345",
                "format", "01", "kekVersion", "00000002", "tlv", "DF010103"), "scData");
        assertEquals("10100000" + "0012" + "412345ff" + "000000" + "01" + "00000002" + "0004" + "df010103",
                ByteArrayUtilities.stringify_nospaces(record));
        assertEquals("df00020102", output(collect(source, "createAPSTLVData", "dataField", "0102", "format", "00"), "tlvData"));
        // The tag, a one-byte length (05) and the data are kept as hex in the case given.
        assertEquals("9F10050102030405", output(collect(source, "createTLVBinary", "tag", "9F10", "data", "0102030405"), "tlvData"));
        // 200 bytes exceeds 127, so the length takes the long form 81 c8. The data are the ASCII
        // bytes of the text.
        String longData = new String(new char[200]).replace('\0', 'A');
        assertEquals("5F2081c8" + ByteArrayUtilities.stringify_nospaces(longData.getBytes()),
                output(collect(source, "createTLVAscii", "tag", "5F20", "data", longData), "tlvData"));
        // 600 hex digits make 300 bytes, which is 0x012C and over 255, so the length becomes 82 01
        // 2c.
        String data300 = "AB".repeat(300);
        assertEquals("9F1082012c" + data300, output(collect(source, "createTLVBinary", "tag", "9F10", "data", data300), "tlvData"));
        // baseData is followed by the numbered newData values in order. The absent newData2 is
        // skipped.
        assertEquals("01020305", output(collect(source, "addTLVs", "baseData", "0102", "newData1", "03", "newData3", "05"), "tlvData"));
        // A three-digit tag is odd-length hex and must be refused. The next call uses a short AID
        // and BIN.
        assertRefused(source, "createTLVBinary", "tag", "9F1", "data", "01");
        assertRefused(source, "createAPSSmartCardData", "aid", "A0000", "bin", "41", "format", "00", "kekVersion", "0", "tlv", "");
    }

    @Test
    public void dataCardBuilderAdapterTakesYymmOnly() throws Exception {
        BuilderAdapter source = new BuilderAdapter("datacard");
        // A four-digit yymm passes through as its ASCII bytes, and a six-digit yyyymm is refused.
        assertArrayEquals("2712".getBytes(), (byte[]) output(collect(source, "generateDataCardStandardApplicationBuildData", "expiryDate", "2712"), "buildExpiryDate"));
        assertRefused(source, "generateDataCardStandardApplicationBuildData", "expiryDate", "202712");
    }
}
