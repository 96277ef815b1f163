/*
 * Turns a PMA delivery request into a SubmitDeliveryPackage built from the workflow context, the
 * card request and the delivery package holder. The package is queued through WorkflowServices as
 * a persistent post-commit message tied to the workflow stub. Its priority is the workflow's
 * priority plus the strategy's delivery-package increment. The message sender is either given to
 * the constructor or looked up by MESSAGE_SENDER_NAME on first send and then cached. After
 * queuing, an event is logged with either the full or the short package text, depending on the
 * trace flag.
 */
package com.evvalio.pmaextension.adaptors.ejb.delivery;

import com.evvalio.pma.card.partactions.CardRequest;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.DeliveryService;
import com.evvalio.pma.delivery.DeliveryServiceException;
import com.evvalio.pma.multiissuer.WorkflowContext;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowPriorityStrategy;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.ejb.messagebeans.DefaultMessageSend;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageSendException;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageUtils;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.ejb.common.DataContext;
import com.evvalio.stdsds.ejb.destinationsubmit.SubmitDeliveryPackage;

/**
 * This class implements the submitDeliveryPackage method of PMA
 */
public class DeliveryServiceAdaptor implements DeliveryService {
	/**
	 * The name of the SDS Delivery Service Message Sender
	 */
	public final static String MESSAGE_SENDER_NAME = "ejb/DeliveryServiceMessageSender";

	/**
	 * Stays null after the two-argument constructor until getMessageSender fills it.
	 */
	private DefaultMessageSend messagesender;
	private int clientid;
	private boolean tracedeliverypackage = false;

	/**
	 * Constructor for DeliveryService Adaptor
	 * 
	 * @param messagesender
	 *            The message sender to be used to send the delivery package
	 *            message
	 * @param id
	 *            The client id
	 * @param trace
	 *            <code>true</code> to trace full delivery packages,
	 *            <code>false</code> otherwise
	 */
	public DeliveryServiceAdaptor(DefaultMessageSend messagesender, int id, Boolean trace) {
		this.messagesender = messagesender;
		clientid = id;
		// The Boolean is unboxed here, so passing null throws NullPointerException.
		this.tracedeliverypackage = trace;
	}

	/**
	 * With no sender given, the first submit looks one up by MESSAGE_SENDER_NAME.
	 */
	public DeliveryServiceAdaptor(int id, Boolean trace) {
		clientid = id;
		this.tracedeliverypackage = trace;
	}

	public void submitDeliveryPackage(WorkflowContext workflowContext, CardRequest cardrequest,
			DeliveryPackageHolder deliverypackageholder) throws DeliveryServiceException {
		SubmitDeliveryPackage submitdeliverypackage = new SubmitDeliveryPackage();

		submitdeliverypackage.user = workflowContext.getUser();
		submitdeliverypackage.client = clientid;
		submitdeliverypackage.destinationId = cardrequest.getDestinationId();
		submitdeliverypackage.dataContext = new DataContext();
		submitdeliverypackage.dataContext.name = workflowContext.getSDSDataContext();
		submitdeliverypackage.dataContext.scope = workflowContext.getSDSScope();
		submitdeliverypackage.deliveryPackage = deliverypackageholder.getSDSDeliveryPackage(cardrequest);

		try {
			// For example, a workflow priority of 5 and an increment of 2 queue the message at
			// priority 7.
			this.sendSubmitDeliveryPackageMessage(submitdeliverypackage, workflowContext.getWorkflowStub(),
					(workflowContext.getWorkflowData().getPriority() + WorkflowPriorityStrategy.getInstance()
							.getDPIncrement()));
		} catch (MessageSendException e) {
			// Only the send failure's message text is carried into the DeliveryServiceException;
			// no event is logged on this path.
			throw new DeliveryServiceException(e.getMessage());
		}
		String dp_trace = null;

		// Reached only after the message was queued without error.
		if (this.traceDeliveryPackage()) {
			dp_trace = deliverypackageholder.toString();
		} else {
			dp_trace = deliverypackageholder.toShortString();
		}
		Message.event(getTraceHeader() + "SENT DELIVERY PACKAGE TO SDS : " + dp_trace);
	}

	private DefaultMessageSend getMessageSender() throws MessageSendException {

		// The looked-up sender is stored in the field, so later calls reuse it. If the lookup
		// throws, the field stays null and the next call tries again.
		if (messagesender == null) {
			this.messagesender = MessageUtils.getMessageSender(MESSAGE_SENDER_NAME);
		}

		return messagesender;
	}

	/**
	 * Prefix for the event logged in submitDeliveryPackage; it is static and private, so it
	 * belongs to this class alone.
	 */
	private static String getTraceHeader() {
		return ("SDS DELIVERY SERVICE MESSAGE SENDER : ");
	}

	private void sendSubmitDeliveryPackageMessage(SubmitDeliveryPackage submitdeliverypackage,
			WorkflowStub stub, int priority) throws MessageSendException {

		// getMessageSender runs first, so a failed lookup throws MessageSendException before
		// anything is queued.
		WorkflowServices.addPersistentPostCommitMessage(
				getMessageSender(), MESSAGE_SENDER_NAME, stub,
				submitdeliverypackage, null, priority, null);

	}

	private boolean traceDeliveryPackage() {
		return this.tracedeliverypackage;
	}

}
