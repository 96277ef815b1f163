package com.evvalio.standardinfrastructure.distributedworkflow;

import com.evvalio.standardinfrastructure.ejb.messagebeans.DefaultMessageSend;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageDrivenException;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageSendException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host product's handle on a running workflow: its priority (the workflow's data) and the messages
 * to send once it commits.
 */
public class WorkflowStub {

    private final int priority;
    private final List<Object[]> postCommitMessages = new ArrayList<Object[]>();

    public WorkflowStub(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    void addPostCommitMessage(DefaultMessageSend sender, Serializable message, String correlationId, int priority) {
        postCommitMessages.add(new Object[] {sender, message, correlationId, priority});
    }

    /** Commits the workflow: sends its post-commit messages, persistent, in the order they were added. */
    public void commit() throws MessageSendException {
        try {
            for (Object[] message : postCommitMessages) {
                ((DefaultMessageSend) message[0]).sendObjectMessage((Serializable) message[1], (Integer) message[3],
                        (String) message[2], true);
            }
        } catch (MessageDrivenException e) {
            throw new MessageSendException(e.getMessage());
        } finally {
            postCommitMessages.clear();
        }
    }
}
