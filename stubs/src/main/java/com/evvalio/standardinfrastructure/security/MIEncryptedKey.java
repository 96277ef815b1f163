package com.evvalio.standardinfrastructure.security;

import com.evvalio.securecrypto.generickeyvalue.SCIKeyValue;
import com.evvalio.standardinfrastructure.multiissuer.Area;

/**
 * Stand-in for the host product's multi-issuer key: a stored key with its id and the area (of a scope) it belongs to.
 */
public class MIEncryptedKey extends EncryptedKey {

    private final String id;
    private final Area area;

    public MIEncryptedKey(SCIKeyValue key, String id, Area area) {
        super(key);
        this.id = id;
        this.area = area;
    }

    public String getId() {
        return id;
    }

    public Area getArea() {
        return area;
    }
}
