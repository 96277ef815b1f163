package com.evvalio.pma.datasource;

/**
 * Stand-in for the host product's configured data function: the name of the function to run.
 */
public class DataFunction {

    private final String name;

    public DataFunction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
