package com.evvalio.standardinfrastructure.multiissuer;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's multi-issuer scope: a named partition of the configuration and card data.
 */
@Entity
@Table(name = "PMA_SCOPE")
public class Scope {

    @Id
    @GeneratedValue
    private long id;
    private String name;

    protected Scope() {
    }

    public Scope(String name) {
        this.name = name;
    }

    public static Scope locate(UnitOfWork uow, String scopeName) throws ScopeNotFoundException {
        ReadObjectQuery query = new ReadObjectQuery(Scope.class, new ExpressionBuilder().get("name").equal(scopeName));
        Scope scope = (Scope) uow.executeQuery(query);
        if (scope == null) {
            throw new ScopeNotFoundException("no scope " + scopeName);
        }
        return scope;
    }

    /** The scope of that name, made when there is none (the host's installation of a scope). */
    public static Scope create(UnitOfWork uow, String scopeName) {
        try {
            return locate(uow, scopeName);
        } catch (ScopeNotFoundException e) {
            return (Scope) uow.registerObject(new Scope(scopeName));
        }
    }

    public String getName() {
        return name;
    }
}
