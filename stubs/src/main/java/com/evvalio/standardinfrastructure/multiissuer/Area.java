package com.evvalio.standardinfrastructure.multiissuer;

/**
 * Stand-in for the host product's multi-issuer area: a part of a scope that security data belongs to.
 */
public class Area {

    private final Scope scope;

    public Area(Scope scope) {
        this.scope = scope;
    }

    public Scope getScope() {
        return scope;
    }
}
