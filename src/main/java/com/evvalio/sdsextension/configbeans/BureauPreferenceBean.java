package com.evvalio.sdsextension.configbeans;

/**
 * Pairs a product hint with the bureau stock reference preferred for it. Both fields are immutable
 * Strings, so the shallow clone is a complete copy.
 */
public class BureauPreferenceBean implements Cloneable {
    private String hint;
    private String bureauStockReference;
    public BureauPreferenceBean() {
    }
    
    public BureauPreferenceBean(String hint, String bureauStockReference) {
        this.hint = hint;
        this.bureauStockReference = bureauStockReference;
    }    /**
     * @param hint The hint to set.
     */
    public void setHint(String hint) {
        this.hint = hint;
    }    /**
     * @return Returns the hint.
     */
    public String getHint() {
        return hint;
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
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
