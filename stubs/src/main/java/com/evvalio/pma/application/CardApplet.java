package com.evvalio.pma.application;

import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;

import java.util.Iterator;

/**
 * Stand-in for the host product's card applet: what a build engine leaves for the packager, the code and data
 * blocks, the card id, and card-specific and application-specific data by name, in the order added.
 */
public class CardApplet {

    private int appletType;
    private String aid;
    private byte[] codeBlock;
    private byte[] dataBlock;
    private byte[] cardId;
    private final SimpleTransDataStore cardSpecificData = new SimpleTransDataStore();
    private final SimpleTransDataStore applicationSpecificData = new SimpleTransDataStore();

    /** The host's applet from its configuration: its type (AppletTypes) and AID. */
    public CardApplet(int appletType, String aid) {
        this.appletType = appletType;
        this.aid = aid;
    }

    public CardApplet() {
    }

    public int getAppletType() {
        return appletType;
    }

    public String getAid() {
        return aid;
    }

    public void setCodeBlock(byte[] codeBlock) {
        this.codeBlock = codeBlock;
    }

    public byte[] getCodeBlock() {
        return codeBlock;
    }

    public void setDataBlock(byte[] dataBlock) {
        this.dataBlock = dataBlock;
    }

    public byte[] getDataBlock() {
        return dataBlock;
    }

    public void setCardId(byte[] cardId) {
        this.cardId = cardId;
    }

    public byte[] getCardId() {
        return cardId;
    }

    public void addCardSpecificData(DataStoreElement element) {
        cardSpecificData.addElement(element);
    }

    public DataStoreElement getCardSpecificData(String name) {
        return cardSpecificData.getElement(name);
    }

    public Iterator getAllCardSpecificData() {
        return cardSpecificData.getElements();
    }

    public void addApplicationSpecificData(DataStoreElement element) {
        applicationSpecificData.addElement(element);
    }

    public DataStoreElement getApplicationSpecificData(String name) {
        return applicationSpecificData.getElement(name);
    }

    public Iterator getAllApplicationSpecificData() {
        return applicationSpecificData.getElements();
    }
}
