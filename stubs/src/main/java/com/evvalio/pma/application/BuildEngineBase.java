package com.evvalio.pma.application;

import com.evvalio.pma.datagathering.BillOfMaterials;
import com.evvalio.pma.operation.OperationExtension;
import com.evvalio.standardinfrastructure.datastorage.DataStore;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's base of build engines: the host creates an engine by class name, calls
 * buildPopulatedImage per applet, and the BOM hooks in its issue, update and manifest upload flows.
 */
public abstract class BuildEngineBase {

    private final String name;

    public BuildEngineBase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void buildPopulatedImage(UnitOfWork uow, CardApplet applet, ApplicationImage unpopulatedImage,
                                             DataStore data) throws BuildEngineException;

    public abstract void saveUpdateBOMData(UnitOfWork uow, BillOfMaterials bom, DataStore partData,
                                           DataStore personalisationData, OperationExtension application, OperationExtension part,
                                           OperationExtension product, OperationExtension manifest) throws BuildEngineException;

    public abstract void saveIssuerBOMData(UnitOfWork uow, BillOfMaterials bom, DataStore partData,
                                           DataStore personalisationData, OperationExtension application, OperationExtension part,
                                           OperationExtension product, OperationExtension manifest) throws BuildEngineException;

    public abstract void saveManifestUploadBOMData(UnitOfWork uow, BillOfMaterials bom, DataStore partData,
                                                   DataStore personalisationData, OperationExtension application, OperationExtension part,
                                                   OperationExtension product, OperationExtension manifest) throws BuildEngineException;
}
