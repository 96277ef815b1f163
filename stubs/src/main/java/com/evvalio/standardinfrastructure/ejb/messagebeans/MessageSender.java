package com.evvalio.standardinfrastructure.ejb.messagebeans;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Stand-in for the host product's JMS message sender: looks its connection factory and destination up by their JNDI
 * names (jndi.properties: ActiveMQ's naming over the embedded broker) and sends each object message in a connection
 * of its own.
 */
public class MessageSender implements DefaultMessageSend {

    private final ConnectionFactory connectionFactory;
    private final Destination destination;

    public MessageSender(MessageSendProperties properties) throws MessageDrivenException {
        try {
            InitialContext context = new InitialContext();
            connectionFactory = (ConnectionFactory) context.lookup(properties.connectionFactoryName);
            destination = (Destination) context.lookup(properties.destinationName);
        } catch (NamingException e) {
            throw new MessageDrivenException("JNDI lookup of " + properties.connectionFactoryName + " / "
                    + properties.destinationName + " failed: " + e);
        }
    }

    public void sendObjectMessage(Serializable object, int priority, String correlationId, boolean persistent)
            throws MessageDrivenException {
        try (Connection connection = connectionFactory.createConnection()) {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            ObjectMessage message = session.createObjectMessage(object);
            message.setJMSCorrelationID(correlationId);
            session.createProducer(destination).send(message,
                    persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT, priority, 0);
        } catch (JMSException e) {
            throw new MessageDrivenException("sending to " + destination + " failed: " + e);
        }
    }
}
