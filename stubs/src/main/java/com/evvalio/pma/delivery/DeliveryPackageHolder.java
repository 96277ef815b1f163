package com.evvalio.pma.delivery;

import com.evvalio.securecrypto.generickeyvalue.SCIKey;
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
}
