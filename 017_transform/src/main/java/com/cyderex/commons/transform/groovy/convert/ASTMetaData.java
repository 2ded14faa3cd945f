package com.cyderex.commons.transform.groovy.convert;

/**
 * Keys of the metadata that the finders put on AST nodes.
 */
enum ASTMetaData {
    /** Integer: the depth of the node in the AST, used to order issues on the same span. */
    DEPTH,
    /** String: the name of the tag attribute whose value the expression is. */
    TAG_ATTRIBUTE_NAME
}
