/*
 * Holds a pair of stock references, one for the destination and one for PMA, which are set
 * together by the two-argument constructor and read back through getters. A
 * BureauWithManagementPreference link can be attached afterwards. The no-argument constructor
 * leaves every field null.
 */
package com.evvalio.sdsextension.creationdestination;

import java.math.BigDecimal;

public class DestinationComponentSpecification {
    private BigDecimal  primaryKey;

    private BureauWithManagementPreference tl_BureauWithManagementPreferenceForDestinationStockReferenceMap;
    
    private String  destinationStockReference;
    private String  PMAStockReference;
    
    public DestinationComponentSpecification(){
    }
    
    public DestinationComponentSpecification(String destinationSR, String pmaSR){
        this.destinationStockReference =  destinationSR;
        this.PMAStockReference = pmaSR;
    }
    
    /**
     * Package access, so only classes in this package can attach the bureau link.
     */
    void setTl_BureauWithManagementPreferenceForDestinationStockReferenceMap(BureauWithManagementPreference bureau){
        this.tl_BureauWithManagementPreferenceForDestinationStockReferenceMap = bureau;
    }
    
    public Object getDestinationStockReference(){
        return this.destinationStockReference;
    }
    
    public String getPMAStockReference(){
        return this.PMAStockReference;
    }
}
