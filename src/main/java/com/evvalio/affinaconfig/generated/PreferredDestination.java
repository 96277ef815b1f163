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
 *         &lt;element ref="{}ProductId"/>
 *         &lt;element ref="{}PreferredStockReference"/>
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
    "productId",
    "preferredStockReference"
})
@XmlRootElement(name = "PreferredDestination")
public class PreferredDestination
    extends AbstractJaxb1eaMarshallableObjectImpl
{

    // Both fields are plain strings written as child elements in propOrder order: ProductId first,
    // then PreferredStockReference. The element declarations in ObjectFactory use the same names.
    // A null field is left out entirely when marshalled.
    @XmlElement(name = "ProductId", required = true)
    protected String productId;
    // required = true is not checked at runtime unless a schema is set, so either value can come
    // back null after unmarshalling a document that lacks it.
    @XmlElement(name = "PreferredStockReference", required = true)
    protected String preferredStockReference;

    /**
     * Gets the value of the productId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProductId() {
        return productId;
    }

    /**
     * Sets the value of the productId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProductId(String value) {
        this.productId = value;
    }

    /**
     * Gets the value of the preferredStockReference property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPreferredStockReference() {
        return preferredStockReference;
    }

    /**
     * Sets the value of the preferredStockReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPreferredStockReference(String value) {
        this.preferredStockReference = value;
    }

  }
