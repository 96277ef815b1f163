package com.evvalio.standardinfrastructure.ejb.messagebeans;

import java.io.Serializable;

/**
 * Stand-in for the host product's message sender bean: sends an object message to its destination.
 */
public interface DefaultMessageSend {

    void sendObjectMessage(Serializable object, int priority, String correlationId, boolean persistent)
            throws MessageDrivenException;
}
