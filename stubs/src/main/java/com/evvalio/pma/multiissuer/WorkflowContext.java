package com.evvalio.pma.multiissuer;

/**
 * Stand-in for the host product's workflow context, passed through to data sources.
 */
public class WorkflowContext {
}
