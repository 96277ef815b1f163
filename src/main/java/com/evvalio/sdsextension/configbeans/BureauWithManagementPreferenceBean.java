/*
 * Carries one bureau-with-management-preference configuration: a version header, stock-reference
 * pairings and per-product hint preferences. The ConfigBean accessors for id, scope name, command
 * and order read through the header, so they throw NullPointerException until setHeader has been
 * called. merge hands MergeHelper a deep copy of this bean as the target, so the arrays of this
 * instance are never the ones merged into.
 */
package com.evvalio.sdsextension.configbeans;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.MergeHelper;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;

public class BureauWithManagementPreferenceBean implements ConfigBean, Cloneable {

    public final static String classification = "BureauWithManagementPreference";
    /**
     * Reported by getVersion whatever version the header holds; BureauWithManagementPreference
     * copies it into the header it builds.
     */
    final public static String defaultVersion = "0";
    private VersionHeaderBean header;
    private BureauPreferenceBean[] bureauPreferences;
    private BureauStockReferenceBean[] bureauStockReferences;
    
    public BureauWithManagementPreferenceBean() {
    }

    /**
     * @param bureauPreferences The bureauPreferences to set.
     */
    public void setBureauPreferences(BureauPreferenceBean[] bureauPreferences) {
        this.bureauPreferences = bureauPreferences;
    }

    /**
     * @param bureauStockReferences The bureauStockReferences to set.
     */
    public void setBureauStockReferences(
            BureauStockReferenceBean[] bureauStockReferences) {
        this.bureauStockReferences = bureauStockReferences;
    }

    /**
     * @return Returns the bureauStockReferences.
     */
    public BureauStockReferenceBean[] getBureauStockReferences() {
        return bureauStockReferences;
    }

    /**
     * @return Returns the bureauPreferences.
     */
    public BureauPreferenceBean[] getBureauPreferences() {
        return bureauPreferences;
    }
    /**
     * @return Returns the header.
     */
    public VersionHeaderBean getHeader() {
        return header;
    }
    
    /**
     * @param header The header to set.
     */
    public void setHeader(VersionHeaderBean header) {
        this.header = header;  
    }

    public String getId() {
        return header.getId();
    }

    /**
     * Ignores header.getVersion(), so a header with version "3" still reports "0" here.
     */
    public String getVersion() {
        return defaultVersion;
    }

    public String getClassification() {
        return classification;
    }
    
    public String getScopeName() {
        return header.getScopeName();
    }
    
    public int getCommand() {
        return header.getCommand();
    }
    
    public String getOrder() {
        return header.getOrder();
    }
    
    /**
     * Merge the supplied configuration bean into a clone of this bean.
     * 
     * @param cmd the config being merged.
     * @return The complete config that the supplied config was merged into.
     */
    public ConfigBean merge(ConfigBean cmd) throws IllegalConstructionException {
        // clone returns Object, hence the cast; the deep copy means entries MergeHelper changes on
        // the target are not shared with this bean's arrays.
        try {
            return MergeHelper.merge(cmd, (ConfigBean) this.clone()); 
        } catch (CloneNotSupportedException ex) {
            // Wraps the checked clone exception so callers deal only with
            // IllegalConstructionException; this class implements Cloneable, so super.clone is not
            // expected to throw.
            throw new IllegalConstructionException("BeanMerge: CloneNotSupportedException message:" + ex.getMessage()); // should never happen
        }
    }
    
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies field references, so the header object stays shared between this bean
        // and the clone; only the two arrays are rebuilt below.
        BureauWithManagementPreferenceBean clone = (BureauWithManagementPreferenceBean)super.clone();
        // A null array needs no work, since the shallow copy already left the clone's field null;
        // otherwise each entry is cloned into a fresh array of the same length.
        if (bureauStockReferences != null) {
            clone.bureauStockReferences = new BureauStockReferenceBean[bureauStockReferences.length];
            for (int i = 0; i < bureauStockReferences.length; i++) {
                clone.bureauStockReferences[i] =  (BureauStockReferenceBean)bureauStockReferences[i].clone();
            }
        }
        if (bureauPreferences != null) {
            clone.bureauPreferences = new BureauPreferenceBean[bureauPreferences.length];
            for (int i = 0; i < bureauPreferences.length; i++) {
                clone.bureauPreferences[i] =  (BureauPreferenceBean)bureauPreferences[i].clone();
            }
        }
        return clone;
    }

}
