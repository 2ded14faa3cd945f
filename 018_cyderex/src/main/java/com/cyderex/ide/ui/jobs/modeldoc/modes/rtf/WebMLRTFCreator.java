package com.cyderex.ide.ui.jobs.modeldoc.modes.rtf;

import com.lowagie.text.Chapter;
import com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFCreator;
import com.cyderex.ide.ui.jobs.modeldoc.modes.pdf.WebMLPDFCreator;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * RTF counterpart of WebMLPDFCreator, using the same attribute types.
 */
public class WebMLRTFCreator extends RTFCreator {

	public WebMLRTFCreator(Writer log) {
		super(log, WebMLPDFCreator.MODELDOC_ATTR_TYPES);
	}

	/**
	 * Unlike the PDF version, this drops the ServiceDataProvidersSummary block, even when no
	 * ServiceDataProviders page exists. The page's summary sections go straight into the
	 * WebProject summary section, and its details are discarded along with the page.
	 */
	public void modifyRootElement(Element rootElement) {
		// Remove the ServiceDataProviders Summary from the general summary
		Element serviceDataProvidersSummary = (Element) rootElement
				.selectSingleNode("Page[@id = 'WebProject']/SummarySection/Div[string(@className) = 'SummarySection']/Div[string(@className) = 'ServiceDataProvidersSummary']");
		if (serviceDataProvidersSummary != null) {
			serviceDataProvidersSummary.getParent().remove(serviceDataProvidersSummary);
		}

		// Manage the ServiceDataProviders Page
		Element serviceDataProvidersPage = (Element) rootElement.selectSingleNode("Page[@id = 'ServiceDataProviders']");
		if (serviceDataProvidersPage == null) {
			return;
		}

		// Move additional summary sections to the project summary section
		// Collect the content (ignore section title)
		List<Element> serviceDataProvidersSummarySections = new ArrayList<Element>();
		// Sections are collected and detached before the page is removed and before they are added
		// elsewhere.
		for (Object child : serviceDataProvidersPage
				.selectNodes("SummarySection/Div[string(@className) = 'SummarySection']/Div[string(@className) != 'Title']")) {
			Element element = (Element) child;
			element.getParent().remove(element);
			serviceDataProvidersSummarySections.add(element);
		}
		
		// Remove the original page
		serviceDataProvidersPage.getParent().remove(serviceDataProvidersPage);

		Element webProjectSummarySection = (Element) rootElement
				.selectSingleNode("Page[@id = 'WebProject']/SummarySection/Div[string(@className) = 'SummarySection']");
		// Assumes the WebProject summary section exists whenever the ServiceDataProviders page
		// does.
		for (Element element : serviceDataProvidersSummarySections) {
			webProjectSummarySection.add(element);
		}
	}

	@Override
	protected String computeDiagramId(Element element) {
		if ("DataModel".equals(element.valueOf("@id"))) {
			return "DataModel";
		} else {
			return super.computeDiagramId(element);
		}
	}

	@Override
	protected boolean incNumberDepth(Chapter lastChapter, String elementTag, String lastChapterTag) {
		// Views always go one level deeper, even though needsNewChapter returns false after a view
		// chapter.
		if (lastChapter == null) {
			return super.incNumberDepth(lastChapter, elementTag, lastChapterTag);
		} else if ("SiteView".equalsIgnoreCase(elementTag) || "ServiceView".equalsIgnoreCase(elementTag)
				|| "ModuleView".equalsIgnoreCase(elementTag)) {
			// The view top-level elements must increase hierarchy even if last
			// chapter is not a view
			return true;
		} else {
			return super.incNumberDepth(lastChapter, elementTag, lastChapterTag);
		}
	}

	@Override
	protected boolean needsNewChapter(Chapter lastChapter, String elementTag, String lastChapterTag) {
		if (lastChapter == null) {
			return super.needsNewChapter(lastChapter, elementTag, lastChapterTag);
		} else if ("Entity".equalsIgnoreCase(elementTag) && "DataModel".equalsIgnoreCase(lastChapterTag)) {
			// Do not create a new Chapter if the element is an Entity and the last chapter is
			// the Data Model (do not increase the hierarchy)
			return false;
		} else if ("SiteView".equalsIgnoreCase(lastChapterTag) || "ServiceView".equalsIgnoreCase(lastChapterTag)
				|| "ModuleView".equalsIgnoreCase(lastChapterTag)) {
			// elements following a view chapter do not increase the hierarchy
			return false;
		} else {
			// default behavior
			return super.needsNewChapter(lastChapter, elementTag, lastChapterTag);
		}
	}

	protected boolean skipSummarySectionTitle(String child_className) {
		if ("DataModelSummary".equals(child_className) || "SiteViewSummary".equals(child_className)
				|| "ServiceViewSummary".equals(child_className) || "ModuleViewSummary".equals(child_className)
				|| "ServiceDataProvidersSummary".equals(child_className)) {
			return true;
		}
		return false;
	}

}
