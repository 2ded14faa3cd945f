/*
 * Builds a Guava predicate that matches dom4j attributes whose namespace URI equals the given
 * namespace's URI; prefixes are not compared.
 */
package com.cyderex.commons.dom4j;

import com.google.common.base.Predicate;

import org.dom4j.Attribute;
import org.dom4j.Namespace;

public final class AttributePredicates {

	private static final class HasNamespacePredicate implements Predicate<Attribute> {

		private final Namespace ns;

		/**
		 * The namespace is kept as given and read again on every apply call.
		 */
		public HasNamespacePredicate(Namespace ns) {
			this.ns = ns;
		}

		@Override
		public boolean apply(Attribute input) {
			return ns.getURI().equals(input.getQName().getNamespace().getURI());
		}

	}

	private AttributePredicates() {
	}

	public static final Predicate<Attribute> hasNamespace(Namespace ns) {
		return new HasNamespacePredicate(ns);
	}

}
