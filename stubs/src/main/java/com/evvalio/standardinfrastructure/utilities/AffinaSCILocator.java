package com.evvalio.standardinfrastructure.utilities;

import com.evvalio.standardinfrastructure.security.AffinaSCI;

/**
 * Stand-in for the host product's locator of the secure crypto engine: hands out the one software HSM.
 */
public class AffinaSCILocator {

    private static final AffinaSCI sci = new AffinaSCI();

    public static AffinaSCI locate() throws SCILocatorException {
        return sci;
    }
}
