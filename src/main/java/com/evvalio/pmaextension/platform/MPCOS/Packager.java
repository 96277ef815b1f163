package com.evvalio.pmaextension.platform.MPCOS;

import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.standardinfrastructure.datastorage.DataStore;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Every method returns at once without reading or changing its arguments and never throws
 * PackagerException. A delivery package or data store passed in comes back exactly as the caller
 * built it, so this class adds no load, delete or re-personalisation command and saves no upload,
 * update, issuer or bureau data. The UnitOfWork is never touched, so nothing is registered in it
 * here.
 */
public class Packager implements com.evvalio.pma.platform.Packager {

	/*
	 * @see
	 * com.evvalio.pma.platform.Packager#startDeliveryPackage(org.eclipse.persistence
	 * .sessions.UnitOfWork,
	 * com.evvalio.pma.delivery.DeliveryPackageHolder,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore)
	 */
	public void startDeliveryPackage(UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, DataStore dataStore)
			throws PackagerException {

	}

	/*
	 * @see
	 * com.evvalio.pma.platform.Packager#finishDeliveryPackage(org.eclipse.
	 * persistence.sessions.UnitOfWork,
	 * com.evvalio.pma.delivery.DeliveryPackageHolder,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore)
	 */
	public void finishDeliveryPackage(UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, DataStore dataStore)
			throws PackagerException {

	}

	/*
	 * @see
	 * com.evvalio.pma.platform.Packager#addLoadAppletCommand(org.eclipse.persistence
	 * .sessions.UnitOfWork,
	 * com.evvalio.pma.delivery.DeliveryPackageHolder,
	 * com.evvalio.pma.application.CardApplet, java.lang.String,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore)
	 */
	public void addLoadAppletCommand(UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, CardApplet applet,
			String appletIdentifier, DataStore dataStore)
			throws PackagerException {

	}

	/*
	 * @see
	 * com.evvalio.pma.platform.Packager#addDeleteAppletCommand(org.eclipse.persistence
	 * .sessions.UnitOfWork,
	 * com.evvalio.pma.delivery.DeliveryPackageHolder,
	 * java.lang.String, java.lang.String,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore)
	 */
	public void addDeleteAppletCommand(UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, String aid,
			String appletIdentifier, DataStore dataStore)
			throws PackagerException {

	}

	/*
	 * @see
	 * com.evvalio.pma.platform.Packager#saveUploadPSData(org.eclipse.persistence
	 * .sessions.UnitOfWork,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore)
	 */
	public void saveUploadPSData(UnitOfWork uow, DataStore request,
			DataStore cardData) throws PackagerException {

	}

	/*
	 * @see
	 * com.evvalio.pma.platform.Packager#saveUpdatePSData(org.eclipse.persistence
	 * .sessions.UnitOfWork,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore)
	 */
	public void saveUpdatePSData(UnitOfWork uow, DataStore request,
			DataStore cardData) throws PackagerException {

	}

	/*
	 * @see
	 * com.evvalio.pma.platform.Packager#saveIssuerPSData(org.eclipse.persistence
	 * .sessions.UnitOfWork,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore)
	 */
	public void saveIssuerPSData(UnitOfWork uow, DataStore request,
			DataStore cardData) throws PackagerException {

	}

	/*
	 * @see
	 * com.evvalio.pma.platform.Packager#saveBureauPSData(org.eclipse.persistence
	 * .sessions.UnitOfWork,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore)
	 */
	public void saveBureauPSData(UnitOfWork uow, DataStore bureauData,
			DataStore cardData) throws PackagerException {

	}

	/*
	 * @see
	 * com.evvalio.pma.platform.Packager#addRePersoDeleteAppletCommand(org.eclipse
	 * .persistence.sessions.UnitOfWork,
	 * com.evvalio.pma.delivery.DeliveryPackageHolder,
	 * com.evvalio.pma.application.CardApplet, java.lang.String,
	 * java.lang.String,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore)
	 */
	public void addRePersoDeleteAppletCommand(UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, CardApplet applet,
			String aid, String appletIdentifier, DataStore dataStore)
			throws PackagerException {

	}

	/*
	 * @see
	 * com.evvalio.pma.platform.Packager#addRePersoLoadAppletCommand(org.eclipse
	 * .persistence.sessions.UnitOfWork,
	 * com.evvalio.pma.delivery.DeliveryPackageHolder,
	 * com.evvalio.pma.application.CardApplet, java.lang.String,
	 * com.evvalio.standardinfrastructure.datastorage.DataStore)
	 */
	public void addRePersoLoadAppletCommand(UnitOfWork uow,
			DeliveryPackageHolder deliveryPackage, CardApplet applet,
			String appletIdentifier, DataStore dataStore)
			throws PackagerException {

	}

}
