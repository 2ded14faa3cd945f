/*
 * Holds the read-only result of a copy: the clipboard elements, the common parent they were copied
 * from, extra collections, unknown elements, attribute changes, and the ids of all inputs. The
 * collections are wrapped unmodifiable, and the referenced projects come from the required
 * CopyInfoContributor. OldCommonParent identifies that parent by qualified name and id.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet.CopyInfoContributor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler.ExtraClipboardAttributeChange;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.resources.IProject;

public final class CopyInfo {
	public final Set<ClipboardElement> clipboardElems;
	public final OldCommonParent oldCommonParent;
	public final Collection<ClipboardElement> datas;
	public final Collection<ClipboardElement> datas2;
	public final Collection<UnknownElement> unknownSet;
	public final Collection<ExtraClipboardAttributeChange> attrChanges;
	public final CopyInfoContributor copyInfoContributor;
	public final Set<String> allInputIds;
	public final IProject[] referencedProjects;

	public CopyInfo(Set<ClipboardElement> clipboardElems, OldCommonParent oldCommonParent, Set<String> allInputIds, Collection<ClipboardElement> datas, Collection<ClipboardElement> datas2,
			Collection<UnknownElement> unknownSet, Collection<ExtraClipboardAttributeChange> attrChanges, CopyInfoContributor copyInfoContributor) {
		this.clipboardElems = Collections.unmodifiableSet(clipboardElems);
		this.oldCommonParent = oldCommonParent;
		this.datas = Collections.unmodifiableCollection(datas);
		this.datas2 = Collections.unmodifiableCollection(datas2);
		this.unknownSet = Collections.unmodifiableCollection(unknownSet);
		this.attrChanges = Collections.unmodifiableCollection(attrChanges);
		this.copyInfoContributor = copyInfoContributor;
		// Unlike ClipboardElementSet, this constructor does not bind the contributor to itself.
		Preconditions.checkNotNull(copyInfoContributor);
		this.referencedProjects = copyInfoContributor.referencedProjects;
		this.allInputIds = Collections.unmodifiableSet(allInputIds);
	}
	
	/**
	 * Value key for a parent element. Two instances are equal when both qualified name and id
	 * match, and null inputs are stored as empty strings.
	 */
	public static final class OldCommonParent {
        public final String qualifiedName;
        public final String id;
        private final int fHashCode;
        private String asString;

        public OldCommonParent(IMFElement element) {
            // The id is read from the element's "id" attribute.
            this(element.getQualifiedName(), element.valueOf("@id"));
        }

        public OldCommonParent(String qName, String id) {
            this.qualifiedName = Strings.nullToEmpty(qName);
            this.id = Strings.nullToEmpty(id);
            // The hash is taken from the raw arguments, before the null-to-empty conversion.
            this.fHashCode = Objects.hashCode(qName, id);
        }
        
        /**
         * True only when both name and id are empty.
         */
        public boolean isEmpty() {
        	if (Strings.isNullOrEmpty(qualifiedName) && Strings.isNullOrEmpty(id)) {
        		return true;
        	}
        	return false;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj instanceof OldCommonParent) {
                OldCommonParent other = (OldCommonParent) obj;
                return Objects.equal(this.qualifiedName, other.qualifiedName) && Objects.equal(this.id, other.id);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.fHashCode;
        }

        private String computeAsString() {
            return new StringBuilder(getClass().getSimpleName()).append(" <").append(this.qualifiedName).append(" id='").append(this.id).append("' ... />").toString();
        }

        @Override
        public final String toString() {
            // Built on first use and cached. An example result is "OldCommonParent <name id='x'
            // ... />".
            if (asString == null) {
                this.asString = computeAsString();
            }
            if (this.asString == null) {
                this.asString = super.toString();
            }
            return this.asString;
        }
    }
}
