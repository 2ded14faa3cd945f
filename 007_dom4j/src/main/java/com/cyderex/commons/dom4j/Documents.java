/*
 * Parses strings, byte sources and character sources into dom4j documents, and writes nodes back
 * as text, optionally dropping elements or attributes. Every parse method takes a per-thread
 * SAXReader from one static supplier and sets the caller's document factory on it before reading.
 * Writing goes through a writer subclass that tests each element and each attribute against
 * predicates. The attribute filter is shown to the base writer through a dynamic proxy of the
 * element.
 */
package com.cyderex.commons.dom4j;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.CharSource;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public final class Documents {

	/**
	 * Each instance owns its own ThreadLocal, so two suppliers give the same thread two different
	 * readers.
	 */
	private static final class SaxReaderSupplier implements Supplier<SAXReader> {

		private final ThreadLocalSaxReader threadLocal = new ThreadLocalSaxReader();

		@Override
		public SAXReader get() {
			return threadLocal.get();
		}

	}

	private static final class ThreadLocalSaxReader extends ThreadLocal<SAXReader> {

		@Override
		protected SAXReader initialValue() {
			SAXReader reader = new SAXReader();
			try {
				// do not resolve external entities or DTDs
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				// features not supported by the underlying parser
			}
			return reader;
		}
	}

	/**
	 * Shared by every parse method, so calls on one thread reuse one reader; the document factory
	 * lives on that reader, which is why each call sets it before reading.
	 */
	private static SaxReaderSupplier SAX_READER_SUPPLIER = new SaxReaderSupplier();

	private Documents() {
	}

	/**
	 * Readers from this supplier are separate from those the parse methods use and reconfigure.
	 */
	public static Supplier<SAXReader> newSaxReaderSupplier() {
		return new SaxReaderSupplier();
	}

	public static final Document parse(String text, DocumentFactory docFactory) throws DocumentException {
		Preconditions.checkNotNull(docFactory);
		SAXReader reader = SAX_READER_SUPPLIER.get();
		reader.setDocumentFactory(docFactory);
		InputSource source = new InputSource(new StringReader(text));
		return reader.read(source);
	}

	/**
	 * The stream is registered with the Closer and closed in the finally block whether parsing
	 * succeeds or fails.
	 */
	public static Document parse(ByteSource input, DocumentFactory docFactory) throws IOException, DocumentException {
		Preconditions.checkNotNull(docFactory);
		InputStream in = null;
		Closer closer = Closer.create();
		try {
			in = closer.register(input.openStream());
			SAXReader reader = SAX_READER_SUPPLIER.get();
			reader.setDocumentFactory(docFactory);
			return reader.read(in);
		} catch (Throwable e) {
			// Closer.rethrow passes IOException, DocumentException, unchecked exceptions and
			// errors on unchanged and wraps any other checked exception in a RuntimeException; it
			// also records the failure so that close does not mask it.
			throw closer.rethrow(e, DocumentException.class);
		} finally {
			closer.close();
		}
	}

	public static Document parse(CharSource input, DocumentFactory docFactory) throws IOException, DocumentException {
		Preconditions.checkNotNull(docFactory);
		Reader in = null;
		Closer closer = Closer.create();
		try {
			in = closer.register(input.openStream());
			SAXReader reader = SAX_READER_SUPPLIER.get();
			reader.setDocumentFactory(docFactory);
			return reader.read(in);
		} catch (Throwable e) {
			throw closer.rethrow(e, DocumentException.class);
		} finally {
			closer.close();
		}
	}

	/**
	 * Both predicates are null, so they default to accept-all and every element and attribute is
	 * written, pretty-printed.
	 */
	public static String toString(Node node) throws IOException {
		StringWriter writer = new StringWriter();
		OutputFormat outFormat = OutputFormat.createPrettyPrint();
		outFormat.setEncoding("UTF-8");
		XMLWriter xmlWriter = newFilteredXmlWriter(outFormat, null, null);
		xmlWriter.setWriter(writer);
		// Characters above 127 are escaped as character references, so the output stays ASCII even
		// though it declares UTF-8. For example, 'é' is written as &#233;.
		xmlWriter.setMaximumAllowedCharacter(127);
		xmlWriter.write(node);
		xmlWriter.flush();
		xmlWriter.close();
		return writer.toString();
	}

	/**
	 * Returns an XMLWriter which writes only matching elements or attributes, if
	 * any
	 * 
	 * @param format        The output format
	 * @param elemPredicate An optional element filter
	 * @param attrPredicate An optional attribute filter
	 */
	public static XMLWriter newFilteredXmlWriter(OutputFormat format, @Nullable Predicate<Element> elemPredicate,
			@Nullable Predicate<Attribute> attrPredicate) throws UnsupportedEncodingException {
		return new FilteredXmlWriter(format, elemPredicate, attrPredicate);
	}

	public static void addXmlSpacePreserveAttribute(Element elem, DocumentFactory docFactory) {
		// Adds the attribute xml:space="preserve" in the predefined XML namespace, naming it
		// through the given factory.
		elem.addAttribute(docFactory.createQName("space", Namespace.XML_NAMESPACE), "preserve");
	}

	/**
	 * Writes only elements accepted by elemPredicate and only attributes accepted by
	 * attrPredicate; a rejected element is skipped with all of its content, because
	 * super.writeElement, which writes the children, is not called for it.
	 */
	private static final class FilteredXmlWriter extends XMLWriter {

		private final Predicate<Element> elemPredicate;

		private final Predicate<Attribute> attrPredicate;

		public FilteredXmlWriter(OutputFormat format, Predicate<Element> elemPredicate,
				Predicate<Attribute> attrPredicate) throws UnsupportedEncodingException {
			super(format);
			// A null predicate becomes Predicates.alwaysTrue, so the predicate fields are never
			// null and apply needs no null check.
			this.elemPredicate = (Predicate<Element>) MoreObjects.firstNonNull(elemPredicate, Predicates.alwaysTrue());
			this.attrPredicate = (Predicate<Attribute>) MoreObjects.firstNonNull(attrPredicate, Predicates.alwaysTrue());
		}

		@Override
		protected void writeElement(Element element) throws IOException {
			if (elemPredicate.apply(element)) {
				super.writeElement(element);
			}
		}

		@Override
		protected void writeAttributes(Element element) throws IOException {
			List<Attribute> atts = Lists.newArrayList();
			for (int i = 0, count = element.attributeCount(); i < count; i++) {
				Attribute attr = element.attribute(i);
				if (attrPredicate.apply(attr)) {
					atts.add(attr);
				}
			}
			// When every attribute passes, the real element is written unchanged and no proxy is
			// built. Example: with three attributes and one rejected, the list holds two, so the
			// proxy reports attributeCount() as 2 and attribute(0) and attribute(1) return the
			// kept ones.
			if (atts.size() == element.attributeCount()) {
				super.writeAttributes(element);
			} else {
				super.writeAttributes(ElementProxy.newInstance(element, atts));
			}
		}

	}

	private static final class ElementProxy implements InvocationHandler {

		/**
		 * Return a new Element object that proxies the input element such that calls to
		 * the "attributeCount" and "attribute" methods return an answer based upon the
		 * attributes supplied here.
		 */
		public static Element newInstance(Element elem, List<Attribute> atts) {
			InvocationHandler handler = new ElementProxy(elem, atts);
			// The proxy class implements only the Element interface and is defined in the
			// element's class loader, so the proxy is not an instance of the element's concrete
			// class.
			Class<?> proxyClass = Proxy.getProxyClass(elem.getClass().getClassLoader(), Element.class);
			try {
				Constructor<?> ctor = proxyClass.getConstructor(InvocationHandler.class);
				return (Element) ctor.newInstance(handler);
			} catch (IllegalArgumentException e) {
				throw new InternalError(e.toString());
			} catch (InstantiationException e) {
				throw new InternalError(e.toString());
			} catch (IllegalAccessException e) {
				throw new InternalError(e.toString());
			} catch (InvocationTargetException e) {
				throw new InternalError(e.toString());
			} catch (SecurityException e) {
				throw new InternalError(e.toString());
			} catch (NoSuchMethodException e) {
				throw new InternalError(e.toString());
			}
		}

		private final Element elem;

		private final List<Attribute> atts;

		private ElementProxy(Element elem, List<Attribute> atts) {
			this.elem = elem;
			this.atts = atts;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			// Dispatches by method name: attributeCount and the int-index form of attribute answer
			// from the kept list, while attribute(String) or attribute(QName) reach the real
			// element through the delegation branch.
			if (m.getName().equals("attributeCount")) {
				return atts.size();
			} else if (m.getName().equals("attribute") && args.length > 0 && args[0] instanceof Integer) {
				return atts.get((Integer) args[0]);
			} else {
				return m.invoke(elem, args);
			}
		}

	}

}
