/*
 * Builds a documentation card: a container holding a bordered tab folder with one tab per panel
 * from the subclass hook, and passes refresh and dispose calls on to every panel. createControl
 * must run once before the other members are useful. It fills the panel list, maps each tab back
 * to its panel so that selecting a tab refreshes that panel, and selects the first tab. dispose
 * empties both the map and the list, so later refresh calls reach no panel.
 */
package com.cyderex.commons.mf.ui.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractDocumentationViewController implements IDocumentationViewController {
    /**
     * Panels in tab order, filled by createControl and emptied by dispose; both refresh methods
     * walk this list.
     */
    private final List<DocumentationPanel> documentationPanels = Lists.newArrayList();
    /**
     * Lets the tab selection listener find the panel behind the tab the user clicked.
     */
    private final Map<CTabItem, DocumentationPanel> tabToPanelMap = Maps.newHashMap();
    private Composite panelsContainer;
    
    @Override
    public final Composite createControl(final DocumentationView documentationView, Composite parent) {
        // A second call fails with IllegalStateException: the container is created only once, and
        // dispose does not reset it.
        Preconditions.checkState(this.panelsContainer == null);
        
        this.panelsContainer = new Composite(parent, SWT.NONE);
        this.panelsContainer.setFont(this.panelsContainer.getParent().getFont());
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(this.panelsContainer);
        GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(this.panelsContainer);
        
        documentationPanels.addAll(createDocumentationPanels(documentationView));
        
        CTabFolder tabFolder = new CTabFolder(panelsContainer, SWT.BORDER | SWT.FLAT);
        tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        tabFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    CTabItem tabItem = (CTabItem) e.item;
                    // Refreshes only the panel of the chosen tab, so its text is re-read when the
                    // user switches to it. Any error, including a tab with no mapped panel, is
                    // logged rather than thrown into the SWT event loop.
                    DocumentationPanel documentationPanel = tabToPanelMap.get(tabItem);
                    documentationPanel.refresh();
                } catch (Throwable e1) {
                    Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
                }
            }
        });
        
        CTabItem firstTabItem = null;
        
        for (DocumentationPanel documentationPanel : documentationPanels) {
            CTabItem tabItem = documentationPanel.createControl(tabFolder, documentationView);
            tabToPanelMap.put(tabItem, documentationPanel);
            // Keeps only the first tab created; with an empty panel list nothing is selected.
            if (firstTabItem == null) {
                firstTabItem = tabItem;
            }
        }
        
        if (firstTabItem != null) {
            tabFolder.setSelection(firstTabItem);
        }
        
        return panelsContainer;
    }
    
    @Override
    public final Composite getCard() {
        return panelsContainer;
    }
    
    protected abstract List<DocumentationPanel> createDocumentationPanels(DocumentationView documentationView);
    
    @Override
    public final void refresh() {
        for (DocumentationPanel documentationPanel : documentationPanels) {
            documentationPanel.refresh();
        }
    }
    
    @Override
    public final void refresh(IMFElement model) {
        for (DocumentationPanel documentationPanel : documentationPanels) {
            documentationPanel.refresh(model);
        }
    }

    @Override
    public final void dispose() {
        tabToPanelMap.clear();

        // Each panel is disposed in its own try, so one failing panel does not stop the others
        // from being released.
        for (DocumentationPanel documentationPanel : documentationPanels) {
            try {
                documentationPanel.dispose();
            } catch (Throwable e) {
                Logs.logError(e, MFUIPlugin.getDefault().getBundle());
            }
        }
        documentationPanels.clear();
    }
}
