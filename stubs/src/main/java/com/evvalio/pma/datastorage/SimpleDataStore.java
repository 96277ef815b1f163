package com.evvalio.pma.datastorage;

import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;

/**
 * Stand-in for the host product's data store handed to data sources: the in-memory store.
 */
public class SimpleDataStore extends SimpleTransDataStore {
}
