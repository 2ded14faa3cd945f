/*
 * Builds the internationalization appendix of a web project's model document. It has a "Messages"
 * section with one card per bundle category (global, units, validation rules, model, custom), and
 * a "Patterns" section showing formatting settings for each type and subtype. fill creates one
 * I18NInfo and hands it to both steps. In both steps the locales are reordered so the default
 * comes first. Messages are merged per locale by fillMap into maps of key, then locale, then
 * wrapper, and are rendered with CSS classes that mark rows and cells. Patterns are grouped by
 * key, and the PatternDescriptor for each base type yields a PatternsPropertyTable that decides
 * the property rows, while PatternsPropertyInfo computes each cell.
 */
package com.cyderex.ide.ui.jobs.modeldoc.appendix;

import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.modeldoc.WebMLDocAppendixPage;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.i18n.dialogs.LocalePatternComposite;
import com.cyderex.ide.ui.i18n.model.BundleEntryInfo;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;
import com.cyderex.ide.ui.i18n.model.LocaleModelTreeContentProvider;
import com.cyderex.ide.ui.i18n.model.PatternConfigurationInfo;
import com.cyderex.ide.ui.i18n.model.SubTypeInfo;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class I18NPage extends WebMLDocAppendixPage {

	public I18NPage(
			final AppendixInfoKind appendixInfoKind,
			final IModelDocContext modelDocContext) {
		super(appendixInfoKind, modelDocContext);
	}

	@Override
	protected void fill(final AbstractContainer appendixContainer) {
		// The cast throws ClassCastException if the context's root element is not an IWebProject.
		final IWebProject webProject = (IWebProject) modelDocContext.getProjectRootElement();
		// A single I18NInfo feeds both sections, so the messages and patterns cards see the same
		// locales and default locale.
		final I18NInfo i18n = new I18NInfo(webProject);
		appendLocalesCard(appendixContainer, i18n);
		appendPatternsCard(appendixContainer, i18n);
	}
	
	/**
	 * Collects five maps, one per bundle category, each holding key to locale to wrapper. Each map
	 * is filled from every locale in turn and then rendered as its own card inside a "messages"
	 * div.
	 */
	private void appendLocalesCard(
			final AbstractContainer appendixContainer,
			final I18NInfo i18n) {
		final IWebProject webProject = i18n.getWebProject();
		
		// Collects the model elements whose model bundles are shown. The walk starts with the
		// localized check switched on, so nodes are only gathered once fillChildren reaches a data
		// model or an element marked localized.
		final Set<Object> children = new HashSet<Object>();
		fillChildren(i18n.getModelTreeProvider(), children, webProject, true);

		// Each outer map is keyed by message key. Its inner map holds at most one wrapper per
		// locale, which fillMap enforces with an assertion.
		final Map<String, Map<LocaleInfo, BundleEntryInfoWrapper>> globalBundles = new HashMap<String, Map<LocaleInfo, BundleEntryInfoWrapper>>();
		final Map<String, Map<LocaleInfo, BundleEntryInfoWrapper>> unitsBundles = new HashMap<String, Map<LocaleInfo, BundleEntryInfoWrapper>>();
		final Map<String, Map<LocaleInfo, BundleEntryInfoWrapper>> validationRuleBundles = new HashMap<String, Map<LocaleInfo, BundleEntryInfoWrapper>>();
		final Map<String, Map<LocaleInfo, BundleEntryInfoWrapper>> usedModelBundles = new HashMap<String, Map<LocaleInfo, BundleEntryInfoWrapper>>();
		final Map<String, Map<LocaleInfo, BundleEntryInfoWrapper>> customBundles = new HashMap<String, Map<LocaleInfo, BundleEntryInfoWrapper>>();

		// The default locale is removed and reinserted at index 0 so that it appears exactly once
		// and first. For example, [fr, en, de] with default en becomes [en, fr, de]. This list
		// also fixes the column order of every card.
		final List<LocaleInfo> localeInfoList = new ArrayList<LocaleInfo>(i18n
				.getLocales());
		final LocaleInfo defaultLocaleInfo = i18n.getDefaultLocale();
		localeInfoList.remove(defaultLocaleInfo);
		localeInfoList.add(0, defaultLocaleInfo);

		for (final LocaleInfo localeInfo : localeInfoList) {
			// globalBundle
			{
				// The HashSet copy lets the filtering loops below use Iterator.remove without
				// changing the locale's own collection.
				final Set<BundleEntryInfo> globalBundlesTemp = new HashSet<BundleEntryInfo>(
						localeInfo.getGlobalBundle());

				fillMap(globalBundlesTemp, globalBundles, localeInfo);
			}

			// unitsBundle
			{
				final Set<BundleEntryInfo> unitsBundlesTemp = new HashSet<BundleEntryInfo>(
						localeInfo.getUnitBundle());

				// A unit entry survives only if at least one of its defined unit types has a name
				// that getElementsByQName finds in the project. An entry with no defined unit
				// types keeps found false and is removed.
				final Iterator<BundleEntryInfo> i = unitsBundlesTemp.iterator();
				while (i.hasNext()) {
					final BundleEntryInfo bundleEntryInfo = i.next();

					boolean found = false;
					for (final IUnitType unitType : bundleEntryInfo
							.getDefinedUnitTypes()) {
						found = !webProject.getElementsByQName(unitType
								.getName()).isEmpty();
						if (found) {
							break;
						}
					}

					if (!found) {
						i.remove();
					}
				}

				fillMap(unitsBundlesTemp, unitsBundles, localeInfo);
			}

			// validationRuleBundle
			{
				final Set<BundleEntryInfo> validationRulesBundlesTemp = new HashSet<BundleEntryInfo>(
						localeInfo.getValidationRuleBundle());

				// Uses the same filter as the units bundle, applied here to the validation rules
				// each entry defines.
				final Iterator<BundleEntryInfo> i = validationRulesBundlesTemp
						.iterator();
				while (i.hasNext()) {
					final BundleEntryInfo bundleEntryInfo = i.next();

					boolean found = false;
					for (final IValidationRule validationRule : bundleEntryInfo
							.getDefinedValidationRules()) {
						found = !webProject.getElementsByQName(validationRule
								.getName()).isEmpty();
						if (found) {
							break;
						}
					}

					if (!found) {
						i.remove();
					}
				}

				fillMap(validationRulesBundlesTemp, validationRuleBundles,
						localeInfo);
			}

			// modelBundle
			{
				// Takes the union of the model bundle entries of every collected IWebMLElement.
				// Other collected objects are ignored, and the set merges equal entries returned
				// for different elements.
				final Set<BundleEntryInfo> usedModelBundlesTemp = new HashSet<BundleEntryInfo>();
				for (final Object obj : children) {
					if (obj instanceof IWebMLElement) {
						final IWebMLElement elem = (IWebMLElement) obj;

						usedModelBundlesTemp.addAll(localeInfo.getModelBundle(elem));
					}
				}

				fillMap(usedModelBundlesTemp, usedModelBundles, localeInfo);
			}

			// customBundle
			{
				// Custom entries are taken unfiltered.
				final Set<BundleEntryInfo> customBundlesTemp = new HashSet<BundleEntryInfo>(
						localeInfo.getCustomBundle());

				fillMap(customBundlesTemp, customBundles, localeInfo);
			}
		}
		
		final Div messagesDiv = appendixContainer.addDiv("messages");
		messagesDiv.addTitle("Messages");

		appendBundlesCard(messagesDiv, globalBundles, "Global", localeInfoList, defaultLocaleInfo);

		appendBundlesCard(messagesDiv, unitsBundles, "Units", localeInfoList, defaultLocaleInfo);

		appendBundlesCard(messagesDiv, validationRuleBundles,
				"Validation Rules", localeInfoList, defaultLocaleInfo);

		appendBundlesCard(messagesDiv, usedModelBundles, "Model", localeInfoList, defaultLocaleInfo);

		appendBundlesCard(messagesDiv, customBundles, "Custom", localeInfoList, defaultLocaleInfo);
	}

	/**
	 * Renders one card with a "Key" column followed by one column per locale in localeInfoList
	 * order. The card id is "I18N" plus the title with spaces turned into underscores, so
	 * "Validation Rules" gives "I18NValidation_Rules".
	 */
	private void appendBundlesCard(
			final AbstractContainer container,
			final Map<String, Map<LocaleInfo, BundleEntryInfoWrapper>> bundlesMap,
			final String title,
			final List<LocaleInfo> localeInfoList, 
			final LocaleInfo defaultLocaleInfo) {
		final Card card = createCard(title, container, new StringBuilder("I18N").append(title).toString().replace(' ', '_'));

		card.appendClassName("I18N");

		// Holds the column keys returned by addColumn: index 0 is the key column, and index 1 + i
		// is the column for locale i.
		final String[] columns = new String[1 + localeInfoList.size()];
		
		columns[0] = card.addColumn(new StringBuilder("I18NColumn").append(Integer.toString(0)).toString(), "Key");
		for (int i = 0; i < localeInfoList.size(); i++) {
			final LocaleInfo localeInfo = localeInfoList.get(i);
			// The default locale is recognised by identity and gets a " (default)" suffix after
			// its toString text.
			final String columnLabel = new StringBuilder(String.valueOf(localeInfo.toString()))
					.append((localeInfo == defaultLocaleInfo) ? " (default)"
							: "").toString();
			columns[1 + i] = card.addColumn(new StringBuilder("LocaleInfo")
					.append(Integer.toString(i)).toString(), columnLabel);
		}

		Card.Row row = null;
		final List<String> keys = new ArrayList<String>(bundlesMap.keySet());
		// Case-insensitive sorting puts "apple" before "Banana", where natural String order would
		// do the reverse.
		Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
		for (final String key : keys) {
			final Map<LocaleInfo, BundleEntryInfoWrapper> wrapperMap = bundlesMap.get(key);
			// Keys whose locale map is null or empty produce no row.
			if ((wrapperMap != null) && !wrapperMap.isEmpty()) {
				row = card.addRow();

				// Gathers every div of the row, key cell included, so that all of them receive the
				// row-level class after the loop.
				final Set<Div> divs = new HashSet<Div>();
				
				Div div = row.addCell(columns[0], null).addDiv("key");
				divs.add(div);
				div.addLabel(key);

				boolean hasEmpty = false;
				boolean areAllDefaults = true;
				
				final List<Div> emptyDivs = new ArrayList<Div>();
				final List<Div> inheritedDivs = new ArrayList<Div>(); 
				final List<Div> customDivs = new ArrayList<Div>();
				
				for (int i = 0; i < localeInfoList.size(); i++) {					
					final LocaleInfo localeInfo = localeInfoList.get(i);

					final BundleEntryInfoWrapper bundleEntryInfoWrapper = wrapperMap.get(localeInfo);
					// A locale with no wrapper for this key shows empty text. fillMap never stores
					// an empty message, so emptiness here means only that the locale lacks the
					// key.
					final String msg = bundleEntryInfoWrapper != null ? bundleEntryInfoWrapper.message : "";
					
					div = row.addCell(columns[1 + i], null).addDiv("value");
					
					// An empty value marks the cell empty and the row as not all defaults. A value
					// that fell back to the default message is inherited. Any other value is
					// custom and also clears areAllDefaults.
					final boolean isInherited = ((bundleEntryInfoWrapper != null) && bundleEntryInfoWrapper.isDefault);
					if(StringUtils.isEmpty(msg)) {
						hasEmpty = true;
						emptyDivs.add(div);
						areAllDefaults = false;
					} else {
						if (isInherited) {
							inheritedDivs.add(div);
						} else {
							customDivs.add(div);
							areAllDefaults = false;
						}
					}
					divs.add(div);
					div.addLabel(StringUtils.defaultIfEmpty(msg, ""));
				}
				
				// The row class is "incomplete" if any locale lacks the key, "default" if every
				// value is inherited, and otherwise "complete". For example, en custom with fr
				// inherited gives "complete", while both inherited gives "default".
				String globalClassName = "";
				if (hasEmpty) {
					globalClassName = "incomplete";
				} else if (areAllDefaults) {
					globalClassName = "default";
				} else {
					globalClassName = "complete";
				}
				
				for(final Div d: divs) {
					d.appendClassName(globalClassName);
				}
				// Per-cell classes are appended after the row class, so each value div carries
				// both.
				for(final Div d: emptyDivs) {
					d.appendClassName("empty");
				}
				for(final Div d: inheritedDivs) {
					d.appendClassName("inherited");
				}
				for(final Div d: customDivs) {
					d.appendClassName("custom");
				}			
			}
		}

	}

	/**
	 * Merges one locale's entries into the map, creating the key's inner map on first use. An
	 * entry is skipped when both its message and default message are null, or when the chosen text
	 * is empty. The assertion throws if the same key occurs twice for one locale.
	 */
	private static final void fillMap(
			final Set<BundleEntryInfo> bundlesTemp,
			final Map<String, Map<LocaleInfo, BundleEntryInfoWrapper>> map,
			final LocaleInfo localeInfo) {
		for (final BundleEntryInfo bundle : bundlesTemp) {
			final String key = bundle.getKey();

			final String msg = bundle.getMessage();
			final String defMsg = bundle.getDefaultMessage();
			if ((msg == null) && (defMsg == null)) {
				continue;
			}
			// An own message that is null or "" counts as default, and the text falls back to the
			// default message. For example, msg "" with defMsg "Hello" is stored as "Hello" with
			// isDefault true. msg null with defMsg "" becomes "" and is skipped below.
			final boolean isDefault = StringUtils.isEmpty(msg);
			final String usedMsg = StringUtils.defaultString(StringUtils
					.defaultIfEmpty(msg, defMsg));
			if (StringUtils.isEmpty(usedMsg)) {
				continue;
			}

			Map<LocaleInfo, BundleEntryInfoWrapper> m = map.get(key);
			if (m == null) {
				m = new HashMap<LocaleInfo, BundleEntryInfoWrapper>();
				map.put(key, m);
			}

			Assert.isTrue(m.get(localeInfo) == null);

			final BundleEntryInfoWrapper bundleEntryInfoWrapper = new BundleEntryInfoWrapper(
					usedMsg, localeInfo, isDefault);
			m.put(localeInfo, bundleEntryInfoWrapper);
		}
	}

	private static final void fillChildren(
			final LocaleModelTreeContentProvider modelTreeProvider,
			final Set<Object> children,
			final Object parent,
			boolean checkLocalizedFlag) {

		// Precondition: while the flag is on, any node that is not an IDataModel must be an
		// IWebMLElement, or the cast throws ClassCastException.
		if (checkLocalizedFlag
				&& (((parent instanceof IDataModel) || 
				     ("true".equals(((IWebMLElement) parent).valueOf("@localized"))))
				   )
			) {
			checkLocalizedFlag = false;
		}

		if (!checkLocalizedFlag) {
			children.add(parent);
		}

		// A null child array ends the recursion for this branch.
		final Object[] objs = modelTreeProvider.getChildren(parent);
		if (objs == null) {
			return;
		}

		for (final Object obj : objs) {
			// The flag is passed by value, so switching it off in one subtree does not affect
			// sibling branches.
			fillChildren(modelTreeProvider, children, obj, checkLocalizedFlag);
		}
	}
	
	/**
	 * Holds the text shown for one key and one locale. isDefault records that the text came from
	 * the entry's default message and not its own.
	 */
	private static final class BundleEntryInfoWrapper {
		public final LocaleInfo localeInfo;
		public final String message;
		public final boolean isDefault;
		
		BundleEntryInfoWrapper(final String message, final LocaleInfo localeInfo, final boolean isDefault) {
			this.localeInfo = localeInfo;
			this.message = message;
			this.isDefault = isDefault;
		}
	}
	
	/**
	 * Groups each locale's pattern configurations by pattern key into lists of locale and
	 * configuration pairs, in locale order with the default first. It then builds two lists of row
	 * sources: attribute types, where the type name is both the lookup id and the base type, and
	 * subtypes, which pair each SubTypeInfo with its base type.
	 */
	private void appendPatternsCard(
			final AbstractContainer appendixContainer,
			final I18NInfo i18n) {
		final List<LocaleInfo> localeInfoList = new ArrayList<LocaleInfo>(
				i18n.getLocales());
		final LocaleInfo defaultLocaleInfo = i18n.getDefaultLocale();
		localeInfoList.remove(defaultLocaleInfo);
		localeInfoList.add(0, defaultLocaleInfo);		

		final Map<String, List<PatternsPropertyInfoWrapper>> patternsMap = new HashMap<String, List<PatternsPropertyInfoWrapper>>();

		for (final LocaleInfo localeInfo : localeInfoList) {
			final Map<String, PatternConfigurationInfo> patterns = localeInfo
					.getPatterns();
			
			for (final Map.Entry<String, PatternConfigurationInfo> entry : patterns
					.entrySet()) {
				final String key = entry.getKey();

				List<PatternsPropertyInfoWrapper> list = patternsMap.get(key);
				if (list == null) {
					list = new ArrayList<PatternsPropertyInfoWrapper>();
					patternsMap.put(key, list);
				}

				list.add(new PatternsPropertyInfoWrapper(localeInfo, entry.getValue()));
			}
		}


		final List<Pair<Object, String>> types = new ArrayList<Pair<Object,String>>();
		for(final String type: DataModelHelper.getAttributeTypesSupportingLocalePattern()) {
			types.add(new Pair(type, type));
		}

		final List<Pair<Object, String>> subtypes = new ArrayList<Pair<Object,String>>();
		for(final SubTypeInfo subTypeInfo: i18n.getSubTypes()) {
			// The subtype's base type selects the PatternDescriptor, while its getId value, read
			// in appendPatterns, looks up patternsMap.
			subtypes.add(new Pair(subTypeInfo, subTypeInfo.getType()));
		}

		final Div patternsDiv = appendixContainer.addDiv("patterns");
		patternsDiv.addTitle("Patterns");

		appendPatterns(patternsDiv, "Types", "Type", types, patternsMap,
				localeInfoList, defaultLocaleInfo);
		appendPatterns(patternsDiv, "Subtypes", "Subtype", subtypes,
				patternsMap, localeInfoList, defaultLocaleInfo);
	}

	/**
	 * Renders one card with a type column, a property column and one column per locale. Each key
	 * with configured patterns gets one row per property from its descriptor's table. Only the
	 * first row of a group holds the type cell, with a class "rowspan" plus the row count, for
	 * example "rowspan7" for a decimal type.
	 */
	private void appendPatterns(final AbstractContainer patternsDiv,
			final String title,
			final String firstColTitle,
			final List<Pair<Object, String>> keys, 
			final Map<String, List<PatternsPropertyInfoWrapper>> patternsMap,
			final List<LocaleInfo> localeInfoList,
			final LocaleInfo defaultLocaleInfo) {
		
		// The div id is the lowercased title with spaces replaced by underscores, so "Types" gives
		// "types".
		final Div mainDiv  = patternsDiv.addDiv(title.toLowerCase().replace(' ', '_'));
		mainDiv.addTitle(title);

		final Card card = mainDiv.addCard(title, "I18N");

		final String[] columns = new String[2 + localeInfoList.size()];
		columns[0] = card.addColumn(firstColTitle);
		columns[1] = card.addColumn("Property"); // Property

		// Maps each locale to the column key that addColumn returned, so cells can be placed by
		// locale in the row loop.
		final Map<LocaleInfo, String> columnsForLocaleInfo = new HashMap<LocaleInfo, String>();
		for (int i = 0; i < localeInfoList.size(); i++) {
			final LocaleInfo localeInfo = localeInfoList.get(i);
			final String columnLabel = new StringBuilder(String.valueOf(localeInfo.toString()))
					.append((localeInfo == defaultLocaleInfo) ? " (default)"
							: "").toString();
			final String colKey = card.addColumn(new StringBuilder("LocaleInfo")
					.append(Integer.toString(i)).toString(), columnLabel);
			columnsForLocaleInfo.put(localeInfo, colKey);
			columns[2 + i] = colKey;
		}
		
		boolean isFirst = true;
		for (final Pair<Object, String> key : keys) {
			final Object obj = key.first;
			String id = "";
			String typeLabel = "";
			// A SubTypeInfo is labelled by its toString and looked up by its id. Any other first
			// element is treated as a String, so the cast throws ClassCastException for other
			// types.
			if (obj instanceof SubTypeInfo) {
				final SubTypeInfo subTypeInfo = (SubTypeInfo) obj;
				typeLabel = subTypeInfo.toString();
				id = subTypeInfo.getId();
			} else {
				typeLabel = (String) obj;
				id = (String) obj;
			}
			final List<PatternsPropertyInfoWrapper> patternsPropertyInfoWrappers = patternsMap.get(id);
			// Types or subtypes that no locale configures produce no rows.
			if (patternsPropertyInfoWrappers == null) {
				continue;
			}
			
			final String baseType = key.second;
			// Precondition: the base type must be one of the registered names (date, time,
			// timestamp, float, decimal, integer, boolean). Otherwise the lookup returns null and
			// the next line throws NullPointerException.
			final PatternDescriptor patternDescriptor = PatternDescriptor.getPatternDescriptor(baseType);
			final PatternsPropertyTable patternsPropertyTable = patternDescriptor.getPatternsPropertyList(patternsPropertyInfoWrappers);
			
			// Reset for every key so that each group starts with its own type cell.
			isFirst = true;
			for (final PatternsPropertyTable.Key propertyKey: patternsPropertyTable.getPropertyKeys()) {
				final String propertyLabel = propertyKey.label;
				
				final Card.Row row = card.addRow();
				if(isFirst) {
					final Cell cell = row.addCell(columns[0], "");
					
					final String rowspanClassName = new StringBuilder("rowspan")
							.append(patternsPropertyTable.getPropertyKeys().length)
							.toString();
					cell.appendClassName(rowspanClassName);
					cell.addDiv(columns[0]).addLabel(typeLabel); // type
					
					isFirst = false;
				}
				row.addCell(columns[1], "").addDiv(columns[1]).addLabel(propertyLabel); // property label
				
				// A locale without a configuration gets an empty cell. Every cell carries the
				// lowercased key name, such as "max_decimal_precision", plus "text" or "checkbox"
				// when a value exists.
				for(final LocaleInfo localeInfo: localeInfoList) {
					final String colKey = columnsForLocaleInfo.get(localeInfo);
					final PatternsPropertyInfo patternsPropertyInfo = patternsPropertyTable.getPatternsPropertyInfoFor(propertyKey, localeInfo);
					final Div div = row.addCell(colKey, "").addDiv(colKey);
					div.addLabel(patternsPropertyInfo != null ? patternsPropertyInfo.value : "");
					div.appendClassName(propertyKey.name().toLowerCase());
					if (patternsPropertyInfo != null) {
						div.appendClassName(patternsPropertyInfo.renderingClassName);
					}
				}
			}
		}
	}
	
	/**
	 * The display text and rendering class for one property of one locale's pattern configuration.
	 */
	private static final class PatternsPropertyInfo {
		
		/**
		 * className is appended to the cell div so that text values and boolean flags can be
		 * styled differently.
		 */
		public static enum RenderingType {
			TEXT_FIELD("text"), 
			CHECKBOX_FIELD("checkbox");
			
			public final String className;
			
			RenderingType(final String className) {
				this.className = className;
			}
		}
		
		public final String value;
		public final String renderingClassName;
				
		private PatternsPropertyInfo(final String value, final RenderingType renderingType) {
			this.value = value;
			this.renderingClassName = renderingType.className;
		}
		
		/**
		 * Chooses the value by comparing the key by identity. The flag properties are rendered as
		 * "true" or "false" with the checkbox class, and every other property uses the text class.
		 * PREVIEW picks its date, decimal or integer validation from the concrete table type.
		 */
		public final static PatternsPropertyInfo createPatternsPropertyInfo(
				final PatternsPropertyTable.Key key,
				final PatternConfigurationInfo patternConfigurationInfo, 
				final PatternsPropertyTable patternsPropertyTable) {
			final String pattern = patternConfigurationInfo.getPattern();
			
			if (PatternsPropertyTable.Key.BOOLEAN_TRUE_VALUE == key) {
				return new PatternsPropertyInfo(LocalePatternComposite.getYesText(pattern), RenderingType.TEXT_FIELD);
			} else if (PatternsPropertyTable.Key.BOOLEAN_FALSE_VALUE == key) {
				return new PatternsPropertyInfo(LocalePatternComposite.getNoText(pattern), RenderingType.TEXT_FIELD);
			} else if (PatternsPropertyTable.Key.PATTERN == key) {
				return new PatternsPropertyInfo(pattern, RenderingType.TEXT_FIELD);
			} else if (PatternsPropertyTable.Key.USE_EXPLICIT_NUMBER_PATTERN == key) {
				return new PatternsPropertyInfo(Boolean.toString(patternConfigurationInfo.isUseNumberPattern()), RenderingType.CHECKBOX_FIELD);
			} else if (PatternsPropertyTable.Key.MAX_DECIMAL_PRECISION == key) {
				return new PatternsPropertyInfo(patternConfigurationInfo.getMaxDecimal(), RenderingType.TEXT_FIELD);
			} else if (PatternsPropertyTable.Key.MIN_DECIMAL_PRECISION == key) {
				return new PatternsPropertyInfo(patternConfigurationInfo.getMinDecimal(), RenderingType.TEXT_FIELD);
			} else if (PatternsPropertyTable.Key.MIN_INTEGER_DIGITS == key) {
				return new PatternsPropertyInfo(patternConfigurationInfo.getMinInteger(), RenderingType.TEXT_FIELD);
			} else if (PatternsPropertyTable.Key.USE_THOUSAND_SEPARATOR == key) {
				return new PatternsPropertyInfo(Boolean.toString(patternConfigurationInfo.isUseThousandSeparator()), RenderingType.CHECKBOX_FIELD);
			} else if (PatternsPropertyTable.Key.PREVIEW == key) {
				if (patternsPropertyTable instanceof DatePatternDescriptor.DatePatternsPropertyTable) {
					return new PatternsPropertyInfo(LocalePatternComposite.validateAsDate(patternConfigurationInfo, patternsPropertyTable.baseType), RenderingType.TEXT_FIELD);
				} else if (patternsPropertyTable instanceof DecimalNumberPatternDescriptor.DecimalPatternsPropertyTable) {
					return new PatternsPropertyInfo(LocalePatternComposite.validateAsDecimal(patternConfigurationInfo), RenderingType.TEXT_FIELD);
				} else if (patternsPropertyTable instanceof IntegerPatternDescriptor.IntegerPatternsPropertyTable) {
					return new PatternsPropertyInfo(LocalePatternComposite.validateAsInteger(patternConfigurationInfo), RenderingType.TEXT_FIELD);
				}
			}
			
			// Reached only for PREVIEW on a table that is none of the three types above. The
			// caller then shows an empty cell.
			return null;
		}
	}
	
	/**
	 * Holds one pattern key's configurations indexed by locale. Subclasses fix which property rows
	 * are shown and in what order.
	 */
	private static abstract class PatternsPropertyTable {

		/**
		 * label is shown in the property column, and name(), lowercased, becomes a CSS class of
		 * each value cell.
		 */
		public static enum Key {
			BOOLEAN_TRUE_VALUE("True Value:"),
			BOOLEAN_FALSE_VALUE("False Value:"), 
			PATTERN("Pattern:"), 
			USE_EXPLICIT_NUMBER_PATTERN("Use Explicit Number Pattern"), 
			MAX_DECIMAL_PRECISION("Max Decimal Precision:"), 
			MIN_DECIMAL_PRECISION("Min Decimal Precision:"), 
			MIN_INTEGER_DIGITS("Min Integer Digits:"), 
			USE_THOUSAND_SEPARATOR("Use Thousand Separator:"),
			PREVIEW("Preview:");

			public final String label;

			Key(final String label) {
				this.label = label;
			}
		}

		/**
		 * Keyed by locale. If two wrappers share a locale, the later one overwrites the earlier.
		 */
		private final Map<LocaleInfo, PatternConfigurationInfo> patternConfigurationInfoMap = new HashMap<LocaleInfo, PatternConfigurationInfo>();
		/**
		 * Kept so that the date preview can validate against the exact base type: date, time or
		 * timestamp.
		 */
		public final String baseType;

		public PatternsPropertyTable(
				final java.util.List<PatternsPropertyInfoWrapper> patternsPropertyInfoWrappers, 
				final String baseType) {
			super();

			for (final PatternsPropertyInfoWrapper wrapper : patternsPropertyInfoWrappers) {
				patternConfigurationInfoMap.put(wrapper.localeInfo,
						wrapper.patternConfigurationInfo);
			}

			this.baseType = baseType;
		}

		public abstract Key[] getPropertyKeys();

		/**
		 * Returns null when the locale has no configuration for this key. Otherwise it delegates
		 * to createPatternsPropertyInfo, passing this table so that the preview can tell which
		 * kind it is.
		 */
		public final PatternsPropertyInfo getPatternsPropertyInfoFor(
				final PatternsPropertyTable.Key propertyKey,
				final LocaleInfo localeInfo) {

			final PatternConfigurationInfo patternConfigurationInfo = patternConfigurationInfoMap
					.get(localeInfo);
			if (patternConfigurationInfo == null) {
				return null;
			}

			return PatternsPropertyInfo.createPatternsPropertyInfo(propertyKey,
					patternConfigurationInfo, this);
		}

	}
	
	/**
	 * Pairs a locale with its configuration for one pattern key. Lists of these feed
	 * PatternsPropertyTable.
	 */
	private static final class PatternsPropertyInfoWrapper {
		public final LocaleInfo localeInfo;
		public final PatternConfigurationInfo patternConfigurationInfo;

		public PatternsPropertyInfoWrapper(final LocaleInfo localeInfo,
				final PatternConfigurationInfo patternConfigurationInfo) {
			this.localeInfo = localeInfo;
			this.patternConfigurationInfo = patternConfigurationInfo;
		}
	}
	
	/**
	 * Maps a base type name to a descriptor that builds the matching property table. The map is
	 * built once in the static initializer and is unmodifiable.
	 */
	private static abstract class PatternDescriptor {
		
		private static final Map<String, PatternDescriptor> PATTERN_DESCRIPTORS;
		static {
			final Map<String, PatternDescriptor> map = new HashMap<String, PatternDescriptor>();
			
			// date, time and timestamp share the date table, float and decimal share the decimal
			// table, and integer and boolean each have their own.
			for(final PatternDescriptor patternDescriptor: new PatternDescriptor[] {
				new DatePatternDescriptor("date"),
				new DatePatternDescriptor("time"),
				new DatePatternDescriptor("timestamp"),
				new DecimalNumberPatternDescriptor("float"),
				new DecimalNumberPatternDescriptor("decimal"),
				new IntegerPatternDescriptor("integer"),
				new BooleanPatternDescriptor("boolean")
			}) {
				map.put(patternDescriptor.baseType, patternDescriptor);
			}
			
			PATTERN_DESCRIPTORS = Collections.unmodifiableMap(map);
		}
		
		public final static PatternDescriptor getPatternDescriptor(final String baseType) {
			return PATTERN_DESCRIPTORS.get(baseType);
		}
		
		public final String baseType;
		
		public PatternDescriptor(final String baseType) {
			super();
			this.baseType = baseType;
		}
		
		/**
		 * Wraps the given per-locale configurations in the table kind that belongs to this
		 * descriptor.
		 */
		public abstract PatternsPropertyTable getPatternsPropertyList(
				final List<PatternsPropertyInfoWrapper> patternsPropertyInfoWrappers);
	}
	
	private final static class DatePatternDescriptor extends PatternDescriptor {

		public DatePatternDescriptor(final String baseType) {
			super(baseType);
		}
		
		@Override
		public PatternsPropertyTable getPatternsPropertyList(
				final List<PatternsPropertyInfoWrapper> patternsPropertyInfoWrappers) {
			return new DatePatternsPropertyTable(patternsPropertyInfoWrappers, baseType);
		}
		
		private static final class DatePatternsPropertyTable extends PatternsPropertyTable {

			/**
			 * Date-like types show only the pattern and its preview.
			 */
			private static final PatternsPropertyTable.Key[] KEYS = new PatternsPropertyTable.Key[] { 
					PatternsPropertyTable.Key.PATTERN,
					PatternsPropertyTable.Key.PREVIEW
				};
			
			public DatePatternsPropertyTable(
					final java.util.List<PatternsPropertyInfoWrapper> patternsPropertyInfoWrappers,
					final String baseType) {
				super(patternsPropertyInfoWrappers, baseType);
			}

			@Override
			public PatternsPropertyTable.Key[] getPropertyKeys() {
				return KEYS;
			}
		}
	} 	
	
	private final static class DecimalNumberPatternDescriptor extends PatternDescriptor {
		
		public DecimalNumberPatternDescriptor(final String baseType) {
			super(baseType);
		}
		
		@Override
		public PatternsPropertyTable getPatternsPropertyList(
				final List<PatternsPropertyInfoWrapper> patternsPropertyInfoWrappers) {
			return new DecimalPatternsPropertyTable(patternsPropertyInfoWrappers, baseType);
		}
		
		private static final class DecimalPatternsPropertyTable extends PatternsPropertyTable {

			/**
			 * The array order is the row order in the card. The explicit-pattern flag comes first
			 * and the preview comes last.
			 */
			private static final PatternsPropertyTable.Key[] KEYS = new PatternsPropertyTable.Key[] { 
					PatternsPropertyTable.Key.USE_EXPLICIT_NUMBER_PATTERN,
					PatternsPropertyTable.Key.MAX_DECIMAL_PRECISION, 
					PatternsPropertyTable.Key.MIN_DECIMAL_PRECISION,
					PatternsPropertyTable.Key.MIN_INTEGER_DIGITS, 
					PatternsPropertyTable.Key.USE_THOUSAND_SEPARATOR,
					PatternsPropertyTable.Key.PATTERN,
					PatternsPropertyTable.Key.PREVIEW
				};

			public DecimalPatternsPropertyTable(
					final java.util.List<PatternsPropertyInfoWrapper> patternsPropertyInfoWrappers,
					final String baseType) {
				super(patternsPropertyInfoWrappers, baseType);
			}

			@Override
			public PatternsPropertyTable.Key[] getPropertyKeys() {
				return KEYS;
			}
		}
	}
	
	private final static class IntegerPatternDescriptor extends PatternDescriptor {
		public IntegerPatternDescriptor(final String baseType) {
			super(baseType);
		}
		
		@Override
		public PatternsPropertyTable getPatternsPropertyList(
				final List<PatternsPropertyInfoWrapper> patternsPropertyInfoWrappers) {
			return new IntegerPatternsPropertyTable(patternsPropertyInfoWrappers, baseType);
		}
		
		private static final class IntegerPatternsPropertyTable extends PatternsPropertyTable {

			/**
			 * Same as the decimal rows except that both decimal precision settings are left out.
			 */
			private static final PatternsPropertyTable.Key[] KEYS = new PatternsPropertyTable.Key[] { 
					PatternsPropertyTable.Key.USE_EXPLICIT_NUMBER_PATTERN,
					PatternsPropertyTable.Key.MIN_INTEGER_DIGITS,
					PatternsPropertyTable.Key.USE_THOUSAND_SEPARATOR,
					PatternsPropertyTable.Key.PATTERN,
					PatternsPropertyTable.Key.PREVIEW
				};

			public IntegerPatternsPropertyTable(
					final java.util.List<PatternsPropertyInfoWrapper> patternsPropertyInfoWrappers, 
					final String baseType) {
				super(patternsPropertyInfoWrappers, baseType);
			}

			@Override
			public PatternsPropertyTable.Key[] getPropertyKeys() {
				return KEYS;
			}

		}
	}
	
	private final static class BooleanPatternDescriptor extends PatternDescriptor {
		public BooleanPatternDescriptor(final String baseType) {
			super(baseType);
		}
		
		@Override
		public PatternsPropertyTable getPatternsPropertyList(
				final List<PatternsPropertyInfoWrapper> patternsPropertyInfoWrappers) {
			return new BooleanPatternsPropertyTable(patternsPropertyInfoWrappers, baseType);
		}

		private static final class BooleanPatternsPropertyTable extends PatternsPropertyTable {
			/**
			 * Booleans show only the true and false texts, so no preview is computed for them.
			 */
			private static final PatternsPropertyTable.Key[] KEYS = new PatternsPropertyTable.Key[] { 
					PatternsPropertyTable.Key.BOOLEAN_TRUE_VALUE,
					PatternsPropertyTable.Key.BOOLEAN_FALSE_VALUE,
				};

			public BooleanPatternsPropertyTable(
					final java.util.List<PatternsPropertyInfoWrapper> patternsPropertyInfoWrappers, 
					final String baseType) {
				super(patternsPropertyInfoWrappers, baseType);
			}

			@Override
			public PatternsPropertyTable.Key[] getPropertyKeys() {
				return KEYS;
			}
		}
	}
}
