package com.evvalio.pmaextension.utility;

/**
 * The purpose of DataStoreException is to represent
 * exceptions which occur in manipulating the DataStore   
 **/
  
public class DataStoreException extends Exception
{

  /**
   * The Constructor
   **/
  protected DataStoreException ()
  {
  }

  /**
   * Constructor with a description.
   * 
   * @param description
   */
  public DataStoreException (String description)
  {
    // The no-arg constructor is protected, so code outside this package and its subclasses must
    // give a description.
    super(description);
  }
  
}
