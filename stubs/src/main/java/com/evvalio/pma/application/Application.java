package com.evvalio.pma.application;

import com.evvalio.pma.operation.OperationExtension;

/**
 * Stand-in for the host product's configured application.
 */
public class Application extends OperationExtension {

    public Application(String id) {
        super(id);
    }
}
