package com.evvalio.example;

import com.evvalio.pma.application.Application;
import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineBase;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.card.SoftCard;
import com.evvalio.pma.card.partactions.CardRequest;
import com.evvalio.pma.delivery.BuildImageHolder;
import com.evvalio.pma.delivery.CommandHolder;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.FragmentSetHolder;
import com.evvalio.pma.delivery.OperationHolder;
import com.evvalio.pma.platform.Packager;
import com.evvalio.stdsds.ejb.destinationsubmit.AddOperation;
import com.evvalio.stdsds.ejb.destinationsubmit.BuildableImageLeaf;
import com.evvalio.pma.datagathering.BillOfMaterials;
import com.evvalio.pma.datagathering.DataFunctionInvocation;
import com.evvalio.pma.datasource.DataFunction;
import com.evvalio.pma.datasource.DataSource;
import com.evvalio.pma.datastorage.SimpleDataStore;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.multiissuer.DataContext;
import com.evvalio.pma.multiissuer.WorkflowContext;
import com.evvalio.pmaextension.adaptors.ejb.delivery.DeliveryServiceAdaptor;
import com.evvalio.pmaextension.ejbtest.utils.jms.TestHarness;
import com.evvalio.pma.security.ClassifiedSecurityDataSetGroup;
import com.evvalio.pma.security.SecurityDataSetGroup;
import com.evvalio.pmaextension.platform.aps.APMRecoveryOp;
import com.evvalio.pmaextension.platform.javaos.PersoCommand;
import com.evvalio.pmaextension.utility.EncryptedDataDescriptor;
import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.Usage;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyUsage;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyValue;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.database.SessionManagerNonTx;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.standardinfrastructure.security.SecureString;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;
import com.evvalio.sdsextension.creationdestination.BureauWithManagementPreference;
import com.evvalio.sdsextension.creationdestination.CreationDestination;
import com.evvalio.sdsextension.creationdestination.NoPreferedStockReferenceAvailableException;
import com.evvalio.stdsds.ejb.destinationsubmit.SubmitDeliveryPackage;
import com.evvalio.util.PMAExtensionHelper;

import java.io.FileInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.omg.CORBA.StringHolder;

/**
 * Does the host product's part for the PMA extensions, so that they can be run from the command line.
 *
 * datasource &lt;DataSourceClass&gt; &lt;DataFunction&gt; [name=value ...]: creates the data source by class name,
 * puts the values in the input store (hex:..., int:..., bool:..., date:yyyy-MM-dd, des:hex a clear DES key loaded
 * into the HSM, rsa:bits an RSA private key made by the HSM (rsa:&lt;file&gt; one read from a PKCS#8 DER file),
 * secure:block,key[,clear] a PIN block enciphered under that transport key as a SecureString, anything else a
 * String), runs
 * the data function and prints each output as o_name = value (byte[] as upper-case hex). For security data
 * functions, input.ELEMENT=value and input[classifier].ELEMENT=value put the value in the security data set the
 * input is given.
 * softcard &lt;textualName&gt; &lt;PAN&gt; [PSN] [name=value ...]: records a personalised card in the host's data
 * context, the values as its bill of materials.
 * build &lt;BuildEngineClass&gt; &lt;card.properties&gt;: builds the applet from the card file's application image and
 * build data, and prints the CardApplet.
 * perso &lt;BuildEngineClass&gt; &lt;PackagerClass&gt; &lt;card.properties&gt; [&lt;card.properties&gt; ...]
 * [--delete AID | --reperso] [--deliver]: builds the applets, packages them into a delivery package, records the card
 * as a SoftCard and prints the package; --deliver then submits it to the SDS queue (destinationId of the card file),
 * commits the workflow and prints what the queue received.
 * psdata &lt;PackagerClass&gt; &lt;upload|update|issuer|bureau&gt; &lt;textualName&gt; [name=value ...]: hands data that
 * came back for the card to the packager and prints the card's data.
 * bom &lt;BuildEngineClass&gt; &lt;update|issuer|upload&gt; [name=value ...]: hands personalisation data that came back
 * to the build engine's save...BOMData hook and prints what the bill of materials then holds.
 * isin &lt;ISIN&gt;: prints the "MSA Update ISIN" of the card of that ISIN (PMAExtensionHelper.getSoftCardByIsin).
 * send &lt;text&gt; [&lt;text&gt; ...]: sends each text through TestHarness and prints what its queue receives.
 * sds &lt;destinationId&gt; &lt;scope&gt; &lt;productId&gt; [&lt;availablePMAStockReference&gt; ...]: does the SDS's part
 * when it creates a card of the product at the imported bureau: prints the stock references the bureau chooses.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        if (args.length >= 3 && args[0].equals("datasource")) {
            datasource(args);
        } else if (args.length >= 3 && args[0].equals("softcard")) {
            softcard(args);
        } else if (args.length == 3 && args[0].equals("build")) {
            printApplet(build(args[1], args[2]));
        } else if (args.length >= 4 && args[0].equals("perso")) {
            DeliveryPackageHolder deliveryPackage = perso(args);
            printDeliveryPackage(deliveryPackage);
            // --deliver may be given anywhere after the card files.
            if (Arrays.asList(args).contains("--deliver")) {
                // The destination comes from the first card file.
                deliverAndReceive(deliveryPackage, load(args[3]).getProperty("destinationId"));
            }
        } else if (args.length >= 4 && args[0].equals("sds")) {
            sds(args);
        } else if (args.length >= 2 && args[0].equals("send")) {
            send(Arrays.copyOfRange(args, 1, args.length));
        } else if (args.length >= 4 && args[0].equals("psdata")) {
            psdata(args);
        } else if (args.length >= 3 && args[0].equals("bom")) {
            bom(args);
        } else if (args.length == 2 && args[0].equals("isin")) {
            System.out.println(PMAExtensionHelper.getSoftCardByIsin(args[1], SessionManagerNonTx.getUnitOfWork()));
        } else {
            System.err.println("usage: HostExample datasource <DataSourceClass> <DataFunction> [name=value ...]\n"
                    + "       HostExample softcard <textualName> <PAN> [PSN] [name=value ...]\n"
                    + "       HostExample build <BuildEngineClass> <card.properties>\n"
                    + "       HostExample perso <BuildEngineClass> <PackagerClass> <card.properties> [<card.properties> ...] [--delete <AID> | --reperso] [--deliver]\n"
                    + "       HostExample psdata <PackagerClass> <upload|update|issuer|bureau> <textualName> [name=value ...]\n"
                    + "       HostExample bom <BuildEngineClass> <update|issuer|upload> [name=value ...]\n"
                    + "       HostExample isin <ISIN>\n"
                    + "       HostExample send <text> [<text> ...]\n"
                    + "       HostExample sds <destinationId> <scope> <productId> [<availablePMAStockReference> ...]");
            // Status 2 marks bad usage; failures of a mode exit with 1.
            System.exit(2);
        }
    }

    private static void datasource(String[] args) throws Exception {
        // The data source class must have a constructor taking a String; it is given its own class
        // name.
        DataSource dataSource = (DataSource) Class.forName(args[1]).getConstructor(String.class).newInstance(args[1]);
        SimpleDataStore input = new SimpleDataStore();
        for (int i = 3; i < args.length; i++) {
            // Every value argument needs an '='; without one, indexOf gives -1 and substring
            // throws.
            String name = args[i].substring(0, args[i].indexOf('='));
            if (name.contains(".")) {
                // A dotted name is a security data input; its value is typed the same way as a
                // plain value.
                addSecurityData(input, name, value(args[i].substring(name.length() + 1)));
            } else {
                // Only this one argument is added, so plain values and security inputs may come in
                // any order.
                addValues(input, args, i, i + 1);
            }
        }
        DataFunctionInvocation invocation = new DataFunctionInvocation();
        try {
            // Any failure of the data function is printed and ends the run with status 1, before
            // any output is printed.
            dataSource.collect(null, new DataFunction(args[2]), input, invocation);
        } catch (Exception e) {
            System.out.println(e);
            System.exit(1);
        }
        for (Iterator outputs = invocation.getOutputData().getElements(); outputs.hasNext();) {
            DataStoreElement output = (DataStoreElement) outputs.next();
            System.out.println("o_" + output.getName() + " = " + print(output.getValue()));
        }
    }

    /**
     * Builds the applet of a card as the host does: the application image and the build data come from the card file
     * (codeBlock, dataBlock, tlsCodeBlock, tlsDataBlock as hex:... or a size in zero bytes; element.N =
     * name|dataType|location|length in image order; data.N = name=value typed as in the datasource mode).
     */
    public static CardApplet build(String engineClass, String cardFile) throws Exception {
        return build(engine(engineClass), cardFile);
    }

    /** The applet of a card built by the engine given (the tests build twice with one engine). */
    public static CardApplet build(BuildEngineBase engine, String cardFile) throws Exception {
        Properties card = load(cardFile);
        return build(engine, card, cardData(card));
    }

    private static BuildEngineBase engine(String engineClass) throws Exception {
        return (BuildEngineBase) Class.forName(engineClass).getConstructor().newInstance();
    }

    private static Properties load(String cardFile) throws Exception {
        Properties card = new Properties();
        try (FileInputStream in = new FileInputStream(cardFile)) {
            card.load(in);
        }
        return card;
    }

    private static SimpleTransDataStore cardData(Properties card) throws Exception {
        SimpleTransDataStore data = new SimpleTransDataStore();
        for (String key : numbered(card, "data.")) {
            String nameValue = card.getProperty(key);
            // Only the first '=' splits, so a value may contain '='. A data entry without '='
            // throws.
            int split = nameValue.indexOf('=');
            data.addElement(new SimpleDataStoreElement(nameValue.substring(0, split), value(nameValue.substring(split + 1))));
        }
        return data;
    }

    /** The applet (type appletType, AID aid of the card file) built by the engine from the card's image and data. */
    private static CardApplet build(BuildEngineBase engine, Properties card, SimpleTransDataStore data) throws Exception {
        Vector<ImageDataElements> elements = new Vector<ImageDataElements>();
        for (String key : numbered(card, "element.")) {
            String[] field = card.getProperty(key).split("\\|");
            // At least name, data type and location are needed; a missing length counts as 0.
            elements.add(new ImageDataElements(field[0], field[1], Integer.parseInt(field[2]),
                    field.length > 3 ? Integer.parseInt(field[3]) : 0));
        }
        ApplicationImage image = new ApplicationImage(block(card, "codeBlock"), block(card, "dataBlock"),
                block(card, "tlsCodeBlock"), block(card, "tlsDataBlock"), elements);
        // With no appletType in the card file the type is 3; with no aid the applet's AID is null.
        CardApplet applet = new CardApplet(Integer.parseInt(card.getProperty("appletType", "3")), card.getProperty("aid"));
        try {
            engine.buildPopulatedImage(SessionManagerTx.getUnitOfWork(), applet, image, data);
        } finally {
            // The transactional session is released even when the build fails.
            SessionManagerTx.release();
        }
        return applet;
    }

    /** The keys with that prefix, in the order of the number that follows it. */
    private static List<String> numbered(Properties card, String prefix) {
        List<String> keys = new ArrayList<String>();
        for (String key : card.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        // Keys are sorted by number because stringPropertyNames has no order, and so that
        // element.10 comes after element.2. A suffix that is not an integer throws
        // NumberFormatException.
        keys.sort(Comparator.comparingInt(key -> Integer.parseInt(key.substring(prefix.length()))));
        return keys;
    }

    private static byte[] block(Properties card, String name) {
        String block = card.getProperty(name);
        // A missing block stays null; "hex:..." gives those bytes; anything else is a decimal size
        // of zero bytes, so "16" gives 16 zero bytes.
        return block == null ? null : block.startsWith("hex:") ? ByteArrayUtilities.byteify_nospaces(block.substring(4))
                : new byte[Integer.parseInt(block)];
    }

    static void printApplet(CardApplet applet) {
        System.out.println("code block = " + print(applet.getCodeBlock()));
        System.out.println("data block = " + print(applet.getDataBlock()));
        if (applet.getCardId() != null) {
            System.out.println("card id = " + print(applet.getCardId()));
        }
        for (Iterator data = applet.getAllCardSpecificData(); data.hasNext();) {
            DataStoreElement element = (DataStoreElement) data.next();
            System.out.println("card-specific " + element.getName() + " = " + print(element.getValue()));
        }
        for (Iterator data = applet.getAllApplicationSpecificData(); data.hasNext();) {
            DataStoreElement element = (DataStoreElement) data.next();
            System.out.println("application-specific " + element.getName() + " = " + print(element.getValue()));
        }
    }

    /**
     * Personalises a card as the host does: the card is recorded as a SoftCard (textualName, pan of the first card
     * file, its data as the bill of materials) unless it is already; each card file's applet is built, and one
     * packager packages them (start, add load per applet, or delete with --delete AID, or re-perso delete and load with
     * --reperso, then finish) in a delivery package for the card.
     */
    public static DeliveryPackageHolder perso(String[] args) throws Exception {
        List<String> cardFiles = new ArrayList<String>();
        // Card files are the arguments up to the first one starting with "--".
        for (int i = 3; i < args.length && !args[i].startsWith("--"); i++) {
            cardFiles.add(args[i]);
        }
        int option = 3 + cardFiles.size();
        // At least one card file is needed; if args[3] is already an option, the list is empty and
        // get(0) throws.
        Properties card = load(cardFiles.get(0));
        SimpleTransDataStore data = cardData(card);
        // A card already recorded under that name is kept as it is, with its own bill of
        // materials.
        storeSoftCard(card.getProperty("textualName"), card.getProperty("pan"), null, data);
        Packager packager = (Packager) Class.forName(args[2]).getConstructor().newInstance();
        // The package id is the card's textual name; deliver later finds the SoftCard by this id,
        // so the two must stay equal.
        DeliveryPackageHolder deliveryPackage = new DeliveryPackageHolder(card.getProperty("textualName"), AffinaTOPLinkSessionManager.SCOPE);
        UnitOfWork uow = SessionManagerTx.getUnitOfWork();
        try {
            packager.startDeliveryPackage(uow, deliveryPackage, data);
            for (String cardFile : cardFiles) {
                Properties appletCard = load(cardFile);
                // Only the first card file's store is shared with startDeliveryPackage and
                // finishDeliveryPackage; it is matched by path string, so naming the first file
                // again reuses that store too. Other files get their own data.
                SimpleTransDataStore appletData = cardFile.equals(cardFiles.get(0)) ? data : cardData(appletCard);
                // A fresh engine is made for each applet.
                CardApplet applet = build(engine(args[1]), appletCard, appletData);
                String appletIdentifier = appletCard.getProperty("appletIdentifier", "applet");
                // Only the argument right after the card files picks the mode. "--delete" with no
                // AID after it, or an option such as --deliver placed first, falls through to a
                // plain load.
                if (args.length > option + 1 && args[option].equals("--delete")) {
                    packager.addDeleteAppletCommand(uow, deliveryPackage, args[option + 1], appletIdentifier, appletData);
                } else if (args.length > option && args[option].equals("--reperso")) {
                    // The re-perso delete is added before the re-perso load, so the package
                    // deletes the applet's AID before loading it again.
                    packager.addRePersoDeleteAppletCommand(uow, deliveryPackage, applet, applet.getAid(), appletIdentifier, appletData);
                    packager.addRePersoLoadAppletCommand(uow, deliveryPackage, applet, appletIdentifier, appletData);
                } else {
                    packager.addLoadAppletCommand(uow, deliveryPackage, applet, appletIdentifier, appletData);
                }
            }
            packager.finishDeliveryPackage(uow, deliveryPackage, data);
        } finally {
            // The session is released even when packaging fails part way.
            SessionManagerTx.release();
        }
        return deliveryPackage;
    }

    /**
     * Submits the delivery package of a recorded card to the SDS as the host does: through DeliveryServiceAdaptor as
     * the host's configuration creates it (client id pma.clientId, default 1; full trace if pma.traceDeliveryPackage
     * is true), for the card request of the package's card and the destination, in a workflow of priority 4 by the
     * user user.name, to the host's scope and data context. Returns the workflow, not yet committed.
     */
    public static WorkflowStub deliver(DeliveryPackageHolder deliveryPackage, String destinationId) throws Exception {
        UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
        // The card is looked up by the package id. If no card of that textual name is recorded,
        // null goes into the CardRequest.
        SoftCard softCard = softCard(uow, deliveryPackage.getPackageId());
        WorkflowStub workflow = new WorkflowStub(4);
        WorkflowContext workflowContext = new WorkflowContext(null, System.getProperty("user.name"),
                AffinaTOPLinkSessionManager.DATA_CONTEXT, AffinaTOPLinkSessionManager.SCOPE, workflow);
        // Boolean.getBoolean is true only when the property is the text "true", in any case. A
        // missing or non-numeric pma.clientId gives 1.
        new DeliveryServiceAdaptor(Integer.getInteger("pma.clientId", 1), Boolean.getBoolean("pma.traceDeliveryPackage"))
                .submitDeliveryPackage(workflowContext, new CardRequest(softCard, destinationId), deliveryPackage);
        // The caller must commit the workflow; deliverAndReceive commits only after it has looked
        // at the queue.
        return workflow;
    }

    /** Delivers the package, looks at the SDS queue before and after the workflow commits, and prints what arrived. */
    private static void deliverAndReceive(DeliveryPackageHolder deliveryPackage, String destinationId) throws Exception {
        InitialContext context = new InitialContext();
        try (Connection connection = ((ConnectionFactory) context.lookup("ConnectionFactory")).createConnection()) {
            MessageConsumer sds = consumer(connection, context, DeliveryServiceAdaptor.MESSAGE_SENDER_NAME);
            WorkflowStub workflow = deliver(deliveryPackage, destinationId);
            // Waits up to 500 ms and prints null if nothing arrived.
            System.out.println("on the SDS queue before the commit: " + sds.receive(500));
            workflow.commit();
            // Waits up to 5 s for the message the commit should release.
            ObjectMessage message = (ObjectMessage) sds.receive(5000);
            SubmitDeliveryPackage submitted = (SubmitDeliveryPackage) message.getObject();
            System.out.println("SDS received, priority " + message.getJMSPriority() + ": destination " + submitted.destinationId
                    + ", user " + submitted.user + ", client " + submitted.client + ", data context " + submitted.dataContext.name
                    + " in scope " + submitted.dataContext.scope + ", package " + submitted.deliveryPackage.packageId + " with "
                    + submitted.deliveryPackage.operations.size() + " operations, " + submitted.deliveryPackage.addoperations.size()
                    + " add operations");
        }
    }

    /** Starts the connection and receives from the queue of that JNDI name. */
    public static MessageConsumer consumer(Connection connection, InitialContext context, String queue) throws Exception {
        // A JMS connection delivers nothing to its consumers until it is started. The session is
        // not transacted and acknowledges automatically.
        connection.start();
        return connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer((Destination) context.lookup(queue));
    }

    /** The recorded card of that textual name, or null. */
    private static SoftCard softCard(UnitOfWork uow, String textualName) {
        // Gives the first card of that textual name, or null when there is none.
        return (SoftCard) uow.executeQuery(new ReadObjectQuery(SoftCard.class, new ExpressionBuilder().get("textualName").equal(textualName)));
    }

    /** Sends each text through TestHarness, with correlation ids text-1, text-2, ..., and prints what the queue receives. */
    private static void send(String[] texts) throws Exception {
        InitialContext context = new InitialContext();
        String queue = System.getProperty("send_destination", "ivtQ");
        try (Connection connection = ((ConnectionFactory) context.lookup(System.getProperty("send_connection_factory", "ivtQCF")))
                .createConnection()) {
            MessageConsumer consumer = consumer(connection, context, queue);
            TestHarness harness = new TestHarness();
            // All texts are sent before any is received, with correlation ids counted from 1.
            for (int i = 0; i < texts.length; i++) {
                harness.sendObjectMessage(texts[i], "text-" + (i + 1));
            }
            for (int i = 0; i < texts.length; i++) {
                ObjectMessage message = (ObjectMessage) consumer.receive(5000);
                System.out.println(queue + " received " + message.getObject() + ", correlation id " + message.getJMSCorrelationID()
                        + ", priority " + message.getJMSPriority());
            }
        }
    }

    /** Locates the imported bureau as the SDS's creation destination and prints its choice of stock for the product. */
    private static void sds(String[] args) throws Exception {
        CreationDestination destination = BureauWithManagementPreference.locate(SessionManagerNonTx.getUnitOfWork(), args[1], args[2]);
        // An unknown bureau or scope ends the run with status 1.
        if (destination == null) {
            System.err.println("no bureau " + args[1] + " in scope " + args[2]);
            System.exit(1);
        }
        StringHolder pmaStockReference = new StringHolder();
        StringHolder destinationStockReference = new StringHolder();
        try {
            // Available references start at args[4]; with none, an empty array is passed. The two
            // holders receive the bureau's choice.
            destination.getPreferedStockReferenceForCreation(Arrays.copyOfRange(args, 4, args.length), args[3],
                    pmaStockReference, destinationStockReference);
        } catch (NoPreferedStockReferenceAvailableException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        System.out.println("destination stock reference " + destinationStockReference.value + ", PMA stock reference "
                + pmaStockReference.value);
    }

    /** Hands data that came back for a card (upload, update, issuer or bureau data) to the packager, as the host does. */
    private static void psdata(String[] args) throws Exception {
        SimpleTransDataStore request = new SimpleTransDataStore();
        addValues(request, args, 4);
        Packager packager = (Packager) Class.forName(args[1]).getConstructor().newInstance();
        UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
        // The card must already be recorded; an unknown name leaves softCard null.
        SoftCard softCard = softCard(uow, args[3]);
        DataStore cardData = softCard.getPlatformData();
        // Any kind other than upload, update or issuer is handed on as bureau data.
        switch (args[2]) {
            case "upload": packager.saveUploadPSData(uow, request, cardData); break;
            case "update": packager.saveUpdatePSData(uow, request, cardData); break;
            case "issuer": packager.saveIssuerPSData(uow, request, cardData); break;
            default: packager.saveBureauPSData(uow, request, cardData);
        }
        // The save hooks' changes are committed before the card's data is printed.
        uow.commit();
        for (Iterator elements = cardData.getElements(); elements.hasNext();) {
            DataStoreElement element = (DataStoreElement) elements.next();
            System.out.println("card " + element.getName() + " = " + print(element.getValue()));
        }
    }

    static void printDeliveryPackage(DeliveryPackageHolder deliveryPackage) {
        System.out.println("delivery package " + deliveryPackage.getPackageId() + " in scope " + deliveryPackage.getPackageScope());
        for (OperationHolder operation : deliveryPackage.getOperations()) {
            System.out.println("operation " + operation.getOperationType() + " " + operation.operationId + " AID " + operation.aid
                    + (operation.dllName == null ? "" : " DLL " + operation.dllName));
            for (BuildImageHolder image : operation.getBuildImages()) {
                printImage("  image ", image);
            }
            for (DataStoreElement element : operation.getPlatformData()) {
                System.out.println("  platform data " + element.getName() + " = " + print(element.getValue()));
            }
            for (CommandHolder command : operation.getCommandOperations()) {
                // The four header bytes CLA, INS, P1, P2 are printed as one hex string.
                System.out.println("  command " + print(new byte[] {command.cla, command.instruction, command.param1, command.param2})
                        + " kind " + command.commandId);
                printImage("    body ", command.image);
            }
        }
        for (Object delivered : deliveryPackage.addoperations) {
            AddOperation addOperation = (AddOperation) delivered;
            System.out.println("delivered add operation " + addOperation.operationId + " image "
                    + print(((BuildableImageLeaf) addOperation.image).image));
        }
        for (Iterator data = deliveryPackage.getFulfillmentData().getElements(); data.hasNext();) {
            DataStoreElement element = (DataStoreElement) data.next();
            System.out.println("fulfilment " + element.getName() + " = " + print(element.getValue()));
        }
    }

    private static void printImage(String prefix, BuildImageHolder image) {
        System.out.println(prefix + image.name + " = " + print(image.imageleaf));
        for (BuildImageHolder.CompositeImageElement element : image.getCompositeImageElements()) {
            // The replaceAll keeps only the prefix's leading blanks, so nested lines line up under
            // it. For example, "  image " becomes "  " and "    body " becomes "    ".
            System.out.println(prefix.replaceAll("\\S.*", "") + "  part " + element.name + " = " + print(element.image));
            // Parts with no fragments array print no fragment lines.
            for (FragmentSetHolder fragmentSet : element.fragments == null ? new FragmentSetHolder[0] : element.fragments) {
                System.out.println(prefix.replaceAll("\\S.*", "") + "    fragments " + fragmentSet.getFragments() + " of " + fragmentSet.key.key);
            }
        }
        for (FragmentSetHolder fragmentSet : image.getFragmentSets()) {
            System.out.println(prefix.replaceAll("\\S.*", "") + "  fragments " + fragmentSet.getFragments() + " of " + fragmentSet.key.key);
        }
    }

    /**
     * Hands personalisation data that came back (update, issuer or manifest upload data) to the build engine's hook, with
     * a bill of materials and the engine's application, as the host does, and prints what the bill of materials holds.
     */
    private static void bom(String[] args) throws Exception {
        SimpleTransDataStore personalisationData = new SimpleTransDataStore();
        addValues(personalisationData, args, 3);
        BuildEngineBase engine = engine(args[1]);
        BillOfMaterials bom = new BillOfMaterials();
        Application application = new Application(engine.getName());
        UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
        // Any kind other than update or issuer is handed on as manifest upload data.
        switch (args[2]) {
            case "update": engine.saveUpdateBOMData(uow, bom, null, personalisationData, application, null, null, null); break;
            case "issuer": engine.saveIssuerBOMData(uow, bom, null, personalisationData, application, null, null, null); break;
            default: engine.saveManifestUploadBOMData(uow, bom, null, personalisationData, application, null, null, null);
        }
        System.out.println("bill of materials: " + bom.getValues().size() + " values");
        for (Map.Entry<String, Serializable> value : bom.getValues().entrySet()) {
            System.out.println("bom " + value.getKey() + " = " + print(value.getValue()));
        }
    }

    /** Records a personalised card in the host's data context, with the values as its bill of materials. */
    private static void softcard(String[] args) throws Exception {
        // The fourth argument is a PSN only when it has no '='. For "softcard c1 4111 01 a=b" the
        // PSN is 01 and values start at index 4; for "softcard c1 4111 a=b" there is no PSN and
        // values start at 3.
        boolean psnGiven = args.length > 3 && !args[3].contains("=");
        SimpleTransDataStore bom = new SimpleTransDataStore();
        addValues(bom, args, psnGiven ? 4 : 3);
        System.out.println("SoftCard " + args[1] + (storeSoftCard(args[1], args[2], psnGiven ? args[3] : null, bom)
                ? " stored with PAN " + args[2] + (psnGiven ? " PSN " + args[3] : "") : " is already recorded; nothing stored"));
    }

    /** Records the card in the host's data context, unless a card of that name is there; true if it was recorded. */
    private static boolean storeSoftCard(String textualName, String pan, String psn, SimpleTransDataStore bom) throws Exception {
        UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
        if (softCard(uow, textualName) != null) {
            return false;
        }
        DataContext dataContext = DataContext.locate(uow, Scope.locate(uow, AffinaTOPLinkSessionManager.SCOPE),
                AffinaTOPLinkSessionManager.DATA_CONTEXT);
        uow.registerObject(new SoftCard(dataContext, textualName, pan, psn, bom));
        uow.commit();
        return true;
    }

    /**
     * Puts a value in a security data set as the host hands them to security data functions: input.ELEMENT in the
     * current set of the group of that input, input[classifier].ELEMENT in the group of that classifier of a
     * classified group. Keys are stored as keys of the host's area.
     */
    private static void addSecurityData(DataStore store, String name, Object value) {
        // The name is split at its first dot only, so the element name may itself contain dots.
        String input = name.substring(0, name.indexOf('.'));
        String element = name.substring(input.length() + 1);
        int bracket = input.indexOf('[');
        // "pin[issuer]" gives the group name "pin"; the bracketed classifier is "issuer".
        String groupName = bracket < 0 ? input : input.substring(0, bracket);
        // The group is created on first use: classified when the input has brackets, plain
        // otherwise. Later values for the same input reuse it.
        if (store.getElement(groupName) == null) {
            store.addElement(new SimpleDataStoreElement(groupName, bracket < 0 ? new SecurityDataSetGroup(groupName)
                    : new ClassifiedSecurityDataSetGroup(groupName)));
        }
        Object stored = store.getElement(groupName).getValue();
        SecurityDataSetGroup group = bracket < 0 ? (SecurityDataSetGroup) stored
                : ((ClassifiedSecurityDataSetGroup) stored).getSecurityDataSetGroup(input.substring(bracket + 1, input.length() - 1));
        // This happens only in the bracketed form, when the classified group has no group for this
        // classifier yet. The new group is named with the full input, brackets included.
        if (group == null) {
            group = new SecurityDataSetGroup(input);
            ((ClassifiedSecurityDataSetGroup) stored).classify(input.substring(bracket + 1, input.length() - 1), group);
        }
        // One data set is created per group; every later element for that input goes into the same
        // current set.
        if (group.getCurrentSecurityDataSet() == null) {
            group.addSecurityDataSet(new SecurityDataSet(input));
        }
        // Key values become MIEncryptedKeys named after the element, in the area of the host's
        // scope. Anything else is stored as given.
        group.getCurrentSecurityDataSet().put(element, value instanceof SCIKeyValue ? new MIEncryptedKey((SCIKeyValue) value,
                element, new Area(new Scope(AffinaTOPLinkSessionManager.SCOPE))) : value);
    }

    /** Puts the name=value arguments from the index on in the store. */
    private static void addValues(DataStore store, String[] args, int from) throws Exception {
        addValues(store, args, from, args.length);
    }

    private static void addValues(DataStore store, String[] args, int from, int to) throws Exception {
        for (int i = from; i < to; i++) {
            int split = args[i].indexOf('=');
            store.addElement(new SimpleDataStoreElement(args[i].substring(0, split), value(args[i].substring(split + 1))));
        }
    }

    private static Object value(String text) throws Exception {
        int colon = text.indexOf(':');
        // Without a colon, rest is the whole text and the default returns it unchanged. An unknown
        // prefix such as "x:1" is also returned whole, prefix included.
        String kind = colon < 0 ? "" : text.substring(0, colon);
        String rest = text.substring(colon + 1);
        switch (kind) {
            case "hex": return ByteArrayUtilities.byteify_nospaces(rest);
            case "int": return Integer.valueOf(rest);
            case "bool": return Boolean.valueOf(rest);
            // SimpleDateFormat is lenient here and gives midnight in the default time zone.
            case "date": return new SimpleDateFormat("yyyy-MM-dd").parse(rest);
            case "des": return desKey(ByteArrayUtilities.byteify_nospaces(rest));
            case "secure": return secure(rest.split(","));
            // Digits alone ask the HSM to generate an RSA key of that many bits, as in "rsa:2048".
            // Any other text is taken as the path of a PKCS#8 DER file.
            case "rsa": return rest.matches("[0-9]+") ? AffinaSCILocator.locate().generateKey(new KeyUsage(Algorithm.RSA_CRT, Usage.BDK),
                    Integer.parseInt(rest), new byte[0]).getProtectedKey() : rsaKey(rest);
            default: return text;
        }
    }

    /** A PIN block enciphered under a transport key, with its clear account data, as the host hands PINs on. */
    private static SecureString secure(String[] blockKeyClear) {
        // The third part, the clear account data, is optional and passed as null when missing.
        return new SecureString(blockKeyClear[0], desKey(ByteArrayUtilities.byteify_nospaces(blockKeyClear[1])), 0, 8,
                blockKeyClear.length > 2 ? ByteArrayUtilities.byteify_nospaces(blockKeyClear[2]) : null);
    }

    /** An RSA private key loaded into the HSM from a PKCS#8 DER file. */
    private static SCIKey rsaKey(String file) throws Exception {
        byte[] encoded = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file));
        // The key is parsed in the JVM only to learn its modulus length (a 2048-bit modulus gives
        // 2048). The HSM is given the encoded bytes unchanged.
        int bits = ((java.security.interfaces.RSAPrivateKey) java.security.KeyFactory.getInstance("RSA")
                .generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(encoded))).getModulus().bitLength();
        SCIKeyUsage[] usages = {new SCIKeyUsage(Algorithm.RSA_CRT.toInt(), Usage.BDK.ordinal())};
        return new SCIKeyValue(null, "SOFT", usages, 0, SCIKeyValue.PRIVATE, bits, 1, null, encoded);
    }

    /** A clear DES, double or triple length key loaded into the HSM. */
    private static SCIKey desKey(byte[] key) {
        // 8 bytes give single DES and 16 bytes double length. Every other length, 24 or not, is
        // taken as triple length.
        Algorithm algorithm = key.length == 8 ? Algorithm.DES1D : key.length == 16 ? Algorithm.DES2EDE : Algorithm.DES3EDE;
        SCIKeyUsage[] usages = {new SCIKeyUsage(algorithm.toInt(), Usage.BDK.ordinal())};
        // The key length is given in bits: 16 bytes give 128.
        return new SCIKeyValue(null, "SOFT", usages, 0, SCIKeyValue.SECRET, key.length * 8, 1, null, key);
    }

    private static String print(Object value) {
        if (value instanceof byte[]) {
            // Byte arrays print as upper-case hex with no spaces.
            return ByteArrayUtilities.stringify_nospaces((byte[]) value).toUpperCase();
        }
        if (value instanceof PersoCommand && ((PersoCommand) value).isEncrypted()) {
            StringBuilder encrypted = new StringBuilder(value.toString());
            // Each encrypted item of the command is printed on its own indented line, through
            // print again.
            for (Object object : ((PersoCommand) value).getEncryptedData()) {
                encrypted.append("\n    encrypted ").append(print(object));
            }
            return encrypted.toString();
        }
        if (value instanceof EncryptedDataDescriptor) {
            EncryptedDataDescriptor data = (EncryptedDataDescriptor) value;
            return "EncryptedDataDescriptor[type " + data.getPinType() + ", offset " + data.getOffset() + ", data "
                    + print(data.getEncData()) + " under " + data.getDesKey() + "]";
        }
        if (value instanceof APMRecoveryOp) {
            APMRecoveryOp op = (APMRecoveryOp) value;
            return "APMRecoveryOp[" + op.getOperationType() + ", order " + op.getOrder() + ", APS " + op.isUsingAps()
                    + ", image " + print(op.getImageData()) + "]";
        }
        // A Calendar prints as its Date; null prints as "null".
        return String.valueOf(value instanceof Calendar ? ((Calendar) value).getTime() : value);
    }
}
