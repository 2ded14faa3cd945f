/*
 * Lets the user maintain three MIME type lists (BLOB, string and URL). Each list is kept in the
 * plugin preference store as one newline-separated value. The constructor loads and sorts the
 * three lists. createContents builds one group per list, and fillComposite gives each list a table
 * viewer plus Edit, New and Remove buttons that change that list in place and re-sort it. The
 * viewers array ties each list to its table by index 0 to 2 so performDefaults can refresh them.
 * The store is written only in performOk, which joins each list back with newlines.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.MIMETypeSelectionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 *  Global preferences for MIME Types
 *
 */
public class MIMETypesPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * Working copy of the BLOB types. The same list object is the viewer input and is captured by
	 * the listeners, so after initInput it is only mutated, never reassigned.
	 */
	private List<String> blobTypesList;
	
	private List<String> stringTypesList;
	
	private List<String> urlTypesList;
	
	/**
	 * Slots are 0 for BLOB, 1 for string and 2 for URL, matching the viewerIndex passed to
	 * fillComposite. They are filled only when createContents runs, and performDefaults
	 * dereferences them.
	 */
	private TableViewer[] viewers;
	
	/**
	 * Scratch value for the entry last added, edited or removed. Each listener assigns it before
	 * reading it, so it carries nothing from one action to the next.
	 */
	private String newInfo;

	/**
	 * Create the preference page
	 */
	public MIMETypesPreferencePage() {
		super();
		// The store must be set before initInput, which reads every list through
		// getPreferenceStore().
		setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
		initInput();
	}

	private void initInput() {
		viewers = new TableViewer[3];
		blobTypesList = new ArrayList<String>();
		stringTypesList = new ArrayList<String>();
		urlTypesList = new ArrayList<String>();
		
		// StringUtils.split treats adjacent separators as one, so blank lines are skipped;
		// "text/plain\n\nimage/png" gives two entries.
		String[] blobValues = StringUtils.split(getPreferenceStore().getString("MODELING_BLOB_MIME_TYPES"), "\n");
		for(String value: blobValues){
			blobTypesList.add(value);
		}
		
		String[] stringValues = StringUtils.split(getPreferenceStore().getString("MODELING_STRING_MIME_TYPES"), "\n");
		for(String value: stringValues){
			stringTypesList.add(value);
		}
		
		String[] urlValues = StringUtils.split(getPreferenceStore().getString("MODELING_URL_MIME_TYPES"), "\n");
		for(String value: urlValues){
			urlTypesList.add(value);
		}
		
		// Sorted in natural String order so the tables start ordered; every later change sorts
		// again to keep that order.
		Collections.sort(blobTypesList);
		Collections.sort(stringTypesList);
		Collections.sort(urlTypesList);

	}

	/**
	 * Builds the three groups in the fixed order BLOB, string, URL, passing each one its list and
	 * its viewer slot.
	 */
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.LEFT);
		GridLayout glComposite = new GridLayout(1, false);
		composite.setLayout(glComposite);
		GridData gdComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gdComposite);
		
		
		Group blobGroup = createGroup(composite, "BLOB MIME Types");
		fillComposite(blobGroup, blobTypesList, 0);
		blobGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		
		Group stringGroup = createGroup(composite, "String MIME Types");
		fillComposite(stringGroup, stringTypesList, 1);
		stringGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Group urlGroup = createGroup(composite, "URL MIME Types");
		fillComposite(urlGroup, urlTypesList, 2);
		urlGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The help context id is built from the class name, giving
		// "com.cyderex.ide.ui.MIMETypesPreferencePage".
		PlatformUI.getWorkbench().getHelpSystem()
        .setHelp(parent,
                "com.cyderex.ide.ui." + getClass().getSimpleName());

		return composite;
	}
	
	private Group createGroup(Composite parent, String title){
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		GridData gdGroup = new GridData(SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(gdGroup);
		return group;
	}
	
	/**
	 * Lays out a two-column grid with the table on the left and the button column on the right.
	 * Every listener changes input, the caller's list itself, and then calls setInput again so the
	 * viewer rereads it.
	 */
	private void fillComposite(Composite composite, final List<String> input, final int viewerIndex){
		GridLayout gridLayout = new GridLayout(2, false);
		composite.setLayout(gridLayout);
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		
		final Table table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Hints of 60 average character widths and 6 text rows, converted to pixels with the
		// page's font metrics.
		gd.widthHint = convertWidthInCharsToPixels(60);
		gd.heightHint = convertHeightInCharsToPixels(6);
		table.setLayoutData(gd);
		
		final TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setText("Type");
		column.setWidth(convertWidthInCharsToPixels(60));
	    table.showColumn(column);
		
		final TableViewer viewer = new TableViewer(table);
        viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		// ArrayContentProvider accepts a List, so the viewer shows this live list object; changes
		// become visible after setInput or a refresh.
		viewer.setInput(input);
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Same flow as the Edit button: open the dialog on the first selected type and
				// replace that type if the result differs.
				List elems = (List) viewer.getInput();
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				String oldInfo = (String) sel.getFirstElement();
				MIMETypeSelectionDialog selDialog = new MIMETypeSelectionDialog(viewer.getControl().getShell(), oldInfo, false);
				int res = selDialog.open();
				if (res == Dialog.OK) {
					List<?> newInfos = Arrays.asList(selDialog.getResult());
					// Only the first element of the dialog result is used, and an unchanged value
					// leaves the list alone.
					if (!((String)newInfos.get(0)).equals(oldInfo)) {
						newInfo = (String)newInfos.get(0);
						// The new value is put in the old slot, but the sort that follows decides
						// its final place; editing "a/x" to "z/y" in [a/x, b/y] ends as [b/y,
						// z/y].
						int index = elems.indexOf(oldInfo);
						input.remove(oldInfo);
						input.add(index, newInfo);
						Collections.sort(input);
						viewer.setInput(input);
					}                    		
				}
			}
		});
		// Recorded so performDefaults can reset this table's input.
		viewers[viewerIndex] = viewer;
		
		Composite buttonComposite = new Composite(composite, SWT.NONE);
		gd = new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(gd);
		
		gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		buttonComposite.setLayout(gridLayout);
		
		final Button editButton = DialogUtils.createButton(buttonComposite, "Edit...");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		editButton.setLayoutData(gd);
		// Disabled until a row is selected. The selection listener below enables and disables it
		// together with Remove.
		editButton.setEnabled(false);
		editButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				List elems = (List) viewer.getInput();
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				String oldInfo = (String) sel.getFirstElement();
				MIMETypeSelectionDialog selDialog = new MIMETypeSelectionDialog(editButton.getShell(), oldInfo, false);
				int res = selDialog.open();
				if (res == Dialog.OK) {
					List<?> newInfos = Arrays.asList(selDialog.getResult());
					if (!((String)newInfos.get(0)).equals(oldInfo)) {
						newInfo = (String)newInfos.get(0);
						int index = elems.indexOf(oldInfo);
						input.remove(oldInfo);
						input.add(index, newInfo);
						Collections.sort(input);
						viewer.setInput(input);
					}                    		
				}

			}
			
		});

		final Button addButton = DialogUtils.createButton(buttonComposite, "New...");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		addButton.setLayoutData(gd);
		addButton.setEnabled(true);
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				// Unlike Edit, the dialog starts from an empty value and gets true as its third
				// argument.
				MIMETypeSelectionDialog selDialog = new MIMETypeSelectionDialog(editButton.getShell(), "", true);
				int res = selDialog.open();
				if (res == Dialog.OK) {
					List<?> newInfos = Arrays.asList(selDialog.getResult());
					newInfo = (String)newInfos.get(0);
					// List.add accepts duplicates, so the same type can be listed twice; the sort
					// then moves it into place.
					input.add(newInfo);
					Collections.sort(input);
					viewer.setInput(input);
				}                    		
            }
		});

		final Button removeButton = DialogUtils.createButton(buttonComposite, "Remove");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		removeButton.setLayoutData(gd);
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				newInfo = (String)sel.getFirstElement();
				// List.remove(Object) drops only the first equal entry, so any duplicate copies
				// stay in the list.
				input.remove(newInfo);
				Collections.sort(input);
				viewer.setInput(input);
            }
		});

		// Keeps Edit and Remove enabled exactly while the selection is non-empty, so their
		// handlers normally find a selected element.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(final SelectionChangedEvent event) {
				  IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
				  if(selection.size()>0){
					  editButton.setEnabled(true);
					  removeButton.setEnabled(true);
				  } else{
					  editButton.setEnabled(false);
					  removeButton.setEnabled(false);
				  }
            }
            
        });
	}
	
	/**
	 * Nothing to prepare from the workbench, because the constructor has already loaded the input.
	 */
	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performOk() {
		// Joins with newlines, the inverse of the split in initInput; [image/png, text/plain] is
		// stored as "image/png\ntext/plain" and an empty list as an empty string.
		getPreferenceStore().setValue("MODELING_BLOB_MIME_TYPES", StringUtils.join(blobTypesList.iterator(),"\n"));
		getPreferenceStore().setValue("MODELING_STRING_MIME_TYPES", StringUtils.join(stringTypesList.iterator(),"\n"));
		getPreferenceStore().setValue("MODELING_URL_MIME_TYPES", StringUtils.join(urlTypesList.iterator(),"\n"));
		// Returning true lets the page close.
		return true;
	}
	

	@Override
	public void performApply() {
		// Apply stores the lists exactly as OK does.
		performOk();
	}

	/**
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	public void performDefaults() {
		// the lists are refilled in place because the button listeners keep references to them;
		// the store is written only on OK or Apply
		blobTypesList.clear();
		stringTypesList.clear();
		urlTypesList.clear();
		
		// getDefaultString reads the store's default layer rather than the current values.
		String[] blobValues = StringUtils.split(getPreferenceStore().getDefaultString("MODELING_BLOB_MIME_TYPES"), "\n");
		for(String value: blobValues){
			blobTypesList.add(value);
		}
		
		String[] stringValues = StringUtils.split(getPreferenceStore().getDefaultString("MODELING_STRING_MIME_TYPES"), "\n");
		for(String value: stringValues){
			stringTypesList.add(value);
		}
		
		String[] urlValues = StringUtils.split(getPreferenceStore().getDefaultString("MODELING_URL_MIME_TYPES"), "\n");
		for(String value: urlValues){
			urlTypesList.add(value);
		}
		
		Collections.sort(blobTypesList);
		Collections.sort(stringTypesList);
		Collections.sort(urlTypesList);
		
		// Setting the input again makes each table show its refilled list. This requires
		// createContents to have filled viewers first.
		viewers[0].setInput(blobTypesList);
		viewers[1].setInput(stringTypesList);
		viewers[2].setInput(urlTypesList);
	}
	
	/**
	 * Single-column label provider: the element itself is the text, and no image is shown.
	 */
	private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
		
		public TableLabelProvider() {
		}
		
		public String getColumnText(Object element, int columnIndex) {
			return (String) element;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
		
	}

}
