/*
 * Holds a version header and an array of EMVBinDataBean entries as one configuration bean of
 * classification EMVBinDataRegistry. The ConfigBean identity methods read from the header. merge
 * works on a deep copy made by clone, which copies the header through PMACloneHelper and clones
 * each EMVBinDataBean so the copy shares no entry objects with the original.
 */
package com.evvalio.pmaextension.configbeans;

import com.evvalio.pma.configbeans.PMACloneHelper;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.MergeHelper;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;

public class EMVBinDataRegistryBean implements ConfigBean, Cloneable {
	public static final String classification="EMVBinDataRegistry";
	private VersionHeaderBean header;
	   private EMVBinDataBean[] emvBinRelatedData;

	/**
	 * Returns the header.
	 * @return VersionHeaderBean
	 */
	public VersionHeaderBean getHeader() {
		return header;
	}

	/**
	 * Sets the header.
	 * @param aHeader The header to set
	 */
	public void setHeader(VersionHeaderBean aHeader) {
		this.header = aHeader;
	}

	public EMVBinDataBean[] getEMVBinData() {
		return emvBinRelatedData;
	}

	public void setEMVBinData(EMVBinDataBean[] emvBinRelatedData) {
		this.emvBinRelatedData = emvBinRelatedData;
	}

	/*
	 * @see ConfigBean#getId()
	 */
	public String getId() {
		// getId, getVersion, getScopeName, getCommand and getOrder all dereference the header, so
		// setHeader must be called first or a NullPointerException follows.
		return getHeader().getId();
	}

	/*
	 * @see ConfigBean#getVersion()
	 */
	public String getVersion() {
		return getHeader().getVersion();
	}

	/*
	 * @see ConfigBean#getScopeName()
	 */
	public String getScopeName() {
		return getHeader().getScopeName();
	}

	/*
	 * @see ConfigBean#getClassification()
	 */
	public String getClassification() {
		return classification;
	}

	/*
	 * @see ConfigBean#getCommand()
	 */
	public int getCommand() {
		return getHeader().getCommand();
	}
	   
	/*
	 * @see ConfigBean#getOrder()
	 */
	public String getOrder() {
		return header.getOrder();
	}

	/*
	 * @see ConfigBean#merge(ConfigBean)
	 */
	public ConfigBean merge(ConfigBean cmd) throws IllegalConstructionException {
		try {
			// The command is merged into a clone rather than into this instance, so this registry
			// keeps its values; a clone failure is rethrown as IllegalConstructionException with
			// the original message.
			return MergeHelper.merge(cmd, (ConfigBean) this.clone());
		} catch (CloneNotSupportedException ex) {
			throw new IllegalConstructionException("BeanMerge: CloneNotSupportedException message:"+ex.getMessage());
	   }
	}
	public Object clone() throws CloneNotSupportedException { 
		EMVBinDataRegistryBean clone = (EMVBinDataRegistryBean)super.clone();
		// super.clone only copies field references; PMACloneHelper is given both the clone and
		// this bean, and the object it returns is used from here on.
		clone = (EMVBinDataRegistryBean)PMACloneHelper.cloneConfigBean(clone, this);
		
		
	    //clone the bean classes
		EMVBinDataBean[] beans = getEMVBinData();
	    if (beans == null) {
	    	// A null array is replaced by an empty one, so the clone ends up holding a non-null
	    	// array even when this bean does not.
	    	beans = new EMVBinDataBean[0];
	    }
	    EMVBinDataBean[] cloneBeans = new EMVBinDataBean[beans.length];
	    for (int i = 0; i < beans.length; i++) {
	    	EMVBinDataBean bean = beans[i];
	   		// Every element must be non-null. EMVBinDataBean.clone is a plain Object.clone, so
	   		// each copied entry still shares its byte arrays with the original entry.
	   		cloneBeans[i] = (EMVBinDataBean)bean.clone();	        	
	    }
	    clone.setEMVBinData(cloneBeans);
	      

	    
	    return clone;
	 } 

}
