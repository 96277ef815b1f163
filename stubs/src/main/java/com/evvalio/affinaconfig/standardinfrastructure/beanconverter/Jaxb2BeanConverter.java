package com.evvalio.affinaconfig.standardinfrastructure.beanconverter;

import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.bind.Marshaller;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Stand-in for the host product's base of the JAXB converters between config beans (B) and their XML (X): the
 * schema the XML is validated against when it is written.
 */
public abstract class Jaxb2BeanConverter<B, X> {

    private final boolean validate;
    private final URL schema;

    public Jaxb2BeanConverter(Class<B> beanClass, Class<X> xmlClass, boolean validate, URL schema) {
        this.validate = validate;
        this.schema = schema;
    }

    /** Makes the marshaller validate against the schema, when validating and a schema is given. */
    protected void setupSchemaValidationPrerequisites(Marshaller marshaller) throws SAXException {
        if (validate && schema != null) {
            marshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema));
        }
    }
}
