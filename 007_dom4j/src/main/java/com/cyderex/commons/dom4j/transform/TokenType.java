package com.cyderex.commons.dom4j.transform;

/**
 * Represents the type of tokens.
 */
public interface TokenType {

}
