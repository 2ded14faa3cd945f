/*
 * Shows one editable table row per navigated link of the current page, plus two fixed
 * pseudo-links, and lets the user pick a link sequence for each from a combo box. When the page
 * changes, pageChanged reads the page's custom link propagations into a map, collects the incoming
 * links, and rebuilds parallel id and name arrays of the page's sequences. Those arrays feed both
 * the combo items and the label provider. Choosing a combo entry runs an
 * UpdateCustomLinkPropagationsCommand on the current page's command stack, then redraws that row.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.ui.commands.UpdateCustomLinkPropagationsCommand;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;

public class SequenceAssociationFormPart extends
		AbstractPropagationFormPart implements IPropagationFormPart {

	/**
	 * Serve both as column header texts and as JFace column property names, so canModify tells the
	 * editable column apart by comparing against the second entry.
	 */
	private static final String[] TABLE_PROPERTY_NAMES = new String[] {
			"Navigated Link", "Link Sequence" };

	/**
	 * Maps a navigated link id (or a pseudo-id such as "#default#") to its sequence id, and is
	 * rebuilt on every non-null page change; if two propagations name the same link, the later one
	 * wins.
	 */
	private Map<String, String> propagations = new HashMap<String, String>();
	/**
	 * Index 0 is the blank "no sequence" entry, and index i+1 holds the i-th sorted sequence, so
	 * combo indexes map straight onto this array.
	 */
	private String[] seqIds = ArrayUtils.EMPTY_STRING_ARRAY;
	/**
	 * Kept parallel to seqIds and pushed as the combo items; for sequences s1 "A" and s2 "B" the
	 * arrays are ["", "s1", "s2"] and ["", "A", "B"].
	 */
	private String[] seqNames = ArrayUtils.EMPTY_STRING_ARRAY;
	/**
	 * Used by the label provider to turn a stored sequence id back into a display name without
	 * scanning the arrays.
	 */
	private Map<String, String> seqNamesById = new HashMap<String, String>();
	private Composite container;
	private TableViewer tableViewer;

	public SequenceAssociationFormPart(ManagedForm mform,
			PropagationPart propagationPart) {
		super(mform, propagationPart);

		FormToolkit toolkit = mform.getToolkit();
		container = toolkit.createComposite(mform.getForm().getBody());
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		container.setLayout(layout);

		Section section = toolkit.createSection(container,
				Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Sequence Associations");
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessVerticalSpace = true;
		section.setLayoutData(gd);
		Composite client = createGridComposite(section, 1, toolkit);

		Hyperlink sequencesLink = toolkit.createHyperlink(client,
				"Edit Sequences", SWT.NONE);
		// Switches the propagation editor to the part whose id is "LINK_SEQUENCE".
		sequencesLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				showFormPart("LINK_SEQUENCE");
			};
		});

		Table table = new Table(client, SWT.BORDER | SWT.FULL_SELECTION
				| SWT.H_SCROLL | SWT.V_SCROLL);
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(table, 90);
		table.setLayoutData(gd);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setText(TABLE_PROPERTY_NAMES[0]);
		column.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 50));
		column = new TableColumn(table, SWT.LEFT, 1);
		column.setText(TABLE_PROPERTY_NAMES[1]);
		column.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 40));

		tableViewer = new TableViewer(table);
		CellEditor[] editors = new CellEditor[2];
		editors[0] = new TextCellEditor(table);
		// Created with no items because the sequences depend on the page; pageChanged fills them
		// in each time a page is shown.
		editors[1] = new MFComboBoxCellEditor(table,
				ArrayUtils.EMPTY_STRING_ARRAY, SWT.READ_ONLY);
		tableViewer.setColumnProperties(TABLE_PROPERTY_NAMES);
		tableViewer.setCellEditors(editors);

		tableViewer.setCellModifier(new ICellModifier() {

			@Override
			public boolean canModify(Object element, String property) {
				// Only the sequence column can be edited; the link column's text editor never
				// opens.
				return TABLE_PROPERTY_NAMES[1].equals(property);
			}

			@Override
			public Object getValue(Object element, String property) {
				LinkSequenceAssociation association = (LinkSequenceAssociation) element;
				// Returns the combo index of the row's current sequence, which is -1 when the link
				// has no propagation, because seqIds holds "" rather than null at index 0.
				return ArrayUtils.indexOf(seqIds,
						association.getSequenceId());
			}

			@Override
			public void modify(Object element, String property, Object value) {
				// JFace passes the table item here rather than the model object, so the
				// association is taken from the item's data.
				TableItem tableItem = (TableItem) element;
				LinkSequenceAssociation association = (LinkSequenceAssociation) tableItem
						.getData();
				int index = ((Integer) value).intValue();
				// A negative index, meaning nothing was chosen in the combo, changes nothing;
				// index 0 sends the blank sequence id.
				if (index >= 0 && index < seqIds.length) {
					String seqId = seqIds[index];
					UpdateCustomLinkPropagationsCommand cmd = new UpdateCustomLinkPropagationsCommand(
							association.getLinkId(), seqId, association.getPage());
					MFUIPlugin.getDefault()
							.getEditDomain(getCurrentPage()).getCommandStack()
							.execute(cmd);
					// Redraws only this row so its sequence column is read again through
					// seqNamesById.
					tableViewer.refresh(association);
				}
			}
		});
		tableViewer.setLabelProvider(new TableLabelProvider());
		tableViewer.setContentProvider(new ArrayContentProvider());
	}

	@Override
	public String getId() {
		return "SEQUENCE_ASSOCIATION";
	}

	@Override
	public String getTitle() {
		return "Sequence Associations";
	}

	@Override
	public Composite getControl() {
		return container;
	}

	@Override
	protected void pageChanged(IGenericPage page) {
		if (page != null) {
			// Clearing first keeps propagations from a previously shown page from leaking into
			// this one.
			propagations.clear();
			for (ICustomLinkPropagations propagation : page
					.getCustomLinkPropagations()) {
				propagations.put(propagation.valueOf("@navigatedLink"),
						propagation.valueOf("@linkSequence"));
			}
			List<IGenericLink> links = getIncomingLinks(page);
			List<LinkSequenceAssociation> associations = new ArrayList<LinkSequenceAssociation>(
					links.size() + 2);
			// The "#default#" and "#nc-links#" rows always come first, before the real links, and
			// take their sequences from propagations stored under those literal keys.
			associations.add(new LinkSequenceAssociation("#default#",
					propagations.get("#default#"), page));
			associations.add(new LinkSequenceAssociation("#nc-links#",
					propagations.get("#nc-links#"), page));
			for (IGenericLink link : links) {
				associations.add(new LinkSequenceAssociation(link, propagations
						.get(link.valueOf("@id")), page));
			}
			List<ILinkSequence> sequences = page.getLinkSequenceList();
			// Sorted so that the combo order, and therefore the index-to-id mapping, is stable for
			// a given page.
			Collections.sort(sequences, WebMLTreeChildrenComparator.INSTANCE);
			seqIds = new String[sequences.size() + 1];
			seqNames = new String[sequences.size() + 1];
			seqNamesById = new HashMap<String, String>(sequences.size() + 1);
			seqIds[0] = "";
			seqNames[0] = "";
			for (int i = 0; i < sequences.size(); i++) {
				String id = sequences.get(i).valueOf("@id");
				String name = sequences.get(i).valueOf("@name");
				seqIds[i + 1] = id;
				seqNames[i + 1] = name;
				seqNamesById.put(id, name);
			}
			// The input is set before the combo items are replaced; both must be refreshed
			// together so that getValue indexes match the shown names.
			tableViewer.setInput(associations);
			((ComboBoxCellEditor) tableViewer.getCellEditors()[1])
					.setItems(seqNames);
		} else {
			// A null page only empties the table; the sequence arrays and propagations from the
			// last page stay in place until the next non-null page.
			tableViewer.setInput(null);
		}
	}

	@Override
	public void setFocus() {
		tableViewer.getTable().setFocus();
	}

	@Override
	public void dispose() {
	}

	/**
	 * Builds the list of links that end inside this page by keeping those whose target is one of
	 * the page's descendant content units. Plain links come first, then OK links, then KO links,
	 * and each group is sorted on its own, so the result is grouped by kind before any sorting
	 * order applies. It returns an empty list when the page or its root element is null.
	 */
	private List<IGenericLink> getIncomingLinks(IGenericPage page) {
		if (page != null && page.getRootElement() != null) {
			List<IGenericLink> allLinks = new ArrayList<IGenericLink>();
			// A hash set makes each target lookup constant time, whatever the number of content
			// units.
			Set<IContentUnit> units = new HashSet<IContentUnit>(WebModelHelper
					.getDescendantContentUnits(page));

			List<ILink> links = new ArrayList<ILink>();
			for (IMFElement elem : page.getElementsByQName("Link")) {
				if (elem instanceof ILink) {
					ILink link = (ILink) elem;
					// Transport links are left out, so they never get a sequence row.
					if (!link.valueOf("@type").equals("transport")) {
						if (units.contains(link.getTargetElement())) {
							links.add(link);
						}
					}
				}
			}
			Collections.sort(links, WebMLTreeChildrenComparator.INSTANCE);
			allLinks.addAll(links);

			List<IOKLink> okLinks = new ArrayList<IOKLink>();
			for (IMFElement elem : page.getElementsByQName("OKLink")) {
				if (elem instanceof IOKLink) {
					IOKLink link = (IOKLink) elem;
					if (units.contains(link.getTargetElement())) {
						okLinks.add(link);
					}
				}
			}
			Collections.sort(okLinks, WebMLTreeChildrenComparator.INSTANCE);
			allLinks.addAll(okLinks);

			List<IKOLink> koLinks = new ArrayList<IKOLink>();
			for (IMFElement elem : page.getElementsByQName("KOLink")) {
				if (elem instanceof IKOLink) {
					IKOLink link = (IKOLink) elem;
					if (units.contains(link.getTargetElement())) {
						koLinks.add(link);
					}
				}
			}
			Collections.sort(koLinks, WebMLTreeChildrenComparator.INSTANCE);
			allLinks.addAll(koLinks);

			return allLinks;
		} else {
			return Collections.emptyList();
		}
	}

	private final class TableLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public TableLabelProvider() {
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			LinkSequenceAssociation association = (LinkSequenceAssociation) element;
			if (columnIndex == 0) {
				return association.getLinkName();
			} else {
				// An unknown or null sequence id is shown as an empty cell rather than "null".
				return StringUtils
						.defaultString(seqNamesById.get(association
								.getSequenceId()));
			}
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			LinkSequenceAssociation association = (LinkSequenceAssociation) element;
			if (columnIndex == 0) {
				// Only the link column has an icon.
				return association.getImage();
			} else {
				return null;
			}
		}
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// Selection listeners are attached straight to the table viewer, so they see selections of
		// association rows.
		tableViewer.addSelectionChangedListener(listener);
	}

	@Override
	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		tableViewer.removeSelectionChangedListener(listener);
	}
}
