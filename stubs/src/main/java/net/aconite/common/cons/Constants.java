package net.aconite.common.cons;

/**
 * Stand-in for the host product's common constants. The host's list of DGI-encryption transport-key names is not in
 * this repository: the stand-in holds the one name its callers need, DEK, the data encryption key. An EMV builder
 * encrypts the DGIs of image elements typed DataGroup:DEK:mode under it, the card's build data names the key under
 * DEK, and PackagerNg hands the DGI list on under the same name.
 */
public class Constants {

    public static final String[] ENCRYPTION_KEY_NAMES = {"DEK"};
}
