/*
 * Attribute made through its QName and value alone, with no parent link of its own.
 */
package com.cyderex.generator.expand;

import org.dom4j.QName;
import org.dom4j.tree.FlyweightAttribute;

public class GhostAttribute extends FlyweightAttribute {

	private static final long serialVersionUID = -3492915735890130259L;

	protected GhostAttribute(QName qname, String value) {
		super(qname, value);
	}

}
