package com.evvalio.pma.configbeans;

import java.io.Serializable;

/**
 * Stand-in for the host product's configuration bean of a data function: its formal input and output parameters.
 */
public class DataFunctionBean implements Serializable {

    private final FormalParameterBean[] inputs;
    private final FormalParameterBean[] outputs;

    public DataFunctionBean(FormalParameterBean[] inputs, FormalParameterBean[] outputs) {
        this.inputs = inputs;
        this.outputs = outputs;
    }

    public FormalParameterBean[] getInputs() {
        return inputs;
    }

    public FormalParameterBean[] getOutputs() {
        return outputs;
    }
}
