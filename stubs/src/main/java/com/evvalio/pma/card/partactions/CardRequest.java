package com.evvalio.pma.card.partactions;

import com.evvalio.pma.card.SoftCard;

/**
 * Stand-in for the host product's request to produce a card: the card it is for and the SDS destination its
 * delivery package goes to.
 */
public class CardRequest {

    private final SoftCard softCard;
    private String destinationId;

    public CardRequest(SoftCard softCard) {
        this.softCard = softCard;
    }

    public CardRequest(SoftCard softCard, String destinationId) {
        this.softCard = softCard;
        this.destinationId = destinationId;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public SoftCard getSoftCard() {
        return softCard;
    }
}
