/*
 * Every lookup and register or unregister call goes straight to one MFRootIndex built with this
 * root and the bpmbo model id. The MFUpdater is built once with the same id. Neither object is
 * ever replaced. The child getters do not use the index; they select by element name through
 * selectElements and selectSingleElement.
 */
package com.cyderex.bpm.bo.internal.model;

import com.cyderex.bpm.bo.model.IAnalystNotes;
import com.cyderex.bpm.bo.model.IBO;
import com.cyderex.bpm.bo.model.IBPMBOElement;
import com.cyderex.bpm.bo.model.IProjectDocumentation;
import com.cyderex.bpm.bo.model.IProperty;
import com.cyderex.commons.internal.mf.MFRootIndex;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.MFUpdater;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Root of a bpmbo model (a business object). It also keeps indexes by id, final id, qualified name and XPath key.
 * These match the DOM only while callers pair each register call with its unregister call.
 */
public class BO extends BPMBOElement implements IBO {
    /**
     * The dom4j name of the root element, BusinessObject in the bpmbo namespace, as getQName
     * builds it.
     */
    public static final QName QNAME = getQName("BusinessObject", "bpmbo");
	private static final Class<IBO> PUBLIC_TYPE = IBO.class;
	
	public BO(Element elem, String modelId) {
		// The index and modelUpdater fields are set only after this super call returns, so they
		// are still null while the BPMBOElement constructor runs.
		super(elem, modelId);
	}

	public Class<IBO> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IProperty> getPropertyList() {
		return selectElements("Property", null);
	}

	public IAnalystNotes getAnalystNotes() {
		// A null from selectSingleElement passes the cast unchanged, so a file without
		// AnalystNotes gives null.
		return (IAnalystNotes)selectSingleElement("AnalystNotes", null);
	}

	public IProjectDocumentation getProjectDocumentation() {
		return (IProjectDocumentation)selectSingleElement("ProjectDocumentation", null);
	}

    /**
     * The indexes by id, final id, QName and XPath key (see MFRootIndex).
     */
    private final MFRootIndex index = new MFRootIndex(this, IBPMBOElement.MODEL_ID);
    /**
     * Created once per root, and getModelUpdater always returns this same instance.
     */
    private final MFUpdater modelUpdater = new MFUpdater(IBPMBOElement.MODEL_ID, this);

    public final MFUpdater getModelUpdater() {
        return this.modelUpdater;
    }

    /**
     * Null until setIdProvider is called; nothing in this class sets it.
     */
    private IMFIdProvider idProvider;

    public final IMFIdProvider getIdProvider() {
        return this.idProvider;
    }

    public final void setIdProvider(IMFIdProvider idProvider) {
        this.idProvider = idProvider;
    }

    public final IMFElement getElementById(String id) {
        // Answers from the index, so an element added to the DOM without registerId is not found.
        return index.getElementById(id);
    }

    public final Collection<IMFElement> getElementsWithId() {
        return index.getElementsWithId();
    }

    public final Set<IMFElement> getElementsByQName(String qname) {
        return index.getElementsByQName(qname);
    }

    public final List<IMFElement> getElementsById(String ids) {
        return index.getElementsById(ids);
    }

    @SuppressWarnings("unchecked")
    public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
        // Unchecked cast: the caller chooses T, and a wrong choice fails only where an element of
        // the set is used as T.
        return (Set<T>) getElementsByQName(qualifiedName);
    }

    protected final List<IMFElement> getElementsByQualifiedNames(String qnames) {
        // Gives subclasses the same result as getElementsByQNames under a protected name.
        return getElementsByQNames(qnames);
    }

    public final List<IMFElement> getElementsByQNames(String qnames) {
        return index.getElementsByQNames(qnames);
    }

    public final List<IMFElement> getElementsByKey(String name, String value) {
        return index.getElementsByKey(name, value);
    }

    public final Set<String> getIdsByFinalId(String id) {
        return index.getIdsByFinalId(id);
    }

    public final Map<String, Set<String>> getIdsByFinalIdMap() {
        return index.getIdsByFinalIdMap();
    }

    protected final boolean affectKeys(String attributeQName, Element elem) {
        return index.affectKeys(attributeQName, elem);
    }

    public final void registerId(Element elem) {
        index.registerId(elem);
    }

    public final void registerIds(Element elem) {
        index.registerIds(elem);
    }

    public final void unregisterId(Element elem) {
        index.unregisterId(elem);
    }

    public final void unregisterIds(Element elem) {
        index.unregisterIds(elem);
    }

    public final void registerQName(Element elem) {
        index.registerQName(elem);
    }

    public final void registerQNames(Element elem) {
        index.registerQNames(elem);
    }

    public final void registerKeys(Element elem) {
        index.registerKeys(elem);
    }

    public final void unregisterQName(Element elem) {
        index.unregisterQName(elem);
    }

    public final void unregisterQNames(Element elem) {
        index.unregisterQNames(elem);
    }

    public final void unregisterKeys(Element elem) {
        index.unregisterKeys(elem);
    }

	public boolean isLeafRootElement() {
		// Always false for the business object root.
		return false;
	}

}
