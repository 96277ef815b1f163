package com.evvalio.pma.multiissuer;

import com.evvalio.standardinfrastructure.multiissuer.Scope;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's data context: the part of a scope that a workflow's card data belongs to.
 */
@Entity
@Table(name = "PMA_DATA_CONTEXT")
public class DataContext {

    @Id
    @GeneratedValue
    private long id;
    @ManyToOne
    private Scope scope;
    private String contextId;

    protected DataContext() {
    }

    public static DataContext locate(UnitOfWork uow, Scope scope, String dataContextId) throws DataContextNotFoundException {
        ExpressionBuilder context = new ExpressionBuilder();
        DataContext found = (DataContext) uow.executeQuery(new ReadObjectQuery(DataContext.class,
                context.get("scope").equal(scope).and(context.get("contextId").equal(dataContextId))));
        if (found == null) {
            throw new DataContextNotFoundException("no data context " + dataContextId + " in scope " + scope.getName());
        }
        return found;
    }

    /** The data context of that id in the scope, made when there is none. */
    public static DataContext create(UnitOfWork uow, Scope scope, String dataContextId) {
        try {
            return locate(uow, scope, dataContextId);
        } catch (DataContextNotFoundException e) {
            DataContext dataContext = new DataContext();
            dataContext.scope = scope;
            dataContext.contextId = dataContextId;
            return (DataContext) uow.registerObject(dataContext);
        }
    }
}
