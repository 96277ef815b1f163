package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: EMV ICC public key certificates: the card (DDA) key or the PIN encipherment key.
 */
public enum EmvCertificateType {
    CardCertificate, CardPINEnciphermentCertificate
}
