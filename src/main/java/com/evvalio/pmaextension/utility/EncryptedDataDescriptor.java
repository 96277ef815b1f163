package com.evvalio.pmaextension.utility;

import com.evvalio.securecrypto.generickeyvalue.SCIKey;

import java.io.Serializable;

/**
 * The Class to store encrypted data and the information surrounding where it came from
 **/
public class EncryptedDataDescriptor implements Serializable
{
  /**
   * Broad type of data. Pin, or data
   */
  private int pinType;

  /** Encrypted data */
  private byte[] encData;
  /**
   * Offset into data passed in, where we will extract data
   */
  private int offset;
  /**
   * Length of the encrypted data passed in
   */
  private int length;

  /**
   * Character string representation of the data item as it was passed in,
   * ie. what the operator types in or what has been turned from ASCII to hex in a file.
   */
  private String itemStart;
  /**
   * Set only by the int-start constructors. The String-start constructors leave it 0, and the int
   * ones set itemStart to "".
   */
  private int    itemStartInt;
    
  /**
   * Length of data within data passed in
   */
  private int itemLength;
  /**
   * Clear representation of data
   */
  private byte[] clearData;
 /**
  * Key used to encrypt data.
  */
  private SCIKey desKey;
  
  /**
   * Not one of the three pinType codes below.
   */
  public static final int DATA = 11;
  /** One of - ENCRYPTED_PIN, ENCRYPTED_DATA, ENCRYPTED_PIN_AS_DATA.
   * If type of data is ENCRYPTED_PIN, then need to process data as PIN
   * If type of data is ENCRYPTED_DATA, then can treat as normal data,
   * If type of data is ENCRYPTED_PIN_AS_DATA, then is encrypted data,
   *    but treat as pin, ie. leading 2 nibbles are length.
   */
   public static final int ENCRYPTED_PIN = 1;
   public static final int ENCRYPTED_DATA = 2;
   public static final int ENCRYPTED_PIN_AS_DATA = 3;
   
   /**
    * Constructor with an explicit data type
    * param int pinType - one of ENCRYPTED_PIN, ENCRYPTED_DATA, ENCRYPTED_PIN_AS_DATA
    * param byte[] encData - Encrypted data
    * param int offset - Offset into data passed in
    * param byte[] clearData -  Clear representation of data
    * param String itemStart - Character string representation of the data item as it was passed in
    * param int itemLength - Length of data within data passed in
    */
   public EncryptedDataDescriptor(int pinType, byte[] encData, int offset, byte[] clearData, String itemStart, int itemLength)
   {
      this.pinType = pinType;
      this.itemLength = itemLength;
      // The buffer is the larger of itemLength and the input length, and any extra bytes stay
      // zero. Example: itemLength 16 with 8 input bytes gives a 16-byte buffer with bytes 8-15
      // zero.
      this.encData = new byte[Math.max(itemLength, encData.length)];
      this.offset = offset;
      // length is the input array's length, not the buffer's, so it can be smaller than
      // getEncData().length.
      this.length = encData.length;
      this.itemStart= itemStart;
      this.itemStartInt = 0;
      // Copies the input, so later changes to the caller's array do not reach this descriptor.
      System.arraycopy(encData, 0, this.encData, 0, this.length);
      // clearData is copied too. Null stays null.
      if (clearData != null)
      {
        this.clearData = new byte[clearData.length];
        System.arraycopy(clearData, 0, this.clearData, 0, clearData.length);
      }
      else
       this.clearData = null;
    }

  /**
   * Constructor for ENCRYPTED_DATA
   */
  public EncryptedDataDescriptor(byte[] encData, int offset, byte[] clearData, String itemStart, int itemLength)
  {
      this(ENCRYPTED_DATA, encData, offset, clearData, itemStart, itemLength);
  }


   /**
    * Constructor with an explicit data type and a numeric item start
    * param int pinType - one of ENCRYPTED_PIN, ENCRYPTED_DATA, ENCRYPTED_PIN_AS_DATA
    * param byte[] encData - Encrypted data
    * param int offset - Offset into data passed in
    * param byte[] clearData -  Clear representation of data
    * param int itemStartInt - Numeric start of the data item
    * param int itemLength - Length of data within data passed in
    */
   public EncryptedDataDescriptor(int pinType, byte[] encData, int offset, byte[] clearData, int itemStartInt, int itemLength)
   {
      this.pinType = pinType;
      this.itemLength = itemLength;
      // Same sizing as in the String-start constructor.
      this.encData = new byte[Math.max(itemLength, encData.length)];
      this.offset = offset;
      this.length = encData.length;
      this.itemStart= "";
      this.itemStartInt = itemStartInt;
      System.arraycopy(encData, 0, this.encData, 0, this.length);
      if (clearData != null)
      {
        this.clearData = new byte[clearData.length];
        System.arraycopy(clearData, 0, this.clearData, 0, clearData.length);
      }
      else
       this.clearData = null;
    }

  /**
   * Constructor for ENCRYPTED_PIN with a numeric item start
   */
   public EncryptedDataDescriptor(byte[] encData, int offset, byte[] clearData, int itemStartInt, int itemLength)
   {
      this(ENCRYPTED_PIN, encData, offset, clearData, itemStartInt, itemLength);
   }

  /**
   * Constructor for an encrypted PIN; the clear data is an empty buffer of the same length.
   */
  public EncryptedDataDescriptor(byte[] encData, int offset)
  {
      this.pinType = ENCRYPTED_PIN;
      this.itemLength = encData.length;
      // Here itemLength equals length, so the buffer is exactly the input size.
      this.encData = new byte[itemLength];
      this.offset = offset;
      this.length = encData.length;
      this.itemStart = "0";
      this.itemStartInt = 0;
      System.arraycopy(encData, 0, this.encData, 0, this.length);
      // The clear data is a zero-filled array of the same length and is never null in this
      // constructor.
      this.clearData = new byte[this.length];
  }

  public int getOffset()
  {
    return offset;
  }

  public String getItemStart()
  {
    return itemStart;
  }

  public int getItemStartAsInt()
  {
    return itemStartInt;
  }

  public byte[] getClearData()
  {
    // Returns the internal array, not a copy, so changes by the caller alter this descriptor.
    // getEncData works the same way.
    return clearData;
  }

  public int getLength()
  {
    return length;
  }

  public int getItemLength()
  {
    return itemLength;
  }

  public synchronized void setDesKey(SCIKey key)
  {
    desKey = key;
  }

  public SCIKey getDesKey()
  {
    return desKey;
  }

  public byte[] getEncData()
  {
    return encData;
  }

  public int getPinType()
  {
    return pinType;
  }
}
