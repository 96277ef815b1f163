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
 *         &lt;element ref="{}EMVBinData" maxOccurs="unbounded" minOccurs="0"/>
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
    "emvBinData"
})
@XmlRootElement(name = "EMVBinDataRegistry")
public class XMLEMVBinDataRegistry
    extends AbstractJaxb1eaMarshallableObjectImpl
{

    // The root element is EMVBinDataRegistry: one Header followed by any number of EMVBinData
    // entries, in that order on marshal. Header is not enforced without a schema, so it may be
    // null after unmarshalling.
    @XmlElement(name = "Header", required = true)
    protected XMLVersionHeader header;
    // Each entry is written as a separate EMVBinData element, with no wrapper element around the
    // list. The field is null until first accessed.
    @XmlElement(name = "EMVBinData")
    protected List<EMVBinData> emvBinData;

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
     * Gets the value of the emvBinData property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the emvBinData property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEMVBinData().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EMVBinData }
     * 
     * 
     */
    public List<EMVBinData> getEMVBinData() {
        // The list is created lazily so the getter never returns null. The returned list is the
        // stored one, so adding to it adds records to this registry.
        if (emvBinData == null) {
            emvBinData = new ArrayList<EMVBinData>();
        }
        return this.emvBinData;
    }

  }
