package com.evvalio.pmaextension.ejb.datasources;

import javax.ejb.EJBObject;

/**
 * 
 * 
 * Remote interface class for a EJBDataSource instance
 *
 */
public interface EJBDataSource extends EJBObject,EJBDataSourceBusiness {

}
