package com.cyderex.commons.transform.groovy.convert;

/**Tag rendering modes.
 */
enum TagMode {
    /**Enclosing tag rendering: <t:tag attr> text </t:tag> */
    STANDALONE,

    /**Open tag rendering: <t:tag attr> */
    OPEN,

    /**Close tag rendering: </t:tag> */
    CLOSE
}
