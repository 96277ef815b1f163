package com.evvalio.pmaextension.utility;

/**
 * The purpose of DataStoreNullElementException is to represent
 * exceptions which occur in manipulating the DataStore.  
 **/
  
public final class DataStoreNullElementException extends DataStoreException
{

  /**
   * Constructor
   **/
  private DataStoreNullElementException ()
  {      
  }

  /**
   * Constructor with a description
   * 
   * @param elementName
   **/  
  public DataStoreNullElementException (String elementName)
  {
    // The element name becomes the whole message. The no-arg constructor is private, so a name
    // must always be given.
    super(elementName);       
  }

}
