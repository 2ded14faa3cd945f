/*
 * Keeps the JasperReports descriptors of one page, stored as .jrxml files under
 * WebContent/WEB-INF/descr of the page's project, in step with the page model. The constructor
 * gathers the page's layout units that point at multi-data, multi-message or hierarchical index
 * units, plus the page's non-empty i18n properties, and the two public entry points work from
 * these lists. Missing report files are generated from Groovy templates in the UI bundle. Existing
 * ones are parsed with dom4j and patched with missing fields, sub-report references and data
 * source expressions after asking the user on the shell; they are written back only when something
 * changed. A final pass compares .jrxml and .jasper timestamps and tells the user which reports
 * need recompiling.
 */
package com.cyderex.ide.ui.reports;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.generator.helpers.ReportModelUtils;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IPage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

public class ReportHelper {

	/**
	 * Root-level JRXML element names that a new field must precede. Insertion code walks the
	 * root's children and puts the new field before the first child whose name is in this set,
	 * which keeps fields ahead of sort fields, variables, groups and bands. If no child matches,
	 * the field is not inserted at all.
	 */
	private static final Set<String> FIELD_NEXT_SIBLINGS = new HashSet<String>();
	static {
		FIELD_NEXT_SIBLINGS.add("sortField");
		FIELD_NEXT_SIBLINGS.add("variable");
		FIELD_NEXT_SIBLINGS.add("filterExpression");
		FIELD_NEXT_SIBLINGS.add("group");
		FIELD_NEXT_SIBLINGS.add("background");
		FIELD_NEXT_SIBLINGS.add("title");
		FIELD_NEXT_SIBLINGS.add("pageHeader");
		FIELD_NEXT_SIBLINGS.add("columnHeader");
		FIELD_NEXT_SIBLINGS.add("detail");
		FIELD_NEXT_SIBLINGS.add("columnFooter");
		FIELD_NEXT_SIBLINGS.add("pageFooter");
		FIELD_NEXT_SIBLINGS.add("lastPageFooter");
		FIELD_NEXT_SIBLINGS.add("summary");
	}

	private IPage page;
	private List<IMFElement> layoutUnits;
	private List<IMFElement> contentUnits;
	/**
	 * Page-level Property elements named i18n with a non-empty value; each becomes an
	 * "i18n.global." field in the page report, in multi-data unit reports and in hierarchical
	 * index unit reports.
	 */
	private List<IMFElement> i18nProperties;
	private Shell shell;
	/**
	 * Built over the page's DOM document and used to derive field names from displayed attribute
	 * references in multi-data and hierarchical reports.
	 */
	private ReportModelUtils reportModelUtils;

	/**
	 * Requires page to be an MFElement, since its DOM document and DOM element are read directly
	 * here and in every template call.
	 */
	public ReportHelper(IPage page, Shell shell) {
		reportModelUtils = new ReportModelUtils(
				((MFElement) page).getDOMDocument());
		this.page = page;
		this.layoutUnits = page.selectElements(".//layout:Unit");
		this.contentUnits = new ArrayList<IMFElement>();
		// Removal goes through the iterator so the list can be filtered while it is walked;
		// removing from the list itself inside this loop would risk a
		// ConcurrentModificationException.
		for (Iterator<IMFElement> i = layoutUnits.iterator(); i.hasNext();) {
			IMFElement layoutUnit = i.next();
			// A layout unit whose @unitId does not resolve is dropped, so later code looks up the
			// content unit of any remaining layout unit without a null check.
			IMFElement unit = layoutUnit.getElementById(layoutUnit
					.valueOf("@unitId"));
			if (unit == null) {
				i.remove();
				continue;
			}
			String xmlName = unit.getQName().getName();
			// Units of any other kind are dropped as well; only these three kinds get sub-reports.
			if (!xmlName.equals("MultiDataUnit")
					&& !xmlName.equals("HierarchicalIndexUnit")
					&& !xmlName.equals("MultiMessageUnit")) {
				i.remove();
			} else {
				this.contentUnits.add(unit);
			}
		}
		// string(@value) != '' excludes properties with a missing or empty value, so no field is
		// proposed for an empty message key.
		this.i18nProperties = page
				.selectElements("Property[@name = 'i18n'][string(@value) != '']");
		this.shell = shell;
	}

	/**
	 * Main entry point. The steps run in a fixed order: refresh the descr folder so exists() sees
	 * files changed outside the workspace, stop on duplicate page or unit names before anything is
	 * written, create or check the page report, offer a sample data source, then report stale
	 * compiled files. Any Throwable ends the run in an exception dialog, and files already written
	 * by earlier steps stay as they are.
	 */
	public void synchronizePageReport() {
		refreshDescrFolder();
		try {
			if (!checkDuplicatePageNames()) {
				return;
			}
			if (!checkDuplicateUnitNames()) {
				return;
			}
			IFile pageReportFile = getPageReportFile();
			// createPageReport can be declined by the user, so existence is tested again below
			// instead of assuming the file now exists.
			if (!pageReportFile.exists()) {
				createPageReport();
			} else {
				checkPageReport();
			}
			if (pageReportFile.exists()) {
				// The sample data source sits beside the report with ".sample.xml" appended to the
				// full name, so Shop.jrxml gets Shop.jrxml.sample.xml.
				IFile file = pageReportFile.getParent().getFile(
						new Path(pageReportFile.getName() + ".sample.xml"));
				if (!file.exists()
						&& MessageDialog
								.openQuestion(
										shell,
										"New Sample Data Source",
										"A sample data source associated with the current report does not exist.\nDo you want to automatically create one?")) {
					createSampleDataSource(file);
				}
			}
			if (pageReportFile.exists()) {
				checkCompiledReports();
			}
		} catch (Throwable e) {
			ExceptionDialog.openException(shell, "Synchronize Problems",
					"Unable to synchronize the page report", e);
		}
	}

	/**
	 * Refresh is best effort: a CoreException is ignored and synchronization continues with the
	 * workspace's current view of the folder. A missing folder is left alone.
	 */
	private void refreshDescrFolder() {
		try {
			IFolder folder = getWorkspaceProject().getFolder(
					"WebContent/WEB-INF/descr");
			if (folder.exists()) {
				folder.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		} catch (CoreException e) {
		}
	}

	private boolean checkDuplicatePageNames() {
		Set<String> names = new HashSet<String>();
		Set<String> dupNames = new HashSet<String>();
		Set<IMFElement> pages = page.getElementsByQName("Page");
		String currentPageName = ClassHelper.toValidClassName(page
				.valueOf("@name"));
		for (IMFElement aPage : pages) {
			if (aPage.valueOf("@layout:style").equals("Reports")) {
				String name = ClassHelper.toValidClassName(aPage
						.valueOf("@name"));
				// equals is case-sensitive while the set holds lower-case names, so only pages
				// converting to exactly the current page's name are compared here.
				if (currentPageName.equals(name) && !names.add(name.toLowerCase())) {
					dupNames.add(aPage.valueOf("@name"));
				}
			}
		}
		if (dupNames.isEmpty()) {
			return true;
		}
		MessageDialog
				.openError(
						shell,
						"Duplicate Names",
						"Because of similar or identical names, multiple report page of the project will be automatically associated with the same template.\nPlease rename the following pages to avoid duplicate names: "
								+ StringUtils.join(dupNames, ","));
		return false;
	}

	/**
	 * Sub-report files are named from the converted unit name, so units whose converted names
	 * match ignoring case are reported; converted names "Items" and "items" both become "items",
	 * and the second unit's raw name is listed. Returns false after an error dialog in that case.
	 */
	private boolean checkDuplicateUnitNames() {
		Set<String> names = new HashSet<String>();
		Set<String> dupNames = new HashSet<String>();
		for (IMFElement unit : contentUnits) {
			String name = ClassHelper.toValidClassName(unit.valueOf("@name"));
			if (!names.add(name.toLowerCase())) {
				dupNames.add(unit.valueOf("@name"));
			}
		}
		if (dupNames.isEmpty()) {
			return true;
		}
		MessageDialog
				.openError(
						shell,
						"Duplicate Names",
						"Because of similar or identical names, multiple units of the selected page will be automatically associated with the same template.\nPlease rename the following units to avoid duplicate names: "
								+ StringUtils.join(dupNames, ","));
		return false;
	}

	/**
	 * Runs only if the user agrees. The Page template receives the page DOM element and the
	 * absolute descr folder path with a trailing separator, and its output is written without
	 * pretty-printing. Every layout unit is then synchronized, which creates or checks its
	 * sub-report and, for hierarchical units, its level reports.
	 */
	private void createPageReport() throws IOException, TransformException,
			CoreException, DocumentException {
		if (MessageDialog.openQuestion(shell, "New Report",
				"No report is associated with the given page. Do you want to automatically create one?")) {
			IFile file = getPageReportFile();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", ((MFElement) page).getDOMElement());
			params.put("reportDirPath", file.getParent().getLocation().toFile()
					.getAbsolutePath()
					+ File.separatorChar);
			runTemplate("Reports/Page.template", file, params, false);
			for (IMFElement layoutUnit : layoutUnits) {
				synchronizeUnitReport(layoutUnit);
			}
		}
	}

	/**
	 * Checks the main page report and, for a localized page, each existing localized variant. Per
	 * file it collects sub-report expressions, keys and field names, refreshes the SUBREPORT_DIR
	 * default, makes sure each content unit has a sub-report reference with the right data source
	 * and a dataSize field, offers missing global i18n fields, and saves only if something
	 * changed. Unit reports are synchronized once, after all page files.
	 */
	@SuppressWarnings("unchecked")
	private void checkPageReport() throws IOException, CoreException,
			DocumentException, TransformException {
		Set<IFile> filesToCheck = new HashSet<IFile>();
		filesToCheck.add(getPageReportFile());
		if (page.valueOf("@localized").equals("true")) {
			filesToCheck.addAll(getLocalizedPageReportFiles());
		}
		for (Iterator<IFile> i = filesToCheck.iterator(); i.hasNext();) {
			IFile pageReportFile = i.next();
			Document pageReport = parseReport(pageReportFile);
			// ReportXmlUtils takes paths whose element names are written as ${...} placeholders.
			List<Element> subReportExpressions = ReportXmlUtils.selectNodes(
					pageReport, "//${subreport}/${subreportExpression}");
			Set<String> subReportKeys = new HashSet<String>();
			List<Element> reportElems = ReportXmlUtils.selectNodes(pageReport,
					"//${subreport}/${reportElement}");
			for (Iterator<Element> j = reportElems.iterator(); j.hasNext();) {
				Element reportElem = j.next();
				// Existing keys are collected so getSubReportKey picks unused ones for sub-reports
				// added in this pass; a reportElement without a key contributes "".
				subReportKeys.add(reportElem.attributeValue("key", ""));
			}
			// Read once before anything is added; the i18n loop below also adds to this set so the
			// same key is not asked about twice.
			Set<String> fieldNames = getFieldNames(pageReport);
			boolean updated = false;
			if (updateTempSubReportDir(pageReport)) {
				updated = true;
			}
			Set<String> unitDataSizes = new HashSet<String>();
			for (IMFElement contentUnit : contentUnits) {
				// The expected compiled sub-report name: converted names Shop and Items give
				// "Shop_Items_SubReport.jasper", the name from getUnitReportFile with the
				// extension swapped.
				String pageXMLName = ClassHelper.toValidClassName(page
						.valueOf("@name"));
				String unitXMLName = ClassHelper.toValidClassName(contentUnit
						.valueOf("@name"));
				String subReportExpr = pageXMLName + "_" + unitXMLName + "_"
						+ "SubReport.jasper";
				boolean found = false;
				for (Iterator<Element> j = subReportExpressions.iterator(); j
						.hasNext();) {
					Element expr = j.next();
					// A substring match, so any expression mentioning the name counts, whatever
					// surrounds it.
					if (expr.getText().indexOf(subReportExpr) != -1) {
						found = true;
						break;
					}
				}
				String dataSizeFieldName = "dataSize." + unitXMLName;
				if (!fieldNames.contains(dataSizeFieldName)) {
					unitDataSizes.add(dataSizeFieldName);
				}
				// Null when the unit has no @entity or the id does not resolve; the data source
				// path then stops at the unit element.
				IMFElement entity = contentUnit.getElementById(contentUnit
						.valueOf("@entity"));
				if (!found) {
					if (MessageDialog
							.openQuestion(
									shell,
									"Missing Unit Sub-Report",
									"The page report '"
											+ pageReportFile.getName()
											+ "' does not include a reference to a sub-report for the unit '"
											+ contentUnit.valueOf("@name")
											+ "'.\nDo you want to add the sub-report reference?")) {
						updated = true;
						// The new sub-report goes into the first band of the detail section; if
						// the report has no detail band nothing is added.
						Element parent = ReportXmlUtils
								.selectSingleNode(pageReport,
										"/${jasperReport}/${detail}/${band}");
						if (parent != null) {
							Element subreport = parent
									.addElement("subreport").addAttribute(
											"isUsingCache", "true");
							// The x value is string concatenation, not addition: "5" followed by a
							// random 0 to 49, so nextInt returning 12 gives "512" and returning 3
							// gives "53". The key is the first free "subreport-N".
							subreport
									.addElement("reportElement")
									.addAttribute(
											"x",
											"5"
													+ new Random()
															.nextInt(50))
									.addAttribute("positionType", "Float")
									.addAttribute("y", "5")
									.addAttribute("width", "100")
									.addAttribute("height", "100").addAttribute(
											"key", getSubReportKey(subReportKeys));
							// Passes the parent's SUBREPORT_DIR and BASE_URI parameters on, so the
							// sub-report resolves paths against the same values.
							subreport
									.addElement("subreportParameter")
									.addAttribute("name", "SUBREPORT_DIR")
									.addElement(
											"subreportParameterExpression")
									.setText("$P{SUBREPORT_DIR}");
							subreport
									.addElement("subreportParameter")
									.addAttribute("name", "BASE_URI")
									.addElement(
											"subreportParameterExpression")
									.setText("$P{BASE_URI}");
							String entityXMLName = null;
							if (entity != null) {
								entityXMLName = ClassHelper
										.toValidClassName(entity
												.valueOf("@name"));
							}
							// For a message unit the entity part is set to "Message", overriding
							// any entity name found above.
							if (contentUnit.getQName().getName().equals(
									"MultiMessageUnit")) {
								entityXMLName = "Message";
							}
							// The expression casts the report data source to JRXmlDataSource and
							// selects the unit's records; unit Items with entity Product gives
							// "/Report/Items/Product", and without an entity the path is
							// "/Report/Items".
							if (entityXMLName != null) {
								String expr = "((net.sf.jasperreports.engine.data.JRXmlDataSource)$P{REPORT_DATA_SOURCE}).dataSource(\"/Report/"
										+ unitXMLName
										+ "/"
										+ entityXMLName + "\")";
								subreport.addElement("dataSourceExpression")
										.setText(expr);
							} else {
								String expr = "((net.sf.jasperreports.engine.data.JRXmlDataSource)$P{REPORT_DATA_SOURCE}).dataSource(\"/Report/"
										+ unitXMLName + "\")";
								subreport.addElement("dataSourceExpression")
										.setText(expr);
							}
							// Produces a Java expression such as $P{SUBREPORT_DIR} +
							// "Shop_Items_SubReport.jasper", so the compiled sub-report is loaded
							// from the directory parameter when the report is filled.
							subreport
									.addElement("subreportExpression")
									.addAttribute("class", "java.lang.String")
									.setText(
											"$P{SUBREPORT_DIR} + \""
													+ subReportExpr + "\"");
							ReportXmlUtils.adjustNamespace(subreport);
						}
					}
				} else {
					// The reference exists: the expected data source expression is rebuilt exactly
					// as above and compared with every sub-report that mentions this unit.
					String entityXMLName = null;
					if (entity != null) {
						entityXMLName = ClassHelper.toValidClassName(entity
								.valueOf("@name"));
					}
					if (contentUnit.getQName().getName().equals(
							"MultiMessageUnit")) {
						entityXMLName = "Message";
					}
					List<Element> subreports = ReportXmlUtils.selectNodes(
							pageReport,
							"//${subreport}[contains(${subreportExpression}/text(), '"
									+ subReportExpr + "')]");
					for (Element subreport : subreports) {
						Element dataSourceExpression = ReportXmlUtils
								.selectSingleNode(subreport,
										"${dataSourceExpression}");
						if (dataSourceExpression != null) {
							String expr = "";
							if (entityXMLName != null) {
								expr = "((net.sf.jasperreports.engine.data.JRXmlDataSource)$P{REPORT_DATA_SOURCE}).dataSource(\"/Report/"
										+ unitXMLName
										+ "/"
										+ entityXMLName + "\")";
							} else {
								expr = "((net.sf.jasperreports.engine.data.JRXmlDataSource)$P{REPORT_DATA_SOURCE}).dataSource(\"/Report/"
										+ unitXMLName + "\")";
							}
							// The existing text only has to contain the expected expression; the
							// user is asked only when it does not, and the text is replaced only
							// on a yes.
							if (dataSourceExpression.valueOf(".").indexOf(expr) < 0
									&& MessageDialog.openQuestion(
											shell,
											"Changed data source entity reference",
											"The entity reference '"
													+ entityXMLName
													+ "' for the subreport '"
													+ subReportExpr
													+ "' is changed.\n"
													+ "Do you want to change the reference to the new entity?")) {
								dataSourceExpression.setText(expr);
								updated = true;
							}
						}
					}
				}
			}
			// All missing dataSize fields of this file are offered in a single dialog.
			if (!unitDataSizes.isEmpty()) {
				if (MessageDialog
						.openQuestion(
								shell,
								"Missing Unit Size Fields",
								"The page report '"
										+ pageReportFile.getName()
										+ "' does not include the following fields: "
										+ StringUtils.join(unitDataSizes, ", ")
										+ "'.\nDo you want to add the fields?")) {
					updated = true;
					for (String fieldName : unitDataSizes) {
						// The field reads the unit's @dataSize attribute, so "dataSize.Items" gets
						// the description "/Report/Items/@dataSize".
						Element dataSizeField = DocumentHelper.createElement(
								"field").addAttribute("name", fieldName)
								.addAttribute("class", "java.lang.String");
						dataSizeField.addElement("fieldDescription").setText(
								"/Report/"
										+ StringUtils.substringAfter(fieldName,
												"dataSize.") + "/@dataSize");
						// In dom4j the list from elements() is backed by the element, so adding to
						// it inserts into the document. A field inserted earlier is named "field",
						// which is not in FIELD_NEXT_SIBLINGS, so the next one lands right after
						// it and the new fields stay together.
						List<Element> children = pageReport.getRootElement()
								.elements();
						for (int j = 0; j < children.size(); j++) {
							Element child = children.get(j);
							if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
								children.add(j, dataSizeField);
								break;
							}
						}
						ReportXmlUtils.adjustNamespace(dataSizeField);
					}
				}
			}
			for (Iterator<IMFElement> j = i18nProperties.iterator(); j
					.hasNext();) {
				IMFElement i18nProperty = j.next();
				// Unit reports use the same key; only the description differs, here "/Report/"
				// plus the key because the page report reads from the root.
				String key = "i18n.global."
						+ ClassHelper.toValidFieldName(i18nProperty
								.valueOf("@value"));
				if (!fieldNames.contains(key)) {
					// Added before the dialog so a second property with the same key, or a
					// declined field, is not asked about again for this file.
					fieldNames.add(key);
					if (MessageDialog
							.openQuestion(
									shell,
									"Missing Localization Message Field",
									"The page report '"
											+ pageReportFile.getName()
											+ "' does not include a field referencing "
											+ "the localization message '"
											+ i18nProperty.valueOf("@value")
											+ "'.\nDo you want to add the localization message field?")) {
						updated = true;
						Element i18nField = DocumentHelper.createElement(
								"field").addAttribute("name", key)
								.addAttribute("class", "java.lang.String");
						i18nField
								.addElement("fieldDescription")
								.setText("/Report/" + key);
						List<Element> children = pageReport.getRootElement()
								.elements();
						for (int k = 0; k < children.size(); k++) {
							Element child = children.get(k);
							if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
								children.add(k, i18nField);
								break;
							}
						}
						ReportXmlUtils.adjustNamespace(i18nField);
					}
				}
			}
			if (updated) {
				serializeReport(pageReport, pageReportFile);
			}
		}
		// Unit report names carry no locale, so every page variant shares them and they are
		// handled once, after the loop.
		for (IMFElement layoutUnit : layoutUnits) {
			synchronizeUnitReport(layoutUnit);
		}
	}

	/**
	 * Points the SUBREPORT_DIR parameter's default at the absolute descr folder as a quoted Java
	 * string literal, escaped with escapeJava so backslashes are doubled; a folder C:\ws\descr\
	 * becomes "C:\\ws\\descr\\". Returns true only when the text changed, false when it already
	 * matched or the report has no such parameter.
	 */
	@SuppressWarnings("unchecked")
	private boolean updateTempSubReportDir(Document pageReport) {
		Element defaultExpr = ReportXmlUtils
				.selectSingleNode(
						pageReport,
						"/${jasperReport}/${parameter}[@name = 'SUBREPORT_DIR']/${defaultValueExpression}");
		if (defaultExpr != null) {
			String oldPath = defaultExpr.getText();
			IFile file = getPageReportFile();
			String newPath = "\""
					+ StringEscapeUtils.escapeJava(file.getParent().getLocation()
							.toFile().getAbsolutePath()
							+ File.separatorChar) + "\"";
			if (!oldPath.equals(newPath)) {
				defaultExpr.setText(newPath);
				return true;
			}
		}
		return false;
	}

	/**
	 * Names of the report's top-level fields; a field without a name contributes "".
	 */
	@SuppressWarnings("unchecked")
	private Set<String> getFieldNames(Document pageReport) {
		List<Element> fields = ReportXmlUtils.selectNodes(pageReport,
				"/${jasperReport}/${field}");
		Set<String> fieldNames = new HashSet<String>();
		for (Iterator<Element> i = fields.iterator(); i.hasNext();) {
			Element field = i.next();
			fieldNames.add(field.valueOf("@name"));
		}
		return fieldNames;
	}

	/**
	 * Returns the smallest "subreport-N", counting from 1, not yet in the set, and adds it so
	 * later calls in the same pass skip it. With subreport-1 and subreport-3 taken, two calls
	 * return subreport-2 and then subreport-4.
	 */
	private String getSubReportKey(Set<String> subReportKeys) {
		for (int i = 1;; i++) {
			String key = "subreport-" + i;
			if (subReportKeys.add(key)) {
				return key;
			}
		}
	}

	/**
	 * Entities are resolved through JasperReportEntityResolver; the content stream is closed
	 * quietly even when parsing fails.
	 */
	private Document parseReport(IFile file) throws IOException, CoreException,
			DocumentException {
		SAXReader xmlReader = new SAXReader();
		xmlReader.setEntityResolver(JasperReportEntityResolver.INSTANCE);
		InputStream inStream = null;
		try {
			inStream = file.getContents();
			return xmlReader.read(inStream);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Replaces the file's contents with indented UTF-8 XML; text is not trimmed, so whitespace
	 * inside expressions survives. setContents is called with force and keep-history both true.
	 */
	private void serializeReport(Document report, IFile file)
			throws IOException, CoreException {
		StringWriter stringWriter = new StringWriter();
		OutputFormat outFormat = new OutputFormat();
		outFormat.setIndent(true);
		outFormat.setNewlines(true);
		outFormat.setTrimText(false);
		outFormat.setEncoding("UTF-8");
		outFormat.setNewLineAfterDeclaration(true);
		XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
		// Characters above 127 are written as numeric character references, so the saved file is
		// plain ASCII. For example, é becomes &#233;.
		xmlWriter.setMaximumAllowedCharacter(127);
		xmlWriter.write(report);
		xmlWriter.flush();
		xmlWriter.close();
		file.setContents(new ByteArrayInputStream(stringWriter.toString()
				.getBytes("UTF-8")), true, true, null);
	}

	/**
	 * Creates the unit's sub-report or checks the existing one, then creates or checks the report
	 * of every nested level of a non-flat hierarchical index unit. createUnitReport and
	 * checkUnitReport already walk those same levels, so here each level file normally exists and
	 * is checked again.
	 */
	private void synchronizeUnitReport(IMFElement layoutUnit)
			throws IOException, TransformException, CoreException,
			DocumentException {
		IFile file = getUnitReportFile(layoutUnit);
		if (!file.exists()) {
			createUnitReport(layoutUnit, file);
		} else {
			checkUnitReport(layoutUnit, file);
		}
		IMFElement contentUnit = layoutUnit.getElementById(layoutUnit
				.valueOf("@unitId"));
		if (contentUnit.getQName().getName().equals("HierarchicalIndexUnit")) {
			if (!isFlat(contentUnit)) {
				// .// matches levels at any depth, so nested levels get their own files too.
				for (IMFElement level : contentUnit
						.selectElements(".//HierarchicalIndexLevel")) {
					IFile levelFile = getHierarchicalElementReportFile(level);
					if (!levelFile.exists()) {
						createHierarchicalIndexLevelReport(level, layoutUnit,
								levelFile);
					} else {
						checkHierarchicalElementReport(level,
								"Hierarchical Index Level");
					}
				}
			}
		}
	}

	private IFile getUnitReportFile(IMFElement layoutUnit) {
		String pageXMLName = ClassHelper.toValidClassName(page
				.valueOf("@name"));
		IMFElement contentUnit = layoutUnit.getElementById(layoutUnit
				.valueOf("@unitId"));
		String unitXMLName = ClassHelper.toValidClassName(contentUnit
				.valueOf("@name"));
		String reportName = pageXMLName + "_" + unitXMLName + "_SubReport.jrxml";
		return getWorkspaceProject().getFile(
				"WebContent/WEB-INF/descr/" + reportName);
	}

	private IFile getHierarchicalElementReportFile(IMFElement element) {
		String pageXMLName = ClassHelper.toValidClassName(page
				.valueOf("@name"));
		String unitXMLName = ClassHelper.toValidClassName(element
				.valueOf("@name"));
		String reportName = pageXMLName + "_" + unitXMLName
				+ "_SubReport.jrxml";
		return getWorkspaceProject().getFile(
				"WebContent/WEB-INF/descr/" + reportName);
	}

	private Set<IFile> getLocalizedPageReportFiles() {
		return getLocalizedPageReportFiles(page);
	}

	/**
	 * Finds existing localized page reports. For each locale it tries
	 * <page>_<language>_<country>.jrxml and, when both parts are set, also
	 * <page>_<language>.jrxml: locale de/CH on page Shop tries Shop_de_CH.jrxml and Shop_de.jrxml,
	 * and a locale with neither part yields Shop.jrxml, the main report. Without locales it takes
	 * Shop_en_US.jrxml, or Shop_en.jrxml only when the first is missing. Files that do not exist
	 * are skipped.
	 */
	private Set<IFile> getLocalizedPageReportFiles(IPage page) {
		Set<IFile> filesToCheck = new HashSet<IFile>();
		String pageXMLName = ClassHelper.toValidClassName(page
				.valueOf("@name"));
		List<ILocale> locales = page.getWebProject().getWebModel()
				.getLocaleList();
		if (locales.size() > 0) {
			for (ILocale locale : locales) {
				String language = locale.valueOf("@language").equals("") ? ""
						: "_" + locale.valueOf("@language");
				String country = locale.valueOf("@country").equals("") ? ""
						: "_" + locale.valueOf("@country");
				IFile localizedFile = getWorkspaceProject().getFile(
						"WebContent/WEB-INF/descr/" + pageXMLName + language
								+ country + ".jrxml");
				if (localizedFile.exists()) {
					filesToCheck.add(localizedFile);
				}
				if (!language.equals("") && !country.equals("")) {
					localizedFile = getWorkspaceProject().getFile(
							"WebContent/WEB-INF/descr/" + pageXMLName
									+ language + ".jrxml");
					if (localizedFile.exists()) {
						filesToCheck.add(localizedFile);
					}
				}
			}
		} else {
			IFile localizedFile = getWorkspaceProject().getFile(
					"WebContent/WEB-INF/descr/" + pageXMLName + "_en_US.jrxml");
			if (localizedFile.exists()) {
				filesToCheck.add(localizedFile);
			} else {
				localizedFile = getWorkspaceProject().getFile(
						"WebContent/WEB-INF/descr/" + pageXMLName
								+ "_en.jrxml");
				if (localizedFile.exists()) {
					filesToCheck.add(localizedFile);
				}
			}
		}
		return filesToCheck;
	}

	private IFile getPageReportFile() {
		return getPageReportFile(page);
	}

	/**
	 * Page report path: descr/<converted page name>.jrxml in the page's project.
	 */
	private IFile getPageReportFile(IPage page) {
		String pageXMLName = ClassHelper.toValidClassName(page
				.valueOf("@name"));
		return getWorkspaceProject().getFile(
				"WebContent/WEB-INF/descr/" + pageXMLName + ".jrxml");
	}

	/**
	 * Dispatches on the unit kind: a data unit gets the MultiDataUnit template, a message unit the
	 * MultiMessageUnit template, and a hierarchical index unit its unit report followed by one
	 * report per nested level unless it is flat.
	 */
	private void createUnitReport(IMFElement layoutUnit, IFile outputFile)
			throws IOException, TransformException, CoreException,
			DocumentException {
		IMFElement contentUnit = layoutUnit.getElementById(layoutUnit
				.valueOf("@unitId"));
		if (contentUnit.getQName().getName().equals("MultiDataUnit")) {
			createMultiDataUnitReport(layoutUnit, outputFile);
		} else if (contentUnit.getQName().getName().equals("MultiMessageUnit")) {
			createMultiMessageUnitReport(layoutUnit, outputFile);
		} else if (contentUnit.getQName().getName().equals(
				"HierarchicalIndexUnit")) {
			createHierarchicalIndexUnitReport(contentUnit, layoutUnit,
					outputFile);
			if (!isFlat(contentUnit)) {
				for (IMFElement level : contentUnit
						.selectElements(".//HierarchicalIndexLevel")) {
					IFile levelFile = getHierarchicalElementReportFile(level);
					if (!levelFile.exists()) {
						createHierarchicalIndexLevelReport(level, layoutUnit,
								levelFile);
					} else {
						checkHierarchicalElementReport(level,
								"Hierarchical Index Level");
					}
				}
			}
		}
	}

	/**
	 * Flat means a child Property named flat exists; its value is not read, so a flat property set
	 * to false still counts as flat.
	 */
	private boolean isFlat(IMFElement contentUnit) {
		return contentUnit
				.selectSingleElement("Property[@name = 'flat']") != null;
	}

	/**
	 * Template parameters: the layout unit, the content unit and the page as DOM elements, and the
	 * absolute output folder with a trailing separator.
	 */
	private void createMultiDataUnitReport(IMFElement layoutUnit,
			IFile outputFile) throws IOException, TransformException,
			CoreException, DocumentException {
		IMFElement contentUnit = layoutUnit.getElementById(layoutUnit
				.valueOf("@unitId"));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("layoutUnit", ((MFElement) layoutUnit).getDOMElement());
		params.put("contentUnit", ((MFElement) contentUnit).getDOMElement());
		params.put("page", ((MFElement) page).getDOMElement());
		params.put("reportDirPath", outputFile.getParent().getLocation()
				.toFile().getAbsolutePath()
				+ File.separatorChar);
		runTemplate("Reports/MultiDataUnit.template", outputFile, params, false);
	}

	private void createMultiMessageUnitReport(IMFElement layoutUnit,
			IFile outputFile) throws IOException, TransformException,
			CoreException, DocumentException {
		IMFElement contentUnit = layoutUnit.getElementById(layoutUnit
				.valueOf("@unitId"));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("layoutUnit", ((MFElement) layoutUnit).getDOMElement());
		params.put("contentUnit", ((MFElement) contentUnit).getDOMElement());
		params.put("page", ((MFElement) page).getDOMElement());
		params.put("reportDirPath", outputFile.getParent().getLocation()
				.toFile().getAbsolutePath()
				+ File.separatorChar);
		runTemplate("Reports/MultiMessageUnit.template", outputFile, params, false);
	}

	/**
	 * A flat unit uses its own template, and its level fields are later checked inside the unit's
	 * report; a non-flat unit's levels get separate reports.
	 */
	private void createHierarchicalIndexUnitReport(IMFElement contentUnit,
			IMFElement layoutUnit, IFile outputFile) throws IOException,
			TransformException, CoreException, DocumentException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("element", ((MFElement) contentUnit).getDOMElement());
		params.put("layoutUnit", ((MFElement) layoutUnit).getDOMElement());
		params.put("page", ((MFElement) page).getDOMElement());
		params.put("reportDirPath", outputFile.getParent().getLocation()
				.toFile().getAbsolutePath()
				+ File.separatorChar);
		if (isFlat(contentUnit)) {
			runTemplate("Reports/FlatHierarchicalIndexUnit.template", outputFile,
					params, false);
		} else {
			runTemplate("Reports/HierarchicalIndexUnit.template", outputFile,
					params, false);
		}
	}

	/**
	 * A level report reuses the non-flat unit template, with the level passed as "element" in
	 * place of the unit.
	 */
	private void createHierarchicalIndexLevelReport(IMFElement level,
			IMFElement layoutUnit, IFile outputFile) throws IOException,
			TransformException, CoreException, DocumentException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("element", ((MFElement) level).getDOMElement());
		params.put("layoutUnit", ((MFElement) layoutUnit).getDOMElement());
		params.put("page", ((MFElement) page).getDOMElement());
		params.put("reportDirPath", outputFile.getParent().getLocation()
				.toFile().getAbsolutePath()
				+ File.separatorChar);
		runTemplate("Reports/HierarchicalIndexUnit.template", outputFile,
				params, false);
	}

	/**
	 * Only multi-data and hierarchical index reports are checked; an existing multi-message report
	 * is left as it is. Level reports of non-flat units are created or checked after the unit
	 * report.
	 */
	private void checkUnitReport(IMFElement layoutUnit, IFile unitReportFile)
			throws IOException, CoreException, DocumentException,
			TransformException {
		if (unitReportFile.exists()) {
			IMFElement contentUnit = layoutUnit.getElementById(layoutUnit
					.valueOf("@unitId"));
			if (contentUnit.getQName().getName().equals("MultiDataUnit")) {
				checkMultiDataUnitReport(layoutUnit, unitReportFile);
			} else if (contentUnit.getQName().getName().equals(
					"HierarchicalIndexUnit")) {
				checkHierarchicalIndexUnitReport(layoutUnit);
				if (!isFlat(contentUnit)) {
					for (IMFElement level : contentUnit
							.selectElements(".//HierarchicalIndexLevel")) {
						IFile levelFile = getHierarchicalElementReportFile(level);
						if (!levelFile.exists()) {
							createHierarchicalIndexLevelReport(level,
									layoutUnit, levelFile);
						} else {
							checkHierarchicalElementReport(level,
									"Hierarchical Index Level");
						}
					}
				}
			}
		}
	}

	/**
	 * For each layout:Attribute, offers to add a missing field named by
	 * reportModelUtils.toValidFieldName, plus its "i18n." label field if that is missing too, then
	 * offers missing global i18n fields. updated is set only when a field is actually inserted or
	 * SUBREPORT_DIR changed, and the file is saved only then.
	 */
	@SuppressWarnings("unchecked")
	private void checkMultiDataUnitReport(IMFElement layoutUnit,
			IFile unitReportFile) throws IOException, CoreException,
			DocumentException {
		Document unitReport = parseReport(unitReportFile);
		List<IMFElement> layoutAtts = layoutUnit
				.selectElements("layout:Attribute");
		boolean updated = false;
		if (updateTempSubReportDir(unitReport)) {
			updated = true;
		}
		for (IMFElement layoutAttr : layoutAtts) {
			Element attr = ((MFElement) layoutAttr).getDOMElement();
			String attrName = reportModelUtils.toValidFieldName(attr
					.valueOf("@attribute"));
			Element field = ReportXmlUtils.selectSingleNode(unitReport,
					"/${jasperReport}/${field}[@name ='" + attrName + "']");
			Element i18nField = ReportXmlUtils.selectSingleNode(unitReport,
					"/${jasperReport}/${field}[@name ='i18n." + attrName + "']");
			// An existing label field is kept; a label is created only together with a missing
			// value field, never on its own.
			boolean i18nFieldFound = i18nField != null;
			if (field == null
					&& MessageDialog
							.openQuestion(
									shell,
									"Missing Field",
									"The unit report '"
											+ unitReportFile.getName()
											+ "' does not include a field referencing "
											+ "the displayed attribute '"
											+ attrName
											+ "'.\nDo you want to add the field?")) {
				field = DocumentHelper
						.createElement("field")
						.addAttribute("name", attrName)
						.addAttribute("class", getJavaClass(layoutAttr));
				// The value field reads the attribute relative to the record and the label reads
				// from the parent: converted name "price" gives price with "price" and i18n.price
				// with "../i18n.price".
				field.addElement("fieldDescription").setText(attrName);
				if (!i18nFieldFound) {
					i18nField = DocumentHelper
							.createElement("field")
							.addAttribute("name", "i18n." + attrName)
							.addAttribute("class", "java.lang.String");
					i18nField.addElement("fieldDescription").setText(
							"../i18n." + attrName);
				}
				List<Element> children = unitReport.getRootElement().elements();
				for (int i = 0; i < children.size(); i++) {
					Element child = children.get(i);
					if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
						// Both are inserted at index i, the field first and then the label in
						// front of it, so the label ends up before the value field.
						children.add(i, field);
						if (!i18nFieldFound) {
							children.add(i, i18nField);
						}
						updated = true;
						break;
					}
				}
				ReportXmlUtils.adjustNamespace(field);
				ReportXmlUtils.adjustNamespace(i18nField);
			}
		}
		Set<String> fieldNames = getFieldNames(unitReport);
		for (Iterator<IMFElement> i = i18nProperties.iterator(); i.hasNext();) {
			IMFElement i18nProperty = i.next();
			String key = "i18n.global."
					+ ClassHelper.toValidFieldName(i18nProperty
							.valueOf("@value"));
			if (!fieldNames.contains(key)) {
				fieldNames.add(key);
				if (MessageDialog
						.openQuestion(
								shell,
								"Missing Localization Message Field",
								"The unit report '"
										+ unitReportFile.getName()
										+ "' does not include a field referencing "
										+ "the localization message '"
										+ i18nProperty.valueOf("@value")
										+ "'.\nDo you want to add the localization message field?")) {
					Element i18nField = DocumentHelper.createElement("field")
							.addAttribute("name", key).addAttribute("class",
									"java.lang.String");
					// Global messages are read two levels above the unit record, hence "../../".
					i18nField.addElement("fieldDescription").setText(
							"../../" + key);
					List<Element> children = unitReport.getRootElement()
							.elements();
					for (int j = 0; j < children.size(); j++) {
						Element child = children.get(j);
						if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
							children.add(j, i18nField);
							updated = true;
							break;
						}
					}
					ReportXmlUtils.adjustNamespace(i18nField);
				}
			}
		}
		if (updated) {
			serializeReport(unitReport, unitReportFile);
		}
	}

	/**
	 * Every added field is typed java.lang.String, whatever the attribute.
	 */
	private String getJavaClass(IMFElement attr) {
		return "java.lang.String";
	}

	private String getJavaClass(String attrId) {
		return "java.lang.String";
	}

	/**
	 * Hierarchical index unit reports go through the generic element check, with the unit as the
	 * element.
	 */
	@SuppressWarnings("unchecked")
	private void checkHierarchicalIndexUnitReport(IMFElement layoutUnit)
			throws IOException, CoreException, DocumentException {
		IMFElement contentUnit = layoutUnit.getElementById(layoutUnit
				.valueOf("@unitId"));
		checkHierarchicalElementReport(contentUnit,
				"Hierarchical Index Unit");
	}

	@SuppressWarnings("unchecked")
	private void checkHierarchicalElementReport(IMFElement element,
			String name) throws IOException, CoreException, DocumentException {
		// Counts the element plus its level and unit ancestors: 1 for the unit, 2 for a level
		// directly under it. Used only for the global i18n descriptions, which are added only to
		// unit reports.
		int depth = element
				.selectElements(
						("ancestor-or-self::*[self::HierarchicalIndexLevel or self::HierarchicalIndexUnit]"))
				.size();
		IFile reportFile = getHierarchicalElementReportFile(element);
		// @displayAttributes is a space-separated list; an empty or missing value gives no names.
		List<String> displayAtts = new ArrayList<String>(Arrays
				.asList(StringUtils.split(element.valueOf("@displayAttributes"),
						" ")));
		boolean updated = false;
		Document report = parseReport(reportFile);
		if (updateTempSubReportDir(report)) {
			updated = true;
		}
		for (String displayAttr : displayAtts) {
			String attrName = reportModelUtils.toValidFieldName(displayAttr);
			Element field = ReportXmlUtils.selectSingleNode(report,
					"/${jasperReport}/${field}[@name ='" + attrName + "']");
			Element i18nField = ReportXmlUtils
					.selectSingleNode(report,
							"/${jasperReport}/${field}[@name ='i18n."
									+ attrName + "']");
			boolean i18nFieldFound = i18nField != null;
			if (field == null
					&& MessageDialog
							.openQuestion(
									shell,
									"Missing Field",
									"The report '"
											+ reportFile.getName()
											+ "' does not include a field referencing "
											+ "the displayed attribute '"
											+ attrName
											+ "'.\nDo you want to add the field?")) {
				field = DocumentHelper
						.createElement("field")
						.addAttribute("name", attrName)
						.addAttribute("class", getJavaClass(displayAttr));
				field.addElement("fieldDescription").setText(attrName);
				if (!i18nFieldFound) {
					i18nField = DocumentHelper
							.createElement("field")
							.addAttribute("name", "i18n." + attrName)
							.addAttribute("class", "java.lang.String");
					i18nField.addElement("fieldDescription").setText(
							"../i18n." + attrName);
				}
				List<Element> children = report.getRootElement().elements();
				for (int i = 0; i < children.size(); i++) {
					Element child = children.get(i);
					if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
						children.add(i, field);
						if (!i18nFieldFound) {
							children.add(i, i18nField);
						}
						updated = true;
						break;
					}
				}
				ReportXmlUtils.adjustNamespace(field);
				ReportXmlUtils.adjustNamespace(i18nField);
			}
		}
		// In a flat unit all level fields live in the unit's report. Each level's
		// @displayAttributes ids are resolved through the unit, unresolved ids are skipped, and
		// names get the level prefix: level Category and attribute title give Category_title and
		// i18n.Category_title.
		if (element.getQName().getName().equals("HierarchicalIndexUnit")) {
			if (isFlat(element)) {
				for (IMFElement level : element
						.selectElements(".//HierarchicalIndexLevel")) {
					List<IMFElement> levelDisplayAtts = new ArrayList<IMFElement>();
					for (String attrId : StringUtils.split(level
							.valueOf("@displayAttributes"), " ")) {
						IMFElement attr = element.getElementById(attrId);
						if (attr != null) {
							levelDisplayAtts.add(attr);
						}
					}
					for (IMFElement attr : levelDisplayAtts) {
						// Uses ClassHelper.toValidFieldName on the attribute's @name, not
						// reportModelUtils as for the element's own display attributes.
						String attrName = ClassHelper.toValidFieldName(attr
								.valueOf("@name"));
						Element field = ReportXmlUtils.selectSingleNode(report,
								"/${jasperReport}/${field}[@name ='"
										+ getLevelPrefix(level) + attrName
										+ "']");
						Element i18nField = ReportXmlUtils.selectSingleNode(
								report, "/${jasperReport}/${field}[@name ='i18n."
											+ getLevelPrefix(level) + attrName
											+ "']");
						boolean i18nFieldFound = i18nField != null;
						if (field == null
								&& MessageDialog
										.openQuestion(
												shell,
												"Missing Field",
												"The report '"
														+ reportFile.getName()
														+ "' does not include a field referencing "
														+ "the displayed attribute '"
														+ attr
																.valueOf("@name")
														+ "'.\nDo you want to add the field?")) {
							field = DocumentHelper.createElement("field")
									.addAttribute(
											"name",
											getLevelPrefix(level) + attrName)
									.addAttribute("class", getJavaClass(attr));
							field
									.addElement("fieldDescription")
									.setText(
											getAttributeXPathPrefix(level)
													+ attrName);
							if (!i18nFieldFound) {
								i18nField = DocumentHelper
										.createElement("field")
										.addAttribute(
												"name",
												"i18n." + getLevelPrefix(level)
														+ attrName)
										.addAttribute("class",
												"java.lang.String");
								i18nField.addElement("fieldDescription")
										.setText(
												getI18NXPathPrefix(level)
														+ "i18n." + attrName);
							}
							List<Element> children = report.getRootElement()
									.elements();
							for (int i = 0; i < children.size(); i++) {
								Element child = children.get(i);
								if (FIELD_NEXT_SIBLINGS.contains(child
										.getName())) {
									children.add(i, field);
									if (!i18nFieldFound) {
										children.add(i, i18nField);
									}
									updated = true;
									break;
								}
							}
							ReportXmlUtils.adjustNamespace(field);
							ReportXmlUtils.adjustNamespace(i18nField);
						}
					}
				}
			}
		}
		// In a non-flat unit or level, each direct child level (no .// here) needs a sub-report
		// reference in this report; deeper levels are referenced from their parent level's report
		// when that report is checked.
		if (!isFlat(element)) {
			List<?> subReportExpressions = ReportXmlUtils.selectNodes(report,
					"//${subreport}/${subreportExpression}");
			Set<String> subReportKeys = new HashSet<String>();
			List<?> reportElems = ReportXmlUtils.selectNodes(report,
			"//${subreport}/${reportElement}");
			for (Iterator<?> i = reportElems.iterator(); i.hasNext();) {
				Element reportElem = (Element) i.next();
				subReportKeys.add(reportElem.attributeValue("key", ""));
			}
		for (IMFElement level : element.selectElements("HierarchicalIndexLevel")) {
				String pageXMLName = ClassHelper.toValidClassName(page
						.valueOf("@name"));
				String unitXMLName = ClassHelper.toValidClassName(level
						.valueOf("@name"));
				String subReportExpr = pageXMLName + "_" + unitXMLName + "_"
				+ "SubReport.jasper";
				boolean found = false;
				for (Iterator<?> i = subReportExpressions.iterator(); i
				.hasNext();) {
					Element expr = (Element) i.next();
					if (expr.getText().indexOf(subReportExpr) != -1) {
						found = true;
						break;
					}
				}
				if (!found) {
					if (MessageDialog
							.openQuestion(
									shell,
									"Missing Hierarchical Level Sub-Report",
									"The report '"
											+ reportFile.getName()
											+ "' does not include a reference"
											+ " to a sub-report for the level '"
											+ level.valueOf("@name")
											+ "'.\nDo you want to add the sub-report reference?")) {
						updated = true;
						// The reference goes into the first summary band if there is one,
						// otherwise the first detail band; with neither, nothing is added.
						Element parent = ReportXmlUtils
								.selectSingleNode(report,
										"/${jasperReport}/${summary}/${band}");
						if (parent == null) {
							parent = ReportXmlUtils.selectSingleNode(report,
									"/${jasperReport}/${detail}/${band}");
						}
						if (parent != null) {
							Element subreport = parent
									.addElement("subreport").addAttribute(
											"isUsingCache", "true");
							subreport
									.addElement("reportElement")
									.addAttribute(
											"x",
											"5"
													+ new Random()
															.nextInt(50))
									.addAttribute("positionType", "Float")
									.addAttribute("y", "5")
									.addAttribute("width", "100")
									.addAttribute("height", "100").addAttribute(
											"key", getSubReportKey(subReportKeys));
							subreport
									.addElement("subreportParameter")
									.addAttribute("name", "SUBREPORT_DIR")
									.addElement(
											"subreportParameterExpression")
									.setText("$P{SUBREPORT_DIR}");
							subreport
									.addElement("subreportParameter")
									.addAttribute("name", "BASE_URI")
									.addElement(
											"subreportParameterExpression")
									.setText("$P{BASE_URI}");
							// Unresolved entities leave the placeholder names UNKNOWN_ENTITY and
							// UNKNOWN_PARENT_ENTITY in the expression.
							IMFElement entity = level
							.getElementById(level
											.valueOf("@entity"));
							String entityXMLName = "UNKNOWN_ENTITY";
							if (entity != null) {
								entityXMLName = ClassHelper
								.toValidClassName(entity
												.valueOf("@name"));
							}
							// "../@entity" is read relative to the level, giving the entity of the
							// enclosing unit or level.
							IMFElement parentEntity = level.getElementById(level
											.valueOf("../@entity"));
							String parentEntityXMLName = "UNKNOWN_PARENT_ENTITY";
							if (parentEntity != null) {
								parentEntityXMLName = ClassHelper
										.toValidClassName(parentEntity
												.valueOf("@name"));
							}
								// The path is parent entity, level, entity: parent entity
								// Category, level Products and entity Product give
								// "/Category/Products/Product".
								String expr = "((net.sf.jasperreports.engine.data.JRXmlDataSource)$P{REPORT_DATA_SOURCE}).subDataSource(\"/"
							+ parentEntityXMLName
								+ "/"
								+ unitXMLName
										+ "/"
								+ entityXMLName + "\")";
							subreport.addElement("dataSourceExpression")
										.setText(expr);
							subreport
										.addElement("subreportExpression")
										.addAttribute("class", "java.lang.String")
							.setText(
														"$P{SUBREPORT_DIR} + \""
														+ subReportExpr + "\"");
							ReportXmlUtils.adjustNamespace(subreport);
						}
					}
				}
			}
		}
		// Global i18n fields are added only to the unit's report; with depth 1 the description is
		// "../../" plus the key, and each further level in the count would add another "../../".
		Set<String> fieldNames = getFieldNames(report);
		if (element.getQName().getName().equals("HierarchicalIndexUnit")) {
			for (Iterator<IMFElement> i = i18nProperties.iterator(); i
					.hasNext();) {
				IMFElement i18nProperty = i.next();
				String key = "i18n.global."
						+ ClassHelper.toValidFieldName(i18nProperty
								.valueOf("@value"));
				if (!fieldNames.contains(key)) {
					fieldNames.add(key);
					if (MessageDialog
							.openQuestion(
									shell,
									"Missing Localization Message Field",
									"The report '"
											+ reportFile.getName()
											+ "' does not include a field referencing "
											+ "the localization message '"
											+ i18nProperty.valueOf("@value")
											+ "'.\nDo you want to add the localization message field?")) {
						Element i18nField = DocumentHelper.createElement("field")
								.addAttribute("name", key).addAttribute("class",
										"java.lang.String");
						i18nField.addElement("fieldDescription").setText(
								StringUtils.repeat("../../", depth) + key);
						List<Element> children = report.getRootElement()
								.elements();
						for (int j = 0; j < children.size(); j++) {
							Element child = children.get(j);
							if (FIELD_NEXT_SIBLINGS.contains(child.getName())) {
								children.add(j, i18nField);
								updated = true;
								break;
							}
						}
						ReportXmlUtils.adjustNamespace(i18nField);
					}
				}
			}
		}
		if (updated) {
			serializeReport(report, reportFile);
		}
	}

	private void createSampleDataSource(IFile file) throws IOException,
			TransformException, CoreException, DocumentException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", ((MFElement) page).getDOMElement());
		// Sample output is pretty-printed with untrimmed text and blank lines removed.
		runTemplate("Reports/SampleDataSource.template", file, params, true, true);
	}

	/**
	 * Refreshes all of WebContent so timestamps are current, then lists every existing page
	 * report, and every unit report and non-flat level report, whose .jasper is missing or older
	 * than the .jrxml. It only informs: a warning lists those file names, otherwise an information
	 * dialog says all are up to date.
	 */
	private void checkCompiledReports() {
		try {
			IFolder folder = getWorkspaceProject().getFolder("WebContent");
			if (folder.exists()) {
				folder.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		} catch (CoreException e) {
		}
		Set<IFile> filesToCheck = new HashSet<IFile>();
		Set<String> fileNames = new HashSet<String>();
		filesToCheck.add(getPageReportFile());
		// Localized variants are considered only when @localized is exactly "true".
		if (page.valueOf("@localized").equals("true")) {
			filesToCheck.addAll(getLocalizedPageReportFiles());
		}
		for (Iterator<IFile> i = filesToCheck.iterator(); i.hasNext();) {
			IFile pageReportFile = i.next();
			if (pageReportFile.exists()) {
				IFile compiledReportFile = getCompiledReportFile(pageReportFile);
				if (!compiledReportFile.exists()
						|| pageReportFile.getLocalTimeStamp() > compiledReportFile
								.getLocalTimeStamp()) {
					fileNames.add(pageReportFile.getName());
				}
			}
		}
		for (IMFElement layoutUnit : layoutUnits) {
			IFile unitReportFile = getUnitReportFile(layoutUnit);
			IFile compiledReportFile = getCompiledReportFile(unitReportFile);
			if (!compiledReportFile.exists()
					|| unitReportFile.getLocalTimeStamp() > compiledReportFile
							.getLocalTimeStamp()) {
				fileNames.add(unitReportFile.getName());
			}
			IMFElement contentUnit = layoutUnit.getElementById(layoutUnit
					.valueOf("@unitId"));
			if (contentUnit.getQName().getName().equals("HierarchicalIndexUnit")) {
				if (!isFlat(contentUnit)) {
					for (IMFElement level : contentUnit
							.selectElements(".//HierarchicalIndexLevel")) {
						IFile levelReportFile = getHierarchicalElementReportFile(level);
						IFile compiledLevelFile = getCompiledReportFile(levelReportFile);
						if (!compiledLevelFile.exists()
								|| levelReportFile.getLocalTimeStamp() > compiledLevelFile
										.getLocalTimeStamp()) {
							fileNames.add(levelReportFile.getName());
						}
					}
				}
			}
		}
		if (!fileNames.isEmpty()) {
			MessageDialog
					.openWarning(
							shell,
							"Report Synchronization",
							"The following reports have been updated and must be recompiled using iReport:\n\n"
									+ StringUtils.join(fileNames, "\n"));
		} else {
			MessageDialog.openInformation(shell, "Report Synchronization",
					"All reports are already up to date.");
		}
	}

	/**
	 * Replaces the text after the last dot with "jasper": Shop_Items_SubReport.jrxml gives
	 * Shop_Items_SubReport.jasper. A name with no dot, or whose only dot is first, gets ".jasper"
	 * appended, so ".jrxml" gives ".jrxml.jasper".
	 */
	private IFile getCompiledReportFile(IFile reportFile) {
		String name = reportFile.getName();
		String compiledName = null;
		int dotIndex = name.lastIndexOf(".");
		if (dotIndex > 0) {
			compiledName = name.substring(0, dotIndex) + ".jasper";
		} else {
			compiledName = name + ".jasper";
		}
		return reportFile.getParent().getFile(new Path(compiledName));
	}

	private void runTemplate(String templatePath, IFile outputFile,
			Map<String, Object> params, boolean prettyPrint)
			throws IOException, TransformException, CoreException,
			DocumentException {
		runTemplate(templatePath, outputFile, params, prettyPrint, false);
	}

	/**
	 * Creates the output file from a template in the com.cyderex.ide.ui bundle;
	 * FileLocator.toFileURL gives a file-system URL for the bundle entry so the template can be
	 * read as a File. The Groovy output is written as is, or parsed and pretty-printed when
	 * prettyPrint is set, and the sample flag keeps text untrimmed and drops blank lines. The
	 * output file must not exist yet, since IFile.create fails on an existing resource; callers
	 * check or delete first.
	 */
	@SuppressWarnings("deprecation")
	private void runTemplate(String templatePath, IFile outputFile,
			Map<String, Object> params, boolean prettyPrint, boolean sample)
			throws IOException, TransformException, CoreException,
			DocumentException {
		// Creates missing parent folders so the create call below has a place to write.
		MFPlugin.mkdirs(outputFile.getParent());
		Bundle uiPluginBundle = Platform.getBundle("com.cyderex.ide.ui");
		URL templateURL = FileLocator.toFileURL(uiPluginBundle
				.getEntry(templatePath));
		File mainTemplateFile = new File(templateURL.getFile());
		GroovyTemplate template = GroovyHelper.REGISTRY.getGroovyTemplate(
				mainTemplateFile, null, GroovyHelper.CLASS_LOADER);
		StringWriter writer = new StringWriter();
		template.evaluate(params, writer);
		if (prettyPrint) {
			// Parsing requires the template output to be well-formed XML; otherwise a
			// DocumentException reaches the caller and no file is created.
			Document doc = DocumentHelper.parseText(writer.toString());
			OutputFormat outputFormat = OutputFormat.createPrettyPrint();
			if (sample) {
				outputFormat.setTrimText(false);
			}
			writer = new StringWriter();
			XMLWriter xmlWriter = new XMLWriter(writer, outputFormat);
			xmlWriter.write(doc);
			String text = writer.toString();
			if (sample) {
				List<String> lines = new ArrayList<String>();
				BufferedReader reader = new BufferedReader(new StringReader(
						text));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (!line.trim().equals("")) {
						lines.add(line);
					}
				}
				// Lines are rejoined with the platform line separator, with no separator after the
				// last line.
				text = StringUtils.join(lines, SystemUtils.LINE_SEPARATOR);
			}
			outputFile.create(new ByteArrayInputStream(text.getBytes("UTF-8")),
					true, null);
		} else {
			outputFile.create(new ByteArrayInputStream(writer.toString()
					.getBytes("UTF-8")), true, null);
		}
	}

	/**
	 * Every report path is resolved against the project of the file that holds the page's root
	 * element.
	 */
	private IProject getWorkspaceProject() {
		return MFPlugin.getDefault().getFile(page.getRootElement())
				.getProject();
	}

	/**
	 * Second entry point: creates the sample data source beside the page report, or replaces it
	 * after the user agrees. The old file is deleted first because the template run creates the
	 * file and cannot overwrite it. Failures are shown in an exception dialog.
	 */
	public void createSampleDataSource() {
		refreshDescrFolder();
		try {
			IFile pageReportFile = getPageReportFile();
			IFile file = pageReportFile.getParent().getFile(
					new Path(pageReportFile.getName() + ".sample.xml"));
			if (!file.exists()) {
				createSampleDataSource(file);
			} else if (MessageDialog
					.openQuestion(
							shell,
							"Overwrite",
							"The sample data source '"
									+ file.getName()
									+ "' already exists. Do you want to replace it?")) {
				file.delete(true, null);
				createSampleDataSource(file);
			}
		} catch (Throwable e) {
			ExceptionDialog.openException(shell, "Sample Data Source Problems",
					"Unable to create the sample data source", e);
		}
	}

	/**
	 * Field name prefix for level attributes in a flat report: empty for the unit, "<Level>_" for
	 * a level, such as Category_.
	 */
	private String getLevelPrefix(IMFElement level) {
		if (level.getQName().getName().equals("HierarchicalIndexUnit")) {
			return "";
		}
		return ClassHelper.toValidClassName(level.valueOf("@name")) + "_";
	}

	private String getI18NXPathPrefix(IMFElement level) {
		if (level.getQName().getName().equals("HierarchicalIndexUnit")) {
			return "../";
		}
		List<IMFElement> levels = level
				.selectElements(("ancestor-or-self::*[self::HierarchicalIndexLevel or self::HierarchicalIndexUnit]"));
		List<String> tokens = new ArrayList<String>();
		for (IMFElement it : levels) {
			String entityId = it.valueOf("@entity");
			IMFElement entity = level.getElementById(entityId);
			tokens.add(ClassHelper.toValidClassName(it.valueOf("@name")) + "/"
					+ ClassHelper.toValidClassName(entity.valueOf("@name")));
		}
		return "../../" + StringUtils.join(tokens, "/") + "/../";
	}

	/**
	 * Path from the flat report's record to a level attribute: the first entry of the chain, the
	 * unit when listed first, is dropped and the rest are joined, so level Products over Product
	 * gives "Products/Product/" and the field reads "Products/Product/title". The unit itself gets
	 * "".
	 */
	private String getAttributeXPathPrefix(IMFElement level) {
		if (level.getQName().getName().equals("HierarchicalIndexUnit")) {
			return "";
		}
		List<IMFElement> levels = level
				.selectElements(("ancestor-or-self::*[self::HierarchicalIndexLevel or self::HierarchicalIndexUnit]"));
		levels = levels.subList(1, levels.size());
		List<String> tokens = new ArrayList<String>();
		for (IMFElement it : levels) {
			String entityId = it.valueOf("@entity");
			IMFElement entity = level.getElementById(entityId);
			tokens.add(ClassHelper.toValidClassName(it.valueOf("@name")) + "/"
					+ ClassHelper.toValidClassName(entity.valueOf("@name")));
		}
		return StringUtils.join(tokens, "/") + "/";
	}

}
