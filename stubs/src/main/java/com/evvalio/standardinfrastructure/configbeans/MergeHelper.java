package com.evvalio.standardinfrastructure.configbeans;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * Stand-in for the host product's merge of a command bean into a copy of the config it changes.
 */
public class MergeHelper {

    /** Sets each property the command bean has (not null), but the header, on the target, then the command's command. */
    public static ConfigBean merge(ConfigBean command, ConfigBean target) throws IllegalConstructionException {
        try {
            for (PropertyDescriptor property : Introspector.getBeanInfo(command.getClass()).getPropertyDescriptors()) {
                if (property.getReadMethod() != null && property.getWriteMethod() != null && !property.getName().equals("header")) {
                    Object value = property.getReadMethod().invoke(command);
                    if (value != null) {
                        property.getWriteMethod().invoke(target, value);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalConstructionException("BeanMerge: " + e);
        }
        target.getHeader().setCommand(command.getCommand());
        return target;
    }
}
