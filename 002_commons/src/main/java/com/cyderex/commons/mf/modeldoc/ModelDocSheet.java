/*
 * Builds one documentation page for a model element as a dom4j "Page" element made of ordered
 * sections. The constructor checks the model, reads its qualified tag and "@name" value, calls the
 * initSheet hook, then asks the subclass for header, diagram, property, summary and details
 * sections and keeps the non-null ones in that fixed order. createElement writes the page
 * attributes and appends each section's element. Rendering options are static mutable fields in
 * nested configuration classes, and configure must run before sheets are built because the
 * constructor reads DETAILS_DISABLE.
 */
package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.model.AbstractModelDocElement;
import com.cyderex.commons.mf.modeldoc.model.ISection;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.DiagramSection;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;

public abstract class ModelDocSheet extends AbstractModelDocElement {
	/**
	 * Pairs a child model element with its comment data, looked up once at construction; ordering
	 * uses the context's hierarchical comparator, so lists of these can be sorted directly.
	 */
	public static final class ChildInfo implements Comparable<ChildInfo> {
		private final IModelDocContext modelDocContext;
		public final IMFElement element;
		public final List<Item.ItemCommentData> comments;

		private ChildInfo(IMFElement element,
				IModelDocContext modelDocContext) {
			this.modelDocContext = modelDocContext;
			this.element = element;
			// Runs before getComment, so a null element fails here with an assertion error instead
			// of being passed on to the comment lookup.
			Assert.isNotNull(element);
			this.comments = ModelDoc.getComment(element,
					modelDocContext.getCommentDataTypes());
		}

		/**
		 * Compares by element using this instance's context only; the other instance's context is
		 * ignored.
		 */
		public int compareTo(ChildInfo o) {
			return this.modelDocContext.getHierarchicalElementComparator()
					.compare(this.element, o.element);
		}

		/**
		 * Returns one entry per element in the collection's iteration order; null entries fail the
		 * instanceof test and are skipped, and an empty collection gives an empty list.
		 */
		public static final List<ChildInfo> computeChildInfoList(
				Collection<? extends IMFElement> collection,
				IModelDocContext modelDocContext) {
			List<ChildInfo> list = new ArrayList<ChildInfo>();
			for (Object obj : collection) {
				if (obj instanceof IMFElement) {
					IMFElement element = (IMFElement) obj;
					ChildInfo childInfo = new ChildInfo(element, modelDocContext);
					list.add(childInfo);
				}
			}
			return list;
		}

		/**
		 * Registers the list under the key, keeping insertion order in the ordered map; a second
		 * registration for the same key fails the assertion, while a key mapped to null counts as
		 * unregistered and may be set.
		 */
		public static final void registerChildren(
				SheetChildrenMapKey childrenMapKey, List<ChildInfo> list,
				ListOrderedMap map, IModelDocContext modelDocContext) {
			Assert.isNotNull(childrenMapKey);
			Assert.isTrue(map.get(childrenMapKey) == null,
					"Collection already registered for '" + childrenMapKey + "'");
			map.put(childrenMapKey, list);
		}
	}

	public static final class GeneralConfiguration {
		public static boolean HIDE_FALSE_BOOLEAN_PROPERTY = false;

		private static void configure() {
			HIDE_FALSE_BOOLEAN_PROPERTY = true;
		}
	}

	public static final class HeaderSectionConfiguration {
		private static void configure() {
		}
	}

	public static final class DiagramSectionConfiguration {
		/**
		 * Used only as the reset value; configure in the outer class then replaces
		 * MAX_DIAGRAM_WIDTH with the width from the generation settings.
		 */
		public static final int DEFAULT_MAX_DIAGRAM_WIDTH = 1200;

		public static int MAX_DIAGRAM_WIDTH;

		private static void configure() {
			MAX_DIAGRAM_WIDTH = DEFAULT_MAX_DIAGRAM_WIDTH;
		}
	}

	public static final class PropertySectionConfiguration {
		/**
		 * Shared mutable list; configure clears it, so anything added before configure is dropped.
		 */
		public static List<ModelDocAttributeType> HIDDEN_DOC_ATTRIBUTE_TYPES = new ArrayList<ModelDocAttributeType>();

		public static boolean PROPERTY_SECTION_HIDE_EMPTY_PROPERTY = false;

		public static boolean PROPERTY_SECTION_HIDE_ELEMENT_WITHOUT_PROPERTIES = false;

		public static boolean PROPERTY_SECTION_HIDE_TRANSPORT_LINKS_FOR_COUPLING_PROPERTY = false;

		private static void configure() {
			PROPERTY_SECTION_HIDE_EMPTY_PROPERTY = true;
			PROPERTY_SECTION_HIDE_ELEMENT_WITHOUT_PROPERTIES = true;
			PROPERTY_SECTION_HIDE_TRANSPORT_LINKS_FOR_COUPLING_PROPERTY = false;
			HIDDEN_DOC_ATTRIBUTE_TYPES.clear();
		}
	}

	public static final class SummarySectionConfiguration {
		public static boolean SUMMARY_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN = false;

		public static boolean SUMMARY_SECTION_HIDE_UNCOMMENTED_TRANSPORT_LINKS = false;

		private static void configure() {
			SUMMARY_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN = false;
			SUMMARY_SECTION_HIDE_UNCOMMENTED_TRANSPORT_LINKS = true;
		}
	}

	public static final class DetailsSectionConfiguration {
		public static boolean DETAILS_DISABLE = false;

		public static boolean DETAILS_SECTION_HIDE_EMPTY_PROPERTY = false;

		public static boolean DETAILS_SECTION_HIDE_ELEMENT_WITHOUT_PROPERTIES = false;

		public static boolean DETAILS_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN = false;

		public static boolean DETAILS_SECTION_HIDE_UNCOMMENTED_TRANSPORT_LINKS = false;

		private static void configure() {
			DETAILS_DISABLE = false;
			DETAILS_SECTION_HIDE_EMPTY_PROPERTY = true;
			DETAILS_SECTION_HIDE_ELEMENT_WITHOUT_PROPERTIES = true;
			DETAILS_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN = false;
			DETAILS_SECTION_HIDE_UNCOMMENTED_TRANSPORT_LINKS = false;
		}
	}

	/**
	 * Resets every global option, then applies the settings. The nested configure calls must come
	 * first because the later assignments override their defaults. Example: details filter
	 * SHOW_NONE gives DETAILS_DISABLE true and DETAILS_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN
	 * false, while SHOW_ONLY_COMMENTED_ELEMENTS gives false and true.
	 */
	public static void configure(GenerationSettings generationSettings) {
		ModelDoc.ENABLE_DESCRIPTION = true;
		ModelDocSheet.DEBUG_PRINT_OUT_SECTION_STEPS = false;
		// Turned on here although the field starts as false, so sorting is enabled only after
		// configure has run.
		ENABLE_ELEMENT_SORTING = true;
		DISABLE_PAGE_LAYOUT_GENERATION = false;
		GeneralConfiguration.configure();
		HeaderSectionConfiguration.configure();
		DiagramSectionConfiguration.configure();
		PropertySectionConfiguration.configure();
		SummarySectionConfiguration.configure();
		DetailsSectionConfiguration.configure();
		DiagramSectionConfiguration.MAX_DIAGRAM_WIDTH = generationSettings
				.getMaxDiagramWidth();
		SummarySectionConfiguration.SUMMARY_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN = generationSettings
				.getSummaryFilter() == GenerationSettings.SectionFilter.SHOW_ONLY_COMMENTED_ELEMENTS;
		DetailsSectionConfiguration.DETAILS_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN = generationSettings
				.getDetailsFilter() == GenerationSettings.SectionFilter.SHOW_ONLY_COMMENTED_ELEMENTS;
		DetailsSectionConfiguration.DETAILS_DISABLE = generationSettings
				.getDetailsFilter() == GenerationSettings.SectionFilter.SHOW_NONE;
	}

	private final String id;
	private final String name;
	private final String elementTag;
	private final DocSheetKind sheetKind;

	private final HeaderSection headerSection;

	private final DiagramSection diagramSection;
	private final PropertySection propertySection;
	private final SummarySection summarySection;
	private final DetailsSection detailsSection;
	/**
	 * Holds only the sections that were created, in header, diagram, property, summary, details
	 * order, and cannot be modified.
	 */
	private final List<ISection> sections;

	/**
	 * Global flags shared by all sheets; they keep their initial values until configure is called.
	 */
	public static boolean DEBUG_PRINT_OUT_SECTION_STEPS = false;
	public static boolean ENABLE_ELEMENT_SORTING = false;
	public static boolean DISABLE_PAGE_LAYOUT_GENERATION = false;

	/**
	 * Shared sheet kind that items use as their link target kind, for example in appendix page
	 * headers.
	 */
	public static final DocSheetKind STANDARD_SHEET_KIND = new DocSheetKind(
			"STDSK", "", "_STD_", "");

	protected ModelDocSheet(IMFElement model, String id,
			IModelDocContext modelDocContext, DocSheetKind sheetKind) {
		super(modelDocContext);
		this.sheetKind = sheetKind;

		// Requires a non-null model whose clipboard handler is a ModelDocSheetProvider; otherwise
		// construction stops with an assertion error before any field derived from the model is
		// read.
		Assert.isTrue(
				(model != null)
						&& (model.getClipboardHandler() instanceof ModelDocSheetProvider),
				"Invalid model for " + ModelDocSheet.class.getSimpleName());
		this.elementTag = model.getQName().getQualifiedName();
		this.id = id;
		this.name = model.valueOf("@name");

		// Called before any create method so a subclass can prepare state those factories need; it
		// runs inside this constructor, so subclass field initializers have not run yet.
		initSheet(model);

		this.headerSection = createHeaderSection(model);

		this.diagramSection = createDiagramSection(model);
		this.propertySection = createPropertySection(model);
		this.summarySection = createSummarySection(model);
		// When details are disabled, the factory is not called at all and the section is left out
		// of the page.
		this.detailsSection = DetailsSectionConfiguration.DETAILS_DISABLE ? null
				: createDetailsSection(model);

		// A factory may return null to omit its section; only non-null sections are collected.
		List<ISection> sectionsTemp = new ArrayList<ISection>();
		if (headerSection != null) {
			sectionsTemp.add(headerSection);
		}
		if (diagramSection != null) {
			sectionsTemp.add(diagramSection);
		}
		if (propertySection != null) {
			sectionsTemp.add(propertySection);
		}
		if (summarySection != null) {
			sectionsTemp.add(summarySection);
		}
		if (detailsSection != null) {
			sectionsTemp.add(detailsSection);
		}
		sections = Collections.unmodifiableList(sectionsTemp);
	}

	protected void initSheet(IMFElement model) {
	}

	public final String getId() {
		return this.id;
	}

	public final DocSheetKind getSheetKind() {
		return sheetKind;
	}

	public abstract boolean showChildrenOnlyInDetailsSection(
			IMFElement child);

	protected abstract HeaderSection createHeaderSection(IMFElement model);

	protected abstract DiagramSection createDiagramSection(IMFElement model);

	protected abstract PropertySection createPropertySection(IMFElement model);

	protected abstract SummarySection createSummarySection(IMFElement model);

	protected abstract DetailsSection createDetailsSection(IMFElement model);

	/**
	 * Page attributes come from fields fixed at construction; sections are appended in stored
	 * order, and any section whose createElement returns null adds nothing, so a page may have no
	 * child elements.
	 */
	public final Element createElement() {
		Element element = DocumentHelper.createElement("Page");
		element.addAttribute("id", this.id);
		element.addAttribute("name", this.name);
		element.addAttribute("elementTag", this.elementTag);
		element.addAttribute("sheetKind_identifier",
				sheetKind.identifier);
		element.addAttribute("sheetKind_pagePrefix",
				sheetKind.pagePrefix);
		element.addAttribute("sheetKind_anchorPrefix",
				sheetKind.anchorPrefix);
		element.addAttribute("sheetKind_imgPrefix",
				sheetKind.imgPrefix);

		for (ISection section : sections) {
			Element sectionElement = section.createElement();
			if (sectionElement != null) {
				element.add(sectionElement);
			}
		}

		return element;
	}
}
