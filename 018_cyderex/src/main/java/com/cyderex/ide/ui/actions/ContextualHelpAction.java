/*
 * Opens the help topic for the single selected model element, and enables the action only for
 * elements where a topic can be found. There are three routes: validation rule elements map to a
 * page under ValidationRulesReference named after the rule's project and rule name; units and sub
 * units map to a page under UnitsReference named after the unit project's internal name and the
 * unit type name; every other element is looked up by its public type in the static PATHS table
 * built when the class loads. calculateEnabled and run follow the same branching. The resolved
 * path is prefixed with "topic=" and handed to the workbench help system fetched in the
 * constructor.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISMTPServerConfiguration;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * Implementation of the standard action used to open the Eclipse help.
 */
public class ContextualHelpAction extends LazySelectionAction {

	/**
	 * The workbench help system.
	 */
	private IWorkbenchHelpSystem helpSystem;
	
	/**
	 * The map from model element type to help pages.
	 */
	private static final Map<Class<? extends IMFElement>, String> PATHS = 
		new HashMap<Class<? extends IMFElement>, String>();

	/**
	 * Fills the map from model element type to help pages.
	 */
	static {
		// Keys are the interfaces returned by getPublicType, and lookups in calculateEnabled and
		// run are plain HashMap lookups on the Class. Only exactly registered types match, so a
		// subtype of a registered interface finds no page unless it is registered too.
		registerDataModelHelpPath(IAttribute.class);
		registerDataModelHelpPath(IEntity.class);
		registerDataModelHelpPath(IGeneralization.class);
		registerDataModelHelpPath(IProperty.class);
		registerDataModelHelpPath(IRelationship.class);
		// Both relationship roles point to anchors inside Relationship.html, so they are put
		// directly. registerHelpPath would instead derive pages named RelationshipRole1.html and
		// RelationshipRole2.html.
		PATHS.put(IRelationshipRole1.class, "/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/DataModelElements/Relationship.html#RelationshipRole1");
		PATHS.put(IRelationshipRole2.class, "/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/DataModelElements/Relationship.html#RelationshipRole2");
		registerDataModelHelpPath(ISubType.class);
		registerDataModelHelpPath(IPackage.class);
		registerWebModelHelpPath(IAlternative.class);
		registerWebModelHelpPath(IArea.class);
		registerWebModelHelpPath(IContextParameter.class);
		registerWebModelHelpPath(IContentModule.class);
		registerWebModelHelpPath(IKOLink.class);
		registerWebModelHelpPath(ILink.class);
		registerWebModelHelpPath(ILinkParameter.class);
		registerWebModelHelpPath(IMasterPage.class);
		registerWebModelHelpPath(IOKLink.class);
		registerWebModelHelpPath(IOperationGroup.class);
		registerWebModelHelpPath(IOperationModule.class);
		registerWebModelHelpPath(IHybridModule.class);
		registerWebModelHelpPath(IPage.class);
		registerWebModelHelpPath(IPort.class);
		registerWebModelHelpPath(IJob.class);
		registerWebModelHelpPath(ITrigger.class);
		registerWebModelHelpPath(IServiceView.class);
		registerWebModelHelpPath(ISiteView.class);
		registerWebModelHelpPath(IModuleView.class);
		registerWebModelHelpPath(IConditionExpression.class);
		registerWebModelHelpPath(IVariable.class);
		registerWebModelHelpPath(IModulePackage.class);
		registerLayoutHelpPath(ICell.class);
		registerLayoutHelpPath(ICustomLocation.class);
		registerLayoutHelpPath(IGrid.class);
		registerLayoutHelpPath(ILayoutAttribute.class);
		registerLayoutHelpPath(ILayoutField.class);
		registerLayoutHelpPath(ILayoutLink.class);
		registerLayoutHelpPath(ILayoutUnit.class);
		registerLayoutHelpPath(ISubPage.class);
		registerLayoutHelpPath(IRow.class);
		// These elements are documented as anchors on the page of the element that contains them,
		// not on pages of their own, so their paths are written out in full.
		PATHS.put(IDatabase.class, "/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/WebProjectElements/ServiceDataProviders.html#Database");
		PATHS.put(IDatabaseConfiguration.class, "/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/WebProjectElements/DeploymentConfiguration.html#DatabaseConfiguration");
		PATHS.put(ISMTPServerConfiguration.class, "/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/WebProjectElements/DeploymentConfiguration.html#SMTPServerConfiguration");
		registerWebProjectHelpPath(IDataModel.class);
		registerWebProjectHelpPath(IDeploymentConfiguration.class);
		registerWebProjectHelpPath(IDeploymentPlan.class);
		registerWebProjectHelpPath(IDeploymentTask.class);
		registerWebProjectHelpPath(IServiceDataProviders.class);
		registerWebProjectHelpPath(IBPMResources.class);
		registerWebProjectHelpPath(IBPMResource.class);
		
		registerWebProjectHelpPath(IRunningProfiles.class);
		registerWebProjectHelpPath(IRunningProfile.class);
		
		PATHS.put(ISMTPServer.class, "/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/WebProjectElements/ServiceDataProviders.html#SMTPServer");
		PATHS.put(IWebServiceProvider.class, "/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/WebProjectElements/ServiceDataProviders.html#WebServiceProvider");
		registerWebProjectHelpPath(IWebModel.class);
		registerWebProjectHelpPath(IWebProject.class);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param part
	 *            the part relative to this action
	 */
	public ContextualHelpAction(IWorkbenchPart part) {
		super(part);
		// The help system is read once here and used later by the Runnable in run.
		helpSystem = PlatformUI.getWorkbench().getHelpSystem();
	}

	/**
	 * Registers an help path for the specified model element.
	 * 
	 * @param publicType
	 *            the public type
	 */
	private static void registerDataModelHelpPath(Class<? extends IWebMLElement> publicType) {
		// IAttribute, for example, maps to
		// ".../ElementsReference/DataModelElements/Attribute.html".
		registerHelpPath(publicType, "DataModel");
	}

	/**
	 * Registers an help path for the specified model element.
	 * 
	 * @param publicType
	 *            the public type
	 */
	private static void registerWebModelHelpPath(Class<? extends IWebMLElement> publicType) {
		// ILink, for example, maps to ".../ElementsReference/WebModelElements/Link.html".
		registerHelpPath(publicType, "WebModel");
	}

	/**
	 * Registers an help path for the specified model element.
	 * 
	 * @param publicType
	 *            the public type
	 */
	private static void registerWebProjectHelpPath(Class<? extends IWebMLElement> publicType) {
		// IWebProject, for example, maps to
		// ".../ElementsReference/WebProjectElements/WebProject.html".
		registerHelpPath(publicType, "WebProject");
	}

	/**
	 * Registers an help path for the specified model element.
	 * 
	 * @param publicType
	 *            the public type
	 */
	private static void registerLayoutHelpPath(Class<? extends IWebMLElement> publicType) {
		// ICell, for example, maps to ".../ElementsReference/LayoutElements/Cell.html".
		registerHelpPath(publicType, "Layout");
	}

	/**
	 * Registers an help path for the specified model element.
	 * 
	 * @param publicType
	 *            the public type
	 * @param prefix
	 *            the prefix
	 */
	private static void registerHelpPath(Class<? extends IWebMLElement> publicType, String prefix) {
		// For example, IEntity with prefix "DataModel" gives
		// "/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/DataModelElements/Entity.html".
		// substring(1) drops the first character of the simple name, so a registered type must be
		// named with a one-letter prefix.
		PATHS.put(
			publicType, 
			new StringBuilder("/com.cyderex.ide.ui.doc.user/HTML/Reference/")
				.append("ElementsReference/")
				.append(prefix).append("Elements/")
				.append(publicType.getSimpleName().substring(1))
				.append(".html").toString());
	}

	@Override
	protected final boolean calculateEnabled() {
		// When the selection resolves to no model element, the action is disabled.
		IMFElement element = SelectionHelper.getModelElement(
			getSelection(), true);
		if (element == null) {
			return false;
		}
		// Validation rule elements are checked first and never reach the PATHS lookup. They are
		// enabled only when a validation container is found and its rule has no workspace folder.
		if (element instanceof IAbstractVRuleElement) {
			IValidationContainer validationContainer = VRuleHelper
					.getValidationContainer((IAbstractVRuleElement) element);
			if (validationContainer == null) {
				return false;
			}
			if (validationContainer.getValidationRule().getWorkspaceFolder() == null) {
				return true;
			}
			return false;
		}
		// A sub unit is judged by its ancestor unit, so both kinds share the unit test below. A
		// sub unit with no ancestor unit is disabled.
		if (element instanceof ISubUnit) {
			return calculateEnabled(UnitHelper
					.getAncestorUnit((ISubUnit) element));
		} else if (element instanceof IUnit) {
			return calculateEnabled((IUnit) element);
		}
		// Every other element is enabled only when its exact public type is a key in PATHS.
		return PATHS.containsKey(element.getPublicType());
	}

	/**
	 * Enabled only when the unit's type can be resolved and the project owning that type is not a
	 * workspace project. The type's parent is cast to IUnitProject, so that parent must be one.
	 */
	private boolean calculateEnabled(IUnit unit) {
		if (unit == null) {
			return false;
		}
		IUnitType unitType = UnitHelper.getUnitType(unit);
		if (unitType == null) {
			return false;
		}
		return !((IUnitProject)unitType.getParent()).isWorkspaceProject();
	}

	/**
	 * Resolves a help path with the same three-way branching as calculateEnabled. Each branch that
	 * finds no path leaves path null or returns early, so no help is shown. The unit branch here
	 * does not repeat the workspace-project check, and the validation branch does not check the
	 * workspace folder; both rely on the action only being run while enabled.
	 */
	public void run() {
		String path = null;
		IMFElement element = SelectionHelper.getModelElement(
			getSelection(), true);
		if (element == null) {
			return;
		}
		if (element instanceof IAbstractVRuleElement) {
			IValidationContainer validationContainer = VRuleHelper
					.getValidationContainer((IAbstractVRuleElement) element);
			if (validationContainer != null) {
				IValidationRule validationRule = validationContainer
						.getValidationRule();
				// With project "P" and rule "R", the string before encoding is
				// "/com.cyderex.ide.ui.doc.user/HTML/Reference/ValidationRulesReference/P/R.html".
				// The whole string is then form-encoded as UTF-8.
				String projectName = validationRule.getProject().getName();
				String ruleName = validationRule.getName();
				// If encoding throws, path stays null and run returns at the null check below
				// without opening help.
				try {
					path = URLEncoder.encode(new StringBuilder(
							"/com.cyderex.ide.ui.doc.user/HTML/Reference/")
							.append("ValidationRulesReference/")
							.append(projectName)
							.append("/")
							.append(ruleName)
							.append(".html")
							.toString(), "UTF-8");
				} catch (Throwable th) {
				}				
			}			
		} else if (element instanceof IUnit || element instanceof ISubUnit) {			
			// As in calculateEnabled, a sub unit is resolved to its ancestor unit and documented
			// by that unit's page.
			IUnit unit = null;
			if (element instanceof ISubUnit) {
				unit = UnitHelper.getAncestorUnit((ISubUnit) element);
			} else if (element instanceof IUnit) {
				unit = (IUnit) element;
			}
			if (unit == null) {
				return;
			}
			IUnitType unitType = UnitHelper.getUnitType(unit);
			if (unitType == null) {
				return;
			}
			// The page name comes from the project's internal name and the unit type's name.
			// Internal name "X" and type name "Y", for example, give ".../UnitsReference/X/Y.html"
			// before encoding.
			IUnitProject project = (IUnitProject)unitType.getParent();
			if (project == null) {
				return;
			}
			try {
				path = URLEncoder.encode(new StringBuilder(
						"/com.cyderex.ide.ui.doc.user/HTML/Reference/")
						.append("UnitsReference/")
						.append(project.getInternalName())
						.append("/")
						.append(unitType.getName())
						.append(".html")
						.toString(), "UTF-8");
			} catch (Throwable th) {
			}
		} else {
			// The result is null for any public type not registered in the static block.
			path = PATHS.get(element.getPublicType());
		}
		if (path == null) {		
			return;
		}
		// A path "/a/b.html", for example, becomes "topic=/a/b.html".
		final String helpPath = new StringBuilder("topic=").append(path).toString();
		// With a null display, BusyIndicator uses the current thread's display, shows the busy
		// cursor and runs the Runnable synchronously.
		BusyIndicator.showWhile(null, new Runnable() {

			@Override
			public void run() {
				helpSystem.displayHelpResource(helpPath);
			}
			
		});
	}

}
