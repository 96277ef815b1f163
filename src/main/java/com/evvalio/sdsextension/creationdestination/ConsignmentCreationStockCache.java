/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.evvalio.sdsextension.creationdestination;

public class ConsignmentCreationStockCache {
}
