package com.evvalio.affinaconfig.standardinfrastructure.jaxb.impl;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Stand-in for the host product's base class of its JAXB classes; it adds nothing to the XML.
 */
@XmlTransient
public abstract class AbstractJaxb1eaMarshallableObjectImpl {
}
