package com.cyderex.commons.mf.ui.compare.comparators;

/**
 * The IMFUnknownComparator is the comparator of unknown elements
 */
public interface IMFUnknownComparator extends IMFStructureComparator {

}
