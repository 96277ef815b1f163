/*
 * Maps EMV data item names to their tag bytes. Two parallel static arrays are paired index by
 * index into one HashMap, built once in the static initializer. The getters hand out that map and
 * the name array. EmvBuilder walks the name list and looks up each name's tag in the map to prefix
 * the value with tag and length.
 */
package com.evvalio.pmaextension.application.emv;

import com.evvalio.pmaextension.application.emv.ng.ModifyableDataItems;

import java.util.HashMap;

public class EMVDataElements implements ModifyableDataItems
{

    /**
     * An enum like structure,
     * This is meant for internal use only, outside the class  the tag list is accessible as a Hashmap,
     * in order that values of tags to be found from EMV dataItem names to be fetched.
     */
    private static final HashMap<String, byte[]> fromNameToTag;
    /**
     * Row i is the tag for dataItemNameList[i]; both arrays hold 58 entries. Java bytes are
     * signed, so -126 is 0x82 and -97 is 0x9F, making {-97, 0x1F} the two-byte tag 9F 1F.
     */
    private static final byte[][] tagList = new byte[][]{{0x4F}, {0x50}, {0x57}, {0x5A}, {0x5F, 0x20},
        {0x5F, 0x24}, {0x5F, 0x25}, {0x5F, 0x28}, {0x5F, 0x2D}, {0x5F, 0x30}, {0x5F, 0x34}, {0x61}, {0x6F}, {-126} /* 82 */,
        {-121} /* 87 */, {-120} /* 88 */, {-116} /* 8C */, {-115} /* 8D */, {-114} /* 8E */,
        {-113} /* 8F */, {-112} /* 90 */, {-110} /* 92 */, {-109} /* 93 */, {-108} /* 94 */,
        {-54} /* CA */, {-53} /* CB */,
        {-47}, {-97, 5}, {-97, 7}, {-97, 8}, {-97, 0xB}, {-97, 0xD}, {-97, 0xE}, {-97, 0xF},
        {-97, 0x11}, {-97, 0x12}, {-97, 0x14}, {-97, 0x18},
        {-97, 0x1F}, {-97, 0x20}, {-97, 0x23}, {-97, 0x2D}, {-97, 0x2E}, {-97, 0x2F}, {-97, 0x32},
        {-97, 0x38}, {-97, 0x3B}, {-97, 0x42}, {-97, 0x43}, {-97, 0x44}, {-97, 0x46},
        {-97, 0x47}, {-97, 0x48}, {-97, 0x49}, {-97, 0x4A}, {-97, 0x4D}, {-97, 0x5A},
        {-91}};
    /**
     * Names must stay unique and in step with tagList: index 0 "emv.AID" gets {0x4F}, index 4
     * "emv.Cardholder Name" gets {0x5F, 0x20}. A repeated name would overwrite the earlier map
     * entry and leave the map smaller than this array.
     */
    private static final String[] dataItemNameList = new String[]{"emv.AID", "emv.Application Label",
        "emv.Track 2 Equivalent Data", "emv.Application Primary Account Number", "emv.Cardholder Name",
        "emv.Application Expiration Date", "emv.Application Effective Date", "emv.Issuer Country Code",
        "emv.Language Preference", "emv.Service Code", "emv.Application PAN Sequence Number",
        "emv.Application Template", "emv.FCI Template", "emv.Application Interchange Profile",
        "emv.Application Priority Indicator", "emv.SFI", "emv.CDOL1", "emv.CDOL2", "emv.CVM",
        "emv.CAPKI", "emv.Issuer Public Key Certificate", "emv.Issuer Public Key Remainder",
        "emv.Signed Static Application Data",
        "emv.Application File Locator", "emv.Lower Cumulative Offline Transaction Amount",
        "emv.Upper Cumulative Offline Transaction Amount", "emv.Currency Conversion Table",
        "emv.Application Discretionary Data", "emv.Application Usage Control",
        "emv.Application Version Number", "emv.Cardholder Name - Extended",
        "emv.Issuer Action Code - Default", "emv.Issuer Action Code - Denial",
        "emv.Issuer Action Code - Online",
        "emv.Issuer Code Table Index", "emv.Application Preferred Name",
        "emv.Lower Consecutive Offline Limit", "emv.Issuer Script Identifier",
        "emv.Track 1 Discretionary Data", "emv.Track 2 Discretionary Data",
        "emv.Upper Consecutive Offline Limit",
        "emv.ICC PIN Encipherment Public Key Certificate", "emv.ICC PIN Encipherment Public Key Exponent",
        "emv.ICC PIN Encipherment Public Key Remainder", "emv.Issuer Public Key Exponent", "emv.PDOL",
        "emv.Application Reference Currency", "emv.Application Currency Code",
        "emv.Application Reference Currency Exponent", "emv.Application Currency Exponent",
        "emv.DDACertificate", "emv.ICC Public Key Exponent", "emv.ICC Public Key Remainder",
        "emv.DDOL", "emv.SDA Tag List", "emv.Log Entry", "emv.Application Program Identifier", "emv.FCI Proprietary Template"};
    private static final int TAGS;

    static {
        // The loop bound comes from the name count, so tagList needs at least as many rows.
        // Otherwise class initialisation fails with an ArrayIndexOutOfBoundsException.
        TAGS = dataItemNameList.length;
        fromNameToTag = new HashMap<String, byte[]>();
        for (int i = 0; i < TAGS; i++) {
            // The map stores the tagList row arrays themselves, not copies.
            fromNameToTag.put(dataItemNameList[i], tagList[i]);
        }
    }

    @Override
    public HashMap<String, byte[]> getHashMap() {
        // Returns the shared static map, so any change a caller makes is seen by every user of
        // this class.
        return fromNameToTag;
    }

    @Override
    public String[] getDataItemNameList() {
        // Returns the static array itself, not a copy.
        return dataItemNameList;
    }
}
