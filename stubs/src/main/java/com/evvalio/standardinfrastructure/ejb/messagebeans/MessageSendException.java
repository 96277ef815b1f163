package com.evvalio.standardinfrastructure.ejb.messagebeans;

/**
 * Stand-in for the host product's exception: a message sender could not be found or a message not sent.
 */
public class MessageSendException extends Exception {

    public MessageSendException(String message) {
        super(message);
    }
}
