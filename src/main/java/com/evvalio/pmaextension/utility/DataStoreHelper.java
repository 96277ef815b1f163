package com.evvalio.pmaextension.utility;

import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

import java.sql.Date;

/**
 * The purpose of DataStoreHelper is to represent a DataStore.
 * This class additionally throws application exceptions
 **/
public class DataStoreHelper
{
  
  /**
   * Never null once constructed, because the constructor rejects null.
   */
  private DataStore dataStore;

  /**
   * The Constructor
   **/
  public DataStoreHelper(DataStore dataStore)
  throws DataStoreException
  {
    super ();
    if(dataStore == null)
    {
      throw new DataStoreException("DataStore reference is null");
    }
    this.dataStore = dataStore;
  }

  /**
   * Get the value of a Data Element.
   * Will throw an exception if the element doesn't exist or if the value is null.
   * 
   * @param elementName The element name
   * @return The value of the element
   * @throws DataStoreException If the element doesn't exist or if the value is null
   **/
  public Object getValue(String elementName)
  throws DataStoreException
  {
    // Each lookup goes through getElement, so a missing element fails with DataStoreException
    // before any value is read.
    checkElementName(elementName);
    
    DataStoreElement element = getElement(elementName);
    Object value = element.getValue();
    
    if(value == null)
    {
      // The message here is only the element name, whereas getTrueValue passes a full sentence.
      throw new DataStoreNullValueException(elementName);
    }
    
    return value;
  }
  
  /**
   * Get the value of the "true" representation of the element
   * 
   * @param elementName The name of the element
   * @return The "true" representation of the element
   * @throws DataStoreException If the element doesn't exist or if the value is null
   **/
  public Object getTrueValue(String elementName)
  throws DataStoreException
  {
    checkElementName(elementName);
    
    DataStoreElement element = getElement(elementName);
    // This checks getTrueValue(), so passing here says nothing about getValue() for the same
    // element.
    Object value = element.getTrueValue();
    
    if(value == null)
    {
      throw new DataStoreNullValueException("Element " + elementName + " contains a null value");
    }
    
    return value;
  }
  
  /**
   * Get a data element from the Data Store - will throw an exception if it can't
   * 
   * @param elementName The element name
   * @return The element
   * @throws DataStoreException If the element name is null or the element doesn't exist
   **/
  public DataStoreElement getElement(String elementName)
  throws DataStoreException
  {
    checkElementName(elementName);

    DataStoreElement element = dataStore.getElement(elementName);

    if(element == null)
    {
      // A missing element is an exception here, while containsElement reports it as false.
      throw new DataStoreException("Data element named [" + elementName + "] not found");
    }
    
    return element;
  }

  /**
   * Check if a Data Element is present.
   * 
   * @param elementName The element name
   * @return <tt>true</tt> the element is present
   * @throws DataStoreException
   **/
  public boolean isElementPresent(String elementName)
  throws DataStoreException
  {
    // Same result as containsElement.
    return containsElement(elementName);
  }

  /**
   * Check if a Data Element is present
   * 
   * @param elementName The element name
   * @return <tt>true</tt> the element is present
   * @throws DataStoreException
   **/
  public boolean containsElement(String elementName)
  throws DataStoreException
  {
    boolean ret = false;

    // Unlike getElement, the name is not checked here. A null name goes straight to the data
    // store, and a missing element gives false rather than an exception.
    if(dataStore.getElement(elementName) != null)
    {
      ret = true;
    }

    return ret;
  }

  private void checkElementName(String elementName)
  throws DataStoreException
  {
    // Only null is rejected. An empty name goes on to the store lookup.
    if (elementName == null)
    {
      throw new DataStoreException("Element name is null");
    }
  }
  
  /**
   * Check if a Data Value is present
   * 
   * @param elementName The element name
   * @return <tt>true</tt> a value exists for the element
   * @throws DataStoreException
   **/
  public boolean isValuePresent(String elementName)
  throws DataStoreException
  {
    // Same result as containsValue.
    return containsValue(elementName);
  }

  /**
   * Check if a Data Value is present
   * 
   * @param elementName The element name
   * @return <tt>true</tt> a value exists for the element
   * @throws DataStoreException
   **/
  public boolean containsValue(String elementName)
  throws DataStoreException
  {
    boolean ret = false;
    DataStoreElement element = null;
    // Tests the true value, matching getTrueValue() rather than getValue().
    if(isElementPresent(elementName))
    {
      element = getElement(elementName);

      if(element.getTrueValue() != null)
      {
        ret = true;
      }
    }
    return ret;
  }
  
  /*
   * ------------------ Getters for various object types -----------------------------
   * 0) getValue() can be used for any object type
   * 1) Long.  Use if the value contained in the DataElement is relevant to this type
   * 2) String.  Use if the value contained in the DataElement is relevant to this type
   * 3) Float.  Use if the value contained in the DataElement is relevant to this type
   * 4) Double.  Use if the value contained in the DataElement is relevant to this type
   * 5) Boolean.  Use if the value contained in the DataElement is relevant to this type
   * 6) Date.  Use if the value contained in the DataElement is relevant to this type
   */
  
  /**
   * Get a String value
   * 
   * @param elementName The element name
   * @throws DataStoreException If the element value is null or is not a String
   **/
  public String getStringValue(String elementName)
  throws DataStoreException
  {
    // getValue has already thrown for a missing element or a null value, so the typed getters
    // never return null. Each cast is exact: a stored value of another type fails with
    // DataStoreException rather than being converted.
    Object value = getValue(elementName);
    
    String ret = null;
    try
    {
      ret = (String)value;
    }
    catch(ClassCastException e)
    {
      throw new DataStoreException("Data is not a String: [" + elementName + "]");
    }
    return ret;
  }
  

   /**
   * Get a Bytearray value
   * 
   * @param elementName The element name
   * @throws DataStoreException If the element value is null or is not a ByteArray
   **/
  public byte[] getByteArrayValue(String elementName)
  throws DataStoreException
  {
    Object value = getValue(elementName);
    
    byte[] ret = null;
    try
    {
      ret = (byte[])value;
    }
    catch(ClassCastException e)
    {
       // Only this getter prints the stack trace before rethrowing.
       e.printStackTrace();
      throw new DataStoreException("Data is not a bytearay: [" + elementName + "]");
    }
    return ret;
  }
  
  /**
   * Get an Integer value
   * 
   * @param elementName The element name
   * @throws DataStoreException If the element value is null or is not an Integer
   **/
  public Integer getIntegerValue(String elementName)
  throws DataStoreException
  {
    Object value = getValue(elementName);
    
    Integer ret = null;
    try
    {
      // There is no numeric widening. A stored Short or Long fails this Integer cast, and
      // getLongValue rejects a stored Integer.
      ret = (Integer)value;
    }
    catch(ClassCastException e)
    {
      throw new DataStoreException("Data is not an Integer: [" + elementName + "]");
    }
    return ret;
  }
  /**
   * Get a Byte value
   * 
   * @param elementName The element name
   * @throws DataStoreException If the element value is null or is not a Byte
   **/
  public Byte getByteValue(String elementName)
  throws DataStoreException
  {
    Object value = getValue(elementName);
    
    Byte ret = null;
    try
    {
      ret = (Byte)value;
    }
    catch(ClassCastException e)
    {
      throw new DataStoreException("Data is not an Byte: [" + elementName + "]");
    }
    return ret;
  }
  /**
   * Get a Short value
   * 
   * @param elementName The element name
   * @throws DataStoreException If the element value is null or is not a Short
   **/
  public Short getShortValue(String elementName)
  throws DataStoreException
  {
    Object value = getValue(elementName);
    
    Short ret = null;
    try
    {
      ret = (Short)value;
    }
    catch(ClassCastException e)
    {
      throw new DataStoreException("Data is not an Short: [" + elementName + "]");
    }
    return ret;
  }
  /**
   * Get a Long value
   * 
   * @param elementName The element name
   * @throws DataStoreException If the element value is null or is not a Long
   **/
  public Long getLongValue(String elementName) 
  throws DataStoreException
  {
    Object value = getValue(elementName);
    
    Long ret = null;
    try
    {
      ret = (Long)value;
    }
    catch(ClassCastException e)
    {
      throw new DataStoreException("Data is not a Long: [" + elementName + "]");
    }
    return ret;
  }
  /**
   * Get a Float value
   * 
   * @param elementName The element name
   * @throws DataStoreException If the element value is null or is not a Float
   **/
  public Float getFloatValue(String elementName)
  throws DataStoreException
  {
    Object value = getValue(elementName);
    
    Float ret = null;
    try
    {
      ret = (Float)value;
    }
    catch(ClassCastException e)
    {
      throw new DataStoreException("Data is not a Float: [" + elementName + "]");
    }
    return ret;
  }
  /**
   * Get a Double value
   * 
   * @param elementName The element name
   * @throws DataStoreException If the element value is null or is not a Double
   **/
  public Double getDoubleValue(String elementName)
  throws DataStoreException
  {
    Object value = getValue(elementName);
    
    Double ret = null;
    try
    {
      ret = (Double)value;
    }
    catch(ClassCastException e)
    {
      throw new DataStoreException("Data is not a Double: [" + elementName + "]");
    }
    return ret;
  }
  /**
   * Get a Boolean value
   * 
   * @param elementName The element name
   * @throws DataStoreException If the element value is null or is not a Boolean
   **/
  public Boolean getBooleanValue(String elementName)
  throws DataStoreException
  {
    Object value = getValue(elementName);
    
    Boolean ret = null;
    try
    {
      ret = (Boolean)value;
    }
    catch(ClassCastException e)
    {
      throw new DataStoreException("Data is not a Boolean: [" + elementName + "]");
    }
    return ret;
  }

  /**
   * Get a java.sql.Date value
   * 
   * @param elementName The element name
   * @throws DataStoreException If the element value is null or is not a Date
   **/
  public Date getDateValue(String elementName)
  throws DataStoreException
  {
    Object value = getValue(elementName);
    
    Date ret = null;
    try
    {
      // Only java.sql.Date passes. A plain java.util.Date value fails the cast.
      ret = (Date)value;
    }
    catch(ClassCastException e)
    {
      throw new DataStoreException("Data is not a Date: [" + elementName + "]");
    }
    return ret;
  }
  /**
   * Get a key value
   * 
   * @param elementName The element name
   * @throws DataStoreException If the element value is null or is not an SCIKey
   **/
  public SCIKey getKeyValue(String elementName)
  throws DataStoreException
  {
    Object value = getValue(elementName);
    
    SCIKey ret = null;
    try
    {
      // Any SCIKey subtype passes the cast.
      ret = (SCIKey)value;
    }
    catch(ClassCastException e)
    {
      throw new DataStoreException("Data is not a Key: [" + elementName + "]");
    }
    return ret;
  }
}
