package com.evvalio.standardinfrastructure.database;

import java.util.Vector;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's query helpers.
 */
public class QueryUtils {

    /** The objects of the class that meet the expression, read in the unit of work. */
    public static Vector readAllObjects(UnitOfWork uow, Class cls, Expression expression) {
        return (Vector) uow.executeQuery(new ReadAllQuery(cls, expression));
    }
}
