package com.evvalio.pmaextension.utility;

import java.io.Serializable;
import java.math.BigDecimal;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * This class is used to generate unique CIN value.
 */
public class CINSequenceLookUp implements Serializable{     
  /** Primary key */
  public BigDecimal id;
  /** unique pattern */
  public String tracePattern;
  
  /**
   * Constructor
   */
  public CINSequenceLookUp (){
  }

  /**
   * Constructor
   */
  public CINSequenceLookUp(String tracePattern) {
    super();
    this.tracePattern = tracePattern;
  }

  /**
   * Change the Hexa decimal number to equivalent double value
   * @return double value
   */
  public static double convertHexaToDouble(String hexaDecimalValue){
    String[] allPossibleHexaValues = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
    double sum = 0D;
    // Reads digits from the right and weights position i by 16^i. Case is ignored. Example: "1F"
    // is 15 + 1*16 = 31. A non-hex character adds nothing but still takes a position. An empty
    // string gives 0. Doubles are exact only up to 2^53.
    for(int i = 0; i < hexaDecimalValue.length(); i ++ ) {
      String singleDigit = hexaDecimalValue.substring((hexaDecimalValue.length() - i) - 1, (hexaDecimalValue.length() - i));
        for (int count = 0; count < allPossibleHexaValues.length; count ++){
          if (singleDigit.equalsIgnoreCase(allPossibleHexaValues[count])){
            sum = sum + (count * Math.pow(16 , i));
          }
        }
    }
    return sum;
  }
  
  /**
   * Checks if the given serial number is under a predefined upper limit or not.
   * @param serial in BigDecimal
   * @return boolean result
   */
  public boolean isSerialNumberBelowUpperLimit(BigDecimal serial) {
    // The limit comes from this hex system property. If it is unset, getProperty returns null and
    // convertHexaToDouble throws NullPointerException.
    String hexaDecimalUpperLimit = System.getProperty("Maximum_CIN_Value");
    BigDecimal upperLimit = new BigDecimal(convertHexaToDouble(hexaDecimalUpperLimit));
    // The limit is inclusive: a serial equal to it still counts as below.
    if (serial.compareTo(upperLimit) > 0) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Gets the {@link #id} value as a BigDecimal
   * @return primary key
   */
  public BigDecimal getPrimaryKey() {
    return id;
  }  
 
  /**
   * Creates a sequence.
   * @param uow
   * @return the new sequence object with its sequence number assigned
   */
  public static CINSequenceLookUp createSequence(UnitOfWork uow) {

    CINSequenceLookUp newSequence = new  CINSequenceLookUp(" ");
    uow.registerNewObject(newSequence);
    // Assigns the id before commit, so getPrimaryKey is usable as soon as this returns.
    uow.assignSequenceNumber(newSequence);
    return newSequence;      
  }
}
