package com.evvalio.pma.multiissuer;

/**
 * Stand-in for the host product's workflow context: the data context the workflow's queries are scoped to.
 */
public class WorkflowContext {

    private final DataContext dataContext;

    public WorkflowContext(DataContext dataContext) {
        this.dataContext = dataContext;
    }

    public DataContext getDataContext() {
        return dataContext;
    }
}
