/*
 * Read-only description of a unit type, located either in a workspace folder or at an absolute
 * path. It exposes icons in 16, 24 and 32 variants plus images chosen by preference key, link
 * roles split into plain, OK and KO kinds with cardinalities, input and output descriptions,
 * layout names and scripts, template files, author and version, and its service data provider
 * types. The layout queries come in two groups: what the type supports and what can be placed on
 * it.
 */
package com.cyderex.ide.units.core;

import com.cyderex.ide.units.UnitsImages;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * The read only interface of the model element UnitType.
 * 
 * @model
 */
public interface IUnitType extends IUnitPropertyHolder {

    String getName();

    IFolder getFolder();

    String getAbsolutePath();

    boolean isWorkspaceUnitType();

    Image getIcon16();

    ImageDescriptor getIconDescriptor16();

    Image getIcon32();

    ImageDescriptor getIconDescriptor32();

    ImageDescriptor getIconDescriptor24();

    /**
     * The overload at the next line also takes image keys, the same argument IUnitModel.getIcon
     * uses.
     */
    Image getImage(String prefKey);

    Image getImage(String prefKey, UnitsImages.Key[] imageKeys);

    ImageDescriptor getImageDescriptor(String prefKey);

    boolean isContent();

    boolean isOperation();

    boolean isEnabledForViewType(String viewTypeName);

    String getIdPrefix();

    String getNamePrefix();

    boolean hasCustomIcon();

    boolean isLinkSource();

    boolean isLinkTarget();

    boolean isOKLinkSource();

    boolean isOKLinkTarget();

    boolean isKOLinkSource();

    boolean isKOLinkTarget();

    boolean isMultipleOKLinkCardinality();

    boolean isMultipleKOLinkCardinality();

    String getDefaultIntraPageLinkType();

    String getDefaultTowardsOperationLinkType();

    List<IInputDescription> getInputDescriptions();

    List<IOutputDescription> getOutputDescriptions();

    List<String> getLayoutNames();

    /**
     * @return unit type description or null
     */
    String getDescription();

    String getBeanDescription();

    File getInputTemplateFile();

    File getOutputTemplateFile();

    boolean supportsLayoutAttributes();

    boolean supportsLayoutFields();

    boolean supportsLayoutLinks();

    String getLayoutAttributesScriptText();

    String getLayoutFieldsScriptText();

    String getLayoutLinksScriptText();

    boolean isFormBased();

    boolean canPlaceLayoutUnit();

    boolean canPlaceLayoutAttributes();

    boolean canPlaceLayoutFields();

    boolean canPlaceLayoutLinks();

    String getOKLinkCodesScript();

    String getKOLinkCodesScript();

    boolean useOKLinkCodesAsIdRefs();

    boolean useKOLinkCodesAsIdRefs();

    String getI18NLabelsScript();

    String getAuthor();

    /**
     * @return unit type version or null
     */
    String getVersion();

    boolean disableGenericOperationProperties();

    String getSubUnitOrder();

    List<IServiceDataProviderType> getServiceDataProviderTypes();
}
