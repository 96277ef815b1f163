package com.evvalio.affinaconfig.generated;

import com.evvalio.affinaconfig.standardinfrastructure.jaxb.impl.AbstractJaxb1eaMarshallableObjectImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 *         
 *         Information about the BIN Range this Key Registry record applies to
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
 *         &lt;element ref="{}Name"/>
 *         &lt;element name="IPKCertificate" type="{http://www.w3.org/2001/XMLSchema}hexBinary"/>
 *         &lt;element name="IPKExponent" type="{http://www.w3.org/2001/XMLSchema}hexBinary"/>
 *         &lt;element name="IPKRemainder" type="{http://www.w3.org/2001/XMLSchema}hexBinary"/>
 *         &lt;element name="ISDAHeader" type="{http://www.w3.org/2001/XMLSchema}hexBinary"/>
 *         &lt;element ref="{}CryptogramMasterKeyName"/>
 *         &lt;element ref="{}IPKKeyName"/>
 *         &lt;element ref="{}ISecureMessagingMasterKeyName"/>
 *         &lt;element ref="{}IPinMasterKeyName"/>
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
    "name",
    "ipkCertificate",
    "ipkExponent",
    "ipkRemainder",
    "isdaHeader",
    "cryptogramMasterKeyName",
    "ipkKeyName",
    "iSecureMessagingMasterKeyName",
    "iPinMasterKeyName"
})
@XmlRootElement(name = "EMVBinData")
public class EMVBinData
    extends AbstractJaxb1eaMarshallableObjectImpl
{

    // propOrder lists Java field names, not element names, and fixes the marshalled order to the
    // schema sequence. Renaming a field without updating propOrder makes building the JAXBContext
    // fail. Name is a wrapper element, so the text is read with getName().getContent(), and either
    // step may give null.
    @XmlElement(name = "Name", required = true)
    protected Name name;
    // The four byte arrays are carried as hexBinary text through HexBinaryAdapter. type =
    // String.class tells JAXB that the XML side is the adapter's string. For example, bytes 0x01
    // and 0xAB marshal as "01AB". Text of odd length, such as "1AB", cannot be decoded into whole
    // bytes.
    @XmlElement(name = "IPKCertificate", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    protected byte[] ipkCertificate;
    @XmlElement(name = "IPKExponent", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    protected byte[] ipkExponent;
    @XmlElement(name = "IPKRemainder", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    protected byte[] ipkRemainder;
    @XmlElement(name = "ISDAHeader", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    protected byte[] isdaHeader;
    // Each key name is its own element wrapping plain text. Reading the name therefore takes two
    // steps, for example getCryptogramMasterKeyName().getContent(). Either step can return null,
    // because required = true is not checked at runtime unless a schema is set.
    @XmlElement(name = "CryptogramMasterKeyName", required = true)
    protected CryptogramMasterKeyName cryptogramMasterKeyName;
    @XmlElement(name = "IPKKeyName", required = true)
    protected IPKKeyName ipkKeyName;
    @XmlElement(name = "ISecureMessagingMasterKeyName", required = true)
    protected ISecureMessagingMasterKeyName iSecureMessagingMasterKeyName;
    @XmlElement(name = "IPinMasterKeyName", required = true)
    protected IPinMasterKeyName iPinMasterKeyName;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link Name }
     *     
     */
    public Name getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link Name }
     *     
     */
    public void setName(Name value) {
        this.name = value;
    }

    /**
     * Gets the value of the ipkCertificate property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getIPKCertificate() {
        // This returns the stored array itself, not a copy, so changing its bytes changes this
        // record. It is null until set or unmarshalled.
        return ipkCertificate;
    }

    /**
     * Sets the value of the ipkCertificate property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setIPKCertificate(byte[] value) {
        // The cast does nothing, and the array is stored as given. Later changes by the caller to
        // the same array show up in this object and in what is marshalled from it.
        this.ipkCertificate = ((byte[]) value);
    }

    /**
     * Gets the value of the ipkExponent property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getIPKExponent() {
        return ipkExponent;
    }

    /**
     * Sets the value of the ipkExponent property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setIPKExponent(byte[] value) {
        this.ipkExponent = ((byte[]) value);
    }

    /**
     * Gets the value of the ipkRemainder property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getIPKRemainder() {
        return ipkRemainder;
    }

    /**
     * Sets the value of the ipkRemainder property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setIPKRemainder(byte[] value) {
        this.ipkRemainder = ((byte[]) value);
    }

    /**
     * Gets the value of the isdaHeader property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getISDAHeader() {
        return isdaHeader;
    }

    /**
     * Sets the value of the isdaHeader property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setISDAHeader(byte[] value) {
        this.isdaHeader = ((byte[]) value);
    }

    /**
     * Gets the value of the cryptogramMasterKeyName property.
     * 
     * @return
     *     possible object is
     *     {@link CryptogramMasterKeyName }
     *     
     */
    public CryptogramMasterKeyName getCryptogramMasterKeyName() {
        return cryptogramMasterKeyName;
    }

    /**
     * Sets the value of the cryptogramMasterKeyName property.
     * 
     * @param value
     *     allowed object is
     *     {@link CryptogramMasterKeyName }
     *     
     */
    public void setCryptogramMasterKeyName(CryptogramMasterKeyName value) {
        this.cryptogramMasterKeyName = value;
    }

    /**
     * Gets the value of the ipkKeyName property.
     * 
     * @return
     *     possible object is
     *     {@link IPKKeyName }
     *     
     */
    public IPKKeyName getIPKKeyName() {
        return ipkKeyName;
    }

    /**
     * Sets the value of the ipkKeyName property.
     * 
     * @param value
     *     allowed object is
     *     {@link IPKKeyName }
     *     
     */
    public void setIPKKeyName(IPKKeyName value) {
        this.ipkKeyName = value;
    }

    /**
     * Gets the value of the iSecureMessagingMasterKeyName property.
     * 
     * @return
     *     possible object is
     *     {@link ISecureMessagingMasterKeyName }
     *     
     */
    public ISecureMessagingMasterKeyName getISecureMessagingMasterKeyName() {
        return iSecureMessagingMasterKeyName;
    }

    /**
     * Sets the value of the iSecureMessagingMasterKeyName property.
     * 
     * @param value
     *     allowed object is
     *     {@link ISecureMessagingMasterKeyName }
     *     
     */
    public void setISecureMessagingMasterKeyName(ISecureMessagingMasterKeyName value) {
        this.iSecureMessagingMasterKeyName = value;
    }

    /**
     * Gets the value of the iPinMasterKeyName property.
     * 
     * @return
     *     possible object is
     *     {@link IPinMasterKeyName }
     *     
     */
    public IPinMasterKeyName getIPinMasterKeyName() {
        return iPinMasterKeyName;
    }

    /**
     * Sets the value of the iPinMasterKeyName property.
     * 
     * @param value
     *     allowed object is
     *     {@link IPinMasterKeyName }
     *     
     */
    public void setIPinMasterKeyName(IPinMasterKeyName value) {
        this.iPinMasterKeyName = value;
    }

  }
