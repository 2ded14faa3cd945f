package com.cyderex.commons.mf.operations;

/**
 * Internal marker type.
 * 
 */
public interface IDPrefixComponentType {
}
