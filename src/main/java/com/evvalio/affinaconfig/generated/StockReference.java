package com.evvalio.affinaconfig.generated;

import com.evvalio.affinaconfig.standardinfrastructure.jaxb.impl.AbstractJaxb1eaMarshallableObjectImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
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
 *         &lt;element ref="{}DestinationStockReference"/>
 *         &lt;element ref="{}PMAStockReference"/>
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
    "destinationStockReference",
    "pmaStockReference"
})
@XmlRootElement(name = "StockReference")
public class StockReference
    extends AbstractJaxb1eaMarshallableObjectImpl
{

    // propOrder names the Java fields, so the field is listed as pmaStockReference even though its
    // element is PMAStockReference. The marshalled order is DestinationStockReference, then
    // PMAStockReference, as in the schema sequence.
    @XmlElement(name = "DestinationStockReference", required = true)
    protected String destinationStockReference;
    // This is not checked at runtime without a schema: a document missing PMAStockReference still
    // unmarshals and leaves this null. A null value is dropped when marshalled, which produces
    // output the schema would reject.
    @XmlElement(name = "PMAStockReference", required = true)
    protected String pmaStockReference;

    /**
     * Gets the value of the destinationStockReference property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDestinationStockReference() {
        return destinationStockReference;
    }

    /**
     * Sets the value of the destinationStockReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDestinationStockReference(String value) {
        this.destinationStockReference = value;
    }

    /**
     * Gets the value of the pmaStockReference property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPMAStockReference() {
        return pmaStockReference;
    }

    /**
     * Sets the value of the pmaStockReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPMAStockReference(String value) {
        this.pmaStockReference = value;
    }

  }
