package com.evvalio.pma.multiissuer;

import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;

/**
 * Stand-in for the host product's workflow context: the data context the workflow's queries are scoped to, and for
 * a workflow that delivers, its user, the SDS data context and scope it delivers to, and the running workflow.
 */
public class WorkflowContext {

    private final DataContext dataContext;
    private String user;
    private String sdsDataContext;
    private String sdsScope;
    private WorkflowStub workflowStub;

    public WorkflowContext(DataContext dataContext) {
        this.dataContext = dataContext;
    }

    public WorkflowContext(DataContext dataContext, String user, String sdsDataContext, String sdsScope,
            WorkflowStub workflowStub) {
        this.dataContext = dataContext;
        this.user = user;
        this.sdsDataContext = sdsDataContext;
        this.sdsScope = sdsScope;
        this.workflowStub = workflowStub;
    }

    public String getUser() {
        return user;
    }

    public String getSDSDataContext() {
        return sdsDataContext;
    }

    public String getSDSScope() {
        return sdsScope;
    }

    public WorkflowStub getWorkflowStub() {
        return workflowStub;
    }

    /** The workflow's data (its priority), kept on its stub. */
    public WorkflowStub getWorkflowData() {
        return workflowStub;
    }

    public DataContext getDataContext() {
        return dataContext;
    }
}
