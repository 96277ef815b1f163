package com.evvalio.affinaconfig.generated;

import com.evvalio.affinaconfig.standardinfrastructure.jaxb.impl.AbstractJaxb1eaMarshallableObjectImpl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *       
 *       
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Header"/>
 *         &lt;element ref="{}StockReference" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{}PreferredDestination" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "header",
    "stockReference",
    "preferredDestination"
})
@XmlRootElement(name = "Bureau")
public class XMLBureau
    extends AbstractJaxb1eaMarshallableObjectImpl
{

    // The root element is Bureau. On marshal the single Header comes first, then every
    // StockReference, then every PreferredDestination. Entries are grouped by propOrder, whatever
    // order they were added in across the two lists.
    @XmlElement(name = "Header", required = true)
    protected XMLVersionHeader header;
    // This holds zero or more entries, so it has no required flag. The list stays null until the
    // getter or unmarshalling creates it, and an input with no StockReference elements can leave
    // it null, which the getter hides.
    @XmlElement(name = "StockReference")
    protected List<StockReference> stockReference;
    @XmlElement(name = "PreferredDestination")
    protected List<PreferredDestination> preferredDestination;

    /**
     * Gets the value of the header property.
     * 
     * @return
     *     possible object is
     *     {@link XMLVersionHeader }
     *     
     */
    public XMLVersionHeader getHeader() {
        return header;
    }

    /**
     * Sets the value of the header property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLVersionHeader }
     *     
     */
    public void setHeader(XMLVersionHeader value) {
        this.header = value;
    }

    /**
     * Gets the value of the stockReference property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the stockReference property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStockReference().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StockReference }
     * 
     * 
     */
    public List<StockReference> getStockReference() {
        // The list is created on first access so callers never see null. A null or empty list
        // marshals to no StockReference elements at all. Callers add to the returned list, because
        // there is no setter.
        if (stockReference == null) {
            stockReference = new ArrayList<StockReference>();
        }
        return this.stockReference;
    }

    /**
     * Gets the value of the preferredDestination property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the preferredDestination property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPreferredDestination().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PreferredDestination }
     * 
     * 
     */
    public List<PreferredDestination> getPreferredDestination() {
        // The same lazy creation applies to PreferredDestination.
        if (preferredDestination == null) {
            preferredDestination = new ArrayList<PreferredDestination>();
        }
        return this.preferredDestination;
    }

  }
