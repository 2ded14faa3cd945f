/*
 * Configures the PDF model-documentation creator. It passes a fixed list of attribute types to the
 * base creator and rewrites the dom4j tree in `modifyRootElement`, which moves the
 * ServiceDataProviders page's summary and details content into the WebProject page and then drops
 * that page. It overrides how diagram ids, chapter nesting and summary titles are decided.
 * `createPropertiesParagraph` sorts an element's property Divs by attribute type, renders incoming
 * and outgoing parameter tabs side by side in a table, and appends that table after the remaining
 * properties.
 */
package com.cyderex.ide.ui.jobs.modeldoc.modes.pdf;

import com.lowagie.text.Chunk;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreator;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorContext;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class WebMLPDFCreator extends PDFCreator {

	/**
	 * Attribute types handed to the base creator, kept in insertion order and wrapped
	 * unmodifiable; the RTF creator reuses this same list.
	 */
	public static final List<ModelDocAttributeType> MODELDOC_ATTR_TYPES;

	static {
		List<ModelDocAttributeType> list = new ArrayList<ModelDocAttributeType>();
		list.add(ModelDocAttributeType.GENERAL);

		// CydeRex Attribute Types

		list.add(WebMLDocAttributeType.MAPPING);

		list.add(WebMLDocAttributeType.BLOB);
		list.add(WebMLDocAttributeType.ADVANCED_MAPPING);
		list.add(WebMLDocAttributeType.LAYOUT);
		list.add(WebMLDocAttributeType.AJAX);

		list.add(WebMLDocAttributeType.CONDITION);
		list.add(WebMLDocAttributeType.SECURITY);
		list.add(WebMLDocAttributeType.SERVICES);
		list.add(WebMLDocAttributeType.LOCALIZATION);
		list.add(WebMLDocAttributeType.DEPLOYMENT);
		list.add(WebMLDocAttributeType.ADVANCED);
		list.add(WebMLDocAttributeType.STATISTICS);
		list.add(ModelDocAttributeType.APPEARANCE);
		list.add(WebMLDocAttributeType.INCOMING_PARAMETER);
		list.add(WebMLDocAttributeType.OUTGOING_PARAMETER);

		// provides serializable and unmodifiable list
		MODELDOC_ATTR_TYPES = Collections.<ModelDocAttributeType> unmodifiableList(list);
	}

	public WebMLPDFCreator(Writer log) {
		super(log, MODELDOC_ATTR_TYPES);
	}

	/**
	 * The ServiceDataProviders page is dissolved: its summary entries go into the WebProject
	 * summary and its details into a new list Div in the WebProject details section.
	 */
	public void modifyRootElement(Element rootElement) {
		Element serviceDataProvidersPage = (Element) rootElement.selectSingleNode("Page[@id = 'ServiceDataProviders']");
		// Without a ServiceDataProviders page the tree is left untouched.
		if (serviceDataProvidersPage == null) {
			return;
		}
		Element serviceDataProvidersSummary = (Element) rootElement
				.selectSingleNode("Page[@id = 'WebProject']/SummarySection/Div[string(@className) = 'SummarySection']/Div[string(@className) = 'ServiceDataProvidersSummary']");
		// Pre-clear the section
		for (Object child : serviceDataProvidersSummary.selectNodes("Div[string(@className) != 'Title']")) {
			// Every non-Title Div is stripped from the target summary, so after the move it holds
			// only its title plus the moved entries.
			Element element = (Element) child;
			element.getParent().remove(element);
		}
		// Move the content (ignore section title)
		for (Object child : serviceDataProvidersPage
				.selectNodes("SummarySection/Div[string(@className) = 'SummarySection']/Div[string(@className) != 'Title']/Div[string(@className) != 'Title']")) {
			// The selected nodes sit two levels under the section, which skips the Title Divs at
			// both levels. Each node is detached before `add`, because a dom4j element may have
			// only one parent.
			Element element = (Element) child;
			element.getParent().remove(element);
			serviceDataProvidersSummary.add(element);
		}

		Element serviceDataProvidersDetails = (Element) rootElement
				.selectSingleNode("Page[@id = 'WebProject']/DetailsSection/Div[string(@className) = 'DetailsSection']");
		// The details move is done only when the WebProject page has a DetailsSection.
		if (serviceDataProvidersDetails != null) {
			// The first non-Title Div is cloned as a template. Stripping it down to its Title and
			// GoToHeader children gives the new list the same header layout as its siblings.
			Element serviceDataProvidersListNode = (Element) ((Element) serviceDataProvidersDetails
					.selectSingleNode("Div[string(@className) != 'Title']")).clone();
			// Pre-clear the section
			for (Object child : serviceDataProvidersListNode
					.selectNodes("Div[(string(@className) != 'Title') and (string(@className) != 'GoToHeader')]")) {
				Element element = (Element) child;
				element.getParent().remove(element);
			}
			// The clone is renamed and retitled so it reads as the ServiceDataProviders list
			// rather than a copy of its source.
			serviceDataProvidersListNode.addAttribute("className", "ServiceDataProvidersList");
			((Element) serviceDataProvidersListNode.selectSingleNode("Div[string(@className) = 'Title']/Title")).addAttribute("title",
					"ServiceDataProviders List");
			serviceDataProvidersDetails.add(serviceDataProvidersListNode);
			// Move the content (ignore section title)
			for (Object child : serviceDataProvidersPage
					.selectNodes("DetailsSection/Div[string(@className) = 'DetailsSection']/Div[string(@className) != 'Title']/Div[(string(@className) != 'Title') and (string(@className) != 'GoToHeader')]")) {
				// The page's detail entries are moved under the new list, skipping Title and
				// GoToHeader Divs at the nested level.
				Element element = (Element) child;
				element.getParent().remove(element);
				serviceDataProvidersListNode.add(element);
			}
		}

		// Remove the original page
		serviceDataProvidersPage.getParent().remove(serviceDataProvidersPage);
	}

	@Override
	protected String computeDiagramId(Element element) {
		if ("DataModel".equals(element.valueOf("@id"))) {
			return "DataModel";
		} else {
			return super.computeDiagramId(element);
		}
	}

	/**
	 * This keeps entities in the DataModel chapter and non-view elements inside their view
	 * chapter. For example, element "Page" after chapter "SiteView" returns false. The
	 * Entity/DataModel test ignores case, while the view-tag set lookup is case-sensitive.
	 */
	@Override
	protected boolean needsNewChapter(String elementTag, String lastChapterTag) {
		// The set is rebuilt on every call.
		Set<String> VIEW_ELEMENT_TAGS = new HashSet<String>();
		VIEW_ELEMENT_TAGS.add("SiteView");
		VIEW_ELEMENT_TAGS.add("ServiceView");
		VIEW_ELEMENT_TAGS.add("ModuleView");

		if ("Entity".equalsIgnoreCase(elementTag) && "DataModel".equalsIgnoreCase(lastChapterTag)) {
			// Do not create a new Chapter if the element is an Entity and the
			// last chapter is the Data Model (do not increase the hierarchy)
			return false;
		} else if (!VIEW_ELEMENT_TAGS.contains(elementTag) && VIEW_ELEMENT_TAGS.contains(lastChapterTag)) {
			// Do not create a new Chapter if the element is not a view
			// element and the last chapter is a view element (elements
			// inside views do not increase the hierarchy)
			return false;
		} else {
			// default behavior
			return super.needsNewChapter(elementTag, lastChapterTag);
		}
	}

	/**
	 * This returns true for the five summary class names listed, including the
	 * ServiceDataProviders summary that `modifyRootElement` fills.
	 */
	protected boolean skipSummarySectionTitle(String child_className) {
		if ("DataModelSummary".equals(child_className) || "SiteViewSummary".equals(child_className)
				|| "ServiceViewSummary".equals(child_className) || "ModuleViewSummary".equals(child_className)
				|| "ServiceDataProvidersSummary".equals(child_className)) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	protected Paragraph createPropertiesParagraph(Element element, PDFCreatorContext context) {
		// Search for special properties
		Set<Element> set = new HashSet<Element>();
		Element incParamProp = null;
		Element outParamProp = null;
		// Each direct Div child is classified by its `@className` into incoming parameters,
		// outgoing parameters or regular properties.
		for (Object objChild : element.selectNodes("Div")) {
			Element objElement = (Element) objChild;
			String objClassName = objElement.valueOf("@className");
			ModelDocAttributeType docAttributeType = null;
			// Any lookup failure leaves the type null, and a null type drops the Div from all
			// three groups.
			try {
				docAttributeType = getModelDocAttributeType(objClassName);
			} catch (Throwable th) {
				// do nothing and use null
			}
			// If several Divs share a parameter type, the last one wins.
			if (WebMLDocAttributeType.INCOMING_PARAMETER == docAttributeType) {
				incParamProp = (Element) objChild;
			} else if (WebMLDocAttributeType.OUTGOING_PARAMETER == docAttributeType) {
				outParamProp = (Element) objChild;
			} else if (docAttributeType != null) {
				set.add((Element) objChild);
			} 
		}
		// Only the regular properties go to the base paragraph builder, which may return null.
		Paragraph propertiesParagraph = internalCreatePropertiesParagraph(element, set, context);

		if (incParamProp != null || outParamProp != null) {
			// There is one column per parameter tab present: both tabs give 2 columns, either one
			// alone gives 1.
			int colCount = 1;
			if (incParamProp != null && outParamProp != null) {
				colCount = 2;
			}

			PdfPTable table = new PdfPTable(colCount);
			table.setWidthPercentage(100);
			// Fixed order keeps incoming on the left; a cell is added only for a non-null
			// sub-table.
			for (Element tab : new Element[] { incParamProp, outParamProp }) {
				PdfPTable subTable = createPropertyTabTable(tab, context);
				if (subTable != null) {
					PdfPCell cell = new PdfPCell(subTable);
					cell.setPadding(0);
					table.addCell(cell);
				}
			}

			if (propertiesParagraph == null) {
				// When there are no regular properties, a 2-point blank paragraph is created to
				// hold the parameter table.
				propertiesParagraph = new Paragraph(new Chunk(" ", FontFactory.getFont(FontFactory.HELVETICA, 2f)));
			}
			propertiesParagraph.add(table);
			return propertiesParagraph;
		}

		return propertiesParagraph;
	}
}
