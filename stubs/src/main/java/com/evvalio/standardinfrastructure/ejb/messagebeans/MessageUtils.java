package com.evvalio.standardinfrastructure.ejb.messagebeans;

/**
 * Stand-in for the host product's lookup of its message sender beans: the sender of a name sends to the queue bound
 * to that name, through the connection factory "ConnectionFactory" (jndi.properties).
 */
public class MessageUtils {

    public static DefaultMessageSend getMessageSender(String name) throws MessageSendException {
        try {
            return new MessageSender(new MessageSendProperties(name, "Queue", "ConnectionFactory", null));
        } catch (MessageDrivenException e) {
            throw new MessageSendException(e.getMessage());
        }
    }
}
