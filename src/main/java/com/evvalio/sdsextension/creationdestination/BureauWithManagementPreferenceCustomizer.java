package com.evvalio.sdsextension.creationdestination;

import java.util.HashMap;

import org.eclipse.persistence.config.DescriptorCustomizer;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.mappings.OneToManyMapping;

/**
 * The bureau's two maps, which orm.xml cannot map (META-INF/orm.xml names this customizer): one-to-manys with basic
 * indirection (ValueHolderInterface) over a HashMap, keyed by the destination stock reference or the product id,
 * owned by the bureau; the children's BUREAU_ID back-references hold the foreign key.
 */
public class BureauWithManagementPreferenceCustomizer implements DescriptorCustomizer {

    public void customize(ClassDescriptor descriptor) {
        descriptor.addMapping(ownedMap("componentSpecs", DestinationComponentSpecification.class,
                "DESTINATION_COMPONENT_SPEC", "getDestinationStockReference"));
        descriptor.addMapping(ownedMap("preferredDestinationStockReference", TL_ManagementPreferenceGrouper.class,
                "MANAGEMENT_PREFERENCE_GROUPER", "getProductId"));
    }

    private static OneToManyMapping ownedMap(String attribute, Class target, String targetTable, String keyMethod) {
        OneToManyMapping mapping = new OneToManyMapping();
        mapping.setAttributeName(attribute);
        mapping.setReferenceClass(target);
        mapping.useBasicIndirection();
        mapping.useMapClass(HashMap.class, keyMethod);
        mapping.addTargetForeignKeyFieldName(targetTable + ".BUREAU_ID", "BUREAU_WITH_MGMT_PREFERENCE.PRIMARYKEY");
        mapping.privateOwnedRelationship();
        return mapping;
    }
}
