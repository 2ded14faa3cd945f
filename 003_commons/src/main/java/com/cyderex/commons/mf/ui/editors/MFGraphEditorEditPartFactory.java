/*
 * Maps MF model objects to GEF edit parts by the element's public type. Types with a node config
 * get a DefaultGraphicalNodeEditPart, types with a connection config get a
 * DefaultGraphicalConnectionEditPart, and anything else goes to an overridable fallback that
 * returns null by default. Subclasses may replace each creation step and must supply
 * getCommentXPath.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

public abstract class MFGraphEditorEditPartFactory extends AbstractMFEditPartFactory {
	private final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs;
	private final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs;
	private final Set<Class<? extends IMFElement>> rootPublicTypes;

	public MFGraphEditorEditPartFactory(Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
		// The root-type set is wrapped as an unmodifiable view, while both config maps are stored
		// as given, so later changes to the caller's maps affect lookups.
		this.rootPublicTypes  = Collections.unmodifiableSet(rootPublicTypes);
		this.nodeConfigs = nodeConfigs;
		this.connConfigs = connConfigs;
	}

	public final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getNodeConfigs() {
		return Collections.unmodifiableMap(nodeConfigs);
	}

	public final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnConfigs() {
		return Collections.unmodifiableMap(connConfigs);
	}

	@Override
	public final EditPart createMFEditPart(EditPart context, Object model) {
		EditPart editPart = null;

		if (model instanceof IMFElement) {
			IMFElement mfElem = (IMFElement) model;

			Class<? extends IMFElement> publicType = mfElem.getPublicType();
			// Node configs are checked first, so a type present in both maps always becomes a node
			// edit part.
			if (nodeConfigs.containsKey(publicType)) {
				IMFFigureBuilderContext builderContext = null;
				// A figure builder context is available only when the parent edit part is a
				// DefaultGraphicalNodeEditPart; otherwise null is passed on.
				if (context instanceof DefaultGraphicalNodeEditPart) {
					builderContext = ((DefaultGraphicalNodeEditPart) context).getFigureBuilderContext();
				}
				boolean canBeRoot = isRootPublicType(builderContext, mfElem);
				editPart = createGraphicalNodeEditPart(canBeRoot, nodeConfigs.get(publicType));
			} else if (connConfigs.containsKey(publicType)) {
				editPart = createGraphicalConnectionEditPart(connConfigs.get(publicType));
			}
		}

		if (editPart == null) {
			// fallback for models without a registered node or connection config
			editPart = createGraphicalEditPartForModel(model);
		}

		if (editPart != null) {
			// The model is set here, so the create methods do not need to set it themselves.
			editPart.setModel(model);
		} else {
			// If no part was created, the error is logged with the model's class and value, and
			// null is returned to the caller.
			Logs.logError(new StringBuilder("Edit part not registered for model of type ").append(model.getClass()).append(": ").append(model).toString(), MFUIPlugin.getDefault()
					.getBundle());
		}

		return editPart;
	}

	/**
	 * The default ignores builderContext and answers by set membership of the public type;
	 * overrides may use the context.
	 */
	protected boolean isRootPublicType(IMFFigureBuilderContext builderContext, IMFElement mfElem) {
		Class<? extends IMFElement> publicType = mfElem.getPublicType();
		return rootPublicTypes.contains(publicType);
	}

	protected DefaultGraphicalNodeEditPart createGraphicalNodeEditPart(boolean canBeRoot, IMFGraphNodeConfig nodeConfig) {
		return new DefaultGraphicalNodeEditPart(canBeRoot, nodeConfig);
	}

	protected DefaultGraphicalConnectionEditPart createGraphicalConnectionEditPart(IMFGraphConnectionConfig connConfig) {
		return new DefaultGraphicalConnectionEditPart(connConfig);
	}

	protected GraphicalEditPart createGraphicalEditPartForModel(Object model) {
		return null;
	}

	protected abstract String getCommentXPath(IMFRootElement rootElement);
}
