/*
 * Declares access to a map from item names to byte values, plus an array of item names.
 */
package com.evvalio.pmaextension.application.emv.ng;

import java.util.HashMap;

public interface ModifyableDataItems {
	HashMap<String, byte[]> getHashMap();
	String[] getDataItemNameList();
}
