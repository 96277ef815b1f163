package com.evvalio.pmaextension.utility;

/**
 * The purpose of DataStoreNullValueException is to represent
 * exceptions which occur in manipulating the DataStore.  
 **/
public final class DataStoreNullValueException extends DataStoreException
{

  /**
   * Constructor
   **/
  private DataStoreNullValueException ()
  {      
  }

  /**
   * Constructor with a Data Element name.
   * 
   * @param elementName The name of the Data Element
   **/
  public DataStoreNullValueException (String elementName)
  {
    // The message is whatever is passed: getValue passes just the element name, getTrueValue a
    // full sentence.
    super(elementName);       
  }

}
