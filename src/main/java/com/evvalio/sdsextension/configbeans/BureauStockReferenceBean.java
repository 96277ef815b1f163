/*
 * Holds one pairing of a PMA stock reference with a bureau stock reference.
 * BureauWithManagementPreference turns each pairing into a component specification keyed by the
 * bureau reference.
 */
package com.evvalio.sdsextension.configbeans;

public class BureauStockReferenceBean implements Cloneable {
    private String pmaStockReference;
    private String bureauStockReference;
    public BureauStockReferenceBean() {
    }
    
    public BureauStockReferenceBean(String pmaStockReference, String bureauStockReference) {
        this.pmaStockReference = pmaStockReference;
        this.bureauStockReference = bureauStockReference;
    }    /**
     * @param pmaStockReference The pmaStockReference to set.
     */
    public void setPmaStockReference(String pmaStockReference) {
        this.pmaStockReference = pmaStockReference;
    }    /**
     * @return Returns the pmaStockReference.
     */
    public String getPmaStockReference() {
        return pmaStockReference;
    }    /**
     * @param bureauStockReference The bureauStockReference to set.
     */
    public void setBureauStockReference(String bureauStockReference) {
        this.bureauStockReference = bureauStockReference;
    }    /**
     * @return Returns the bureauStockReference.
     */
    public String getBureauStockReference() {
        return bureauStockReference;
    }
    /**
     * Made public so the containing preference bean can copy each entry; super.clone copies both
     * string references, which is a full copy because strings are immutable.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
