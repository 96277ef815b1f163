package com.evvalio.standardinfrastructure.distributedworkflow;

import com.evvalio.standardinfrastructure.ejb.messagebeans.DefaultMessageSend;

import java.io.Serializable;

/**
 * Stand-in for the host product's workflow services.
 */
public class WorkflowServices {

    /**
     * Queues a persistent message with the workflow, sent by the sender when the workflow commits, not before.
     * senderName and reserved are not used by the stand-in.
     */
    public static void addPersistentPostCommitMessage(DefaultMessageSend sender, String senderName, WorkflowStub stub,
            Serializable message, String correlationId, int priority, Object reserved) {
        stub.addPostCommitMessage(sender, message, correlationId, priority);
    }
}
