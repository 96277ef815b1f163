package com.evvalio.pma.delivery;

import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host product's operation of a delivery package (0 add: load, install and perso; 1 delete; 2 APM)
 * on the applet of an AID: build images, platform data for the downstream commands, and command templates in order.
 */
public class OperationHolder implements java.io.Serializable {

    public String aid;
    public String operationId;
    public String dllName;
    private final int operationType;
    private final List<BuildImageHolder> buildImages = new ArrayList<BuildImageHolder>();
    private final List<SimpleTransDataStoreElement> platformData = new ArrayList<SimpleTransDataStoreElement>();
    private final List<CommandHolder> commandOperations = new ArrayList<CommandHolder>();

    public OperationHolder(int operationType) {
        this.operationType = operationType;
    }

    public void addBuildImage(BuildImageHolder image) {
        buildImages.add(image);
    }

    public void addPlatformDataElement(SimpleTransDataStoreElement element) {
        platformData.add(element);
    }

    public void addCommandOperation(CommandHolder command) {
        commandOperations.add(command);
    }

    public int getOperationType() {
        return operationType;
    }

    public List<BuildImageHolder> getBuildImages() {
        return buildImages;
    }

    public List<SimpleTransDataStoreElement> getPlatformData() {
        return platformData;
    }

    public List<CommandHolder> getCommandOperations() {
        return commandOperations;
    }
}
