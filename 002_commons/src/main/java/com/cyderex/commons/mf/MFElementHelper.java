/*
 * Static helpers for model elements and the dom4j elements behind them. They climb parent chains
 * to find id-bearing elements, build id-anchored XPath strings, copy or clone DOM trees, and
 * rebuild model elements through the factory registered for a model id. They also turn type names
 * into display text and make or read uuid strings. Several methods cast IMFElement to MFElement to
 * reach its DOM element, so they expect that implementation. The only shared mutable state is the
 * STATIC_TEXTS cache, filled by getGenericText, and the random generator used by computeUUID.
 */
package com.cyderex.commons.mf;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.CharSource;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.model.Constants;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.util.UserDataElement;
import org.eclipse.core.resources.IFile;

/**
 * Some utility methods for model elements.
 */
public final class MFElementHelper {

    /**
     * Cache of getGenericText results keyed by public type; each entry is computed on the first
     * request for that type and reused afterwards.
     */
    private static final Map<Class<? extends IMFElement>, String> STATIC_TEXTS = Maps
            .newHashMap();

    /**
     * Seeded with the current time; computeUUID draws from it only when it is given no object.
     */
    public static final Random RANDOM_GENERATOR = new Random(System
            .currentTimeMillis());
    public static final String UUID_ATTR_NAME = "uuid"; //$NON-NLS-1$
    /**
     * Lets uuid generation be passed where a Guava Function is expected; the result depends on the
     * argument's hashCode, or on a random number when the argument is null.
     */
    public static final Function<Object, String> UUID_COMPUTER = new Function<Object, String>() {

        @Override
        public String apply(Object object) {
            return MFElementHelper.computeUUID(object);
        }
    };

    /**
     * Holds only static members, so no instances are created.
     */
    private MFElementHelper() {
    }

    /**
     * Converts any line separator to "\n".
     * @param s the string to normalize 
     * @return the normalized string
     */
    public static final String normalizeLineSeparator(String s) {
        // The "\r\n" pair must be replaced before lone "\r"; in the reverse order "a\r\nb" would
        // become "a\n\nb" instead of "a\n\nb" collapsing to "a\nb".
        s = StringUtils.replace(s, "\r\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        s = StringUtils.replace(s, "\r", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        return s;
    }

    /**
     * @return Returns the final id of a possible prefixed path.
     */
    public static final String getFinalId(String id) {
        // Returns the text after the last separator, or the whole id when no separator occurs; a
        // trailing separator yields the empty string.
        int pos = id.lastIndexOf(Constants.ID_SEPARATOR_PATH);
        if (pos >= 0) {
            return id.substring(pos + 1);
        }
        return id;
    }

    /**
     * @return Returns the id of the given element or of its closest ancestor having one. 
     */
    public static final String getParentId(IMFElement parentElement) {
        // A null element yields the empty string, never null, and so does a chain in which no
        // element carries an id.
        if (parentElement == null) {
            return ""; //$NON-NLS-1$
        }
        return getParentId(((MFElement) parentElement).getDOMElement());
    }

    /**
     * @return Returns the id of the given element or of its closest ancestor having one. 
     */
    public static final String getParentId(Element element) {
        if (element == null) {
            return ""; //$NON-NLS-1$
        }
        // An empty id attribute counts as absent, so the search keeps climbing through DOM parents
        // until getParent returns null.
        String id = element.attributeValue("id"); //$NON-NLS-1$
        if (!Strings.isNullOrEmpty(id)) {
            return id;
        }
        return getParentId(element.getParent());
    }

    /**
     * @return Returns the given element or its closest ancestor having a non-empty id, or null.
     */
    public static final IMFElement getClosestAncestorOrSelfWithId(IMFElement element) {
        // Same search as getParentId but on model elements, reading the id through the "@id" XPath
        // and returning the element instead of its id.
        for (IMFElement e = element; e != null; e = e.getParentElement()) {
            if (!Strings.isNullOrEmpty(e.valueOf("@id"))) { //$NON-NLS-1$
                return e;
            }
        }
        return null;
    }

    /**
     * Compares by identity, not equals, walking up one parent per recursive call; a null on either
     * side gives false.
     */
    public static final boolean hasAsAncestorOrSelf(IMFElement element, IMFElement ancestor) {
        if (element != null && ancestor != null) {
            if (element == ancestor) {
                return true;
            }
            return hasAsAncestorOrSelf(element.getParentElement(), ancestor);
        }
        return false;
    }

    /**
     * Clears the user data of the element and, recursively, of every descendant element; text and
     * other non-element content is skipped.
     */
    public static final void setNullData(Element elem) {
        if (elem == null) {
            return;
        }
        elem.setData(null);
        Iterator<?> contentIterator = elem.content().iterator();
        while (contentIterator.hasNext()) {
            Object obj = contentIterator.next();
            if (obj instanceof Element) {
                Element subElem = (Element) obj;
                setNullData(subElem);
            }
        }
    }

    /**
     * "xml:lang" maps to local name "lang" in the XML namespace. "p:name" maps to local "name"
     * with prefix "p" and the URI registered for "p" in the model. A string with no colon, or
     * whose colon is at index 0, is passed whole to createQName.
     */
    public static QName getQName(String s, String modelId) {
        int index = s.indexOf(":"); //$NON-NLS-1$
        if (index > 0) {
            if (s.startsWith("xml:")) { //$NON-NLS-1$
                return DocumentHelper.createQName(s.substring(4),
                        Namespace.XML_NAMESPACE);
            }
            String prefix = s.substring(0, index);

            return MFRegistry.getDocumentFactory(modelId)
                    .createQName(s.substring(index + 1), prefix,
                            MFRegistry.getNamespaceURI(prefix, modelId));
        }
        return MFRegistry.getDocumentFactory(modelId).createQName(s);

    }

    /**
     * Same as the three-argument form with no creation callback.
     */
    public static Element createCopy(Element element, String modelId) {
        return createCopy(element, modelId, null);
    }

    /**
     * Rebuilds the tree with the model's document factory, so element names are re-resolved
     * through getQName while attribute QNames are reused from the source. Attributes with empty
     * values and blank text are dropped. Children are copied before their parent, so the callback
     * sees elements bottom-up.
     */
    public static Element createCopy(Element element, String modelId,
            Function<Element, Void> elementCreationNotifier) {
        String qualifiedName = element.getQualifiedName();
        QName qName = getQName(qualifiedName, modelId);

        Element newElement = MFRegistry.getDocumentFactory(modelId).createElement(
                qName);
        for (Iterator<?> attributeIterator = element.attributeIterator(); attributeIterator
                .hasNext();) {
            Attribute attr = (Attribute) attributeIterator.next();
            String value = attr.getValue();
            if (!Strings.isNullOrEmpty(value)) {
                QName attrQName = attr.getQName();
                newElement.addAttribute(attrQName, value);
            }
        }
        for (Iterator<?> elementIterator = element.elementIterator(); elementIterator
                .hasNext();) {
            Element child = (Element) elementIterator.next();
            Element newChild = createCopy(child, modelId, elementCreationNotifier);
            newElement.add(newChild);
        }

        // The text is set after the children are added, so in mixed content it no longer sits
        // between them.
        String txt = element.getText();
        if (!Strings2.isBlank(txt)) {
            newElement.setText(txt);
        }
        if (elementCreationNotifier != null) {
            elementCreationNotifier.apply(newElement);
        }
        return newElement;
    }

    /**
     * Like createCopy but keeps the source element's own QName and document factory, needs no
     * model id and notifies no one.
     */
    public static Element createClone(Element element) {
        QName qName = element.getQName();
        DocumentFactory documentFactory = element.getQName().getDocumentFactory();
        Element newElement = documentFactory.createElement(qName);
        for (Iterator<?> attributeIterator = element.attributeIterator(); attributeIterator
                .hasNext();) {
            Attribute attr = (Attribute) attributeIterator.next();
            String value = attr.getValue();
            if (!Strings.isNullOrEmpty(value)) {
                QName attrQName = attr.getQName();
                newElement.addAttribute(attrQName, value);
            }
        }
        for (Iterator<?> elementIterator = element.elementIterator(); elementIterator
                .hasNext();) {
            Element child = (Element) elementIterator.next();
            Element newChild = createClone(child);
            newElement.add(newChild);
        }

        String txt = element.getText();
        if (!Strings2.isBlank(txt)) {
            newElement.setText(txt);
        }
        return newElement;
    }

    /**
     * Detaches the input element from its parent, so the caller's DOM changes. Children are
     * converted depth-first before the parent is built, and a null result for any child aborts the
     * whole conversion with null. A UserDataElement must carry no data or empty string data.
     */
    public static MFElement createElement(@Nonnull Element elem,
            @Nonnull String modelId) {
        Preconditions.checkNotNull(elem);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(modelId));
        MFFactory modelFactory = Preconditions.checkNotNull(
                MFRegistry.getModelFactory(modelId));
        if (elem instanceof UserDataElement) {
            Preconditions.checkArgument(elem.getData() == null || "".equals(elem.getData())); //$NON-NLS-1$
        }
        Element parent = elem.getParent();
        if (parent != null) {
            parent.remove(elem);
        }
        Preconditions.checkArgument(elem.getParent() == null);
        List<MFElement> children = Lists.newArrayList();
        for (Object child : elem.elements()) {
            if (child instanceof Element) {
                MFElement newChild = createElement((Element) child, modelId);
                if (newChild == null) {
                    return null;
                }
                children.add(newChild);
            }
        }
        Class<? extends IMFElement> publicType = modelFactory
                .getPublicTypeByQualifiedName(elem.getQualifiedName());
        // The public type comes from the factory's mapping of the qualified name; the factory may
        // return null, which is passed on to the caller.
        MFElement newElement = (MFElement) modelFactory.createElement(publicType);
        if (newElement == null) {
            return null;
        }
        String txt = elem.getText();
        if (!Strings.isNullOrEmpty(txt)) {
            newElement.setText(txt);
        }
        // Unlike createCopy, every attribute is copied, including those with empty values, using
        // its qualified name as a string.
        for (Object child : elem.attributes()) {
            Attribute attr = (Attribute) child;
            newElement.setAttribute(attr.getQualifiedName(), attr.getValue());
        }
        for (MFElement newChild : children) {
            // Children are attached last, in their original document order, after text and
            // attributes are set.
            newElement.addChild(newChild, null);
        }
        return newElement;
    }

    /**
     * Reads the public static MODEL_ID field by reflection; any failure, including a missing field
     * or a non-String value, is logged and gives null.
     */
    public static String readModelId(@Nonnull Class<? extends IMFElement> publicType) {
        Preconditions.checkNotNull(publicType);
        try {
            return (String) publicType.getField("MODEL_ID").get(null); //$NON-NLS-1$
        } catch (Throwable e) {
            Logs.logError(e, MFPlugin.getDefault().getBundle());
            return null;
        }
    }

    /**
     * Returns the qualified name of associated element or <b>null</b>.
     * @return the qualified name of associated element or <b>null</b>
     * @param publicType element type
     */
    public static String readQualifiedName(
            @Nonnull Class<? extends IMFElement> publicType) {
        // A missing QUALIFIED_NAME field is an expected case and returns null without logging;
        // other failures are logged before returning null.
        Preconditions.checkNotNull(publicType);
        try {
            return (String) publicType.getField("QUALIFIED_NAME").get(null); //$NON-NLS-1$
        } catch (NoSuchFieldException e) {
            // no qualified name declared
        } catch (Throwable e) {
            Logs.logError(e, MFPlugin.getDefault().getBundle());
        }
        return null;
    }

    /**
     * @return Returns an human readable name for the given Public Type.
     */
    public static String getGenericText(Class<? extends IMFElement> publicType) {
        String text = STATIC_TEXTS.get(Preconditions.checkNotNull(publicType));
        if (text != null) {
            return text;
        }
        // Drops the first character of the simple name, then inserts a space before each later
        // upper-case letter: "IFooBar" gives "Foo Bar" and "IXMLNode" gives "X M L Node". A
        // one-character simple name leaves an empty string, and charAt(0) then throws.
        String typeName = publicType.getSimpleName().substring(1);

        StringBuffer buffer = new StringBuffer(typeName.length() + 2);
        buffer.append(typeName.charAt(0));
        for (int i = 1; i < typeName.length(); i++) {
            char c = typeName.charAt(i);
            if (Character.isUpperCase(c)) {
                buffer.append(' ');
            }
            buffer.append(c);
        }

        text = buffer.toString();
        // Stored so later calls for the same type skip the rebuild.
        STATIC_TEXTS.put(publicType, text);
        return text;
    }

    /**
     * Containment is decided on the underlying DOM elements through Elements2.contains, so both
     * arguments must be MFElement instances.
     */
    public static boolean isDescendantFrom(@Nonnull IMFElement element,
            @Nonnull IMFElement ancestor) {
        Element descendant = ((MFElement) element).getDOMElement();
        Element container = ((MFElement) ancestor).getDOMElement();
        return Elements2.contains(container, descendant);
    }

    /**
     * The found test runs before the stop test, so an element matching both is returned. A
     * stopping element that does not match ends the search with null. With orSelf false the walk
     * starts at the parent.
     */
    public static final IMFElement getAncestor(@Nonnull IMFElement startingElem,
            boolean orSelf, @Nonnull Predicate<IMFElement> foundPredicate,
            @Nullable Predicate<IMFElement> stoppingPredicate) {
        Preconditions.checkNotNull(startingElem);
        Preconditions.checkNotNull(foundPredicate);
        for (IMFElement e = orSelf ? startingElem
                : startingElem.getParentElement(); e != null; e = e.getParentElement()) {
            if (foundPredicate.apply(e)) {
                return e;
            }
            if (stoppingPredicate != null && stoppingPredicate.apply(e)) {
                break;
            }
        }
        return null;
    }

    private static final Predicate<IMFElement> HAS_ID_PREDICATE = new Predicate<IMFElement>() {

        @Override
        public boolean apply(IMFElement element) {
            return !Strings.isNullOrEmpty(element.valueOf("@id")); //$NON-NLS-1$
        }
    };

    /**
     * A null start is logged and gives null instead of failing the precondition in getAncestor.
     */
    public static final IMFElement getAncestorWithId(IMFElement startingElem) {
        if (startingElem == null) {
            Logs.logError("To be investigated!"); //$NON-NLS-1$
            return null;
        }
        return getAncestor(startingElem, false, HAS_ID_PREDICATE, null);
    }

    public static final IMFElement getAncestorOrSelfWithId(IMFElement startingElem) {
        if (startingElem == null) {
            Logs.logError("To be investigated!"); //$NON-NLS-1$
            return null;
        }
        return getAncestor(startingElem, true, HAS_ID_PREDICATE, null);
    }

    /**
     * Builds "id('X')" when the element has its own id. Otherwise it builds "id('A')/" plus the
     * path relative to the closest id-bearing ancestor, so ancestor "p1" and relative path
     * "list/item[2]" give "id('p1')/list/item[2]". Without such an ancestor it falls back to the
     * absolute unique path.
     */
    public static String computeXPath(org.dom4j.Element element) {
        String id = element.attributeValue("id"); //$NON-NLS-1$
        if (!Strings.isNullOrEmpty(id)) {
            return computeIdXPath(id);
        }
        org.dom4j.Element ancestor = getClosestAncestorWithId(element);
        if (ancestor == null) {
            return element.getUniquePath(element);
        }
        String ancestorId = ancestor.attributeValue("id"); //$NON-NLS-1$
        String uniquePath = element.getUniquePath(ancestor);

        char[] ancestorIdChars = ancestorId.toCharArray();
        int ancestorIdCharsLength = ancestorIdChars.length;
        char[] uniquePathChars = uniquePath.toCharArray();
        int uniquePathCharsLength = uniquePathChars.length;
        // The extra 7 characters are the four of "id('" plus the three of "')/".
        char[] chars = new char[7 + ancestorIdCharsLength + uniquePathCharsLength];
        chars[0] = 'i';
        chars[1] = 'd';
        chars[2] = '(';
        chars[3] = '\'';
        System.arraycopy(ancestorIdChars, 0, chars, 4, ancestorIdCharsLength);
        chars[4 + ancestorIdCharsLength] = '\'';
        chars[5 + ancestorIdCharsLength] = ')';
        int index = 6 + ancestorIdCharsLength;
        chars[index] = '/';
        System.arraycopy(uniquePathChars, 0, chars, index + 1, uniquePathCharsLength);

        return new String(chars);
    }

    private static final org.dom4j.Element getClosestAncestorWithId(
            org.dom4j.Element startingElem) {
        if (startingElem == null) {
            return null;
        }
        // The document's root element is never used as an anchor, even when it has an id; reaching
        // it returns null. The element must belong to a document for getDocument to be usable.
        org.dom4j.Element rootElement = startingElem.getDocument().getRootElement();
        for (org.dom4j.Element parent = startingElem
                .getParent(); parent != null; parent = parent.getParent()) {

            if (parent == rootElement) {
                return null;
            }

            String id = parent.attributeValue("id"); //$NON-NLS-1$
            if (!Strings.isNullOrEmpty(id)) {
                return parent;
            }
        }
        return null;
    }

    private static String computeIdXPath(String id) {
        char[] idChars = id.toCharArray();
        int idLength = idChars.length;
        // The extra 6 characters are the four of "id('" plus the two of "')".
        char[] chars = new char[6 + idLength];
        chars[0] = 'i';
        chars[1] = 'd';
        chars[2] = '(';
        chars[3] = '\'';
        chars[4 + idLength] = '\'';
        chars[5 + idLength] = ')';
        System.arraycopy(idChars, 0, chars, 4, idLength);
        return new String(chars);
    }

    public static final IMFElement getParentSkippingBag(@Nonnull IMFElement element) {
        IMFElement parent = element.getParentElement();
        // Skips only one level: if the bag's parent is itself a bag, that bag is returned.
        if (parent instanceof IBag) {
            return parent.getParentElement();
        }
        return parent;
    }

    public static String computeUUID() {
        return computeUUID(null);
    }

    public static String computeUUID(Object object) {
        // The timestamp in base 36, then "_", then a random number below 10000 in base 36, or the
        // object's hashCode in base 36, all upper-cased. A hashCode of 35 gives "Z", and a
        // negative hashCode keeps its "-" sign. Two calls in the same millisecond with equal
        // hashCodes return the same value.
        String uuid = Long.toString(System.currentTimeMillis(), 36) + "_"; //$NON-NLS-1$
        if (object == null) {
            uuid = uuid + Integer.toString(RANDOM_GENERATOR.nextInt(10000), 36);
        } else {
            uuid = uuid + Integer.toString(object.hashCode(), 36);
        }
        return uuid.toUpperCase();
    }

    /**
     * Matches the first tag that carries a uuid attribute with a double-quoted, non-empty value;
     * group 1 is that value.
     */
    private static final Pattern UUID_ATTRIBUTE_PATTERN = Pattern
            .compile("<[^>]+\\buuid\\s*=\\s*\"([^\"]+)\""); //$NON-NLS-1$

    /**
     * Scans the whole file as plain text, not as parsed XML, so the first uuid attribute in
     * document order wins, even inside a comment. Read failures are logged and give null.
     */
    public static String readMainUUID(IFile file) {
        try {
            CharSource charSource = Workspaces.asCharSource(file);
            String content = charSource.read();
            Matcher matcher = UUID_ATTRIBUTE_PATTERN.matcher(content);
            if (!matcher.find()) {
                return null;
            }
            String uuid = matcher.group(1);
            if (!Strings.isNullOrEmpty(uuid)) {
                return uuid;
            }
            return null;

        } catch (IOException e) {
            Logs.logError(e, MFPlugin.getDefault().getBundle());
            return null;
        }
    }
}
