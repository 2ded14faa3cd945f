/*
 * Lets the user view and change the name prefix stored for each of a fixed set of model element
 * types, shown as a two-column table of element and prefix. The constructor reads every type's
 * stored prefix into PrefixInfo rows sorted by PREFIX_INFO_COMPARATOR, and the table is bound to
 * the working list input. Editing a row opens PrefixSelectionDialog and swaps the chosen
 * PrefixInfo into input, while restoring defaults rebuilds input from the store's default values.
 * Nothing reaches the preference store until performOk, which writes every row's value under its
 * key.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.ILocale;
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
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISMTPServerConfiguration;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WRUIPreferenceConstants;
import com.cyderex.ide.ui.dialogs.PrefixSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class PrefixesPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Null until createContents runs; edit and performDefaults both use it to show changes to
	 * input.
	 */
	private TableViewer viewer;
	/**
	 * Working list shown in the table; edit and performDefaults reorder or replace it, and
	 * performOk saves from it.
	 */
	private List<PrefixInfo> input;
	/**
	 * Rows holding the prefixes as stored when the page was built, sorted; input starts as a
	 * separate list over the same PrefixInfo objects.
	 */
	private List<PrefixInfo> infosList;
	/**
	 * The most recent dialog result that differed from the row being edited.
	 */
	private PrefixInfo newInfo;

	public PrefixesPreferencePage() {
		// The store must be set before initInput, because newPrefixInfo reads from
		// getPreferenceStore().
		setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
		initInput();
		// Copying the list means reordering or replacing rows in input leaves infosList as loaded,
		// though the PrefixInfo objects themselves are shared.
		this.input = new ArrayList<>(infosList);
	}

	/**
	 * Builds one row per listed element type with its current stored prefix (useDefault false).
	 * initDefaultInput lists the same 39 types in the same order, so a type added here also needs
	 * adding there for defaults to cover it.
	 */
	private void initInput() {
		infosList = new ArrayList<>();
		infosList.add(newPrefixInfo(IAlternative.class, false));
		infosList.add(newPrefixInfo(IArea.class, false));
		infosList.add(newPrefixInfo(IAttribute.class, false));
		infosList.add(newPrefixInfo(IConditionExpression.class, false));
		infosList.add(newPrefixInfo(IContentModule.class, false));
		infosList.add(newPrefixInfo(IContextParameter.class, false));
		infosList.add(newPrefixInfo(IDatabase.class, false));
		infosList.add(newPrefixInfo(IDatabaseConfiguration.class, false));
		infosList.add(newPrefixInfo(IDeploymentConfiguration.class, false));
		infosList.add(newPrefixInfo(IDeploymentPlan.class, false));
		infosList.add(newPrefixInfo(IDeploymentTask.class, false));
		infosList.add(newPrefixInfo(IEntity.class, false));
		infosList.add(newPrefixInfo(IHybridModule.class, false));
		infosList.add(newPrefixInfo(IJob.class, false));
		infosList.add(newPrefixInfo(IKOLink.class, false));
		infosList.add(newPrefixInfo(ILink.class, false));
		infosList.add(newPrefixInfo(ILinkedResource.class, false));
		infosList.add(newPrefixInfo(ILinkParameter.class, false));
		infosList.add(newPrefixInfo(ILocale.class, false));
		infosList.add(newPrefixInfo(IMasterPage.class, false));
		infosList.add(newPrefixInfo(IModulePackage.class, false));
		infosList.add(newPrefixInfo(IModuleView.class, false));
		infosList.add(newPrefixInfo(IOKLink.class, false));
		infosList.add(newPrefixInfo(IOperationGroup.class, false));
		infosList.add(newPrefixInfo(IOperationModule.class, false));
		infosList.add(newPrefixInfo(IPackage.class, false));
		infosList.add(newPrefixInfo(IPage.class, false));
		infosList.add(newPrefixInfo(IPort.class, false));
		infosList.add(newPrefixInfo(IProperty.class, false));
		infosList.add(newPrefixInfo(IRelationship.class, false));
		infosList.add(newPrefixInfo(IRelationshipRole.class, false));
		infosList.add(newPrefixInfo(IServiceView.class, false));
		infosList.add(newPrefixInfo(ISiteView.class, false));
		infosList.add(newPrefixInfo(ISMTPServer.class, false));
		infosList.add(newPrefixInfo(ISMTPServerConfiguration.class, false));
		infosList.add(newPrefixInfo(ISubType.class, false));
		infosList.add(newPrefixInfo(ITrigger.class, false));
		infosList.add(newPrefixInfo(IVariable.class, false));
		infosList.add(newPrefixInfo(IWebServiceProvider.class, false));
		// Sorting makes the table order come from the comparator rather than from the order of the
		// adds above.
		Collections.sort(infosList, PrefixInfo.PREFIX_INFO_COMPARATOR);
	}

	/**
	 * Same types as initInput, but each value comes from the store's default, and the result
	 * replaces input directly instead of infosList.
	 */
	private void initDefaultInput() {
		input = new ArrayList<>();
		input.add(newPrefixInfo(IAlternative.class, true));
		input.add(newPrefixInfo(IArea.class, true));
		input.add(newPrefixInfo(IAttribute.class, true));
		input.add(newPrefixInfo(IConditionExpression.class, true));
		input.add(newPrefixInfo(IContentModule.class, true));
		input.add(newPrefixInfo(IContextParameter.class, true));
		input.add(newPrefixInfo(IDatabase.class, true));
		input.add(newPrefixInfo(IDatabaseConfiguration.class, true));
		input.add(newPrefixInfo(IDeploymentConfiguration.class, true));
		input.add(newPrefixInfo(IDeploymentPlan.class, true));
		input.add(newPrefixInfo(IDeploymentTask.class, true));
		input.add(newPrefixInfo(IEntity.class, true));
		input.add(newPrefixInfo(IHybridModule.class, true));
		input.add(newPrefixInfo(IJob.class, true));
		input.add(newPrefixInfo(IKOLink.class, true));
		input.add(newPrefixInfo(ILink.class, true));
		input.add(newPrefixInfo(ILinkedResource.class, true));
		input.add(newPrefixInfo(ILinkParameter.class, true));
		input.add(newPrefixInfo(ILocale.class, true));
		input.add(newPrefixInfo(IMasterPage.class, true));
		input.add(newPrefixInfo(IModulePackage.class, true));
		input.add(newPrefixInfo(IModuleView.class, true));
		input.add(newPrefixInfo(IOKLink.class, true));
		input.add(newPrefixInfo(IOperationGroup.class, true));
		input.add(newPrefixInfo(IOperationModule.class, true));
		input.add(newPrefixInfo(IPackage.class, true));
		input.add(newPrefixInfo(IPage.class, true));
		input.add(newPrefixInfo(IPort.class, true));
		input.add(newPrefixInfo(IProperty.class, true));
		input.add(newPrefixInfo(IRelationship.class, true));
		input.add(newPrefixInfo(IRelationshipRole.class, true));
		input.add(newPrefixInfo(IServiceView.class, true));
		input.add(newPrefixInfo(ISiteView.class, true));
		input.add(newPrefixInfo(ISMTPServer.class, true));
		input.add(newPrefixInfo(ISMTPServerConfiguration.class, true));
		input.add(newPrefixInfo(ISubType.class, true));
		input.add(newPrefixInfo(ITrigger.class, true));
		input.add(newPrefixInfo(IVariable.class, true));
		input.add(newPrefixInfo(IWebServiceProvider.class, true));
		Collections.sort(input, PrefixInfo.PREFIX_INFO_COMPARATOR);
	}
	
	/**
	 * Builds one row. The label and image come from WebMLElementLabelProvider for the type, and
	 * the key comes from WRUIPreferenceConstants. The value is read from the store under that key.
	 */
	protected PrefixInfo newPrefixInfo(Class<? extends IMFElement> publicType, boolean useDefault) {
		final String label = WebMLElementLabelProvider.getGenericText(publicType);
		String key = WRUIPreferenceConstants.getPrefixPreferenceName(publicType);
		// With useDefault true the default is read even when the user has saved another value,
		// which is how performDefaults restores prefixes.
		String value = useDefault ? getPreferenceStore().getDefaultString(key) : getPreferenceStore().getString(key);
		final Image image = WebMLElementLabelProvider.INSTANCE.getGenericImage(publicType);
		return new PrefixInfo(label, key, value, image);
	}

	
	protected Control createContents(Composite parent) {
		// Create main composite
		Composite composite = new Composite(parent, SWT.LEFT);
		// Registers context help under an id made of the package prefix and this class's simple
		// name.
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, "com.cyderex.ide.ui." + getClass().getSimpleName());

		// Define main composite layout
		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);

		// Create table
		final Table table = new Table(composite, SWT.FULL_SELECTION | SWT.BORDER);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The 65-character width hint equals the two column widths set below, 40 + 25, so both
		// columns fit the hinted width.
		gd.widthHint = convertWidthInCharsToPixels(65);
		gd.heightHint = convertHeightInCharsToPixels(30);
		table.setLayoutData(gd);
		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setText("Element");
		column.setWidth(convertWidthInCharsToPixels(40));
		table.showColumn(column);
		column = new TableColumn(table, SWT.LEFT, 1);
		column.setText("Prefix");
		column.setWidth(convertWidthInCharsToPixels(25));
		table.showColumn(column);

		// Create viewer
		this.viewer = new TableViewer(table);
		this.viewer.setLabelProvider(new PrefixesPreferencePage.TableLabelProvider());
		// ArrayContentProvider turns each element of the input list into one row, rendered by
		// TableLabelProvider.
		this.viewer.setContentProvider(new ArrayContentProvider());
		viewer.setInput(input);
		// Double-clicking a row edits the first selected element; edit ignores anything that is
		// not a PrefixInfo.
		this.viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				edit(((IStructuredSelection) event.getSelection()).getFirstElement());
			}
		});

		// Create buttons
		final Composite buttonComposite = new Composite(composite, SWT.NONE);
		gd = new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonComposite.setLayout(layout);
		Button button = DialogUtils.createButton(buttonComposite, "Edit...");
		gd = new GridData(GridData.FILL_VERTICAL);
		gd.verticalAlignment = SWT.BEGINNING;
		button.setLayoutData(gd);
		// Starts disabled because nothing is selected yet; the selection listener below turns it
		// on.
		button.setEnabled(false);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With an empty selection getFirstElement returns null, which edit ignores because
				// null fails its instanceof check.
				edit(((IStructuredSelection) viewer.getSelection()).getFirstElement());
			}
		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
				button.setEnabled(selection != null);
			}
		});

		// Registers the same help id on the inner composite as on parent above.
		PlatformUI.getWorkbench().getHelpSystem()
			.setHelp(composite, "com.cyderex.ide.ui." + getClass().getSimpleName());
		
		// Returns an empty child composite, placed in the grid cell after the button column, not
		// composite itself.
		return new Composite(composite, SWT.NONE);
	}

	/**
	 * Opens the prefix dialog for one row. If the user presses OK and the dialog returns a
	 * different PrefixInfo, the row in input is replaced and the table is refreshed.
	 */
	private void edit(Object elemInfo) {
		// Covers null, for example from an empty selection, as well as any element that is not a
		// PrefixInfo.
		if (!(elemInfo instanceof PrefixInfo)) {
			return;
		}
		// The copy is taken before the dialog runs, so the row as it was can be compared with the
		// result and removed from input afterwards, even if the dialog changes the object it is
		// given.
		PrefixInfo oldInfo = new PrefixInfo((PrefixInfo) elemInfo);
		// The dialog receives the row being edited and the whole current table list.
		PrefixSelectionDialog selDialog = new PrefixSelectionDialog(getShell(), (PrefixInfo) elemInfo,
				(List<PrefixInfo>) viewer.getInput());
		// On cancel the row list is left untouched.
		if (selDialog.open() == Window.OK) {
			List<?> newInfos = Arrays.asList(selDialog.getResult());
			// Only the first result is used; a result equal to the old row changes nothing.
			if (!((PrefixInfo) newInfos.get(0)).equals(oldInfo)) {
				newInfo = (PrefixInfo) newInfos.get(0);
				// Removes the first entry equal to the copy by PrefixInfo.equals; if no entry
				// matches, the list is unchanged.
				input.remove(oldInfo);
				// The contains check stops a result that already appears in input from being
				// listed twice.
				if (!input.contains(newInfo)) {
					input.add(newInfo);
				}
				// The new row was appended at the end, so re-sorting puts it back in comparator
				// order before setInput refreshes the table.
				Collections.sort(input, PrefixInfo.PREFIX_INFO_COMPARATOR);
				viewer.setInput(input);
			}
		}
	}
	
	public void init(IWorkbench workbench) {
	}

	/**
	 * Writes each row's value under its own key, including rows written back unchanged with the
	 * value they were loaded with. Returning true lets the page close.
	 */
	public boolean performOk() {
		for (PrefixInfo newInfo : input) {
			getPreferenceStore().setValue(newInfo.getKey(), newInfo.getValue());
		}
		return true;
	}

	public void performApply() {
		// Apply saves the same way as OK.
		performOk();
	}

	public void performDefaults() {
		// Replaces input with default values and shows them; the store is unchanged until
		// performOk or performApply.
		initDefaultInput();
		viewer.setInput(input);
	}
	
	

	/**
	 * Column 0 shows the element's label and image; any other column shows the prefix value with
	 * no image. The casts assume every element is a PrefixInfo, which is all that input holds.
	 */
	private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
		public TableLabelProvider() {
		}

		public String getColumnText(Object element, int columnIndex) {
			PrefixInfo info = (PrefixInfo) element;
			if (columnIndex == 0) {
				return info.getLabel();
			} else {
				return info.getValue();
			}
		}

		public Image getColumnImage(Object element, int columnIndex) {
			PrefixInfo info = (PrefixInfo) element;
			if (columnIndex == 0) {
				return info.getImage();
			} else {
				return null;
			}
		}
	}
}
