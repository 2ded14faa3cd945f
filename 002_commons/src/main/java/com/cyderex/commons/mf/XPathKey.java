/*
 * Describes a lookup key: a name, the element tags (qualified names) it applies to, and an
 * attribute predicate of the form "@attr" whose value identifies elements. XPathKeySet indexes
 * these keys by name and tag. XPathKeyCache evaluates the predicate on each registered element.
 */
package com.cyderex.commons.mf;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFFactory;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class compose the definition of a multi-field key
 * that must be used with <link>XPathKeySet</link>.
 * 
 *
 */
public final class XPathKey {

	private final String name;
	private String[] qNames;
	private final String usePredicate;
	private final String attributeQualifiedName;

	private String asString;

	public XPathKey(String name, Class<? extends IMFElement> sType, String usePredicate, MFFactory mf) {
		this.name = name;

		this.usePredicate = usePredicate;
		// The predicate must start with "@" and name something after it: "@id" yields attribute
		// name "id", while "@" or "id" is rejected with IllegalArgumentException.
		Preconditions.checkArgument(usePredicate.startsWith("@"));
		this.attributeQualifiedName = usePredicate.substring(1);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeQualifiedName));

		this.qNames = computeQNames(sType, mf);
	}

	private static String[] computeQNames(Class<? extends IMFElement> sType, MFFactory mf) {
		// The tags are the values of the factory's map of implementations of the given type, one
		// per implementing class.
		final Map<Class<? extends IMFElement>, String> map = mf.getImplementationsOf(sType);
		return map.values().toArray(new String[0]);
	}

	public XPathKey(String name, String qName, String usePredicate) {
		this.name = name;

		this.usePredicate = usePredicate;
		Preconditions.checkArgument(usePredicate.startsWith("@"));
		this.attributeQualifiedName = usePredicate.substring(1);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeQualifiedName));

		this.qNames = computeQNames(qName);
	}

	private static String[] computeQNames(String qName) {
		// Parses a "|"-separated list and trims each part, e.g. "a:foo | a:bar" becomes ["a:foo",
		// "a:bar"]; StringUtils.split skips empty tokens.
		String[] qNames = StringUtils.split(qName, "|");
		for (int i = 0; i < qNames.length; i++) {
			qNames[i] = qNames[i].trim();
		}
		return qNames;
	}

	public String getName() {
		return name;
	}

	public String[] getQNames() {
		return qNames;
	}

	public String getUsePredicate() {
		return usePredicate;
	}

	public String getAttributeQualifiedName() {
		return attributeQualifiedName;
	}

	private String computeAsString() {
		return new StringBuilder(getClass().getSimpleName())
				.append(" name='").append(getName()).append("'")
				.append(" qname='").append(Joiner.on('|').join(getQNames())).append("'")
				.append(" use='").append(getUsePredicate()).append("'")
				.toString();
	}

	@Override
	public final String toString() {

		if (this.asString == null) {
			this.asString = computeAsString();
		}

		if (this.asString == null) {
			this.asString = super.toString();
		}

		return this.asString;
	}

}
