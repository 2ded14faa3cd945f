/*
 * Lays out the locale tree on the left and a folder with Messages and Patterns tabs at the bottom
 * on the right, all working on one I18NInfo. Each tree selection change pushes the selected
 * locale, or null when no locale row is selected, into both pages. At the end the first locale is
 * selected, which fires that listener, and only then is the optional start element selected in the
 * Messages page.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

public class LocalizeComposite
    extends Composite {

  public LocalizeComposite(Composite parent,
                           I18NInfo i18n,
                           IWebMLElement startElem) {
    super(parent, SWT.RESIZE);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    setLayoutData(gd);
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    setLayout(gridLayout);

    final LocaleListComposite localeListComp = new LocaleListComposite(this, i18n);

    final CTabFolder tabFolder = new CTabFolder(this, SWT.BOTTOM | SWT.BORDER);
    tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    tabFolder.setUnselectedCloseVisible(false);

    CTabItem msgItem = new CTabItem(tabFolder, SWT.NONE);
    msgItem.setText("Messages");
    msgItem.setImage(WebMLImages.get(WebMLImages.Key.MESSAGE));
    final LocaleMessageComposite msgComp = new LocaleMessageComposite(tabFolder, i18n, startElem);
    msgItem.setControl(msgComp);

    CTabItem patternItem = new CTabItem(tabFolder, SWT.NONE);
    patternItem.setText("Patterns");
    patternItem.setImage(WebMLImages.get(WebMLImages.Key.SUB_TYPE));
    final LocalePatternComposite patternComp = new LocalePatternComposite(tabFolder, i18n);
    patternItem.setControl(patternComp);

    tabFolder.setSelection(0);
    //tree selection listener
    localeListComp.getTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {

      // Registered before the initial selection below, so that selection already reaches both
      // pages.
      public void selectionChanged(SelectionChangedEvent event) {
        final LocaleInfo locale = localeListComp.getSelectedLocale();
        msgComp.setCurrentLocale(locale);
        patternComp.setCurrentLocale(locale);
      }
    });
    //select first
    TreeItem[] items = localeListComp.getTreeViewer().getTree().getItems();
    // items[0] is the "Locales" node; its children already exist because the tree auto-expands two
    // levels, and the first is the first locale in case-insensitive label order.
    if (items.length > 0) {
      TreeItem[] localeItems = items[0].getItems();
      if (localeItems.length > 0) {
        // Setting the selection fires the listener above, so both pages have this locale before
        // startElem, if any, is selected; with no locales neither step runs.
        localeListComp.getTreeViewer().setSelection(new StructuredSelection(localeItems[0].getData()));
        //select the model element
        if (startElem != null)
          msgComp.selectModelElement(startElem);
      }
    }
  }
}
