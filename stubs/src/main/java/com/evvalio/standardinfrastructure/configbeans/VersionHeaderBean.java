package com.evvalio.standardinfrastructure.configbeans;

/**
 * Stand-in for the host product's header of a config bean, as the XML's Header carries it.
 */
public class VersionHeaderBean implements Cloneable {

    private int command;
    private String id;
    private String version;
    private String scopeName;
    private String areaName;
    private String order;
    private String name;
    private String notes;
    private String owner;
    private VersionBean configuration;

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getScopeName() {
        return scopeName;
    }

    public void setScopeName(String scopeName) {
        this.scopeName = scopeName;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public VersionBean getConfiguration() {
        return configuration;
    }

    public void setConfiguration(VersionBean configuration) {
        this.configuration = configuration;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
