package com.evvalio.standardinfrastructure.ejb.messagebeans;

/**
 * Stand-in for the host product's settings of a message sender: the JNDI names of its destination and connection
 * factory, the destination type, and the class name of the MQ provider (kept; JNDI here is ActiveMQ's).
 */
public class MessageSendProperties {

    final String destinationName;
    final String destinationType;
    final String connectionFactoryName;
    final String mqProviderClassName;

    public MessageSendProperties(String destinationName, String destinationType, String connectionFactoryName,
            String mqProviderClassName) {
        this.destinationName = destinationName;
        this.destinationType = destinationType;
        this.connectionFactoryName = connectionFactoryName;
        this.mqProviderClassName = mqProviderClassName;
    }
}
