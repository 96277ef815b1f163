/*
 * Home interface through which a client calls create to obtain a remote data source bean.
 */
package com.evvalio.pmaextension.ejb.datasources;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * 
 * Data Source EJB Home Interface
 *
 */
public interface EJBDataSourceHome extends EJBHome {

	public EJBDataSource create() throws RemoteException, CreateException;

}
