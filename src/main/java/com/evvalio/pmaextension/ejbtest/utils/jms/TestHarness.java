/*
 * Sends serializable objects as JMS object messages to a queue for message-driven bean tests. The
 * constructor reads the queue name, connection factory name, provider class, priority and MQ flag
 * from system properties, falling back to defaults. The first send builds a MessageSender from
 * those settings and keeps it for later sends, so the settings must be in place before that call.
 */
package com.evvalio.pmaextension.ejbtest.utils.jms;

import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageDrivenException;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageSendProperties;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageSender;

import java.io.Serializable;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * 
 * 
 * Test harness for sending JMS messages in Message Driven Bean integration tests.
 * 
 */
public class TestHarness implements MessageListener {

	private QueueConnectionFactory send_qcf = null;
	private QueueConnection send_conn = null;
	private QueueSession send_sess = null;
	private String send_Queue;
	private String send_mqProviderClass;
	private String send_qucf;
	private String send_icf;
	private String send_icfurl;
	private int send_priority;

	private InitialContext context = null;
	private static final int MESSAGE_LIFESPAN = 1800000; // 30
															// minutes
	private MessageSender sender = null;
	private boolean useMQ = false;

	/**
	 * Failures are printed, not thrown, so later fields keep their defaults; a non-numeric
	 * priority leaves send_priority at 0.
	 */
	public TestHarness() {
		try {
			setSendQueueProperties();
		} catch (Throwable thr) {
			System.out
					.println("There has been an error setting up the properties for this test >> "
							+ thr);
		}
	}

	protected void setSendQueueProperties() {
		String mq = System.getProperty("useMQ","false");
		// Only the text true, in any case, yields true; a value such as yes yields false.
		useMQ = new Boolean(mq).booleanValue();
		send_qucf = System.getProperty("send_connection_factory", "ivtQCF");
		send_Queue = System.getProperty("send_destination", "ivtQ");
		send_mqProviderClass = System
				.getProperty("send_mq_provider",
						"com.evvalio.standardinfrastructure.ejb.messagebeans.mqproviders.IbmMessageQueueProvider");
		String priori = System.getProperty("priority", "5");
		// The default 5 becomes priority 5; non-numeric text throws NumberFormatException, which
		// the constructor catches.
		send_priority = new Integer(priori).intValue();
	}

	/**
	 * Lists and prints each root binding and their count before the lookup; a binding of another
	 * type fails the cast with ClassCastException.
	 */
	private QueueConnectionFactory getConnFact(String brokerName)
			throws NamingException {
		if (context == null) {
			context = new InitialContext();
		}
		System.out.println("Number of elements in naming service = ");
		NamingEnumeration names = context.list("");

		int count = 0;
		while (names.hasMoreElements()) {
			count++;
			System.out.println("Element : " + names.next());
		}

		System.out.println("" + count);

		Object obj = context.lookup(brokerName);
		System.out.println("Object is " + obj);

		return (QueueConnectionFactory) obj;
	}

	protected void setupJmsListener() throws Exception {
	}

	public void onMessage(Message aMessage) {
		// do nothing
	}

	public void sendObjectMessage(Serializable objToSend)
			throws MessageDrivenException {
		this.sendObjectMessage(objToSend, "");
	}

	public void sendObjectMessage(Serializable objToSend, String correlationId)
			throws MessageDrivenException {

		// The sender is built once from the fields read at construction and reused for later
		// sends.
		if (sender == null) {
			MessageSendProperties props = new MessageSendProperties(send_Queue,
					"Queue", send_qucf, send_mqProviderClass);
			sender = new MessageSender(props);
		}
		sender.sendObjectMessage(objToSend, send_priority, correlationId, true);
	}

	protected boolean isMQ() {
		return useMQ;
	}

	/** Closes JMS connection */
	protected void cleanup() {
		try {
			if (send_conn != null) {
				// The session is closed before its connection; an exception is printed, not
				// rethrown.
				send_sess.close();
				send_conn.close();
			}
		} catch (Exception e) {
			System.out.println("Caught exception in cleanup()");
			e.printStackTrace();
		}
	}

}
