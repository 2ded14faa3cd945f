/*
 * Describes one unit type: its identity, icons, link and layout capabilities, and the child
 * sub-unit, service-data-provider, input and output descriptions, all read from a configuration
 * XML element. A constructor sets only the name, the optional workspace folder, the absolute path
 * and an empty layout-name list. setRootElement must run next, since it fills every other field
 * and creates the child lists that the list getters copy. Icons are looked up through the owning
 * UnitModel and fall back to the UnitsImages unknown-unit images. Template files are looked up on
 * disk under the absolute path.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.commons.eclipse.ui.graphics.Images;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsImages.Key;
import com.cyderex.ide.units.core.IInputDescription;
import com.cyderex.ide.units.core.IOutputDescription;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Adapts to IResource only, through getAdapter; its properties are loaded by the inherited
 * loadProperties during setRootElement.
 */
public class UnitType extends AbstractPropertyHolderType implements IUnitType, IAdaptable {
	private String name;
	/**
	 * Null when the name-based constructor is used, which makes isWorkspaceUnitType false and
	 * getAdapter return null.
	 */
	private IFolder folder;
	private String absolutePath;
	private boolean content;
	private boolean operation;
	private Set<String> viewTypes;
	private String idPrefix;
	private String namePrefix;
	private String label;
	private boolean customIcon;
	private boolean linkSource;
	private boolean linkTarget;
	private boolean okLinkSource;
	private boolean okLinkTarget;
	private boolean koLinkSource;
	private boolean koLinkTarget;
	private boolean multipleOKLinkCardinality;
	private boolean multipleKOLinkCardinality;
	private String defaultIntraPageLinkType;
	private String defaultTowardsOperationLinkType;
	private List<ISubUnitType> subUnitTypes;
	private List<IServiceDataProviderType> serviceDataProviderTypes;
	/**
	 * Filled from subUnitTypes at the end of setRootElement and keyed by each child's element
	 * name, so getSubUnitType only sees children known at that point.
	 */
	private Map<String, ISubUnitType> subUnitTypesByNames;
	private List<IInputDescription> inputDescriptions;
	private List<IOutputDescription> outputDescriptions;
	/**
	 * Unlike the other lists this one is created in both constructors, so layout names can be
	 * added before setRootElement runs.
	 */
	private List<String> layoutNames;
	private String description;
	private String beanDescription;
	private String layoutAttributesScriptText;
	private String layoutFieldsScriptText;
	private String layoutLinksScriptText;
	private String okLinkCodesScriptText;
	private String koLinkCodesScriptText;
	private boolean useOKLinkCodesAsIdRefs;
	private boolean useKOLinkCodesAsIdRefs;
	private String i18nLabelsScriptText;
	private boolean formBased;
	private boolean canPlaceLayoutUnit;
	private boolean canPlaceLayoutAttributes;
	private boolean canPlaceLayoutFields;
	private boolean canPlaceLayoutLinks;
	private String author;
	private String version;
	private boolean disableGenericOperationProperties;
	private String subUnitOrder;

	/**
	 * The type name is taken from the folder's name, so a folder named "Foo" yields the type
	 * "Foo".
	 */
	public UnitType(IFolder folder, String absolutePath, IUnitModel unitModel, IUnitModelElement parent) {
		super(unitModel, parent);
		this.folder = folder;
		this.name = folder.getName();
		this.absolutePath = absolutePath;
		this.layoutNames = Collections.synchronizedList(new ArrayList<String>());
	}

	/**
	 * No folder is kept here, so this type counts as not in the workspace and getAdapter always
	 * returns null.
	 */
	public UnitType(String name, String absolutePath, IUnitModel unitModel, IUnitModelElement parent) {
		super(unitModel, parent);
		this.name = name;
		this.absolutePath = absolutePath;
		this.layoutNames = Collections.synchronizedList(new ArrayList<String>());
	}

	public String getName() {
		return this.name;
	}

	public IFolder getFolder() {
		return this.folder;
	}
	
	public String getAbsolutePath() {
		return this.absolutePath;
	}

	/**
	 * True only for types built with the folder constructor.
	 */
	public boolean isWorkspaceUnitType() {
		if (this.folder != null) {
			return true;
		}
		return false;
	}

	public Image getIcon() {
		return getIcon16();
	}

	/**
	 * Asks the UnitModel for the icon named "16" and falls back to the shared unknown-unit image
	 * when none is found.
	 */
	public Image getIcon16() {
		Image img = getImage("16");
		if (img != null) {
			return img;
		}
		return UnitsImages.get(Key.UNKNOWN_UNIT);
	}

	public ImageDescriptor getIconDescriptor16() {
		ImageDescriptor descr = getImageDescriptor("16");
		if (descr != null) {
			return descr;
		}
		return UnitsImages.getDescriptor(Key.UNKNOWN_UNIT);
	}

	public Image getIcon32() {
		Image img = getImage("32");
		if (img != null) {
			return img;
		}
		return UnitsImages.get(Key.UNKNOWN_UNIT_32);
	}

	/**
	 * Unlike the 16-pixel variant, this also rejects a descriptor whose image data is null, since
	 * newIconDescriptor24 reads width and height from whatever this returns.
	 */
	public ImageDescriptor getIconDescriptor32() {
		ImageDescriptor descr = getImageDescriptor("32");
		if (descr != null && descr.getImageData() != null) {
			return descr;
		}
		return UnitsImages.getDescriptor(Key.UNKNOWN_UNIT_32);
	}

	/**
	 * A dedicated "24" icon wins; otherwise one is derived from the 32-pixel descriptor.
	 */
	public ImageDescriptor getIconDescriptor24() {
		ImageDescriptor descr = getImageDescriptor("24");
		if (descr != null) {
			return descr;
		}
		return newIconDescriptor24(this);
	}

	/**
	 * Non-square sources are first expanded to a square and then resized, so a 32×20 icon becomes
	 * 32×32 and then 24×24; a 32×32 icon skips expansion and is only resized.
	 */
	private static final ImageDescriptor newIconDescriptor24(IUnitType unitType) {
		ImageDescriptor iconLarge = unitType.getIconDescriptor32();
		ImageData imageData = iconLarge.getImageData();
		if (imageData.width != imageData.height) {
			int maxDim = Math.max(imageData.width, imageData.height);
			iconLarge = Images.newExpandedDescriptor(iconLarge, maxDim, maxDim);
		}
		iconLarge = Images.newResizedDescriptor(iconLarge, 24, 24);
		return iconLarge;
	}

	/**
	 * The unit model must be a UnitModel, otherwise the cast throws a ClassCastException; the same
	 * holds for the two methods below.
	 */
	public Image getImage(String name) {
		return ((UnitModel)getUnitModel()).getIcon(this, name);
	}

	public Image getImage(String name, Key[] ovrKeys) {
		return ((UnitModel)getUnitModel()).getIcon(this, name, ovrKeys);
	}

	public ImageDescriptor getImageDescriptor(String name) {
		return ((UnitModel)getUnitModel()).getIconDescriptor(this, name);
	}

	/**
	 * Returns a copy, so callers cannot change the type's own list; the list exists only after
	 * setRootElement has run.
	 */
	public List<ISubUnitType> getSubUnitTypes() {
		return new ArrayList<ISubUnitType>(this.subUnitTypes);
	}

	public List<IServiceDataProviderType> getServiceDataProviderTypes() {
		return new ArrayList<IServiceDataProviderType>(this.serviceDataProviderTypes);
	}

	public List<IInputDescription> getInputDescriptions() {
		return new ArrayList<IInputDescription>(this.inputDescriptions);
	}

	public List<IOutputDescription> getOutputDescriptions() {
		return new ArrayList<IOutputDescription>(this.outputDescriptions);
	}

	public List<String> getLayoutNames() {
		return new ArrayList<String>(this.layoutNames);
	}

	/**
	 * Add a unit layout name
	 *
	 * @param layoutName The name to be added
	 */
	public void addLayoutName(String layoutName) {
		// The list is synchronized and accepts duplicates, so adding the same name twice stores it
		// twice.
		this.layoutNames.add(layoutName);
	}

	/**
	 * Remove a unit layout name
	 *
	 * @param layoutName The name to be removed
	 */
	public boolean removeLayoutName(String layoutName) {
		// Removes only the first matching entry and reports whether one was found.
		return this.layoutNames.remove(layoutName);
	}

	public String toString() {
		// The label is set in setRootElement, so this returns null before that call.
		return getLabel();
	}

	/**
	 * Each call replaces all child lists with new ones, so calling it again discards the previous
	 * children rather than adding to them. Child elements are matched by exact tag name and kept
	 * in document order. The five sub-unit kinds share one list, and tags that match none of the
	 * eight names are ignored.
	 */
	public void setRootElement(Element unitElem) {
		this.author = UnitTypeConfigurationHelper.getAttribute(unitElem, "author");
		this.version = UnitTypeConfigurationHelper.getAttribute(unitElem, "version");
		this.content = UnitTypeConfigurationHelper.isContent(unitElem);
		this.operation = UnitTypeConfigurationHelper.isOperation(unitElem);
		this.viewTypes = UnitTypeConfigurationHelper.getViewTypes(unitElem);
		this.idPrefix = UnitTypeConfigurationHelper.getNormalizedIdPrefix(unitElem);
		// The type name is passed along, which lets the helper derive the prefix and the label
		// from the name.
		this.namePrefix = UnitTypeConfigurationHelper.getNormalizedNamePrefix(unitElem, this.getName());
		this.label = UnitTypeConfigurationHelper.getNormalizedLabel(unitElem, this.getName());
		this.customIcon = UnitTypeConfigurationHelper.hasCustomIcon(unitElem);
		this.linkSource = UnitTypeConfigurationHelper.isLinkSource(unitElem);
		this.okLinkSource = UnitTypeConfigurationHelper.isOKLinkSource(unitElem);
		this.koLinkSource = UnitTypeConfigurationHelper.isKOLinkSource(unitElem);
		this.linkTarget = UnitTypeConfigurationHelper.isLinkTarget(unitElem);
		this.okLinkTarget = UnitTypeConfigurationHelper.isOKLinkTarget(unitElem);
		this.koLinkTarget = UnitTypeConfigurationHelper.isKOLinkTarget(unitElem);
		this.multipleOKLinkCardinality = UnitTypeConfigurationHelper.isMultipleOKLinkCardinality(unitElem);
		this.multipleKOLinkCardinality = UnitTypeConfigurationHelper.isMultipleKOLinkCardinality(unitElem);
		this.defaultIntraPageLinkType = UnitTypeConfigurationHelper.getDefaultIntraPageLinkType(unitElem);
		this.defaultTowardsOperationLinkType = UnitTypeConfigurationHelper.getDefaultTowardsOperationLinkType(unitElem);
		// Every child is built with this model and with this type as its parent.
		IUnitModel unitModel = getUnitModel();
		this.subUnitTypes = Collections.synchronizedList(new ArrayList<ISubUnitType>());
		this.serviceDataProviderTypes = Collections.synchronizedList(new ArrayList<IServiceDataProviderType>());
		this.inputDescriptions = Collections.synchronizedList(new ArrayList<IInputDescription>());
		this.outputDescriptions = Collections.synchronizedList(new ArrayList<IOutputDescription>());
		this.loadProperties(unitElem);
		
		for (Iterator<?> i = unitElem.elementIterator(); i.hasNext();) {
			Element elem = (Element)i.next();
			String name = elem.getName();
			if ("Selector".equals(name)) {
				this.subUnitTypes.add(new Selector(elem, this, unitModel, this));
			}
			else if ("KeyCondition".equals(name)) {
				this.subUnitTypes.add(new KeyCondition(elem, this, unitModel, this));
			}
			else if ("AttributesCondition".equals(name)) {
				this.subUnitTypes.add(new AttributesCondition(elem, this, unitModel, this));
			}
			else if ("RelationshipRoleCondition".equals(name)) {
				this.subUnitTypes.add(new RelationshipRoleCondition(elem, this, unitModel, this));
			}
			else if ("SubUnit".equals(name)) {
				this.subUnitTypes.add(new SubUnitType(elem, this, unitModel, this));
			}
			else if ("ServiceDataProvider".equals(name)) {
				this.serviceDataProviderTypes.add(new ServiceDataProviderType(elem, this, unitModel, this));
			}
			else if ("InputDescription".equals(name)) {
				this.inputDescriptions.add(new InputDescription(elem, unitModel, this));
			}
			else if ("OutputDescription".equals(name)) {
				this.outputDescriptions.add(new OutputDescription(elem, unitModel, this));
			}
		}
		// Sub-units that share an element name overwrite each other here, so the last one in
		// document order is the one getSubUnitType returns.
		this.subUnitTypesByNames = new HashMap<String, ISubUnitType>();
		for (ISubUnitType subUnitType: this.subUnitTypes) {
			this.subUnitTypesByNames.put(subUnitType.getElementName(), subUnitType);
		}
		// The XPath string() function yields an empty string, not null, when there is no
		// Description element.
		this.description = unitElem.valueOf("string(Description[1])");
		this.beanDescription = unitElem.valueOf("string(BeanDescription[1])");
		this.layoutAttributesScriptText = getScriptText(unitElem, "LayoutAttributes");
		this.layoutFieldsScriptText = getScriptText(unitElem, "LayoutFields");
		this.layoutLinksScriptText = getScriptText(unitElem, "LayoutLinks");
		this.okLinkCodesScriptText = getScriptText(unitElem, "OKLinkCodes");
		this.koLinkCodesScriptText = getScriptText(unitElem, "KOLinkCodes");
		// The idRefs flag is read from the child element, and only the exact lowercase "true"
		// enables it; a missing element or attribute gives false.
		this.useOKLinkCodesAsIdRefs = "true".equals(unitElem.valueOf("OKLinkCodes/@idRefs"));
		this.useKOLinkCodesAsIdRefs = "true".equals(unitElem.valueOf("KOLinkCodes/@idRefs"));
		this.i18nLabelsScriptText = getScriptText(unitElem, "I18NLabels");
		// A missing attribute, "TRUE" or "yes" all give false here and in the flags below.
		this.formBased = "true".equals(unitElem.attributeValue("formBased"));
		this.canPlaceLayoutUnit = "true".equals(unitElem.attributeValue("canPlaceLayoutUnit"));
		this.canPlaceLayoutAttributes = "true".equals(unitElem.attributeValue("canPlaceLayoutAttributes"));
		this.canPlaceLayoutFields = "true".equals(unitElem.attributeValue("canPlaceLayoutFields"));
		this.canPlaceLayoutLinks = "true".equals(unitElem.attributeValue("canPlaceLayoutLinks"));
		this.disableGenericOperationProperties = "true".equals(unitElem.attributeValue("disableGenericOperationProperties"));
		// Defaults to an empty string when the attribute is absent, so getSubUnitOrder never
		// returns null after loading.
		this.subUnitOrder = unitElem.attributeValue("subUnitOrder", "");
	}

	/**
	 * Returns null both when the tag is missing and when its text is empty or whitespace only; for
	 * example, text made of spaces and a newline gives null. This is what makes the supportsLayout
	 * checks depend on real script content.
	 */
	private String getScriptText(Element unitElem, String tagName) {
		Element elem = unitElem.element(tagName);
		if (elem == null) {
			return null;
		}
		String text = elem.getText();
		if (!StringUtils.isWhitespace(text)) {
			return text;
		}
		return null;
	}

	public boolean isContent() {
		return this.content;
	}

	public boolean isOperation() {
		return this.operation;
	}

	/**
	 * The three module view names are folded into "ModuleView" before the checks.
	 */
	public boolean isEnabledForViewType(String viewType) {
		if ("HybridModule".equals(viewType) ||
			"ContentModule".equals(viewType) ||
			"OperationModule".equals(viewType)) {
			viewType = "ModuleView";
		}
		if ("ModuleView".equals(viewType)) {
			// A module view is allowed unless the type declares exactly one view type and that
			// type is "ServiceView"; for example, {ServiceView} gives false, while {ServiceView,
			// ModuleView} gives true.
			if (this.viewTypes.size() == 1 && "ServiceView".equals(this.viewTypes.iterator().next())) {
				return false;
			}
			return true;
		}
		// Any other view type must be listed explicitly.
		return this.viewTypes.contains(viewType);
	}

	public String getIdPrefix() {
		return this.idPrefix;
	}

	public String getNamePrefix() {
		return this.namePrefix;
	}

	public String getLabel() {
		return this.label;
	}

	public boolean hasCustomIcon() {
		return this.customIcon;
	}

	public boolean isLinkSource() {
		return this.linkSource;
	}

	public boolean isLinkTarget() {
		return this.linkTarget;
	}

	public boolean isOKLinkSource() {
		return this.okLinkSource;
	}

	public boolean isOKLinkTarget() {
		return this.okLinkTarget;
	}

	public boolean isKOLinkSource() {
		return this.koLinkSource;
	}

	public boolean isKOLinkTarget() {
		return this.koLinkTarget;
	}

	public boolean isMultipleOKLinkCardinality() {
		return this.multipleOKLinkCardinality;
	}

	public boolean isMultipleKOLinkCardinality() {
		return this.multipleKOLinkCardinality;
	}

	public String getDefaultIntraPageLinkType() {
		return this.defaultIntraPageLinkType;
	}

	public String getDefaultTowardsOperationLinkType() {
		return this.defaultTowardsOperationLinkType;
	}
	
	public ISubUnitType getSubUnitType(String name) {
		// Returns null for unknown names, and also before setRootElement has built the map.
		return this.subUnitTypesByNames.get(name);
	}
	
	public String getDescription() {
		return this.description;
	}

	public String getBeanDescription() {
		return this.beanDescription;
	}
	
	public File getInputTemplateFile() {
		// Resolves absolutePath/Logic/Input.template using the platform separator; null when the
		// path is missing or is a directory.
		File file = new File(absolutePath + IOUtils.DIR_SEPARATOR + "Logic" + IOUtils.DIR_SEPARATOR + "Input.template");
		if (file.exists() && file.isFile()) {
			return file;
		}
		return null;
	}

	public File getOutputTemplateFile() {
		// Same lookup as the input template, but for Output.template.
		File file = new File(absolutePath + IOUtils.DIR_SEPARATOR + "Logic" + IOUtils.DIR_SEPARATOR + "Output.template");
		if (file.exists() && file.isFile()) {
			return file;
		}
		return null;
	}
	
	/**
	 * True only when a LayoutAttributes element with non-blank text was present.
	 */
	public boolean supportsLayoutAttributes() {
		if (this.layoutAttributesScriptText != null) {
			return true;
		}
		return false;
	}

	public boolean supportsLayoutFields() {
		if (this.layoutFieldsScriptText != null) {
			return true;
		}
		return false;
	}

	public boolean supportsLayoutLinks() {
		// Returns true whatever the LayoutLinks script holds, unlike the two checks above.
		return true;
	}
	
	public String getKOLinkCodesScript() {
		return this.koLinkCodesScriptText;
	}

	public String getOKLinkCodesScript() {
		return this.okLinkCodesScriptText;
	}
	
	public boolean useOKLinkCodesAsIdRefs() {
		return this.useOKLinkCodesAsIdRefs;
	}

	public boolean useKOLinkCodesAsIdRefs() {
		return this.useKOLinkCodesAsIdRefs;
	}

	public String getI18NLabelsScript() {
		return this.i18nLabelsScriptText;
	}
	
	public boolean isFormBased() {
		return this.formBased;
	}

	public boolean canPlaceLayoutUnit() {
		return this.canPlaceLayoutUnit;
	}

	public boolean canPlaceLayoutAttributes() {
		return this.canPlaceLayoutAttributes;
	}

	public boolean canPlaceLayoutFields() {
		return this.canPlaceLayoutFields;
	}

	public boolean canPlaceLayoutLinks() {
		return this.canPlaceLayoutLinks;
	}

	public String getLayoutAttributesScriptText() {
		return this.layoutAttributesScriptText;
	}

	public String getLayoutFieldsScriptText() {
		return this.layoutFieldsScriptText;
	}

	public String getLayoutLinksScriptText() {
		return this.layoutLinksScriptText;
	}

	/**
	 * Only IResource requests are answered, and only with the folder's Unit.xml when that file is
	 * accessible; every other case returns null.
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == IResource.class) {
			IFolder folder = getFolder();
			if (folder != null) {
				IFile confFile = folder.getFile("Unit.xml");
				if (confFile.isAccessible()) {
					return confFile;
				}
			}
		}
		return null;
	}

	public String getAuthor() {
		return this.author;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public boolean disableGenericOperationProperties() {
		return this.disableGenericOperationProperties;
	}
	
	public String getSubUnitOrder() {
		// Raw attribute text with no parsing; an empty string means the attribute was not given.
		return this.subUnitOrder;
	}
	
}
