package com.evvalio.standardinfrastructure.ejb.messagebeans;

/**
 * Stand-in for the host product's exception: a JMS message could not be sent.
 */
public class MessageDrivenException extends Exception {

    public MessageDrivenException(String message) {
        super(message);
    }
}
