/*
 * Builds and drives a two-pane form for editing the link sequences of the current page. The left
 * pane lists the page's sequences, and the right pane shows the links that can be chosen next to
 * the ordered links of the selected sequence. A sequence stores its links as one space-separated
 * id string in its links attribute. Every edit (add, remove, add all, remove all, move up or down,
 * load default) rebuilds that string and runs an UpdateLinkSequenceCommand on the command stack of
 * the element's edit domain. pageChanged fills the sequence list and the map of candidate links;
 * selecting a sequence then refreshes both link tables and the button states, in that order.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.commands.AddLinkSequenceCommand;
import com.cyderex.ide.ui.commands.UpdateLinkSequenceCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.xml.sax.SAXException;

public class LinkSequenceFormPart extends AbstractPropagationFormPart
    implements IPropagationFormPart {
  /**
   * Root composite returned by getControl; it holds a sash that splits the sequence list from the
   * sequence details.
   */
  private Composite container;
  private TableViewer sequencesViewer;
  private TableViewer availableLinksViewer;
  private TableViewer sequenceLinksViewer;
  /**
   * Candidate links of the current page keyed by their id attribute, built by getAvailableLinks in
   * pageChanged. It is null while no page is shown, and its values fill the left table of the
   * details pane.
   */
  private Map<String, ILink> availableLinks;
  /**
   * Enabled and disabled only by refreshButtons, which runs after selection changes in the three
   * tables and after pageChanged and each move.
   */
  private Button addButton;
  private Button removeButton;
  private Button addAllButton;
  private Button removeAllButton;
  private Button moveUpButton;
  private Button moveDownButton;
  
  /**
   * Lays out the whole form at construction; the tables stay empty until pageChanged supplies a
   * page.
   */
  public LinkSequenceFormPart(ManagedForm mform, PropagationPart propagationPart) {
    super(mform, propagationPart);

    FormToolkit toolkit = mform.getToolkit();
    container = toolkit.createComposite(mform.getForm().getBody());
    container.setLayout(new GridLayout());
    ((GridLayout) container.getLayout()).marginWidth = 0;
    ((GridLayout) container.getLayout()).marginHeight = 0;

    SashForm sashForm = new SashForm(container, SWT.NONE);
    toolkit.adapt(sashForm, false, false);
    sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

    createLeftPart(sashForm, toolkit);
    createRightPart(sashForm, toolkit);
    // Relative widths, so the sequence list gets 3 of 10 parts of the width and the details pane
    // the other 7.
    sashForm.setWeights(new int[] { 3, 7 });
  }

  /**
   * Builds the Sequences section: two hyperlinks, the single-selection table of sequences, and
   * that table's delete key and context menu.
   */
  private void createLeftPart(Composite parent, FormToolkit toolkit) {
    Section section = toolkit.createSection(parent, Section.TITLE_BAR
      | Section.EXPANDED);
    section.setText("Sequences");

    Composite client = createGridComposite(section, 1, toolkit);
    Hyperlink associateLink = toolkit.createHyperlink(client,
        "Associate to Navigation Links", SWT.NONE);
    associateLink.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        // Hands over to another form part identified by this key.
        showFormPart("SEQUENCE_ASSOCIATION");
      }
    });

    Hyperlink newLink = toolkit.createHyperlink(client, "New Sequence..",
        SWT.NONE);
    newLink.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        Pair<String, Integer> id = null;
        // Asks the project's id provider for the first free link sequence id under the current
        // page. Only the numeric half is used, as the suggested name, so a second value of 3
        // proposes Sequence3.
        id = getCurrentPage().getWebProject().getIdProvider().getFirstFreeId(
            getCurrentPage().valueOf("@id"), ILinkSequence.class, null, false);

        InputDialog inputDialog = new InputDialog(
            container.getShell(), "New Sequence",
            "Enter the name of the new sequence:", "Sequence" + id.second, null);
        // Nothing is created when the dialog is cancelled.
        if (inputDialog.open() == InputDialog.OK) {
          AddLinkSequenceCommand cmd = new AddLinkSequenceCommand(
              getCurrentPage(), inputDialog.getValue());
          MFUIPlugin.getDefault().getEditDomain(getCurrentPage())
              .getCommandStack().execute(cmd);
          // Selecting the new sequence fires the selection listener below, which fills the details
          // pane for it.
          sequencesViewer.setSelection(new StructuredSelection(cmd
              .getNewSequence()));
        }
      }
    });

    // SWT.SINGLE because the details pane and every edit act on one sequence, the first element of
    // this selection.
    Table table = new Table(client, SWT.SINGLE | SWT.FULL_SELECTION
        | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    table.setLayoutData(new GridData(GridData.FILL_BOTH));
    sequencesViewer = new TableViewer(table);
    sequencesViewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
    sequencesViewer.setContentProvider(new ArrayContentProvider());
    sequencesViewer.setComparator(WebMLTreeChildrenComparator.INSTANCE.asViewerComparator());
    // refreshButtons comes last because it reads the item counts and selections that the two table
    // refreshes have just set.
    sequencesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent e) {
        refreshAvailableLinks();
        refreshSequenceLinks();
        refreshButtons();
      }
    });

    ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();

    // Fills the selected sequence with the page's default order read from the generated
    // descriptor. The menu listener offers it only for an IPage with a sequence selected.
    final IAction loadDefaultSequence = new Action("Load Default Sequence") {
      @Override
      public void run() {
        IWebProject webProject = getCurrentPage().getWebProject();
        // Projects that are not editable are left untouched, without any message.
        if (!MFMultiEditor.isEditableProject(webProject)) {
          return;
        }

        // Descriptor path is the project's output path with variables resolved, then WEB-INF,
        // descr and the page's final id plus .descr. An output path of /out and final id p1 give
        // /out/WEB-INF/descr/p1.descr where the separator is a slash.
        String descrPath = WRVariablesUtils.resolveVariables(
            webProject.valueOf("@outputPath"), webProject) + SystemUtils.FILE_SEPARATOR
            + "WEB-INF" + SystemUtils.FILE_SEPARATOR + "descr" + SystemUtils.FILE_SEPARATOR
            + getCurrentPage().getFinalId() + ".descr";

        File pageDescrFile =  new File(descrPath);
        // A missing file means the page has not been generated yet, so the user gets a warning
        // telling them to generate it instead of an error.
        if (!pageDescrFile.exists()) {
          MessageDialog.openWarning(container.getShell(),
              "Descriptor Not Found", "The output folder does not include the logic descriptor '"
                  + getCurrentPage().getFinalId() + ".descr'\n"
                  + "Please generate the current page in order to load the default sequence");
        } else {

          ILinkSequence seq = (ILinkSequence) ((IStructuredSelection) sequencesViewer.getSelection()).getFirstElement();
          try {
            // The page's own id attribute is passed so that full link ids can be matched by prefix
            // in getDefaultSequenceLinkIdentifiers.
            List<String> linkIds = getDefaultSequenceLinkIdentifiers(pageDescrFile, getCurrentPage().valueOf("@id"));
            // The ids are joined with single spaces, the format refreshSequenceLinks splits on,
            // and they replace the sequence's whole link list.
            UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(StringUtils.join(linkIds, ' '), seq);
            MFUIPlugin.getDefault().getEditDomain(seq)
                .getCommandStack().execute(cmd);
          } catch (Throwable e) {
            ExceptionDialog.openException(container.getShell(),
                "Descriptor Problems", "Unable to parse the logic page descriptor", e);
          }
        }
      }
    };

    final IAction deleteAction = new Action("Delete", sharedImages
        .getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {
      @Override
      public void run() {
        // Deletes all model elements behind the current selection in one command.
        DeleteCommand cmd = new DeleteCommand(SelectionHelper
          .getModelElements(sequencesViewer.getSelection(), true));
        MFUIPlugin.getDefault().getEditDomain(getCurrentPage())
            .getCommandStack().execute(cmd);
      }
    };

    table.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        // The Delete key runs the same action as the menu entry, but only when a sequence is
        // selected.
        if (e.character == SWT.DEL) {
          IStructuredSelection sel = (IStructuredSelection) sequencesViewer.getSelection();
          if (!sel.isEmpty()) {
            deleteAction.run();
          }
        }
      }
    });

    MenuManager popupMenuManager = new MenuManager();
    // Entries are chosen each time the menu opens, and setRemoveAllWhenShown clears the previous
    // entries first. As a result, the menu always matches the current page and selection.
    IMenuListener listener = new IMenuListener() {
      public void menuAboutToShow(IMenuManager menuMgr) {
        if (getCurrentPage() instanceof IPage 
            && ((IStructuredSelection) sequencesViewer.getSelection()).getFirstElement() instanceof ILinkSequence) {
          menuMgr.add(loadDefaultSequence);
          menuMgr.add(new Separator());
        }
        // Delete is shown only when the selection resolves to at least one model element.
        if (!SelectionHelper
            .getModelElements(sequencesViewer.getSelection(), true).isEmpty()) {
          menuMgr.add(deleteAction);
        }
      }
    };
    popupMenuManager.addMenuListener(listener);
    popupMenuManager.setRemoveAllWhenShown(true);
    Menu menu = popupMenuManager.createContextMenu(table);
    table.setMenu(menu);
  }

  /**
   * Builds the details pane as a four-column grid, left to right: available links, add and remove
   * buttons, the sequence's links, and the move buttons.
   */
  private void createRightPart(Composite parent, FormToolkit toolkit) {
    Section section = toolkit.createSection(parent, Section.TITLE_BAR
      | Section.EXPANDED);
    section.setText("Sequence details");
    section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    Composite client = createGridComposite(section, 4, toolkit);
    client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    availableLinksViewer = createTableViewer(client, "Available Links:",
        toolkit);
    // Only the available list is sorted. The sequence list keeps the stored order, because moveUp,
    // moveDown and the selection flags rely on row positions matching positions in the links
    // attribute.
    availableLinksViewer.setComparator(WebMLTreeChildrenComparator.INSTANCE.asViewerComparator());
    availableLinksViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        refreshButtons();
      }
    });
    // Double-click here is a shortcut for the > button, just as double-click in the sequence table
    // is for <.
    availableLinksViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        add();
      }
    });

    createAddRemoveButtons(client, toolkit);

    sequenceLinksViewer = createTableViewer(client, "Selected Links:", toolkit);
    sequenceLinksViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        refreshButtons();
      }
    });
    sequenceLinksViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        remove();
      }
    });

    createMoveButtons(client, toolkit);
  }

  /**
   * Each call wraps a labelled table in its own composite. SWT.MULTI lets several links be added,
   * removed or moved at once.
   */
  private TableViewer createTableViewer(Composite parent, String labelText,
      FormToolkit toolkit) {
    Composite client = toolkit.createComposite(parent, SWT.NONE);
    client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    client.setLayout(new GridLayout(1, false));
    new Label(client, SWT.NONE).setText(labelText);
    Table table = new Table(client, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    table.setLayoutData(gd);
    TableViewer tableViewer = new TableViewer(table);
    tableViewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
    tableViewer.setContentProvider(new ArrayContentProvider());
    return tableViewer;
  }

  /**
   * Column of >, <, >> and << buttons; the empty label leaves a gap between the single-row and the
   * all-rows buttons.
   */
  private void createAddRemoveButtons(Composite parent, FormToolkit toolkit) {
    Composite client = toolkit.createComposite(parent, SWT.NONE);
    client.setLayout(new GridLayout(1, false));
    client.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
    addButton = new Button(client, SWT.PUSH);
    addButton.setText(">");
    addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    addButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        add();
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });
    removeButton = new Button(client, SWT.PUSH);
    removeButton.setText("<");
    removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    removeButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        remove();
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });
    new Label(client, SWT.NONE);
    addAllButton = new Button(client, SWT.PUSH);
    addAllButton.setText(">>");
    addAllButton
      .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    addAllButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        addAll();
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });
    removeAllButton = new Button(client, SWT.PUSH);
    removeAllButton.setText("<<");
    removeAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
      false));
    removeAllButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        removeAll();
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });
  }

  private void createMoveButtons(Composite parent, FormToolkit toolkit) {
    Composite client = toolkit.createComposite(parent, SWT.NONE);
    client.setLayout(new GridLayout(1, false));
    client.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
    moveUpButton = new Button(client, SWT.PUSH);
    moveUpButton.setText("Up");
    moveUpButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    moveUpButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        moveUp();
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });
    moveDownButton = new Button(client, SWT.PUSH);
    moveDownButton.setText("Down");
    moveDownButton
      .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    moveDownButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        moveDown();
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });
  }

  /**
   * Appends the selected available links after the current ones and stores the result. With
   * current links a and b and link c selected, the attribute becomes a b c.
   */
  private void add() {
    List<String> currentLinkIds = getSequenceLinkIds();
    List<String> addLinkIds = getSelectedAvailableLinkIds();
    List<String> newLinkIds = new ArrayList<String>(currentLinkIds.size()
      + addLinkIds.size());
    newLinkIds.addAll(currentLinkIds);
    newLinkIds.addAll(addLinkIds);
    ILinkSequence seq = getCurrentLinkSequence();
    UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(StringUtils
      .join(newLinkIds, ' '), seq);
    MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack()
        .execute(cmd);
  }

  /**
   * Keeps every unselected row of the sequence table, in table order, and writes them back. Rows
   * shown as raw id strings keep their id.
   */
  private void remove() {
    List<String> newLinkIds = getDeselectedSequenceLinkIds();
    ILinkSequence seq = (ILinkSequence) ((IStructuredSelection) sequencesViewer
        .getSelection()).getFirstElement();
    UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(StringUtils
      .join(newLinkIds, ' '), seq);
    MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack()
        .execute(cmd);
  }

  /**
   * Works like add, but appends the ids of every row in the available table, in that table's
   * sorted order.
   */
  private void addAll() {
    List<String> currentLinkIds = getSequenceLinkIds();
    List<String> addLinkIds = getAvailableLinkIds().first;
    List<String> newLinkIds = new ArrayList<String>(currentLinkIds.size()
      + addLinkIds.size());
    newLinkIds.addAll(currentLinkIds);
    newLinkIds.addAll(addLinkIds);
    ILinkSequence seq = (ILinkSequence) ((IStructuredSelection) sequencesViewer
        .getSelection()).getFirstElement();
    UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(StringUtils
      .join(newLinkIds, ' '), seq);
    MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack()
        .execute(cmd);
  }

  /**
   * Clears the sequence's whole link list with one command.
   */
  private void removeAll() {
    ILinkSequence seq = (ILinkSequence) ((IStructuredSelection) sequencesViewer
        .getSelection()).getFirstElement();
    UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(
      StringUtils.EMPTY, seq);
    MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack()
        .execute(cmd);
  }

  private void moveUp() {
    List<String> ids = getSequenceLinkIds();
    boolean[] selected = getSequenceLinkSelectedStatus();
    int count = ids.size();
    // Scanning top to bottom, each selected row swaps with the row above and its flag moves with
    // it, so a block of adjacent selected rows shifts up together. Ids a b c with flags F T T
    // become b a c with T F T at i = 1, then b c a with T T F at i = 2. The Up button is disabled
    // whenever row 0 is selected.
    for (int i = 1; i < count; i++) {
      String id = ids.get(i);
      if (selected[i]) {
        String temp = ids.get(i - 1);
        ids.set(i - 1, id);
        ids.set(i, temp);
        selected[i] = selected[i - 1];
        selected[i - 1] = true;
      }
    }
    ILinkSequence seq = (ILinkSequence) ((IStructuredSelection) sequencesViewer
        .getSelection()).getFirstElement();
    UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(StringUtils
      .join(ids, ' '), seq);
    MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack()
        .execute(cmd);
    // Reselects the moved rows at their new indexes. The flag array has the same length as the
    // table, because reordering does not change the row count.
    selectSequenceLinks(selected);
    refreshButtons();
  }

  private void moveDown() {
    List<String> ids = getSequenceLinkIds();
    boolean[] selected = getSequenceLinkSelectedStatus();
    int count = ids.size();
    // Reading index count - i - 1 walks from count - 2 down to 0, so each selected row swaps with
    // the row below. Ids a b c with flags T F F become b a c with F T F. Scanning from the bottom
    // lets a block of selected rows move down as one, and Down is disabled when the last row is
    // selected.
    for (int i = 1; i < count; i++) {
      String id = ids.get(count - i - 1);
      if (selected[count - i - 1]) {
        String temp = ids.get(count - i);
        ids.set(count - i, id);
        ids.set(count - i - 1, temp);
        selected[count - i - 1] = selected[count - i];
        selected[count - i] = true;
      }
    }
    ILinkSequence seq = (ILinkSequence) ((IStructuredSelection) sequencesViewer
        .getSelection()).getFirstElement();
    UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(StringUtils
      .join(ids, ' '), seq);
    MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack()
        .execute(cmd);
    selectSequenceLinks(selected);
    refreshButtons();
  }

  /**
   * Add needs a selection in the available table and Remove one in the sequence table, while the
   * all buttons need at least one row. Up is off when the first row is selected, and Down when the
   * last is. With rows a b c and only b selected, both stay on; with a and b selected, only Down
   * does.
   */
  private void refreshButtons() {
    Table sequenceLinksTable = sequenceLinksViewer.getTable();
    boolean availableLinksSelected = !availableLinksViewer.getSelection()
      .isEmpty();
    boolean sequenceLinksSelected = !sequenceLinksViewer.getSelection()
      .isEmpty();
    addButton.setEnabled(availableLinksSelected);
    addAllButton.setEnabled(availableLinksViewer.getTable().getItemCount() > 0);
    removeButton.setEnabled(sequenceLinksSelected);
    removeAllButton.setEnabled(sequenceLinksTable.getItemCount() > 0);
    if (sequenceLinksSelected) {
      moveUpButton.setEnabled(!sequenceLinksTable.isSelected(0));
      moveDownButton.setEnabled(!sequenceLinksTable.isSelected(sequenceLinksTable
        .getItemCount() - 1));
    } else {
      moveUpButton.setEnabled(false);
      moveDownButton.setEnabled(false);
    }
  }

  public String getId() {
    return "LINK_SEQUENCE";
  }

  public String getTitle() {
    return "Link Sequences";
  }

  @Override
  public Composite getControl() {
    return container;
  }

  @Override
  protected void pageChanged(IGenericPage page) {
    // The page may be null. The map must be rebuilt before refreshSequenceLinks, which resolves
    // ids against it, and the button refresh has to come last.
    if (page != null) {
      sequencesViewer.setInput(page.getLinkSequenceList());
      availableLinks = getAvailableLinks(page);
    } else {
      sequencesViewer.setInput(null);
      availableLinks = null;
    }
    refreshAvailableLinks();
    refreshSequenceLinks();
    refreshButtons();
  }

  private void refreshAvailableLinks() {
    // The available table is filled only while a sequence is selected, so with no selection it is
    // empty and >> is disabled.
    if (!sequencesViewer.getSelection().isEmpty() && availableLinks != null) {
      availableLinksViewer.setInput(availableLinks.values().toArray());
    } else {
      availableLinksViewer.setInput(null);
    }
  }

  private void refreshSequenceLinks() {
    IStructuredSelection sel = (IStructuredSelection) sequencesViewer
      .getSelection();
    ILinkSequence seq = (ILinkSequence) sel.getFirstElement();
    if (seq != null) {
      // The links attribute is a space-separated id list. Ids with no matching available link are
      // kept as plain strings so that they still show, and remove still writes them back.
      String[] linkIds = StringUtils.split(seq.valueOf("@links"), ' ');
      List<Object> links = new ArrayList<Object>(linkIds.length);
      for (String linkId : linkIds) {
        ILink link = availableLinks.get(linkId);
        if (link != null) {
          links.add(link);
        } else {
          links.add(linkId);
        }
      }
      sequenceLinksViewer.setInput(links);
    } else {
      sequenceLinksViewer.setInput(null);
    }
  }

  /**
   * Collects outgoing links of every content unit nested in the page, keeping only those whose
   * type attribute is transport or automatic. A later link with the same id replaces an earlier
   * one in the map.
   */
  private Map<String, ILink> getAvailableLinks(IGenericPage page) {
    Map<String, ILink> links = new HashMap<String, ILink>();
    for (IContentUnit unit : WebModelHelper.getDescendantContentUnits(page)) {
      for (ILink link : unit.getOutgoingLinkList()) {
        String type = link.valueOf("@type");
        if (type.equals("transport") || type.equals("automatic")) {
          links.put(link.valueOf("@id"), link);
        }
      }
    }
    return links;
  }

  /**
   * Accessor for the selected sequence; it returns null when nothing is selected.
   */
  public ILinkSequence getCurrentLinkSequence() {
    return ((ILinkSequence) ((IStructuredSelection) sequencesViewer
      .getSelection()).getFirstElement());
  }

  /**
   * Reads ids from the rows shown in the available table, not from the map, so the list follows
   * the table's sorted order. The second value is the root element of the first row's link, which
   * the descriptor lookup uses, and it stays null when the table has no rows.
   */
  private Pair<List<String>, IMFRootElement> getAvailableLinkIds() {
    TableItem[] items = availableLinksViewer.getTable().getItems();
    List<String> ids = new ArrayList<String>(items.length);
    IMFRootElement rootElement = null;
    for (TableItem item : items) {
      ids.add(((ILink) item.getData()).valueOf("@id"));
      if (rootElement == null) {
        rootElement = ((ILink) item.getData()).getRootElement();
      }
    }
    return new Pair<List<String>, IMFRootElement>(ids, rootElement);
  }

  /**
   * Returns the ids of the selected rows of the available table, in row order.
   */
  private List<String> getSelectedAvailableLinkIds() {
    List<String> ids = new ArrayList<String>();
    Table table = availableLinksViewer.getTable();
    int count = table.getItemCount();
    for (int i = 0; i < count; i++) {
      if (table.isSelected(i)) {
        ids.add(((ILink) table.getItem(i).getData()).valueOf("@id"));
      }
    }
    return ids;
  }

  /**
   * Splits the links attribute on whitespace into a new mutable list, which moveUp and moveDown
   * reorder in place.
   */
  private List<String> getSequenceLinkIds() {
    return new ArrayList<String>(Arrays.asList(StringUtils
      .split(getCurrentLinkSequence().valueOf("@links"))));
  }

  /**
   * Rows hold either an ILink or the raw id string put there by refreshSequenceLinks, and both
   * kinds are turned back into ids.
   */
  private List<String> getDeselectedSequenceLinkIds() {
    List<String> ids = new ArrayList<String>();
    Table table = sequenceLinksViewer.getTable();
    int count = table.getItemCount();
    for (int i = 0; i < count; i++) {
      if (!table.isSelected(i)) {
        Object data = table.getItem(i).getData();
        if (data instanceof ILink) {
          ids.add(((ILink) data).valueOf("@id"));
        } else if (data instanceof String) {
          ids.add((String) data);
        }
      }
    }
    return ids;
  }

  /**
   * Snapshot of which sequence rows are selected, one flag per row in table order.
   */
  private boolean[] getSequenceLinkSelectedStatus() {
    Table sequenceLinksTable = sequenceLinksViewer.getTable();
    int count = sequenceLinksTable.getItemCount();
    boolean[] selected = new boolean[count];
    for (int i = 0; i < count; i++) {
      selected[i] = sequenceLinksTable.isSelected(i);
    }
    return selected;
  }

  /**
   * Clears the current selection first, then selects each row whose flag is set, by index.
   */
  private void selectSequenceLinks(boolean[] selected) {
    Table sequenceLinksTable = sequenceLinksViewer.getTable();
    int count = sequenceLinksTable.getItemCount();
    sequenceLinksTable.deselectAll();
    for (int i = 0; i < count; i++) {
      if (selected[i]) {
        sequenceLinksTable.select(i);
      }
    }
  }

  /**
   * Listeners receive selection changes of the two link tables only, not of the sequence list.
   */
  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    availableLinksViewer.addSelectionChangedListener(listener);
    sequenceLinksViewer.addSelectionChangedListener(listener);
  }

  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    availableLinksViewer.removeSelectionChangedListener(listener);
    sequenceLinksViewer.removeSelectionChangedListener(listener);
  }
  
  /**
   * Reads the text of the first matching LinkSequence element under the Descriptor root, a list of
   * final link ids separated by '|', and turns it into full ids of links shown in the available
   * table.
   */
  private  List<String> getDefaultSequenceLinkIdentifiers(File pageDescrFile, String pageFullId) throws FileNotFoundException, DocumentException {
    SAXReader xmlReader = new SAXReader();
    // do not resolve external entities while parsing the descriptor
    try {
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      // A reader that rejects either feature makes the method fail with DocumentException, which
      // the caller reports like any parse error.
      throw new DocumentException(e);
    }
    InputStream inStream = null;
    try {
      inStream = new FileInputStream(pageDescrFile);
      Document doc = xmlReader.read(inStream);
      String seq = doc.valueOf("/Descriptor/LinkSequence[string(@name) = '']");
      Pair<List<String>, IMFRootElement>pair = getAvailableLinkIds();
      Set<String> availableLinkIds = new HashSet<String>(pair.first);
      List<String> ids = new ArrayList<String>();
      // Each final id is replaced by the first of its full ids, in the set's iteration order, that
      // starts with the page's id; with no match the final id is kept unchanged. Only ids present
      // in the available table are returned, in descriptor order.
      for (String id : StringUtils.split(seq, '|')) {
        Set<String> fullIds = pair.second.getIdsByFinalId(id);
        for (String fullId : fullIds) {
          if (fullId.startsWith(pageFullId)) {
            id = fullId;
            break;
          }
        }
        if (availableLinkIds.contains(id)) {
          ids.add(id);
        }
      }
      return ids;
    } finally {
      // The stream is closed whether reading succeeds or throws; closeQuietly ignores a null
      // stream and any error while closing.
      IOUtils.closeQuietly(inStream);
    }
  }

  public void dispose() {
  }

}
