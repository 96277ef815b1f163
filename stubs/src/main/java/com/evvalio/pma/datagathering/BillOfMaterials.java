package com.evvalio.pma.datagathering;

import com.evvalio.pma.operation.OperationExtension;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host product's bill of materials of a card: values kept per owner and name. Non-refreshable values
 * are not replaced by later data gathering.
 */
public class BillOfMaterials {

    private final Map<String, Serializable> values = new LinkedHashMap<String, Serializable>();

    public void setNonRefreshableValue(OperationExtension owner, String name, Serializable value) {
        values.put(owner.getId() + "/" + name, value);
    }

    /** The value of that owner and name, or null. */
    public Serializable getValue(OperationExtension owner, String name) {
        return values.get(owner.getId() + "/" + name);
    }

    /** Every value, under owner/name, in the order set. */
    public Map<String, Serializable> getValues() {
        return java.util.Collections.unmodifiableMap(values);
    }
}
