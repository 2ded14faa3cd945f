/*
 * Supplies start and end tag files and a dom4j configuration element for each tag name; init
 * receives a parameter map first.
 */
package com.cyderex.commons.transform.groovy;

import java.io.File;
import java.util.Map;

import org.dom4j.Element;

public interface IGroovyTagProvider {

    void init(Map params);

    File getStartTagFile(String tag);

    File getEndTagFile(String tag);

    Element getConfig(String tag);

}
