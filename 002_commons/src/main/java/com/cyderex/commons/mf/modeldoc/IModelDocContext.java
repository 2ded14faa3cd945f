/*
 * Supplies a model documentation run with everything it looks up from outside: element and page
 * ids, labels, anchors, comparators, diagram and owner lookups, and factories for ModelDoc and
 * appendix objects. ModelInfo and AppendixInfo are immutable holders that go to createModelDoc and
 * createModelDocAppendix. ModelDocAppendix.addModelDocAppendixSheet reads
 * getAppendixInfoKindValues once to build an id lookup, then calls createAppendixPage for each
 * appendix it adds.
 */
package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.startup.commons.Pair;

import java.io.File;
import java.io.Writer;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IModelDocContext {

	String getIdentifier(IMFElement element);

	void dispose();

	String computePageId(IMFElement model, DocSheetKind docSheetKind);

	String getTitle();

	Set<String> getXPathsToSkip();

	List<Item.ItemCommentDataType> getCommentDataTypes();

	List<ModelDocAttributeType> getModelDocAttributeTypes();

	ModelDocAttributeType getModelDocAttributeType(String name);

	IMFRootElement getProjectRootElement();

	String getPageIdOf(IMFElement element, DocSheetKind docSheetKind);

	List<IMFElement> getModels();

	String getImagePath(Object object);

	int createIcons(File path);

	String getText(Object realUndecoratedInstance);

	String getPropertyLabel(Object realUndecoratedInstance);

	String getLabelConditionalExpressionCustom(IMFElement mfElement,
			String queryText);

	String getLabelDerivationQuery(IMFElement mfElement);

	List<Pair<String, IMFElement>> getIdRefs(IMFRootElement rootElement,
			String propertyName, String commentData);

	void placeAnchor(String anchorName, String elementId, String anchorReference);

	String placeAnchor(String prefix, IMFElement mfElement, String anchorSuffix,
			DocSheetKind parentDocSheetKind);

	String getAnchorReferenceTemp(IMFElement mfElement,
			DocSheetKind parentDocSheetKind);

	Map<String, String[]> getAnchorReferenceDecoderMap();

	void checkAnchorsForCommentedElements();

	Pair<String, String> getAnchorReference(String anchor);

	Map<String, Map<String, String>> getElementId2AnchorNames();

	Comparator<Object> getBaseObjectComparator();

	Comparator<IMFElement> getFlatElementComparator();

	Comparator<IMFElement> getHierarchicalElementComparator();

	Collection<? extends IMFElement> getAvailableContainerModels();

	Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramModel,
			IMFElement ownerModel);

	IMFElement getOwnerMainModel(IMFElement element);

	Set<IMFElement> getDiagramModels();

	Set<IMFElement> getDiagramModels(IMFElement ownerModel);

	IGenerationMode getMode();

	Writer getLogWriter();

	/**
	 * Describes one model page. The fields are public and final, and they are stored exactly as
	 * given, with no null or blank checks.
	 */
	public static final class ModelInfo {
		public final IMFElement model;
		public final String id;
		public final DocSheetKind sheetKind;
		public final ModelDocSheetProvider modelDocSheetHandler;
		public final String fileName;

		public ModelInfo(IMFElement model, String id, DocSheetKind sheetKind,
				ModelDocSheetProvider modelDocSheetHandler, String fileName) {
			this.model = model;
			this.id = id;
			this.sheetKind = sheetKind;
			this.modelDocSheetHandler = modelDocSheetHandler;
			this.fileName = fileName;
		}
	}

	/**
	 * The ModelInfo passed here carries the page id and file name chosen for the model, and the
	 * ModelDoc returned collects that model's sheets.
	 */
	ModelDoc createModelDoc(ModelInfo modelInfo, GenerationDocInfo generationDocInfo);

	/**
	 * The id must be non-blank and must equal the id of one of the kinds from
	 * getAppendixInfoKindValues, otherwise ModelDocAppendix.addModelDocAppendixSheet fails an
	 * Assert.
	 */
	public static final class AppendixInfo {
		public final String id;
		public final String fileName;

		public AppendixInfo(String id, String fileName) {
			this.id = id;
			this.fileName = fileName;
		}
	}

	List<ModelInfo> getModelInfoList();

	List<AppendixInfo> getAppendixInfoList();

	ModelDocPropertyFactory getModelDocPropertyFactory();

	DocSheetKind[] getAvailableDocSheetKinds();

	/**
	 * ModelDocAppendix builds its id-to-kind map from this array on the first add only. If two
	 * kinds share an id, the later one in the array replaces the earlier one.
	 */
	AppendixInfoKind[] getAppendixInfoKindValues();

	ModelDocAppendix createModelDocAppendix(AppendixInfo appendixInfo);

	/**
	 * A null result makes ModelDocAppendix.addModelDocAppendixSheet fail an assertion that names
	 * the kind, so no appendix page is added for it.
	 */
	AbstractAppendixPage createAppendixPage(AppendixInfoKind appendixInfoKind);

}
