package com.evvalio.standardinfrastructure.distributedworkflow;

/**
 * Stand-in for the host product's priority strategy of workflow messages: a delivery package is sent one priority
 * above its workflow.
 */
public class WorkflowPriorityStrategy {

    private static final WorkflowPriorityStrategy INSTANCE = new WorkflowPriorityStrategy();

    public static WorkflowPriorityStrategy getInstance() {
        return INSTANCE;
    }

    public int getDPIncrement() {
        return 1;
    }
}
