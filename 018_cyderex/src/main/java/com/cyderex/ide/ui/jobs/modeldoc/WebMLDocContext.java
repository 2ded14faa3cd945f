/*
 * Answers the WebML-specific questions asked by the model documentation generator: the display
 * text for an element, its icon path, how id references resolve, property labels, the sort order
 * of a flat list, couplings and which appendix pages exist. The static factory splits the
 * selection into models and diagram models with getElements, then the private constructor hands
 * both to the abstract base and builds one coupling helper over the project directory.
 * getCouplings and getUnitParameter delegate to that helper, so they depend on the constructor
 * having finished. getText is used both directly and by the flat comparator to order elements of
 * the same type.
 */
package com.cyderex.ide.ui.jobs.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAppendix;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyFactory;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.DeploymentTaskType;
import com.cyderex.ide.core.SelectorExpressionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.modeldoc.AbstractWebMLDocContext;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.modeldoc.WebMLDocCoupling;
import com.cyderex.ide.core.modeldoc.WebMLDocPropertyFactory;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.grid.views.GridContentOutlinePage;
import com.cyderex.ide.ui.jobs.modeldoc.appendix.I18NPage;
import com.cyderex.ide.ui.jobs.modeldoc.appendix.ReportPage;
import com.cyderex.ide.ui.jobs.modeldoc.appendix.StatisticsPage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitType;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Final, and instances come only from createWebMLDocContext, so the model/diagram split is always
 * done before construction.
 */
public final class WebMLDocContext extends AbstractWebMLDocContext {
	/**
	 * Comparator for flat element lists: null elements sort last, same-type WebML elements sort
	 * case-insensitively by their getText label, and anything else falls back to the base object
	 * comparator. Example: two units of one type labelled "beta" and "Alpha" sort as Alpha, beta.
	 */
	private final Comparator<IMFElement> FLAT_ELEMENT_COMPARATOR = new Comparator<IMFElement>() {

		@Override
		public final int compare(IMFElement elem1, IMFElement elem2) {
			// With sorting switched off every pair compares equal, so a stable sort keeps the
			// input order.
			if (!ModelDocSheet.ENABLE_ELEMENT_SORTING) {
				return 0;
			}
			if (elem1 == elem2) {
				return 0;
			}
			if (elem1 == null) {
				return 1;
			}
			if (elem2 == null) {
				return -1;
			}
			Class<? extends IMFElement> type1 = elem1.getPublicType();
			Class<? extends IMFElement> type2 = elem2.getPublicType();
			// Public types are compared by identity, so a subtype and its supertype take the base
			// comparator path.
			if (type1 == type2) {
				if ((elem1 instanceof IWebMLElement) && (elem2 instanceof IWebMLElement)) {
					return String.CASE_INSENSITIVE_ORDER.compare(getText(elem1), getText(elem2));
				}
			}
			return getBaseObjectComparator().compare(elem1, elem2);
		}
	};

	/**
	 * Created once in the constructor and only read afterwards by getCouplings and
	 * getUnitParameter.
	 */
	private final WebMLDocCouplingHelper webMLDocCouplingHelper;

	/**
	 * Lets getElements separate the selection, minus elementsToSkip, into the model list and the
	 * diagram set before the private constructor runs. The monitor, if given, is marked done
	 * whether or not construction succeeds.
	 */
	public static final WebMLDocContext createWebMLDocContext(List<IMFElement> selectedElements, Set<IMFElement> elementsToSkip, IFile projectFile, IGenerationMode mode,
			GenerationSettings generationSettings, MFUIPlugin.ImageFormat imageFormat, boolean generateAppendix,
			Comparator<Object> baseObjectComparator, Writer log, IProgressMonitor modelDocContextCreationMonitor) {
		Pair<List<IMFElement>, Set<IMFElement>> pair = getElements(selectedElements, elementsToSkip, baseObjectComparator);
		List<IMFElement> models = pair.first;
		Set<IMFElement> diagramModels = pair.second;
		return new WebMLDocContext(models, diagramModels, projectFile, mode, generationSettings, imageFormat, generateAppendix,
				baseObjectComparator, log, modelDocContextCreationMonitor);
	}

	private WebMLDocContext(List<IMFElement> models, Set<IMFElement> diagramModels, IFile projectFile, IGenerationMode mode,
			GenerationSettings generationSettings, MFUIPlugin.ImageFormat imageFormat, boolean generateAppendix,
			Comparator<Object> baseObjectComparator, Writer log, IProgressMonitor modelDocContextCreationMonitor) {
		super(models, diagramModels, projectFile, mode, generationSettings, imageFormat, generateAppendix, baseObjectComparator, log);
		// The helper is rooted at the parent directory of the file that holds the project root
		// element, and its root is cast to IWebProject.
		try {
			// initialize webml doc helpers
			String projectDir = MFPlugin.getDefault().getFile(getProjectRootElement()).getLocation().toFile().getParentFile()
					.getAbsolutePath();
			webMLDocCouplingHelper = new WebMLDocCouplingHelper(projectDir, (IWebProject) getProjectRootElement(), getModels(),
					modelDocContextCreationMonitor);
		} finally {
			// close the monitor, if any
			if (modelDocContextCreationMonitor != null) {
				// Done sits in finally so the creation monitor is closed even when resolving the
				// project file or building the helper throws.
				modelDocContextCreationMonitor.done();
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ModelDocContext methods
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public final List<Pair<String, IMFElement>> getIdRefs(IMFRootElement rootElem, String value, String invalidIdRefChar) {
		// Values carrying the XPath marker list whitespace-separated XPath expressions, each
		// resolved against rootElem. Results that are not WebML elements are skipped, and each hit
		// is followed by a "|" pair with a null element. Example: two resolved paths give [A, |,
		// B, |], trimmed below to [A, |, B].
		if (value.startsWith("@XPATH_EXPRESSION@")) {
			List<Pair<String, IMFElement>> idRefs = new ArrayList<Pair<String, IMFElement>>();
			value = value.substring("@XPATH_EXPRESSION@".length());
			for (String xPath : StringUtils.split(value)) {
				IMFElement elem = rootElem.selectSingleElement(xPath);
				if (elem instanceof IWebMLElement) {
					IWebMLElement webMLElement = (IWebMLElement) elem;
					idRefs.add(new Pair<String, IMFElement>(getText(webMLElement), webMLElement));
					idRefs.add(new Pair<String, IMFElement>("|", null));
				}
			}
			// drop the trailing separator
			if (!idRefs.isEmpty()) {
				// Only the last separator is removed, so an empty or fully unresolved list is
				// returned empty.
				idRefs.remove(idRefs.size() - 1);
			}
			return idRefs;
		} else {
			// Values without the marker are handled as plain id references by the shared label
			// provider.
			return WebMLElementLabelProvider.getIdRefs(rootElem, value, invalidIdRefChar);
		}
	}

	@Override
	public final String getImagePath(Object object) {
		// Defaults for objects of no handled kind: they all share the EMPTY_ICON tag and the blank
		// image.
		String tag = "EMPTY_ICON";
		Image image = MFImages.get(MFImages.Key.BLANK);
		if (object instanceof IWebMLElement) {
			// register webml element icon
			IWebMLElement element = (IWebMLElement) object;
			// Units and sub-units are keyed by their name path. A sub-unit without a known type
			// gets a null image here, which is replaced by the blank image further down.
			if (element instanceof IUnit) {
				tag = UnitHelper.getNamePath(element);
				image = WebMLElementLabelProvider.getUnitImage((IUnit) element, "16");
			} else if (element instanceof ISubUnit) {
				tag = UnitHelper.getNamePath(element);
				ISubUnitType subUnitType = UnitHelper.getSubUnitType((ISubUnit) element);
				image = subUnitType != null ? subUnitType.getIcon() : null;
			} else if (element instanceof IServiceDataProvider) {
				tag = element.getQName().getQualifiedName();
				IServiceDataProviderType serviceDataProviderType = UnitHelper.getServiceDataProviderType((IServiceDataProvider) element);
				if (serviceDataProviderType != null) {
					// The provider type is appended after a '/', which is turned into '_' below,
					// so the tag becomes qualifiedName_type.
					tag += '/' + serviceDataProviderType.getType();
					image = serviceDataProviderType.getIcon();
				} else {
					image = WebMLElementLabelProvider.INSTANCE.getGenericImage(element.getPublicType());
				}
			} else if (element instanceof IDeploymentTask) {
				String type = element.valueOf("@type");
				DeploymentTaskType deploymentTaskType = DeploymentTaskType.getType(type);
				String className = DeploymentTaskType.class.getSimpleName();
				// An unknown deployment task type keeps the blank image, and all such tasks share
				// one tag.
				if (deploymentTaskType == null) {
					tag = "UNKNOWN_" + className;
				} else {
					tag = className + "_" + deploymentTaskType.id;
					image = WebMLElementLabelProvider.getDeploymentTaskImage(deploymentTaskType);
				}
			} else if (element instanceof ILink && "transport".equals(element.valueOf("@type"))) {
					tag = "Transport" + element.getQName().getQualifiedName();
					image = WebMLImages.get(WebMLImages.Key.TRANSPORT_LINK);
			} else {
				if (element instanceof ILayoutUnit) {
					// A layout unit points to a unit through its unitId attribute. When the
					// attribute is blank the reference is null, and anything that is not a unit
					// shows the unknown-unit icon.
					String unitId = element.valueOf("@unitId");
					IMFElement refElem = StringUtils.isBlank(unitId) ? null : element.getElementById(unitId);
					tag = element.getQName().getQualifiedName() + "_" + UnitHelper.getNamePath(refElem);
					image = refElem instanceof IUnit ? WebMLElementLabelProvider.getUnitImage((IUnit) refElem, "16")
							: UnitsImages.get(UnitsImages.Key.UNKNOWN_UNIT);
				} else {
					tag = element.getQName().getQualifiedName();
					image = WebMLElementLabelProvider.INSTANCE.getGenericImage(element.getPublicType());
				}
			}
			// Normalization for every WebML element: a missing image becomes blank, '/' and ':'
			// become '_', and escapeJava escapes quotes, backslashes and non-ASCII characters in
			// the tag.
			image = image == null ? MFImages.get(MFImages.Key.BLANK) : image;
			tag = tag.replace('/', '_');
			tag = tag.replace(':', '_');
			tag = StringEscapeUtils.escapeJava(tag);
		} else if (object instanceof ModelDocAttributeType) {
			ModelDocAttributeType docAttributeType = (ModelDocAttributeType) object;
			// Tags for attribute types take the form ModelDocAttributeType_<name>. Types without a
			// branch below keep the blank image.
			tag = ModelDocAttributeType.class.getSimpleName() + "_" + docAttributeType.name();
			if (object == ModelDocAttributeType.GENERAL) {
				image = WebMLImages.get(WebMLImages.Key.TAB_GENERAL);
			} else if (object == WebMLDocAttributeType.MAPPING) {
				image = WebMLImages.get(WebMLImages.Key.TAB_MAPPING);
			} else if (object == WebMLDocAttributeType.BLOB) {
				image = WebMLImages.get(WebMLImages.Key.TAB_BLOB);
			} else if (object == WebMLDocAttributeType.ADVANCED_MAPPING) {
				image = WebMLImages.get(WebMLImages.Key.TAB_ADV_MAPPING);
			} else if (object == WebMLDocAttributeType.RUNTIME_MAPPING) {
				image = WebMLImages.get(WebMLImages.Key.TAB_RT_MAPPING);
			} else if (object == WebMLDocAttributeType.LAYOUT) {
				image = WebMLImages.get(WebMLImages.Key.TAB_LAYOUT);
			} else if (object == WebMLDocAttributeType.AJAX) {
				image = WebMLImages.get(WebMLImages.Key.TAB_AJAX);
			} else if (object == WebMLDocAttributeType.CONDITION) {
				image = WebMLImages.get(WebMLImages.Key.TAB_CONDITION);
			} else if (object == WebMLDocAttributeType.SECURITY) {
				image = WebMLImages.get(WebMLImages.Key.TAB_SECURITY);
			} else if (object == WebMLDocAttributeType.SERVICES) {
				image = WebMLImages.get(WebMLImages.Key.TAB_SERVICES);
			} else if (object == WebMLDocAttributeType.LOCALIZATION) {
				image = WebMLImages.get(WebMLImages.Key.TAB_LOCALIZATION);
			} else if (object == WebMLDocAttributeType.STATISTICS) {
				image = WebMLImages.get(WebMLImages.Key.TAB_STATISTICS);
			} else if (object == WebMLDocAttributeType.ADVANCED) {
				image = WebMLImages.get(WebMLImages.Key.TAB_ADVANCED);
			} else if (object == WebMLDocAttributeType.DEPLOYMENT) {
				image = WebMLImages.get(WebMLImages.Key.TAB_DEPLOYMENT);
			} else if (object == ModelDocAttributeType.APPEARANCE) {
				image = WebMLImages.get(WebMLImages.Key.TAB_APPEARANCE);
			} else if (object == WebMLDocAttributeType.INCOMING_PARAMETER || object == WebMLDocAttributeType.OUTGOING_PARAMETER) {
				image = WebMLImages.get(WebMLImages.Key.LINK_PARAMETER);
			} else if (object == WebMLDocAttributeType.BPM) {
				image = WebMLImages.get(WebMLImages.Key.TAB_BPM);
			} else if (object == WebMLDocAttributeType.BAM) {
				image = WebMLImages.get(WebMLImages.Key.TAB_BAM);
			}
			// Reached only when a matched key returns no image; the problem is logged and the
			// blank image is used so registration still gets an image.
			if (image == null) {
				System.err.println("Missing image for " + tag + " in " + getClass() + ".getImagePath");
				image = MFImages.get(MFImages.Key.BLANK);
			}
		} else if (object instanceof Class) {
			// Classes are keyed by simple name and get the generic icon for that type, normalized
			// the same way as element tags.
			Class<? extends IMFElement> publicType = (Class<? extends IMFElement>) object;
			tag = publicType.getSimpleName();
			image = WebMLElementLabelProvider.INSTANCE.getGenericImage(publicType);
			image = image == null ? MFImages.get(MFImages.Key.BLANK) : image;
			tag = tag.replace('/', '_');
			tag = tag.replace(':', '_');
			tag = StringEscapeUtils.escapeJava(tag);
		} else if (object instanceof IUnitType) {
			IUnitType unitType = (IUnitType) object;
			tag = unitType.getName();
			image = unitType.getIcon16();
		} else if (object instanceof ISubUnitType) {
			ISubUnitType subUnitType = (ISubUnitType) object;
			tag = subUnitType.getElementName();
			image = subUnitType.getIcon();
		}
		// The tag decides which registered icon this path refers to, so objects given the same tag
		// share one icon.
		return registerIconForTag(image, tag);
	}

	@Override
	public final String getText(Object object) {
		// Checked first, so the project root is always labelled "Project" and never goes through
		// the tree-node text.
		if (object instanceof IWebProject) {
			return "Project";
		}
		if (object instanceof Class) {
			return WebMLElementLabelProvider.getGenericText((Class) object);
		}
		if (object instanceof IWebMLElement) {
			IWebMLElement element = (IWebMLElement) object;
			// The grid outline's tree-node configuration for the element's public type supplies
			// the label when one exists. A null label becomes "", and a grid directly under a
			// generic page is prefixed. Example: "Grid" becomes "Main Grid".
			IMFTreeNodeConfig treeNodeConfig = GridContentOutlinePage.OutlineEditPartFactory.TREE_NODE_CONFIGS.get(element.getPublicType());
			if (treeNodeConfig instanceof AbstractMFTreeNodeConfig) {
				String txt = StringUtils.defaultString(((AbstractMFTreeNodeConfig) treeNodeConfig).getText(element, null));
				return element instanceof IGrid && element.getParentElement() instanceof IGenericPage ? ("Main " + txt) : txt;
			} else {
				String genericText = WebMLElementLabelProvider.INSTANCE.getText(element);
				// A deployment task with a known type and a matching label provider gets that
				// provider's label appended after a space; otherwise the generic text alone is
				// returned.
				if (element instanceof IDeploymentTask) {
					String type = element.valueOf("@type");
					DeploymentTaskType deploymentTaskType = DeploymentTaskType.getType(type);
					if (deploymentTaskType != null) {
						LabelProvider labelProvider = WebMLElementLabelProvider.getDeploymentTaskLabelProvider(deploymentTaskType);
						if (labelProvider != null) {
							String label = labelProvider.getText(element);
							return genericText + " " + label;
						}
					}
				}
				return genericText;
			}
		}
		return WebMLElementLabelProvider.INSTANCE.getText(object);
	}

	@Override
	public final String getPropertyLabel(Object prop) {
		// Only unit properties and validation properties are supported; any other object stops
		// generation with a runtime exception naming it.
		if (prop instanceof IUnitProperty) {
			return ((IUnitProperty) prop).getLabel();
		} else if (prop instanceof IValidationProperty) {
			return ComponentsViewers.LABEL_PROVIDER.getText(prop);
		}
		throw new RuntimeException("Unknown property " + prop);
	}

	@Override
	public final String getLabelSelectorExpression(IMFElement selector, String xmlAttrValue) {
		// The helper returns a pair whose first element is the label, shortened to the label
		// provider's default width.
		return SelectorExpressionHelper.getLabelSelectorExpression(selector, xmlAttrValue,
				WebMLElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH, WebMLElementLabelProvider.INSTANCE).first;
	}

	@Override
	public final String getLabelDerivationQuery(IMFElement element) {
		// A blank derivationQuery attribute is returned as read. A non-blank one is replaced by
		// its user-friendly form, and if that conversion fails the raw attribute is logged and
		// returned.
		String derivationQuery = element.valueOf("@derivationQuery");
		if (StringUtils.isNotBlank(derivationQuery)) {
			try {
				derivationQuery = DerivationPlugin.getUserFriendlyDerivationQuery(element);
			} catch (DerivationException e) {
				System.err.println("Invalid derivation query " + derivationQuery + " \n" + e.getMessage());
			}
		}
		return derivationQuery;
	}

	@Override
	public final Comparator<IMFElement> getFlatElementComparator() {
		// Returns the same comparator instance on every call; its result depends on the sorting
		// switch at the moment of comparison.
		return FLAT_ELEMENT_COMPARATOR;
	}

	@Override
	public final ModelDocPropertyFactory getModelDocPropertyFactory() {
		return WebMLDocPropertyFactory.INSTANCE;
	}

	@Override
	public final Set<WebMLDocCoupling> getCouplings(IWebMLElement element, boolean inputFlag) {
		// inputFlag is passed through unchanged; the coupling sets come from the helper built at
		// construction.
		return webMLDocCouplingHelper.getCouplings(element, inputFlag);
	}

	@Override
	public final WebMLDocCoupling.UnitParameter getUnitParameter(IUnit unit, String parameterName) {
		return webMLDocCouplingHelper.getUnitParameter(unit, parameterName);
	}

	@Override
	public final ModelDocAppendix createModelDocAppendix(IModelDocContext.AppendixInfo appendixInfo) {
		return createWebMLDocAppendix(this, appendixInfo);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ModelDocContext static methods
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static final ModelDocAppendix createWebMLDocAppendix(IModelDocContext modelDocContext, IModelDocContext.AppendixInfo appendixInfo) {
		// The appendix takes the context's title and generation mode; its sheet is then built from
		// the context and the requested appendix info.
		ModelDocAppendix modelDocAppendix = new ModelDocAppendix(modelDocContext.getTitle(), modelDocContext.getMode());
		modelDocAppendix.addModelDocAppendixSheet(modelDocContext, appendixInfo);
		return modelDocAppendix;
	}

	@Override
	public AbstractAppendixPage createAppendixPage(AppendixInfoKind appendixInfoKind) {
		return createWebMLDocAppendixPage(this, appendixInfoKind);
	}

	private static final AbstractAppendixPage createWebMLDocAppendixPage(IModelDocContext modelDocContext, AppendixInfoKind appendixInfoKind) {
		// Kinds are compared by identity. Kinds other than statistics, report and i18n get null,
		// so callers must allow for a missing page.
		if (appendixInfoKind == STATISTICS) {
			return new StatisticsPage(appendixInfoKind, modelDocContext);
		}
		if (appendixInfoKind == REPORT) {
			return new ReportPage(appendixInfoKind, modelDocContext);
		}
		if (appendixInfoKind == I18N) {
			return new I18NPage(appendixInfoKind, modelDocContext);
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// AbstractModelDocContext methods
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected List<ModelDocAttributeType> createModelDocAttributeTypes() {
		// A new list is built on each call: incoming and outgoing parameter types first, then the
		// unit-level types, then the model-level BPM and BAM types. GENERAL and APPEARANCE are not
		// added here, although getImagePath has icons for them.
		List<ModelDocAttributeType> list = new ArrayList<ModelDocAttributeType>();

		list.add(WebMLDocAttributeType.INCOMING_PARAMETER);
		list.add(WebMLDocAttributeType.OUTGOING_PARAMETER);

		// unit
		list.add(WebMLDocAttributeType.MAPPING);
		list.add(WebMLDocAttributeType.BLOB);
		list.add(WebMLDocAttributeType.ADVANCED_MAPPING);
		list.add(WebMLDocAttributeType.RUNTIME_MAPPING);
		list.add(WebMLDocAttributeType.LAYOUT);
		list.add(WebMLDocAttributeType.AJAX);
		list.add(WebMLDocAttributeType.CONDITION);
		list.add(WebMLDocAttributeType.SECURITY);
		list.add(WebMLDocAttributeType.SERVICES);
		list.add(WebMLDocAttributeType.LOCALIZATION);
		list.add(WebMLDocAttributeType.STATISTICS);
		list.add(WebMLDocAttributeType.ADVANCED);
		list.add(WebMLDocAttributeType.DEPLOYMENT);

		// model
		list.add(WebMLDocAttributeType.BPM);
		list.add(WebMLDocAttributeType.BAM);

		return list;
	}

}
