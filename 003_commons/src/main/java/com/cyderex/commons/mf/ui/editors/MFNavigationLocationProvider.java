/*
 * Builds navigation-history models that record where a user is in a multi-page graph editor. Each
 * model holds the active graph editor's XPath, its input element's XPath, the selected element
 * XPaths, a property tab id, client-area graph info and an optional extra-info string. A model
 * comes either from the live editor state or from an IMarker's attributes, and both paths end in
 * doCreateMFNavigationMarkerModel, which calls an overridable factory and then fills the mutable
 * fields. Each model caches an IMarker created lazily on a project and drops that cache when the
 * tab id, locations or client-area info change. Models also round-trip through an IMemento using
 * the same attribute keys and '$'-joined location strings.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor.ClientAreaGraphInfo;
import com.cyderex.commons.mf.ui.editors.MFNavigationLocationProvider.MFNavigationMarkerModel.ExtraInfo;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.mf.ui.views.properties.tabbed.IMFTabbedPropertySheetSelectionConverter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;

public abstract class MFNavigationLocationProvider {

	/*
	 * When true, the navigator is globally disabled and no navigation marker
	 * model is computed from the editor.
	 */
	private final static boolean DISABLED = "".equals("xxxxx");

	/**
	 * UNIQUE DATA MODEL ID
	 */
	private static long dataModelCnt = 0;

	/**
	 * Returns the shared counter as uppercase hex, left-padded with '0' to at least 8 digits, and
	 * the finally block increments the counter after the value is built, so a counter of 26 gives
	 * "0000001A" and the next call gives "0000001B". Values longer than 8 hex digits are not
	 * truncated.
	 */
	protected static final String genNewId() {
		try {
			return StringUtils.leftPad(Long.toHexString(dataModelCnt)
					.toUpperCase(), 8, '0');
		} finally {
			dataModelCnt++;
		}
	}

	protected final static String MODEL_LABEL_SEPARATOR = " > ";

	/**
	 * Snapshots the active graph editor into a new model. Returns null when navigation is
	 * disabled, the input isn't file-based, the model id is blank, or anything throws, in which
	 * case the throwable is logged. On this path the property tab id is set to "" and client-area
	 * info to null.
	 */
	public final MFNavigationMarkerModel getCurrentNavigationMarkerModel(
			MFMultiEditor fMultiEditor) {
		try {
			if (DISABLED) {
				return null;
			}

			IEditorInput input = fMultiEditor.getEditorInput();
			if (!(input instanceof IFileEditorInput)) {
				return null;
			}

			String modelId = fMultiEditor.getModelId();
			if (StringUtils.isBlank(modelId)) {
				return null;
			}

			MFGraphEditor editor = fMultiEditor.getActiveGraphEditor();
			IMFElement graphEditorElement = editor.getGraphEditorElement();
			String graphEditorPath = graphEditorElement.getXPath();

			IMFElement graphEditorInputElement = editor
					.getGraphEditorInputElement();
			String graphEditorInputPath = graphEditorInputElement.getXPath();

			// Only selected elements that belong to this editor's model id count, and their XPaths
			// go into a set, so two elements with the same XPath yield one location.
			Set<String> locations = Sets.newHashSet();
			ISelection selection = MFSelectionValidatorManager.getDefault()
					.getSelection();

			IMFElement selectedElement = null;
			for (IMFElement element : SelectionHelper.getModelElements(
					selection, false)) {
				if (element != null && modelId.equals(element.getModelId())) {
					String xPath = element.getXPath();
					// The first matching element is kept as the source for the label.
					if (selectedElement == null) {
						selectedElement = element;
					}
					locations.add(xPath);
				}
			}

			// When nothing relevant is selected, the location falls back to the graph editor's
			// input element.
			if (locations.isEmpty()) {
				locations.add(graphEditorInputPath);
			}

			// The label describes a single element only. Example: selecting A and B with different
			// XPaths gives locations {A, B}, so the label is taken from the input element instead
			// of A.
			if (locations.size() > 1 || selectedElement == null) {
				selectedElement = graphEditorInputElement;
			}

			String candidateLabel = null;
			// A failure here is logged but does not stop the model; the label stays null and the
			// model's baseLabel becomes "".
			try {
				candidateLabel = this.computeCandidateLabel(selectedElement,
						graphEditorInputElement);
			} catch (Throwable th) {
				Logs.logError(th, MFUIPlugin.getDefault().getBundle());
			}

			ClientAreaGraphInfo clientAreaGraphInfo = null;

			ExtraInfo extraInfo = null;
			String extraInfoAsString = editor.getSelectionHandler()
					.getNavigationExtraInfo(editor);
			if (!Strings.isNullOrEmpty(extraInfoAsString)) {
				extraInfo = new ExtraInfo(extraInfoAsString);
			}

			return this
					.doCreateMFNavigationMarkerModel(graphEditorPath,
							graphEditorInputPath, candidateLabel, "",
							locations, clientAreaGraphInfo, "from editor",
							extraInfo);
		} catch (Throwable th) {
			Logs.logError(th, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Subclass hook that produces the history label; at the call site the second argument receives
	 * the graph editor's input element, not the editor element.
	 */
	protected abstract String computeCandidateLabel(
			IMFElement selectedElement, IMFElement graphEditorElement);

	public final static String NAVIGATION_MARKER = "com.cyderex.commons.mf.ui.marker";
	public final static String GRAPHEDITOR_PATH = "GRAPHEDITOR_PATH";
	public final static String GRAPHEDITOR_INPUT_PATH = "GRAPHEDITOR_INPUT_PATH";

	public final static String PROPERTY_TAB_ID = "PROPERTY_TAB_ID";

	private final static String CLIENTAREA_GRAPHINFO = "CLIENTAREA_GRAPHINFO";
	public final static String LOCATIONS = "LOCATIONS";
	public final static String FIX_LOCATIONS = "FIX_LOCATIONS";
	public final static String HISTORY_LABEL = "HISTORY_LABEL";
	public final static String LOCATIONS_SEPARATOR = "$";
	public final static String EXTRA_INFO = "EXTRA_INFO";

	/**
	 * Rebuilds a model from a marker written by createMFNavigationMarker and returns null for a
	 * null marker. Missing attributes become null, except client-area info and locations, which
	 * default to "". A new id is generated, so the result is not equal to the model that wrote the
	 * marker.
	 */
	public final MFNavigationMarkerModel createMFNavigationMarkerModel(
			IMarker marker) throws Exception {

		if (marker == null) {
			return null;
		}

		String graphEditorPath = (String) marker
				.getAttribute(GRAPHEDITOR_PATH);
		String graphEditorInputPath = (String) marker
				.getAttribute(GRAPHEDITOR_INPUT_PATH);

		String propertyTabId = (String) marker
				.getAttribute(PROPERTY_TAB_ID);
		String clientAreaGraphInfoMarkerValue = StringUtils
				.defaultString((String) marker
						.getAttribute(CLIENTAREA_GRAPHINFO));
		ClientAreaGraphInfo clientAreaGraphInfo = ClientAreaGraphInfo
				.createClientAreaGraphInfo(clientAreaGraphInfoMarkerValue);

		final String locationsMarkerValue = StringUtils.defaultString(
				(String) marker
						.getAttribute(LOCATIONS));
		// StringUtils.split treats "$" as a separator character and drops empty tokens: "a$b" and
		// "a$$b" both give {a, b}, and "" gives an empty set.
		Set<String> locations = new HashSet<String>(Arrays.asList(StringUtils
				.split(locationsMarkerValue, LOCATIONS_SEPARATOR)));

		final String label = (String) marker
				.getAttribute(HISTORY_LABEL);
		ExtraInfo extraInfo = null;
		String extraInfoAsString = (String) marker
				.getAttribute(EXTRA_INFO);
		if (!Strings.isNullOrEmpty(extraInfoAsString)) {
			extraInfo = new ExtraInfo(extraInfoAsString);
		}

		return this
				.doCreateMFNavigationMarkerModel(graphEditorPath,
						graphEditorInputPath, label, propertyTabId, locations,
						clientAreaGraphInfo, "from marker",
						extraInfo);
	}

	/**
	 * Both creation paths end here: the factory makes the model, then the setters normalize and
	 * store the tab id, locations and client-area info. debugMsg only labels the trace output.
	 */
	private MFNavigationMarkerModel doCreateMFNavigationMarkerModel(
			final String graphEditorPath, final String graphEditorInputPath,
			final String label, final String propertyTabId,
			final Set<String> locations,
			final ClientAreaGraphInfo clientAreaGraphInfo, String debugMsg,
			ExtraInfo extraInfo) throws Exception {
		final MFNavigationMarkerModel markerModel = createMFNavigationMarkerModel(
				graphEditorPath, graphEditorInputPath, label, extraInfo);
		markerModel.setPropertyTabId(propertyTabId);
		markerModel.setLocations(locations);
		markerModel.setClientAreaGraphInfo(clientAreaGraphInfo);
		if (MFUIDebug.NAVIGATION_HISTORY.isEnabled()) {
			MFUIDebug.NAVIGATION_HISTORY.debug("Created marker model "
					+ debugMsg + ":\n" + markerModel);
		}
		return markerModel;
	}

	/**
	 * Overridable factory so subclasses can return their own model type; each call consumes a
	 * fresh id and marks the model as not cloned.
	 */
	protected MFNavigationMarkerModel createMFNavigationMarkerModel(
			String graphEditorPath, String graphEditorInputPath, String label,
			ExtraInfo extraInfo) throws Exception {
		return new MFNavigationMarkerModel(genNewId(), graphEditorPath,
				graphEditorInputPath, false, label, extraInfo);
	}

	/**
	 * Mutable snapshot of one navigation location whose identity is the id alone, so a clone,
	 * which keeps the id, equals its source. The marker field caches the IMarker written for the
	 * current state; invalidMarker resets it to null when the tab id, locations or client-area
	 * info change.
	 */
	public static class MFNavigationMarkerModel {
		public final String id;
		public final String baseLabel;

		private String labelAsText;

		private String graphEditorPath;
		private String graphEditorInputPath;

		private ClientAreaGraphInfo clientAreaGraphInfo;
		/**
		 * Kept in step with clientAreaGraphInfo by setClientAreaGraphInfo, and "" when that is
		 * null.
		 */
		private String clientAreaGraphInfoAsMarkerValue;
		private Set<String> locations;
		/**
		 * The '$'-joined locations, kept in step by setLocations.
		 */
		private String locationsAsMarkerValue;

		private String propertyTabId;

		private ExtraInfo fExtraInfo;

		private IMarker marker;
		/**
		 * Set only at the end of the constructor; getClone asserts it.
		 */
		private boolean createdDone = false;

		private boolean broken = false;

		private final boolean cloned;

		/**
		 * Initializes through the setters so every derived field starts normalized: tab id "",
		 * locations an empty set with marker value "", and client-area marker value "". The
		 * invalidMarker calls made here do nothing because marker is still null. Assert throws
		 * when the id is blank.
		 */
		protected MFNavigationMarkerModel(String id, String graphEditorXPath,
				String graphEditorInputPath, boolean cloned, String label,
				ExtraInfo extraInfo) throws Exception {
			this.id = id;
			this.cloned = cloned;
			fExtraInfo = extraInfo;
			Assert.isTrue(StringUtils.isNotBlank(id));

			this.baseLabel = StringUtils.defaultString(label);

			this.setLabelAsText(this.baseLabel);
			this.setGraphEditorPath(graphEditorXPath);
			this.setGraphEditorInputPath(graphEditorInputPath);
			this.setPropertyTabId(null);
			this.setLocations(null);
			this.setClientAreaGraphInfo(null);

			this.createdDone = true;
		}

		public void setLabelAsText(String labelAsText) {
			this.labelAsText = StringUtils.defaultString(labelAsText);
		}

		public String getLabelAsText() {
			return labelAsText;
		}

		public final boolean isCloned() {
			return cloned;
		}

		public final boolean isBroken() {
			return broken;
		}

		public final void setBroken() {
			this.broken = true;
		}

		@Override
		public final int hashCode() {
			return id.hashCode();
		}

		@Override
		public final boolean equals(Object obj) {
			if (obj instanceof MFNavigationMarkerModel) {
				return ObjectUtils.equals(((MFNavigationMarkerModel) obj).id,
						this.id);
			}
			return false;
		}

		@Override
		public final String toString() {
			// Gives the full dump only while navigation-history tracing is on, and the identity
			// string otherwise.
			if (MFUIDebug.NAVIGATION_HISTORY.isEnabled()) {
				return toDebugString();
			} else {
				return super.toString();
			}
		}

		/**
		 * Each line is a field name right-padded with dots to 40 characters, followed by the
		 * value; labelAsText is not included.
		 */
		public final String toDebugString() {
			StringBuffer sb = new StringBuffer();
			sb.append(MFNavigationMarkerModel.class.getName() + "\n");
			sb.append(StringUtils.rightPad("id ", 40, '.') + " " + id
					+ (isCloned() ? "    CLONE" : "") + "\n");

			sb.append(StringUtils.rightPad("graphEditorXPath ", 40, '.') + " "
					+ graphEditorPath + "\n");
			sb.append(StringUtils.rightPad("graphEditorInputPath ", 40, '.')
					+ " " + graphEditorInputPath + "\n");

			sb.append(StringUtils.rightPad("propertyTabId ", 40, '.') + " "
					+ propertyTabId + "\n");

			sb.append(StringUtils.rightPad("clientAreaGraphInfoAsMarkerValue ",
					40, '.')
					+ " " + clientAreaGraphInfoAsMarkerValue + "\n");

			sb.append(StringUtils.rightPad("locationsAsMarkerValue ", 40, '.')
					+ " " + locationsAsMarkerValue + "\n");

			sb.append(StringUtils.rightPad("extraInfo ", 40, '.')
					+ " "
					+ fExtraInfo + "\n");
			return sb.toString();
		}

		public ExtraInfo getExtraInfo() {
			return fExtraInfo;
		}

		/**
		 * Null clears the extra info; any other string is wrapped in a new ExtraInfo.
		 */
		public void setExtraInfo(String extraInfoContent) {
			if (extraInfoContent == null) {
				fExtraInfo = null;
			} else {
				fExtraInfo = new ExtraInfo(extraInfoContent);
			}
		}

		public final String getGraphEditorPath() {
			return graphEditorPath;
		}

		protected final void setGraphEditorPath(String graphEditorXPath)
				throws Exception {
			this.graphEditorPath = graphEditorXPath;
		}

		/**
		 * The default returns the stored path unchanged and ignores inputModel; subclasses may
		 * override it.
		 */
		public String recomputeGraphEditorPath(IMFRootElement inputModel)
				throws Exception {
			return this.getGraphEditorPath();
		}

		public final String getGraphEditorInputPath() {
			return graphEditorInputPath;
		}

		protected final void setGraphEditorInputPath(
				String graphEditorInputPath) throws Exception {
			this.graphEditorInputPath = graphEditorInputPath;
		}

		/**
		 * Same default as recomputeGraphEditorPath: the stored input path is returned as is.
		 */
		public String recomputeGraphEditorInputPath(IMFRootElement inputModel)
				throws Exception {
			return this.getGraphEditorInputPath();
		}

		/**
		 * Null and "" count as the same tab id, so the marker cache is dropped only on a real
		 * change, for example null to "x" but not null to "".
		 */
		public final void setPropertyTabId(String propertyTabId) {
			final String oldPropertyTabId = Strings
					.nullToEmpty(getPropertyTabId());
			this.propertyTabId = Strings.nullToEmpty(propertyTabId);
			if (!this.propertyTabId.equals(oldPropertyTabId)) {
				invalidMarker();
			}
		}

		public final String getPropertyTabId() {
			return propertyTabId;
		}

		/**
		 * Stores an unmodifiable copy, with null or empty input becoming the shared empty set,
		 * then rebuilds the '$' string and drops the cached marker if that string changed.
		 */
		public final void setLocations(Set<String> newLocations) {
			if (newLocations == null || newLocations.isEmpty()) {
				locations = Collections.emptySet();
			} else {
				locations = Collections
						.unmodifiableSet(new HashSet<String>(newLocations));
			}
			final String oldLocationsAsMarkerValue = this.locationsAsMarkerValue;

			this.locationsAsMarkerValue = StringUtils.join(this.getLocations(),
					LOCATIONS_SEPARATOR);

			if (!this.locationsAsMarkerValue.equals(oldLocationsAsMarkerValue)) {
				invalidMarker();
			}
		}

		public final Set<String> getLocations() {
			return locations;
		}

		public final String getLocationsAsMarkerValue() {
			return locationsAsMarkerValue;
		}

		/**
		 * Change detection uses ClientAreaGraphInfo.equals through Objects.equal; the marker
		 * string is "" when the info is null.
		 */
		public final void setClientAreaGraphInfo(
				ClientAreaGraphInfo clientAreaGraphInfo) {
			final ClientAreaGraphInfo oldClientAreaGraphInfo = getClientAreaGraphInfo();
			this.clientAreaGraphInfo = clientAreaGraphInfo;

			if (getClientAreaGraphInfo() != null) {
				clientAreaGraphInfoAsMarkerValue = getClientAreaGraphInfo()
						.getMarkerValue();
			} else {
				clientAreaGraphInfoAsMarkerValue = "";
			}

			if (!Objects.equal(oldClientAreaGraphInfo, getClientAreaGraphInfo())) {
				this.invalidMarker();
			}
		}

		/**
		 * Only forgets the cached reference; the marker resource itself is not deleted here.
		 */
		private void invalidMarker() {
			if (marker == null) {
				return;
			}

			if (MFUIDebug.NAVIGATION_HISTORY.isEnabled()) {
				MFUIDebug.NAVIGATION_HISTORY.debug("Invalid marker "
						+ this.id);
			}
			marker = null;
		}

		public final ClientAreaGraphInfo getClientAreaGraphInfo() {
			return clientAreaGraphInfo;
		}

		public final String getClientAreaGraphInfoAsMarkerValue() {
			return clientAreaGraphInfoAsMarkerValue;
		}

		/**
		 * Creates the marker on first use or after invalidation. A CoreException is logged and
		 * null is returned, so the next call tries again.
		 */
		public final IMarker getMarker(IProject page) {
			if (marker == null) {
				try {
					marker = createMFNavigationMarker(this, page);
				} catch (CoreException e) {
					Logs.logError(e, MFUIPlugin.getDefault().getBundle());
				}
			}
			return marker;
		}

		/**
		 * Writes each model field as a marker attribute. Client-area info is written only when
		 * non-blank, and createMFNavigationMarkerModel reads its absence back as "". The stored
		 * label is baseLabel, not labelAsText.
		 */
		private final static IMarker createMFNavigationMarker(
				MFNavigationMarkerModel markerModel, IProject resourceProject)
				throws CoreException {
			if (MFUIDebug.NAVIGATION_HISTORY.isEnabled()) {
				MFUIDebug.NAVIGATION_HISTORY.debug("create navigation marker for project "
						+ resourceProject
						+ ":\n"
						+ markerModel);
			}

			final IMarker marker = resourceProject
					.createMarker(NAVIGATION_MARKER);
			marker.setAttribute(GRAPHEDITOR_PATH, markerModel.graphEditorPath);
			marker.setAttribute(GRAPHEDITOR_INPUT_PATH,
					markerModel.graphEditorInputPath);

			marker.setAttribute(PROPERTY_TAB_ID, markerModel.propertyTabId);

			marker.setAttribute(EXTRA_INFO, markerModel.getExtraInfoContent());

			final String clientAreaGraphInfoAsMarkerValue = markerModel
					.getClientAreaGraphInfoAsMarkerValue();
			if (StringUtils.isNotBlank(clientAreaGraphInfoAsMarkerValue)) {
				marker.setAttribute(CLIENTAREA_GRAPHINFO,
						clientAreaGraphInfoAsMarkerValue);
			}
			marker.setAttribute(LOCATIONS,
					markerModel.getLocationsAsMarkerValue());
			marker.setAttribute(HISTORY_LABEL, markerModel.baseLabel);

			return marker;
		}

		/**
		 * Makes a copy with the same id and cloned=true. createClone supplies the paths, baseLabel
		 * and extra info, then the tab id, locations and client-area info are copied through the
		 * setters. The copy's labelAsText restarts at baseLabel, and the cached marker is not
		 * shared.
		 */
		public final MFNavigationMarkerModel getClone() throws Exception {
			Assert.isTrue(createdDone,
					MFNavigationMarkerModel.class.getSimpleName()
							+ " has been not yet created");

			final MFNavigationMarkerModel clone = createClone();
			clone.setPropertyTabId(this.getPropertyTabId());
			clone.setLocations(this.getLocations());
			clone.setClientAreaGraphInfo(this.getClientAreaGraphInfo());
			return clone;
		}

		/**
		 * Overridable so subclasses can clone their own type; getClone fills in the remaining
		 * fields.
		 */
		protected MFNavigationMarkerModel createClone() throws Exception {
			return new MFNavigationMarkerModel(id,
					graphEditorPath, graphEditorInputPath, true, baseLabel,
					fExtraInfo);
		}

		/**
		 * Inverse of saveState: parses the same keys and marker-value strings back through the
		 * setters, so locations and the tab id are normalized and the cached marker is invalidated
		 * when they differ.
		 */
		public final void restoreState(IMemento memento) throws Exception {
			this.setGraphEditorPath(memento.getString(GRAPHEDITOR_PATH));
			this.setGraphEditorInputPath(memento
					.getString(GRAPHEDITOR_INPUT_PATH));

			final String clientAreaGraphInfoMarkerValue = StringUtils
					.defaultString(memento.getString(CLIENTAREA_GRAPHINFO));
			ClientAreaGraphInfo clientAreaGraphInfo = ClientAreaGraphInfo
					.createClientAreaGraphInfo(clientAreaGraphInfoMarkerValue);
			this.setClientAreaGraphInfo(clientAreaGraphInfo);

			final String locationsMarkerValue = StringUtils
					.defaultString(memento.getString(LOCATIONS));
			Set<String> locations = new HashSet<String>(Arrays.asList(StringUtils
					.split(locationsMarkerValue, LOCATIONS_SEPARATOR)));

			this.setLocations(locations);

			this.setPropertyTabId(memento.getString(PROPERTY_TAB_ID));

			this.setExtraInfo(memento.getString(EXTRA_INFO));
		}

		/**
		 * Writes the paths, the client-area and locations marker strings, the tab id and the
		 * extra-info content, which is null when no extra info is set.
		 */
		public final void saveState(IMemento memento) {
			memento.putString(GRAPHEDITOR_PATH, this.graphEditorPath);
			memento.putString(GRAPHEDITOR_INPUT_PATH, this.graphEditorInputPath);

			memento.putString(CLIENTAREA_GRAPHINFO,
					this.clientAreaGraphInfoAsMarkerValue);
			memento.putString(LOCATIONS, this.locationsAsMarkerValue);
			memento.putString(PROPERTY_TAB_ID, this.propertyTabId);
			memento.putString(EXTRA_INFO, getExtraInfoContent());
		}

		private String getExtraInfoContent() {
			return (fExtraInfo != null ? fExtraInfo.content : null);
		}

		/**
		 * Returns null here; subclasses may override it with editor-specific info.
		 */
		public CustomInfo getCustomInfo(MFMultiEditor multiEditor,
				MFGraphEditor graphEditor, String graphEditorPath,
				String graphEditorInputPath) {
			return null;
		}

		/**
		 * Immutable holder for one graph editor, its element and the two XPaths.
		 */
		public static final class CustomInfo {
			public final String graphEditorPath;
			public final IMFElement graphEditorElement;
			public final MFGraphEditor graphEditor;
			public final String graphEditorInputPath;

			public CustomInfo(String graphEditorPath,
					IMFElement graphEditorElement, MFGraphEditor graphEditor,
					String graphEditorInputPath) {
				super();
				this.graphEditorPath = graphEditorPath;
				this.graphEditorElement = graphEditorElement;
				this.graphEditor = graphEditor;
				this.graphEditorInputPath = graphEditorInputPath;
			}
		}

		/**
		 * Wraps a non-null string and compares by content; passing null throws
		 * NullPointerException via checkNotNull. The constructor is package-private.
		 */
		public static final class ExtraInfo {
			private final String content;

			ExtraInfo(String content) {
				this.content = Preconditions.checkNotNull(content);
			}

			@Override
			public final boolean equals(Object obj) {
				if (!(obj instanceof ExtraInfo)) {
					return false;
				}
				return Objects.equal(((ExtraInfo) obj).content, content);
			}

			@Override
			public int hashCode() {
				return content.hashCode();
			}

			@Nonnull
			public String getContent() {
				return content;
			}
		}
	}

	/**
	 * The default returns null; subclasses may supply a converter.
	 */
	public IMFTabbedPropertySheetSelectionConverter getTabbedPropertySheetSelectionConverter() {
		return null;
	}

}
