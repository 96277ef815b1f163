package com.evvalio.pma.delivery;

import com.evvalio.pma.card.partactions.CardRequest;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.stdsds.ejb.destinationsubmit.DeliveryPackage;
import com.evvalio.stdsds.ejb.destinationsubmit.AddOperation;
import com.evvalio.stdsds.ejb.destinationsubmit.BuildableImageLeaf;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host product's delivery package being built for a card: the operations in the order added and
 * the fulfilment data for the bureau, in a package scope.
 */
public class DeliveryPackageHolder {

    private final String packageId;
    private final String packageScope;
    private final List<OperationHolder> operations = new ArrayList<OperationHolder>();
    private final SimpleTransDataStore fulfillmentData = new SimpleTransDataStore();
    /** The add operations (type 0) as the secure data store receives them, each with its first plain image. */
    public ArrayList addoperations = new ArrayList();

    public DeliveryPackageHolder(String packageId, String packageScope) {
        this.packageId = packageId;
        this.packageScope = packageScope;
    }

    public void addOperation(OperationHolder operation) {
        operations.add(operation);
        if (operation.getOperationType() == 0) {
            byte[] image = operation.getBuildImages().isEmpty() ? null : operation.getBuildImages().get(0).imageleaf;
            addoperations.add(new AddOperation(operation.operationId, new BuildableImageLeaf(image)));
        }
    }

    public void addFulfillmentDataElement(String name, SCIKey key) {
        fulfillmentData.addElement(new SimpleTransDataStoreElement(name, key, "Key"));
    }

    public void addFulfillmentDataElement(DataStoreElement element) {
        fulfillmentData.addElement(element);
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPackageScope() {
        return packageScope;
    }

    public List<OperationHolder> getOperations() {
        return operations;
    }

    public SimpleTransDataStore getFulfillmentData() {
        return fulfillmentData;
    }

    /** The package as the SDS receives it: its operations, the add operations as the packagers left them, the fulfilment data. */
    public DeliveryPackage getSDSDeliveryPackage(CardRequest cardRequest) {
        DeliveryPackage sdsPackage = new DeliveryPackage();
        sdsPackage.packageId = packageId;
        sdsPackage.scope = packageScope;
        sdsPackage.operations = new ArrayList(operations);
        sdsPackage.addoperations = new ArrayList(addoperations);
        sdsPackage.fulfillmentData = fulfillmentData;
        return sdsPackage;
    }

    public String toShortString() {
        return "delivery package " + packageId + " in scope " + packageScope + ", " + operations.size() + " operations";
    }

    /** The short form, then each operation with its images (and composite parts) in hex and its number of commands. */
    public String toString() {
        StringBuilder text = new StringBuilder(toShortString());
        for (OperationHolder operation : operations) {
            text.append("; operation ").append(operation.getOperationType()).append(' ').append(operation.operationId)
                    .append(" AID ").append(operation.aid);
            for (BuildImageHolder image : operation.getBuildImages()) {
                text.append(", image ").append(image.name).append(" = ").append(ByteArrayUtilities.stringify_nospaces(image.imageleaf));
                for (BuildImageHolder.CompositeImageElement part : image.getCompositeImageElements()) {
                    text.append(", part ").append(part.name).append(" = ").append(ByteArrayUtilities.stringify_nospaces(part.image));
                }
            }
            text.append(", ").append(operation.getCommandOperations().size()).append(" commands");
        }
        return text.toString();
    }
}
