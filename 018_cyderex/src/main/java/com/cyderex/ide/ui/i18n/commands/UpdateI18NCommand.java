/*
 * Computes the edits that move a web project's localization model and bundle files to the state
 * described by an I18NInfo, and applies or reverses them as one command. The constructor does all
 * the comparison work up front. It compares Locale and PatternConfiguration elements with the
 * requested locales and patterns. It then queues the default-locale change, one bundle file write
 * per requested locale, and the sync of BundleKey elements against the requested custom keys. Each
 * queued redo step has its inverse inserted at index 0 of the undo list, so undo replays the
 * inverses in reverse order. execute and redo run the redo list, undo runs the undo list, and each
 * ends the operation session afterwards.
 */
package com.cyderex.ide.ui.i18n.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IPatternConfiguration;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;
import com.cyderex.ide.ui.i18n.model.PatternConfigurationInfo;
import com.cyderex.ide.ui.i18n.model.RestoreDefaultLocaleOperation;
import com.cyderex.ide.ui.i18n.model.SetDefaultLocaleOperation;
import com.cyderex.ide.ui.i18n.model.WriteProjectBundleOperation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class UpdateI18NCommand extends AbstractMFCommand {

	/**
	 * Operations applied front to back by redo, in the order the constructor queued them.
	 */
	private List<IMFOperation> redoOperations;
	/**
	 * Inverse operations. Every insert goes to index 0, so the inverse of the last queued step
	 * runs first.
	 */
	private List<IMFOperation> undoOperations;
	private IWebProject webProject;

	public UpdateI18NCommand(IWebProject webProject, I18NInfo i18n) {
		super(webProject);
		setLabel("Change Localization");
		this.webProject = webProject;
		this.redoOperations = new ArrayList<IMFOperation>();
		this.undoOperations = new ArrayList<IMFOperation>();
		// Ids handed to new locales during this constructor. The locales are not in the model
		// until redo runs, so without this set successive getFirstFreeId calls could return the
		// same id.
		Set<String> reservedIds = new HashSet<>();
		for (IMFElement locale : webProject.getWebModel().selectElements(
				"Locale")) {
			LocaleInfo localeInfo = getLocaleInfo(locale, i18n);
			if (localeInfo == null) {
				redoOperations.add(new DeleteMFOperation(locale, webProject));
				// Re-adding before the recorded next sibling puts the deleted locale back at its
				// former position under the same parent.
				undoOperations.add(0, new AddChildMFOperation(locale, locale
						.getParentElement(), locale.getNextSiblingElement(),
						webProject));
			} else {
				// Pattern types already present on this locale, so the following loop adds only
				// the patterns that exist solely in the request.
				Set<String> patternTypes = new HashSet<>();
				for (IMFElement patternConf : locale
						.selectElements("PatternConfiguration")) {
					String type = patternConf.valueOf("@type");
					patternTypes.add(type);
					PatternConfigurationInfo patternConfInfo = localeInfo
							.getPattern(type);
					if (patternConfInfo == null) {
						redoOperations.add(new DeleteMFOperation(patternConf,
								webProject));
						undoOperations.add(0, new AddChildMFOperation(
								patternConf,
								patternConf.getParentElement(),
								patternConf.getNextSiblingElement(), webProject));
					} else {
						addUpdatePatternOperations(patternConf,
								patternConfInfo);
					}
				}
				for (Map.Entry<String, PatternConfigurationInfo> entry : localeInfo
						.getPatterns().entrySet()) {
					String typeId = entry.getKey();
					PatternConfigurationInfo patternConfInfo = entry.getValue();
					if (!patternTypes.contains(typeId)) {
						addNewPatternOperations((ILocale) locale, typeId,
								patternConfInfo);
					}
				}
			}
		}

		// Only requested locales whose language_country key matches no existing Locale element get
		// new elements here; matched ones were updated above.
		for (LocaleInfo localeInfo : getNewLocaleInfos(i18n)) {
			addNewLocaleOperations(localeInfo, reservedIds);
		}

		redoOperations.add(new SetDefaultLocaleOperation(webProject
				.getWebModel(), i18n.getDefaultLocale()));
		undoOperations.add(0, new RestoreDefaultLocaleOperation(webProject
				.getWebModel()));

		for (LocaleInfo localeInfo : i18n.getLocales()) {
			IFile file = getBundleFile(localeInfo);
			this.redoOperations.add(new WriteProjectBundleOperation(file,
					localeInfo.getBundleMap()));
			// The current file content is read now, at construction time, so undo writes back what
			// was on disk before this command. A file that does not exist yet is undone with a
			// null map.
			if (file.exists()) {
				this.undoOperations.add(0, new WriteProjectBundleOperation(
						file, LocaleInfo.readBundleFile(file)));
			} else {
				this.undoOperations.add(0, new WriteProjectBundleOperation(
						file, null));
			}
		}

		// Keys are removed from this set as BundleKey elements match them. After the loop it holds
		// only the keys that still need new elements.
		Set<String> newBundleKeys = i18n.getCustomBundleKeys();
		for (IMFElement bundleKey : webProject.selectElements("BundleKey")) {
			String key = bundleKey.valueOf("@name");
			// A false result means the key is not requested and the element is deleted. A second
			// element with an already-matched name is also deleted: for two "a" elements and
			// request {a}, the first removes "a" and the second finds it gone.
			if (!newBundleKeys.remove(key)) {
				redoOperations.add(new DeleteMFOperation(bundleKey, webProject));
				undoOperations.add(0, new AddChildMFOperation(bundleKey,
						bundleKey.getParentElement(), bundleKey
								.getNextSiblingElement(), webProject));
			}
		}

		for (String key : newBundleKeys) {
			IBundleKey newBundleKey = (IBundleKey) createElement(
					IBundleKey.class, getModelId());
			setAttribute(newBundleKey, "name", key);
			// A null next sibling appends the new key as the last child of the web project.
			redoOperations.add(new AddChildMFOperation(newBundleKey,
					webProject, null, webProject));
			undoOperations.add(0, new DeleteMFOperation(newBundleKey,
					webProject));
		}
	}

	@Override
	public boolean canExecute() {
		if (redoOperations.isEmpty() && undoOperations.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public final void execute() {
		redo();
	}

	/**
	 * Because inverses were prepended, a redo of [delete X, add Y] is undone as [delete Y, re-add
	 * X].
	 */
	@Override
	public final void undo() {
		for (IMFOperation operation : undoOperations) {
			operation.execute();
		}
		endOperationSession();
	}

	@Override
	public final void redo() {
		for (IMFOperation operation : redoOperations) {
			operation.execute();
		}
		endOperationSession();
	}

	/**
	 * Exact match on both language and country, with null LocaleInfo fields compared as empty
	 * strings. For example, language "en" with a null country matches a Locale whose country
	 * attribute reads as "". Returns null when no requested locale matches, and the caller then
	 * deletes the element.
	 */
	private LocaleInfo getLocaleInfo(IMFElement locale, I18NInfo i18n) {
		String language = locale.valueOf("@language");
		String country = locale.valueOf("@country");
		for (LocaleInfo localeInfo : i18n.getLocales()) {
			String language2 = StringUtils.defaultString(localeInfo
					.getLanguage());
			String country2 = StringUtils.defaultString(localeInfo.getCountry());
			if (language.equals(language2) && country.equals(country2)) {
				return localeInfo;
			}
		}
		return null;
	}

	private void addUpdatePatternOperations(IMFElement patternConf,
			PatternConfigurationInfo patternConfInfo) {
		addSetAttributeOperation(patternConf, "pattern",
				patternConfInfo.getPattern());
		addSetAttributeOperation(patternConf, "maxDecimal",
				patternConfInfo.getMaxDecimal());
		addSetAttributeOperation(patternConf, "minDecimal",
				patternConfInfo.getMinDecimal());
		addSetAttributeOperation(patternConf, "minInteger",
				patternConfInfo.getMinInteger());
		addSetAttributeOperation(patternConf, "useThousandSeparator",
				patternConfInfo.isUseThousandSeparator());
		addSetAttributeOperation(patternConf, "useNumberPattern",
				patternConfInfo.isUseNumberPattern());
	}

	/**
	 * Queues a change only when old and new differ with null taken as empty. An empty value is
	 * written as null. For example, old "" and new null queue nothing, while old "2" and new ""
	 * queue a redo to null and an undo back to "2".
	 */
	private void addSetAttributeOperation(IMFElement elem, String name,
			String newValue) {
		String oldValue = elem.valueOf('@' + name);
		if (!StringUtils.defaultString(oldValue).equals(
				StringUtils.defaultString(newValue))) {
			redoOperations
					.add(new SetAttributeMFOperation(elem, name, StringUtils
							.defaultIfEmpty(newValue, null), elem
							.getRootElement()));
			undoOperations
					.add(0, new SetAttributeMFOperation(elem, name, StringUtils
							.defaultIfEmpty(oldValue, null), elem
							.getRootElement()));
		}
	}

	private void addSetAttributeOperation(IMFElement elem, String name,
			boolean newValue) {
		// Boolean.valueOf yields true only for "true" in any case. True is stored as "true" and
		// false as null, the same form addNewPatternOperations writes.
		boolean oldValue = Boolean.valueOf(elem.valueOf('@' + name));
		if (oldValue != newValue) {
			redoOperations.add(new SetAttributeMFOperation(elem, name, (newValue ? "true"
					: null), elem.getRootElement()));
			undoOperations.add(0, new SetAttributeMFOperation(elem, name,
					(oldValue ? "true" : null), elem.getRootElement()));
		}
	}

	private List<LocaleInfo> getNewLocaleInfos(I18NInfo i18n) {
		Set<String> localeKeys = new HashSet<String>();
		for (IMFElement locale : webProject.getWebModel().selectElements(
				"Locale")) {
			// Keys are built the same way as in the loop below, with an underscore always present.
			// A locale with language "de" and an empty country gives "de_".
			String localeKey = locale.valueOf("@language") + "_"
					+ locale.valueOf("@country");
			localeKeys.add(localeKey);
		}
		List<LocaleInfo> newLocaleInfos = new ArrayList<LocaleInfo>();
		for (LocaleInfo localeInfo : i18n.getLocales()) {
			String localeKey = StringUtils.defaultString(localeInfo
					.getLanguage())
					+ "_" + StringUtils.defaultString(localeInfo.getCountry());
			if (!localeKeys.contains(localeKey)) {
				newLocaleInfos.add(localeInfo);
			}
		}
		return newLocaleInfos;
	}

	private void addNewLocaleOperations(LocaleInfo localeInfo, Set<String> reservedIds) {
		ILocale newLocale = (ILocale) createElement(ILocale.class,
				getModelId());
		// The first free id not already in reservedIds. Recording it right away makes the next new
		// locale in this command skip it.
		Pair<String, Integer> id = webProject.getIdProvider().getFirstFreeId(null, ILocale.class,
				reservedIds, true);
		reservedIds.add(id.first);
		setAttribute(newLocale, "id", id.first);
		setAttribute(newLocale, "country", localeInfo.getCountry());
		setAttribute(newLocale, "language", localeInfo.getLanguage());
		redoOperations.add(new AddChildMFOperation(newLocale, webProject
				.getWebModel(), null, webProject));
		for (Map.Entry<String, PatternConfigurationInfo> entry : localeInfo
				.getPatterns().entrySet()) {
			String typeId = entry.getKey();
			PatternConfigurationInfo patternConfInfo = entry.getValue();
			addNewPatternOperations(newLocale, typeId, patternConfInfo);
		}
		// Added after the pattern loop, so this delete lands in front of the pattern deletes and
		// removes the locale before them on undo.
		undoOperations.add(0, new DeleteMFOperation(newLocale, webProject));
	}

	private void addNewPatternOperations(ILocale locale, String type,
			PatternConfigurationInfo patternConfInfo) {
		IPatternConfiguration newPatternConf = (IPatternConfiguration) createElement(
				IPatternConfiguration.class, getModelId());
		setAttribute(newPatternConf, "type", type);
		setAttribute(newPatternConf, "pattern", patternConfInfo.getPattern());
		setAttribute(newPatternConf, "maxDecimal", patternConfInfo
				.getMaxDecimal());
		setAttribute(newPatternConf, "minDecimal", patternConfInfo
				.getMinDecimal());
		setAttribute(newPatternConf, "minInteger", patternConfInfo
				.getMinInteger());
		setAttribute(newPatternConf, "useThousandSeparator",
				(patternConfInfo.isUseThousandSeparator() ? "true" : null));
		setAttribute(newPatternConf, "useNumberPattern",
				(patternConfInfo.isUseNumberPattern() ? "true" : null));
		redoOperations.add(new AddChildMFOperation(newPatternConf, locale,
				null, webProject));
		undoOperations.add(0, new DeleteMFOperation(newPatternConf, webProject));
	}

	/**
	 * The path is resolved in the workspace project that holds the web project's file. Language
	 * "pt" with country "BR" gives Config/ProjectBundle_pt_BR.xml; with an empty or null country
	 * it gives Config/ProjectBundle_pt.xml.
	 */
	private IFile getBundleFile(LocaleInfo locale) {
		IProject wsProject = MFPlugin.getDefault().getFile(webProject)
				.getProject();
		String bundleFileName = "Config/ProjectBundle_"
				+ StringUtils.defaultString(locale.getLanguage());
		String country = StringUtils.defaultString(locale.getCountry());
		if (!country.equals("")) {
			bundleFileName += '_' + country;
		}
		bundleFileName += ".xml";
		return wsProject.getFile(bundleFileName);
	}
}
