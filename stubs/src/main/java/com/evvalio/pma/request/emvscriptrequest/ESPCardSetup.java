package com.evvalio.pma.request.emvscriptrequest;

import java.sql.Timestamp;

/**
 * Stand-in for the host product's EMV script processing card setup: the PAN and application details of a card.
 */
public class ESPCardSetup {

    private String pan;
    private String panSequenceNumber;
    private String applicationType;
    private String applicationVersion;
    private String status;
    private Timestamp dateCreated;
    private String aeTrackingId;
    private String espTrackingId;
    private Timestamp expiryDate;

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setPanSequenceNumber(String panSequenceNumber) {
        this.panSequenceNumber = panSequenceNumber;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDateCreated(Timestamp dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setAeTrackingId(String aeTrackingId) {
        this.aeTrackingId = aeTrackingId;
    }

    public void setEspTrackingId(String espTrackingId) {
        this.espTrackingId = espTrackingId;
    }

    public void setExpiryDate(Timestamp expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String toString() {
        return "ESPCardSetup[pan " + pan + ", psn " + panSequenceNumber + ", application " + applicationType + " "
                + applicationVersion + ", status " + status + ", created " + dateCreated + ", tracking " + aeTrackingId
                + "/" + espTrackingId + ", expiry " + expiryDate + "]";
    }
}
