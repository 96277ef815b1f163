/*
 * Holds a fixed table that pairs EMV data item names with their tag bytes. Two parallel arrays,
 * tagList and dataItemNameList, are paired by index and loaded into a shared HashMap once, when
 * the class is initialised. Instances expose that map and the name list through
 * ModifyableDataItems, and all instances share the same static objects.
 */
package com.evvalio.pmaextension.application.emv;

import com.evvalio.pmaextension.application.emv.ng.ModifyableDataItems;

import java.util.HashMap;

public class VSDCDataElements
  implements ModifyableDataItems {




  /**
   * Maps a name such as "emv.AID" to its tag bytes, {0x4F}. It is filled only by the static
   * initialiser.
   */
  private static final HashMap<String, byte[]> fromNameToTag;

  /**
   * Tags are one or two bytes long. Values of 0x80 and up need a byte cast because Java bytes are
   * signed, so 0x9F is stored as -97.
   */
  private static final byte[][] tagList = {
    {0x4F},
    {0x50},
    {0x57},
    {0x5A},
    {0x5F,0x20},
    {0x5F,0x24},
    {0x5F,0x25},
    {0x5F,0x28},
    {0x5F,0x2D},
    {0x5F,0x30},
    {0x5F,0x34},
    {0x61},
    {0x6F},
    {(byte)0x82},
    {(byte)0x84},
    {(byte)0x87},
    {(byte)0x88},
    {(byte)0x8C},
    {(byte)0x8D},
    {(byte)0x8E},
    {(byte)0x8F},
    {(byte)0x90},
    {(byte)0x92},
    {(byte)0x93},
    {(byte)0x94},
    {(byte)0x9F,0x05},
    {(byte)0x9F,0x07},
    {(byte)0x9F,0x08},
    {(byte)0x9F,0x0B},
    {(byte)0x9F,0x0D},
    {(byte)0x9F,0x0E},
    {(byte)0x9F,0x0F},
    {(byte)0x9F,0x10},
    {(byte)0x9F,0x11},
    {(byte)0x9F,0x12},
    {(byte)0x9F,0x14},
    {(byte)0x9F,0x17},
    {(byte)0x9F,0x1F},
    {(byte)0x9F,0x20},
    {(byte)0x9F,0x23},
    {(byte)0x9F,0x2D},
    {(byte)0x9F,0x2E},
    {(byte)0x9F,0x2F},
    {(byte)0x9F,0x32},
    {(byte)0x9F,0x38},
    {(byte)0x9F,0x42},
    {(byte)0x9F,0x43},
    {(byte)0x9F,0x44},
    {(byte)0x9F,0x45},
    {(byte)0x9F,0x46},
    {(byte)0x9F,0x47},
    {(byte)0x9F,0x48},
    {(byte)0x9F,0x49},
    {(byte)0x9F,0x4A},
    {(byte)0x9F,0x4D},
    {(byte)0x9F,0x4F},
    {(byte)0x9F,0x51},
    {(byte)0x9F,0x52},
    {(byte)0x9F,0x53},
    {(byte)0x9F,0x54},
    {(byte)0x9F,0x55},
    {(byte)0x9F,0x56},
    {(byte)0x9F,0x57},
    {(byte)0x9F,0x58},
    {(byte)0x9F,0x59},
    {(byte)0x9F,0x5A},
    {(byte)0x9F,0x5C},
    {(byte)0x9F,0x5D},
    {(byte)0x9F,0x5E},
    {(byte)0x9F,0x63},
    {(byte)0x9F,0x67},
    {(byte)0x9F,0x68},
    {(byte)0x9F,0x69},
    {(byte)0x9F,0x6B},
    {(byte)0x9F,0x6C},
    {(byte)0x9F,0x6D},
    {(byte)0x9F,0x72},
    {(byte)0x9F,0x73},
    {(byte)0x9F,0x74},
    {(byte)0x9F,0x75},
    {(byte)0x9F,0x76},
    {(byte)0x9F,0x77},
    {(byte)0x9F,0x78},
    {(byte)0x9F,0x79},
    {(byte)0xA5}
  };

  /**
   * Entry i names the tag at tagList index i, so both arrays must keep the same order and length.
   * For example, index 4 pairs "emv.Cardholder Name" with 5F 20.
   */
  private static final String[] dataItemNameList = {
    "emv.AID",
    "emv.Application Label",
    "emv.Track 2 Equivalent Data",
    "emv.Application Primary Account Number",
    "emv.Cardholder Name",
    "emv.Application Expiration Date",
    "emv.Application Effective Date",
    "emv.Issuer Country Code",
    "emv.Language Preference",
    "emv.Service Code",
    "emv.Application PAN Sequence Number",
    "emv.Application Template",
    "emv.FCI Template",
    "emv.Application Interchange Profile",
    "emv.Dedicated File Name",
    "emv.Application Priority Indicator",
    "emv.SFI",
    "emv.CDOL1",
    "emv.CDOL2",
    "emv.CVM",
    "emv.CAPKI",
    "emv.Issuer Public Key Certificate",
    "emv.Issuer Public Key Remainder",
    "emv.Signed Static Application Data",
    "emv.Application File Locator",
    "emv.Application Discretionary Data",
    "emv.Application Usage Control",
    "emv.Application Version Number",
    "emv.Cardholder Name - Extended",
    "emv.Issuer Action Code - Default",
    "emv.Issuer Action Code - Denial",
    "emv.Issuer Action Code - Online",
    "emv.Issuer Application Data",
    "emv.Issuer Code Index Table",
    "emv.Application Preferred Name",
    "emv.Lower Consecutive Offline Limit Terminal",
    "emv.PIN Try Count",
    "emv.Track 1 Discretionary Data",
    "emv.Track 2 Discretionary Data",
    "emv.Upper Consecutive Offline Limit Terminal",
    "emv.ICC PIN Encipherment Public Key Certificate",
    "emv.ICC PIN Encipherment Public Key Exponent",
    "emv.ICC PIN Encipherment Public Key Remainder",
    "emv.Issuer Public Key Exponent",
    "emv.PDOL",
    "emv.Application Currency Code",
    "emv.Application Reference Currency Exponent",
    "emv.Application Currency Exponent",
    "emv.Data Authentication Code",
    "emv.ICC Public Key Certificate",
    "emv.ICC Public Key Exponent",
    "emv.ICC Public Key Remainder",
    "emv.DDOL",
    "emv.SDA Tag List",
    "emv.Log Entry",
    "emv.Log Format",
    "emv.Application Currency Code Card",
    "emv.Application Default Action",
    "emv.Consecutive Transaction Limit International",
    "emv.Cumulative Total Transaction Amount Limit",
    "emv.Geographic Indicator",
    "emv.Issuer Authentication Indicator",
    "emv.Issuer Country Code Card",
    "emv.Lower Consecutive Offline Limit Card",
    "emv.Upper Consecutive Offline Limit Card",
    "emv.Application Program Identifier",
    "emv.Cumulative Total Transaction Amount Upper Limit",
    "emv.Available Offline Spending Amount",
    "emv.Consecutive Transaction International Upper Limit",
    "emv.Offline Counter Initial Value",
    "emv.MSD Offset",
    "emv.Card Additional Processes",
    "emv.Card Authentication Related Data",
    "emv.Card CVM Limit",
    "emv.Card Transaction Qualifiers",
    "emv.VLP Reset Threshold",
    "emv.Consecutive Transaction Limit International Country",
    "emv.Currency Conversion Factor",
    "emv.VLP Issuer Authorization Code",
    "emv.Cumulative Total Transaction Amount Limit Dual Currency",
    "emv.Secondary Application Currency Code",
    "emv.VLP Funds Limit",
    "emv.VLP Single Transaction Limit",
    "emv.VLP Available Funds",
    "emv.FCI Proprietary Template"
  };

  /**
   * The count comes from the name list, so a shorter tagList would throw during class
   * initialisation and make the class unusable.
   */
  private static final int TAGS = dataItemNameList.length;

  static {

    fromNameToTag = new HashMap<String, byte[]>();
    for( int i = 0; i < TAGS; i++ ) {
      // A repeated name would keep only the later tag, since put replaces the existing value.
      fromNameToTag.put( dataItemNameList[i], tagList[i] );

    };
  }

/**
 * Returns the static map itself, so changes made by a caller are seen by every instance.
 */
public HashMap<String, byte[]> getHashMap(){
     return this.fromNameToTag;
  }

/**
 * Returns the static array itself. Writing to it changes the shared name list but not the map
 * built from it.
 */
@Override
public String[] getDataItemNameList(){
     return this.dataItemNameList;
  }

}
