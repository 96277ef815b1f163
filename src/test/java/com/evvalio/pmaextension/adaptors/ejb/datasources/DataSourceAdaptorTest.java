/*
 * Checks the parameter helpers that a DataSourceAdaptor subclass inherits, using the smallest
 * possible subclass. getInputParams takes from the bom store only the bean's input parameter
 * names, getOutputParams takes from the collected store only its output names, and addDataStores
 * joins two stores. The test chains the three as an adaptor would: inputs from bom, outputs from
 * collected data, then bom merged with the outputs.
 */
package com.evvalio.pmaextension.adaptors.ejb.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvalio.pma.configbeans.DataFunctionBean;
import com.evvalio.pma.configbeans.FormalParameterBean;
import com.evvalio.pma.datagathering.DataFunctionInvocation;
import com.evvalio.pma.datasource.DataFunction;
import com.evvalio.pma.datastorage.SimpleDataStore;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.multiissuer.WorkflowContext;
import com.evvalio.standardinfrastructure.datastorage.DataStore;

import java.util.Iterator;

import org.junit.Test;

public class DataSourceAdaptorTest {

    /** The smallest adaptor an integrator could write; only the base class's helpers are used. */
    static class Adaptor extends DataSourceAdaptor {
        Adaptor() throws Exception {
        }

        public String getDataSourceName() {
            return "adaptor";
        }

        /**
         * Returns null; this test never calls it.
         */
        public Iterator getSupportedDataFunctions() {
            return null;
        }

        public void collect(WorkflowContext context, DataFunction function, SimpleDataStore data, DataFunctionInvocation invocation) {
        }
    }

    @Test
    public void mapsFormalParametersBetweenStores() throws Exception {
        Adaptor adaptor = new Adaptor();
        SimpleDataStore bom = new SimpleDataStore();
        bom.addElement(new SimpleDataStoreElement("pan", "4111"));
        bom.addElement(new SimpleDataStoreElement("other", "x"));
        DataFunctionBean bean = new DataFunctionBean(
                new FormalParameterBean[] {new FormalParameterBean("pan"), new FormalParameterBean("absent")},
                new FormalParameterBean[] {new FormalParameterBean("cvv")});

        // Only names listed in the bean's first array, the inputs, are copied. pan is copied.
        // other is not a parameter and is dropped. absent is a parameter that bom lacks, and no
        // element is created for it.
        DataStore inputs = adaptor.getInputParams(bean, bom);
        assertEquals("4111", inputs.getElement("pan").getValue());
        assertNull(inputs.getElement("other"));
        assertNull(inputs.getElement("absent"));

        SimpleDataStore collected = new SimpleDataStore();
        collected.addElement(new SimpleDataStoreElement("cvv", "123"));
        collected.addElement(new SimpleDataStoreElement("scratch", "y"));
        // cvv, the only output parameter, is kept; scratch is not a parameter and is dropped.
        DataStore outputs = adaptor.getOutputParams(bean, collected);
        assertNull(outputs.getElement("scratch"));

        // The merge has elements from both stores: cvv from the outputs and pan from bom.
        DataStore merged = adaptor.addDataStores(bom, outputs);
        assertEquals("123", merged.getElement("cvv").getValue());
        assertEquals("4111", merged.getElement("pan").getValue());
    }
}
