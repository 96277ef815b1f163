package com.evvalio.pma.operation;

/**
 * Stand-in for the host product's configured part of an operation (application, part, product, manifest).
 */
public class OperationExtension {

    private final String id;

    public OperationExtension(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
