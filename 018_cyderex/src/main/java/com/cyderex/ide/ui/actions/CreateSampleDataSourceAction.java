package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.reports.ReportHelper;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * The Class CreateSampleDataSourceAction.
 */
public class CreateSampleDataSourceAction extends LazySelectionAction {
    
    /** The page. */
    private IPage page;

    /**
     * Instantiates a new creates the sample data source action.
     * 
     * @param part the part
     */
    public CreateSampleDataSourceAction(IWorkbenchPart part) {
        super(part);
        // The class name serves as the action id.
        setId(getClass().getName());
        setText("Create Sample Data Source");
        setDescription("Create Sample Data Source");
        setImageDescriptor(PlatformUI.getWorkbench()
                .getSharedImages().getImageDescriptor("IMG_OBJ_FILE"));
    }

    /**
     * Calculate enabled.
     * 
     * @return true, if successful
     */
    @Override
    protected final boolean calculateEnabled() {
        // Always enabled, whatever the selection; the page comes from setPage, not from the
        // selection.
        return true;
    }
    
    /**
     * Sets the page.
     * 
     * @param page the new page
     */
    public void setPage(IPage page) {
        this.page = page;
    }

    /**
     * Run.
     * 
     * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#run()
     */
    public void run() {
        // Uses whatever page setPage last stored, passed on unchanged, so setPage must be called
        // before run.
        ReportHelper helper = new ReportHelper(page, Workbenches.getActiveShell());
        helper.createSampleDataSource();
    }
    
}
