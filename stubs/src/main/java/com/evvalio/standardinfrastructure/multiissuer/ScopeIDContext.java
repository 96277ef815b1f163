package com.evvalio.standardinfrastructure.multiissuer;

/**
 * Stand-in for the host product's scope-qualified identifier: "scope:id", or the id alone when there is no scope.
 */
public class ScopeIDContext {

    private final String scope;
    private final String id;

    public ScopeIDContext(String scope, String id) {
        this.scope = scope;
        this.id = id;
    }

    public String toString() {
        return scope == null ? id : scope + ":" + id;
    }
}
