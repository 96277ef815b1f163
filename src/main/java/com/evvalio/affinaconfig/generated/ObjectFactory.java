package com.evvalio.affinaconfig.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the
 * com.evvalio.affinaconfig.generated package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The
 * Java representation of XML content can consist of schema derived interfaces and classes representing the binding of
 * schema type definitions, element declarations and model groups. Factory methods for each of these are provided in this
 * class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{

    private static final QName	_PMAStockReference_QNAME			= new QName("", "PMAStockReference");
    private static final QName	_Header_QNAME						= new QName("", "Header");
    private static final QName	_DestinationStockReference_QNAME	= new QName("", "DestinationStockReference");
    private static final QName	_PreferredStockReference_QNAME		= new QName("", "PreferredStockReference");
    private static final QName	_ProductId_QNAME					= new QName("", "ProductId");


    /**
     * Each plain create method returns a fresh object with every field null. Required elements
     * must be set before marshalling to get output the schema accepts.
     */
    public ConfigurationVersion createConfigurationVersion()
    {
        return new ConfigurationVersion();
    }


    public XMLBureau createXMLBureau()
    {
        return new XMLBureau();
    }


    public XMLVersionHeader createXMLVersionHeader()
    {
        return new XMLVersionHeader();
    }


    public PreferredDestination createPreferredDestination()
    {
        return new PreferredDestination();
    }


    public StockReference createStockReference()
    {
        return new StockReference();
    }


    public XMLVersion createXMLVersion()
    {
        return new XMLVersion();
    }


    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "PMAStockReference")
    public JAXBElement<String> createPMAStockReference(String value)
    {
        // String has no @XmlRootElement, so wrapping it in a JAXBElement with this QName is what
        // lets it be marshalled on its own as a PMAStockReference element. The null scope marks a
        // global element declaration.
        return new JAXBElement<String>(_PMAStockReference_QNAME, String.class, null, value);
    }


    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link XMLVersionHeader }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "Header")
    public JAXBElement<XMLVersionHeader> createHeader(XMLVersionHeader value)
    {
        // Same wrapping for XMLVersionHeader, which gives it the element name Header when it is
        // marshalled by itself.
        return new JAXBElement<XMLVersionHeader>(_Header_QNAME, XMLVersionHeader.class, null, value);
    }


    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "DestinationStockReference")
    public JAXBElement<String> createDestinationStockReference(String value)
    {
        return new JAXBElement<String>(_DestinationStockReference_QNAME, String.class, null, value);
    }


    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "PreferredStockReference")
    public JAXBElement<String> createPreferredStockReference(String value)
    {
        return new JAXBElement<String>(_PreferredStockReference_QNAME, String.class, null, value);
    }


    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "ProductId")
    public JAXBElement<String> createProductId(String value)
    {
        return new JAXBElement<String>(_ProductId_QNAME, String.class, null, value);
    }

}
