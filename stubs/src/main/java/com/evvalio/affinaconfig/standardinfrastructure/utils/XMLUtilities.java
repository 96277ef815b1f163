package com.evvalio.affinaconfig.standardinfrastructure.utils;

import com.evvalio.affinaconfig.generated.XMLVersion;
import com.evvalio.affinaconfig.generated.XMLVersionHeader;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;

/**
 * Stand-in for the host product's copying of the Header between a config XML object (any JAXB class with
 * getHeader / setHeader of XMLVersionHeader) and its config bean.
 */
public class XMLUtilities {

    public static void setBean(Object xmlObject, ConfigBean bean) throws Exception {
        XMLVersionHeader xml = (XMLVersionHeader) xmlObject.getClass().getMethod("getHeader").invoke(xmlObject);
        VersionHeaderBean header = new VersionHeaderBean();
        header.setCommand(xml.getCommand());
        header.setId(xml.getId());
        header.setVersion(xml.getVersion());
        header.setScopeName(xml.getScopeName());
        header.setAreaName(xml.getAreaName());
        header.setOrder(xml.getOrder());
        header.setName(xml.getName());
        header.setNotes(xml.getNotes());
        header.setOwner(xml.getOwner());
        XMLVersion configuration = xml.getConfiguration();
        if (configuration != null) {
            header.setConfiguration(new VersionBean(configuration.getScopeName(), configuration.getId(),
                    configuration.getVersion(), "Configuration"));
        }
        bean.setHeader(header);
    }

    public static void setXML(ConfigBean bean, Object xmlObject) throws Exception {
        VersionHeaderBean header = bean.getHeader();
        XMLVersionHeader xml = new XMLVersionHeader();
        xml.setCommand(header.getCommand());
        xml.setId(header.getId());
        xml.setVersion(header.getVersion());
        xml.setScopeName(header.getScopeName());
        xml.setAreaName(header.getAreaName());
        xml.setOrder(header.getOrder());
        xml.setName(header.getName());
        xml.setNotes(header.getNotes());
        xml.setOwner(header.getOwner());
        VersionBean configuration = header.getConfiguration();
        if (configuration != null) {
            XMLVersion version = new XMLVersion();
            version.setScopeName(configuration.getScopeName());
            version.setId(configuration.getId());
            version.setVersion(configuration.getVersion());
            xml.setConfiguration(version);
        }
        xmlObject.getClass().getMethod("setHeader", XMLVersionHeader.class).invoke(xmlObject, xml);
    }
}
