/*
 * Converts between bureau configuration beans and their XML form using JAXB. constructBean reads
 * XML into an XMLBureau, copies its plain fields onto a BureauWithManagementPreferenceBean, then
 * turns each stock reference and preferred destination element into a child bean array.
 * constructObject walks the same mapping in reverse and writes formatted XML, so a change to one
 * direction needs the matching change in the other. Failures in either direction surface as
 * IllegalConstructionException.
 */
package com.evvalio.affinaconfig.sdsextension.utils;

import com.evvalio.affinaconfig.generated.PreferredDestination;
import com.evvalio.affinaconfig.generated.StockReference;
import com.evvalio.affinaconfig.generated.XMLBureau;
import com.evvalio.affinaconfig.standardinfrastructure.beanconverter.Jaxb2BeanConverter;
import com.evvalio.affinaconfig.standardinfrastructure.utils.XMLUtilities;
import com.evvalio.sdsextension.configbeans.BureauPreferenceBean;
import com.evvalio.sdsextension.configbeans.BureauStockReferenceBean;
import com.evvalio.sdsextension.configbeans.BureauWithManagementPreferenceBean;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configmechanisms.BeanConverter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

public class BureauConverter extends Jaxb2BeanConverter<BureauWithManagementPreferenceBean, XMLBureau> implements
        BeanConverter {

    private boolean exportWithCreateCommand = false;

    public BureauConverter() {
        // Hands the superclass the bean and XML classes, a flag, and the schema located from the
        // classpath root; if that resource is absent, getResource yields null.
        super(BureauWithManagementPreferenceBean.class, XMLBureau.class, true, BureauWithManagementPreferenceBean.class
                .getResource("/com/evvalio/affinaconfig/sdsextension/xsd/BureauWithManagementPreference.xsd"));
    }

    public ConfigBean constructBean(InputStream is, String classification) throws IllegalConstructionException {
        // A null stream is rejected before the try block, so it surfaces as
        // IllegalArgumentException rather than being wrapped.
        if (is == null) {
            throw new IllegalArgumentException("An InputStream must be specified");
        }
        XMLBureau xmlBureau = null;
        BureauWithManagementPreferenceBean bean = null;
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(XMLBureau.class);
            Unmarshaller unMarshaller = jaxbContext.createUnmarshaller();
            // Parse without DTDs or external entities
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // The result is cast straight to XMLBureau, so a document whose root maps to another
            // class fails here and is wrapped below.
            xmlBureau = (XMLBureau) unMarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(is));

            // Make the BureauWithManagementPreferenceBean
            bean = new BureauWithManagementPreferenceBean();
            // XMLUtilities fills the bean from the XML object; the two child arrays are then built
            // here by explicit field mapping.
            XMLUtilities.setBean(xmlBureau, bean);

            // form other beans required
            // Bureau Stock Reference Beans
            List<StockReference> stockReferenceList = xmlBureau.getStockReference();
            Vector<BureauStockReferenceBean> srBeans = new Vector<BureauStockReferenceBean>();
            // Order follows the document: two StockReference elements give a two-entry array, each
            // pairing the destination reference as bureau reference with the PMA reference.
            for (StockReference sr : stockReferenceList) {
                BureauStockReferenceBean srBean = new BureauStockReferenceBean();
                srBean.setBureauStockReference(sr.getDestinationStockReference());
                srBean.setPmaStockReference(sr.getPMAStockReference());
                srBeans.add(srBean);
            }
            bean.setBureauStockReferences(srBeans.toArray(new BureauStockReferenceBean[0]));

            // Bureau Preference Beans
            List<PreferredDestination> preferredDestinationList = xmlBureau.getPreferredDestination();
            Vector<BureauPreferenceBean> bpBeans = new Vector<BureauPreferenceBean>();
            for (PreferredDestination pd : preferredDestinationList) {
                BureauPreferenceBean bpBean = new BureauPreferenceBean();
                // The product id is stored as the preference's hint, and the preferred stock
                // reference as its bureau stock reference.
                bpBean.setHint(pd.getProductId());
                bpBean.setBureauStockReference(pd.getPreferredStockReference());
                bpBeans.add(bpBean);
            }
            bean.setBureauPreferences(bpBeans.toArray(new BureauPreferenceBean[0]));

        } catch (Exception ex) {
            // Only the message is kept; the original exception and its stack trace are not passed
            // on.
            throw new IllegalConstructionException(ex.getMessage());
        }
        return bean;
    }

    public void constructObject(ConfigBean bean, OutputStream outputStream) throws IllegalConstructionException {
        try {
            // A bean of any other class fails this cast and is reported as
            // IllegalConstructionException.
            BureauWithManagementPreferenceBean bureauBean = (BureauWithManagementPreferenceBean) bean;

            // Transform the bean in to XMLBureau
            XMLBureau xmlBureau = new XMLBureau();
            XMLUtilities.setXML(bureauBean, xmlBureau);

            // Bureau StockReferences
            for (int i = 0; i != bureauBean.getBureauStockReferences().length; i++) {
                BureauStockReferenceBean b = bureauBean.getBureauStockReferences()[i];

                StockReference stockReference = new StockReference();
                stockReference.setDestinationStockReference(b.getBureauStockReference());
                stockReference.setPMAStockReference(b.getPmaStockReference());
                xmlBureau.getStockReference().add(stockReference);
            }

            // Bureau Preferences
            for (int i = 0; i != bureauBean.getBureauPreferences().length; i++) {
                BureauPreferenceBean b = bureauBean.getBureauPreferences()[i];
                PreferredDestination pref = new PreferredDestination();
                pref.setPreferredStockReference(b.getBureauStockReference());
                // Reverse of the read mapping: the hint goes back to productId, so reading and
                // then writing keeps each pairing.
                pref.setProductId(b.getHint());
                xmlBureau.getPreferredDestination().add(pref);
            }

            // Marshall XML Bureau
            JAXBContext jaxbContext = JAXBContext.newInstance(XMLBureau.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            // The superclass prepares the marshaller for schema validation before anything is
            // written.
            super.setupSchemaValidationPrerequisites(marshaller);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(xmlBureau, outputStream);

        } catch (Exception ex) {
            throw new IllegalConstructionException(ex.getMessage());
        }
    }

    public void setExportWithCreateCommand(boolean exportWithCreateCommand) {
        this.exportWithCreateCommand = exportWithCreateCommand;
    }

    public boolean isExportWithCreateCommand() {
        return exportWithCreateCommand;
    }

}
