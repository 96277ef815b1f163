/*
 * Builds a delivery package from the example JavaCard with HostExample and sends it over the
 * embedded JMS broker. One test checks that the SDS queue gets the package only after the workflow
 * commits, with its priority and fields. One checks the log line written for each delivery, short
 * or full depending on pma.traceDeliveryPackage. One checks that TestHarness messages arrive in
 * order with their correlation ids. Each test opens its own connection through JNDI, and
 * try-with-resources closes it.
 */
package com.evvalio.pmaextension.adaptors.ejb.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvalio.example.HostExample;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pmaextension.ejbtest.utils.jms.TestHarness;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.ejb.destinationsubmit.SubmitDeliveryPackage;

import java.io.StringWriter;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** Delivery packages and TestHarness messages through the embedded broker, as HostExample's --deliver and send run them. */
public class DeliveryTest {

    static DeliveryPackageHolder persoJavaCard() throws Exception {
        // Each call runs a new perso with the generic StandardBuilder and the javaos Packager on
        // javacard.properties, and returns the package holder.
        return HostExample.perso(new String[] {"perso", "com.evvalio.pmaextension.application.generic.StandardBuilder",
                "com.evvalio.pmaextension.platform.javaos.Standard.Packager", "example/cards/javacard.properties"});
    }

    @Test
    public void deliveryPackageReachesTheSdsQueueOnlyWhenTheWorkflowCommits() throws Exception {
        InitialContext context = new InitialContext();
        try (Connection connection = ((ConnectionFactory) context.lookup("ConnectionFactory")).createConnection()) {
            // The consumer listens on the queue named by
            // DeliveryServiceAdaptor.MESSAGE_SENDER_NAME.
            MessageConsumer sds = HostExample.consumer(connection, context, DeliveryServiceAdaptor.MESSAGE_SENDER_NAME);
            WorkflowStub workflow = HostExample.deliver(persoJavaCard(), "BUREAU1");
            // Waits 300 ms and expects nothing, because the workflow has not committed yet.
            assertNull(sds.receive(300));
            workflow.commit();
            // After commit the message must arrive within 5 s, or the cast gets null and the next
            // line fails.
            ObjectMessage message = (ObjectMessage) sds.receive(5000);
            // the workflow's priority 4 plus the delivery package increment
            assertEquals(5, message.getJMSPriority());
            SubmitDeliveryPackage submitted = (SubmitDeliveryPackage) message.getObject();
            assertEquals("BUREAU1", submitted.destinationId);
            assertEquals(1, submitted.client);
            assertEquals("DEFAULT", submitted.dataContext.scope);
            // The package id, scope and operation counts come from the example card and the
            // BUREAU1 destination passed to deliver.
            assertEquals("JC0001", submitted.deliveryPackage.packageId);
            assertEquals(1, submitted.deliveryPackage.operations.size());
            assertEquals(1, submitted.deliveryPackage.addoperations.size());
        }
    }

    @Test
    public void traceFlagLogsTheFullOrTheShortPackage() throws Exception {
        StringWriter log = new StringWriter();
        // %m%n writes each message as one line, so endsWith checks only the line logged last.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getLogger(Message.class).addAppender(appender);
        try {
            HostExample.deliver(persoJavaCard(), "BUREAU1");
            // Without the property, the line names the package, its scope and its operation count.
            assertTrue(log.toString(), log.toString().endsWith("delivery package JC0001 in scope DEFAULT, 1 operations\n"));
            // With the property set, the next delivery logs the image PDI and its command count.
            System.setProperty("pma.traceDeliveryPackage", "true");
            HostExample.deliver(persoJavaCard(), "BUREAU1");
            assertTrue(log.toString(), log.toString().endsWith("image PDI = 0007000004010101010000, 5 commands\n"));
        } finally {
            // Cleared in finally, so later tests get the short form even when an assertion here
            // fails.
            System.clearProperty("pma.traceDeliveryPackage");
            Logger.getLogger(Message.class).removeAppender(appender);
        }
    }

    @Test
    public void testHarnessMessagesArriveWithTheirCorrelationIds() throws Exception {
        InitialContext context = new InitialContext();
        // Uses its own factory, ivtQCF, and queue, ivtQ, apart from the SDS queue.
        try (Connection connection = ((ConnectionFactory) context.lookup("ivtQCF")).createConnection()) {
            MessageConsumer queue = HostExample.consumer(connection, context, "ivtQ");
            TestHarness harness = new TestHarness();
            harness.sendObjectMessage("first", "c-1");
            harness.sendObjectMessage("second", "c-2");
            ObjectMessage message = (ObjectMessage) queue.receive(5000);
            // Messages arrive in the order sent. The first also has JMS priority 5; for the second
            // only the body and correlation id are checked.
            assertEquals("first c-1 5", message.getObject() + " " + message.getJMSCorrelationID() + " " + message.getJMSPriority());
            message = (ObjectMessage) queue.receive(5000);
            assertEquals("second c-2", message.getObject() + " " + message.getJMSCorrelationID());
        }
    }
}
