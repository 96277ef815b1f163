package com.evvalio.pma.card.partactions;

import com.evvalio.pma.card.SoftCard;

/**
 * Stand-in for the host product's request to produce a card: the card it is for.
 */
public class CardRequest {

    private final SoftCard softCard;

    public CardRequest(SoftCard softCard) {
        this.softCard = softCard;
    }

    public SoftCard getSoftCard() {
        return softCard;
    }
}
