package com.evvalio.pma.configbeans;

import java.io.Serializable;

/**
 * Stand-in for the host product's configuration bean of one formal parameter of a data function.
 */
public class FormalParameterBean implements Serializable {

    private final String name;

    public FormalParameterBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
