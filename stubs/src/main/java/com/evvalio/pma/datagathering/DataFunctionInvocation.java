package com.evvalio.pma.datagathering;

import com.evvalio.pma.datastorage.SimpleDataStore;

/**
 * Stand-in for the host product's data function invocation: receives the outputs of one run.
 */
public class DataFunctionInvocation {

    private final SimpleDataStore outputData = new SimpleDataStore();

    /** The outputs, each under its o_ field name without the prefix. */
    public SimpleDataStore getOutputData() {
        return outputData;
    }
}
