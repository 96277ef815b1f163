package com.evvalio.stdsds.ejb.common;

/**
 * Stand-in for the secure data store's (SDS) data context a message is for: its name and scope.
 */
public class DataContext implements java.io.Serializable {

    public String name;
    public String scope;
}
