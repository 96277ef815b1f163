/*
 * Pairs a product ID with one DestinationComponentSpecification. Both are fixed by the
 * two-argument constructor and exposed through getters. A BureauWithManagementPreference link may
 * be attached later through a public setter. The no-argument constructor leaves all fields null.
 */
package com.evvalio.sdsextension.creationdestination;

import java.math.BigDecimal;

public class TL_ManagementPreferenceGrouper {
    private BigDecimal  primaryKey;
    private BureauWithManagementPreference tl_BureauWithManagementPreferenceForProductMap;

    private String                  productId;
    private DestinationComponentSpecification    destinationComponentSpecification;
    
    public TL_ManagementPreferenceGrouper(){
        
    }
    public TL_ManagementPreferenceGrouper(String productId, DestinationComponentSpecification specification){
        this.productId = productId;
        this.destinationComponentSpecification = specification;
    }
    
    public String getProductId(){
        return this.productId;
    }
    
    /**
     * Returns the stored object itself, not a copy, so changes made through it are seen by this
     * grouper as well.
     */
    public DestinationComponentSpecification getDestinationComponentSpecification(){
        return this.destinationComponentSpecification;
    }
    
    public void setTl_BureauWithManagementPreferenceForProductMap(BureauWithManagementPreference bureau){
        this.tl_BureauWithManagementPreferenceForProductMap = bureau;
    }

}
