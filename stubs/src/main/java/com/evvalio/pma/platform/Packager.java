package com.evvalio.pma.platform;

import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.standardinfrastructure.datastorage.DataStore;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's platform packager contract. Per delivery package the host calls start, the add
 * (or delete, or re-perso) calls per applet, then finish, on one instance; the save calls when data comes back for
 * the card.
 */
public interface Packager {

    void startDeliveryPackage(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, DataStore dataStore) throws PackagerException;

    void addDeleteAppletCommand(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, String aid, String appletIdentifier,
                                DataStore dataStore) throws PackagerException;

    void addLoadAppletCommand(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, CardApplet applet, String appletIdentifier,
                              DataStore dataStore) throws PackagerException;

    void addRePersoDeleteAppletCommand(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, CardApplet applet, String aid,
                                       String appletIdentifier, DataStore dataStore) throws PackagerException;

    void addRePersoLoadAppletCommand(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, CardApplet applet,
                                     String appletIdentifier, DataStore dataStore) throws PackagerException;

    void finishDeliveryPackage(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, DataStore dataStore) throws PackagerException;

    void saveUploadPSData(UnitOfWork uow, DataStore request, DataStore cardData) throws PackagerException;

    void saveUpdatePSData(UnitOfWork uow, DataStore request, DataStore cardData) throws PackagerException;

    void saveIssuerPSData(UnitOfWork uow, DataStore request, DataStore cardData) throws PackagerException;

    void saveBureauPSData(UnitOfWork uow, DataStore bureauData, DataStore cardData) throws PackagerException;
}
