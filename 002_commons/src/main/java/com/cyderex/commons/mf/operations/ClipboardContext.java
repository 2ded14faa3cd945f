/*
 * Describes the destination side of a clipboard paste: the target root element, project and
 * referenced projects. It also declares callbacks to copy attributes, record old-to-new full ids
 * and id-ref attributes, and track created and un-created elements and unknown tags. Nested value
 * types carry the exchanged data: RegisteredFullIdInfo pairs an old and new id with a prefix type,
 * and MapInfo names one attribute of one element with its separators and optional starting and
 * ending strings. StartingEndingParameterInfo pairs a start and end pattern.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

public interface ClipboardContext {

	static char[] GENERIC_IDREF_SEPERATORS = new char[] { ' ', '.' };

	public static final String[] RESERVED_PARAM_STARTING_NAMES = new String[] { "source", "target" };

	public static final String[] RESERVED_PARAM_ENDING_NAMES = new String[] { "Array", "Checked" };

	/**
	 * The constructor is private, so instances can only be made inside ClipboardContext; this map(
	 * ... ) pair is the one shown.
	 */
	public static final StartingEndingParameterInfo[] RESERVED_PARAM_STARTING_ENDING_NAMES = new StartingEndingParameterInfo[] { new StartingEndingParameterInfo("map(", ")") };

	public static final String[] RESERVED_PARAM_INTRANAMES = new String[] { "data[]." };

	/**
	 * @return the root element of the destination subject
	 */
	IMFRootElement getRootElement();

	/**
	 * @return the destination project
	 */
	IProject getProject();

	/**
	 * @return the projects referenced by getProject()
	 */
	IProject[] getReferencedProjects();

	boolean isUsedInProject(String projectName);

	boolean isUsedInClipboardElementSet(String elementSetName);

	void setExternalConnectionSet(Collection<Object> externalConnectionSet);

	void registerFullId(Element copiedElement, IMFElement destinationElement, String attrName);

	/**
	 * Unlike the void overload, takes the attribute value as an argument and returns the recorded
	 * id pair.
	 */
	IRegisteredFullIdInfo registerFullId(Element copiedElement, IMFElement destinationElement, String attrName,
										 String attrValue);

	String copyAttribute(Element copiedElement, IMFElement destinationElement,
						 IClipboardAttributeDescriptor attribute, IMFElement source);

	void registerIdRefAttribute(Element copiedElement, String attrName);

	boolean excludeExternalConnections();

	Set<IMFElement> getCreatedElements();

	void notifyCreatedElement(IMFElement elem);

	void notifyUnCreatedElement(IMFElement elem);

	void registerUnknownTag(String qualifiedName);

	boolean checkMultipleCardinality();

	public static interface IRegisteredFullIdInfo {
		String getOldId();

		String getNewId();

		IDPrefixComponentType getType();
	}

	public final static class StartingEndingParameterInfo {

		/**
		 * The map-like pattern starting, for example: "map("
		 */
		public final String starting;

		/**
		 * The map-like pattern ending, for example: ")"
		 */
		public final String ending;

		/**
		 * Rejects a null starting or ending string with NullPointerException.
		 */
		private StartingEndingParameterInfo(String starting, String ending) {
			this.starting = Preconditions.checkNotNull(starting);
			this.ending = Preconditions.checkNotNull(ending);
		}

		/**
		 * Value equality on both strings, so any other map( ... ) pair equals the reserved
		 * constant.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else {
				if (obj instanceof StartingEndingParameterInfo) {
					StartingEndingParameterInfo other = (StartingEndingParameterInfo) obj;
					if (Objects.equal(starting, other.starting) && Objects.equal(ending, other.ending)) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(starting, ending);
		}
	}

	/**
	 * Identifies an attribute of a copied element by element instance, original id and attribute
	 * name, and also keeps the separator characters and optional starting and ending strings.
	 */
	public static class MapInfo {

		public final MFElement elem;
		public final String elemOriginalId;
		public final String attrName;
		private char[] separatorChars;
		public final boolean hasStartingString;
		public final String startingString;
		public final boolean hasEndingString;
		public final String endingString;
		private final String separatorCharsAsString;
		private final int hashCode;

		public MapInfo(MFElement elem, String attrName, String separatorCharsAsString, String startingString,
				String endingString) {
			this.elem = elem;
			// Captured at construction, so later id changes on the DOM element do not alter it; an
			// element without an id attribute yields the empty string.
			this.elemOriginalId = elem.getDOMElement().attributeValue("id", "");
			this.attrName = attrName;
			this.separatorCharsAsString = separatorCharsAsString;
			// Null starting or ending strings become empty, so equals needs no null checks for
			// them and the has flags come out false.
			this.startingString = StringUtils.defaultString(startingString);
			this.endingString = StringUtils.defaultString(endingString);
			// Computed once from id and name, which every equal MapInfo shares; a null attrName
			// throws NullPointerException here.
			this.hashCode = elemOriginalId.hashCode() ^ this.attrName.hashCode();
			// isBlank treats whitespace as absent: a startingString of two spaces gives
			// hasStartingString false while startingString keeps the spaces.
			this.hasStartingString = !StringUtils.isBlank(this.startingString);
			this.hasEndingString = !StringUtils.isBlank(this.endingString);
		}

		/**
		 * Converts on first call and caches; callers receive the cached array itself.
		 */
		public final char[] getSeparatorChars() {
			if (separatorChars == null) {
				this.separatorChars = this.separatorCharsAsString.toCharArray();
			}
			return Preconditions.checkNotNull(this.separatorChars);
		}

		@Override
		public final int hashCode() {
			return hashCode;
		}

		/**
		 * Requires the same element instance by reference, plus equal original id, attribute name,
		 * separators, starting and ending strings.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof MapInfo) {
				MapInfo mapInfo = (MapInfo) obj;
				if (mapInfo.elem != this.elem) {
					return false;
				}
				if (!mapInfo.elemOriginalId.equals(this.elemOriginalId)) {
					return false;
				}
				if (!mapInfo.attrName.equals(this.attrName)) {
					return false;
				}
				if (!mapInfo.separatorCharsAsString.equals(this.separatorCharsAsString)) {
					return false;
				}
				if (!mapInfo.startingString.equals(this.startingString)) {
					return false;
				}
				if (!mapInfo.endingString.equals(this.endingString)) {
					return false;
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			// With debugging enabled, the text also lists separators and the starting and ending
			// strings.
			if (MFDebugHelper.ENABLED) {
				return getClass().getSimpleName() + "" + "  ElemOriginalId='" + elemOriginalId + "' attrName='"
					   + attrName + "' separatorChars='" + separatorCharsAsString + "' startingString='"
					   + startingString + "' endingString='" + endingString + "'";
			} else {
				return getClass().getSimpleName() + "" + "  ElemOriginalId='" + elemOriginalId + "' attrName='"
					   + attrName + "'";
			}
		}
	}

	/**
	 * Holds an old id, its new id and the prefix component type, handed out through
	 * IRegisteredFullIdInfo.
	 */
	final static class RegisteredFullIdInfo implements ClipboardContext.IRegisteredFullIdInfo {
		private final String fOldId;
		private final String fNewId;
		private final IDPrefixComponentType fType;
		private String asString;

		public RegisteredFullIdInfo(String oldId, String newId, IDPrefixComponentType type) {
			this.fOldId = oldId;
			this.fNewId = newId;
			this.fType = type;
		}

		public String getOldId() {
			return fOldId;
		}

		public String getNewId() {
			return fNewId;
		}

		public IDPrefixComponentType getType() {
			return fType;
		}

		/**
		 * Objects.equal treats two null values as equal, so infos with null ids can still match.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else {
				if (obj instanceof RegisteredFullIdInfo) {
					RegisteredFullIdInfo other = (RegisteredFullIdInfo) obj;
					if (Objects.equal(fOldId, other.fOldId) && Objects.equal(fNewId, other.fNewId)
							&& Objects.equal(fType, other.fType)) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		}

		/**
		 * Hashes only the type, so equal infos always agree, and infos that differ only in ids
		 * share a hash value.
		 */
		@Override
		public int hashCode() {
			return Objects.hashCode(fType);
		}

		private String computeAsString() {
			return getClass().getSimpleName() + " {" + fOldId + ", " + fNewId + ", " + fType + "}";
		}

		/**
		 * Builds the text on first call and caches it; the three fields it reads are final.
		 */
		@Override
		public final String toString() {
			if (asString == null) {
				asString = computeAsString();
			}
			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}

	}

}
