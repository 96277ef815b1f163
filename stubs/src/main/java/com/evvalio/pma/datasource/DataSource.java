package com.evvalio.pma.datasource;

import com.evvalio.pma.datagathering.DataFunctionInvocation;
import com.evvalio.pma.datastorage.SimpleDataStore;
import com.evvalio.pma.multiissuer.WorkflowContext;

import java.util.Iterator;

/**
 * Stand-in for the host product's data source contract: the host collects data through it per invocation.
 */
public interface DataSource {

    String getDataSourceName();

    /** Iterates the names (String) of the data functions this source supports. */
    Iterator getSupportedDataFunctions();

    void collect(WorkflowContext workflowContext, DataFunction dataFunction, SimpleDataStore data,
                 DataFunctionInvocation invocation) throws DataSourceModeException, DataCollectionException;
}
