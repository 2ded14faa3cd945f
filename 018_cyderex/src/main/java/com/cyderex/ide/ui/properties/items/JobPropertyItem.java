/*
 * Edits an attribute that holds the id of a job, chosen from a tree dialog of service views and
 * their jobs. retrieveAvailableJobs builds a map from each service view to its jobs. The dialog
 * uses that map as its input, and the anonymous content provider reads it to show service views as
 * top nodes and jobs as leaves. fill sets the attribute automatically when it is empty and the
 * project has exactly one job. A second hyperlink, created only when the superclass supplies none
 * at index 1, runs GoToJobAction on the element selected when the link was made.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GoToJobAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * This class is responsible for rendering an item that can be modified via a
 * tree dialog where object references must be chosen (job reference).
 * 
 */
public class JobPropertyItem extends WebMLIdRefPropertyItem {
    /**
     * Creates a new item that can be modified via a tree dialog where object
     * references must be chosen (job reference).
     * 
     * @param attrName
     *            the name of the involved attribute
     * @param label
     *            the label of the item
     * @param externalEditorsCount
     *            the number of external editors
     * @see com.cyderex.ide.ui.properties.items.WebMLIdRefPropertyItem#WebMLIdRefPropertyItem(String,
     *      String, String, boolean, int)
     */
    public JobPropertyItem(String attrName, String label,
            int externalEditorsCount) {
        // The fixed prompt "Choose a job:" is passed to the superclass together with the attribute
        // name and label.
        super(attrName, label, "Choose a job:", false, externalEditorsCount);
    }

    /**
     * Retrieves the available jobs, grouped according to the service view they
     * belong to. Service views without jobs are not included.
     * 
     * @param webPrj
     *            the web project involved in the process of jobs retrieving
     * @return the mapping required
     */
    private static final Map<IServiceView, Set<IJob>> retrieveAvailableJobs(
            IWebProject webPrj) {
        // HashMap and HashSet give no ordering, so the order of service views and jobs in the
        // dialog is not fixed.
        Map<IServiceView, Set<IJob>> map = new HashMap<IServiceView, Set<IJob>>();
        for (IServiceView serviceView : webPrj.getServiceViewList()) {
            // The job list is copied into a set, so repeated entries collapse into one.
            Set<IJob> set = new HashSet<IJob>(serviceView.getJobList());
            if (!set.isEmpty())
                map.put(serviceView, set);
        }
        return map;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cyderex.ide.ui.properties.items.WebMLIdRefPropertyItem#fill(com
     * .cyderex.commons.mf.IMFElement)
     */
    @Override
    public void fill(IMFElement element) {
        // An attribute that already has a value is never overwritten.
        if (!Strings.isNullOrEmpty(element
                .valueOf('@' + getAttributeName())))
            return;

        // The cast requires the element to be an IWebMLElement.
        Map<IServiceView, Set<IJob>> availableJobs = retrieveAvailableJobs(((IWebMLElement) element)
                .getWebProject());
        if (availableJobs != null) {
            // The value is set only for exactly one service view with exactly one job. Two service
            // views with one job each leave the attribute empty.
            if (availableJobs.entrySet().size() == 1) {
                Map.Entry<IServiceView, Set<IJob>> entry = availableJobs
                        .entrySet().iterator().next();
                Set<IJob> jobs = entry.getValue();
                if (jobs != null && jobs.size() == 1) {
                    IJob job = jobs.iterator().next();
                    String value = job.valueOf("@id");
                    // Throws IllegalArgumentException if the single job has no id; otherwise the
                    // id is written straight onto the element, not through the property section.
                    Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
                    ((MFElement) element).setAttribute(getAttributeName(),
                            value);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#editLinkActivated
     * (org.eclipse.ui.forms.widgets.ImageHyperlink,
     * com.cyderex.commons.mf.ui.properties.MFPropertySection)
     */
    @Override
    protected void editLinkActivated(ImageHyperlink editLink,
            MFPropertySection propSection) {
        // Nothing happens unless the section has exactly one model.
        IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
        if (elem == null)
            return;
        IJob currentJob = null;
        // The current reference; a blank value means no job is selected yet.
        final String oldIdRef = elem.valueOf('@' + getAttributeName());
        IMFElement temp = StringUtils.isBlank(oldIdRef) ? null : elem
                .getElementById(oldIdRef);
        // An id that resolves to something other than an IJob is treated as no current job.
        if (temp instanceof IJob)
            currentJob = (IJob) temp;
        final Map<IServiceView, Set<IJob>> availableJobs = retrieveAvailableJobs(elem
                .getWebProject());
        ITreeContentProvider contentProvider = new ITreeContentProvider() {
            /*
             * (non-Javadoc)
             * 
             * @see
             * org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java
             * .lang.Object)
             */
            public Object[] getChildren(Object parentElement) {
                Object res[] = (Object[]) null;
                // The map itself is the tree's root input, matched by identity, and its children
                // are the service views.
                if (parentElement == availableJobs)
                    return new ArrayList<IServiceView>(availableJobs.keySet())
                            .toArray(new IServiceView[0]);
                // The jobs of a service view are looked up in the same map, so they match what
                // retrieveAvailableJobs collected.
                if (parentElement instanceof IServiceView)
                    return new ArrayList<IJob>(availableJobs
                            .get(parentElement)).toArray(new IJob[0]);
                // Jobs and any other object have no children; null is returned for them.
                return res;
            }

            /*
             * (non-Javadoc)
             * 
             * @see
             * org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang
             * .Object)
             */
            public Object getParent(Object element) {
                // A job's parent is its model parent element; the code below casts that parent to
                // IServiceView.
                if (element instanceof IServiceView)
                    return availableJobs;
                else if (element instanceof IJob)
                    return ((IJob) element).getParentElement();
                else
                    return null;
            }

            /*
             * (non-Javadoc)
             * 
             * @see
             * org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java
             * .lang.Object)
             */
            public boolean hasChildren(Object element) {
                // A node has children only if getChildren returns a non-empty array, so every job
                // is a leaf.
                Object[] children = getChildren(element);
                if (children != null && children.length > 0)
                    return true;
                return false;
            }

            /*
             * (non-Javadoc)
             * 
             * @see
             * org.eclipse.jface.viewers.IStructuredContentProvider#getElements
             * (java.lang.Object)
             */
            public Object[] getElements(Object inputElement) {
                // The dialog passes availableJobs as input, so the top level is the list of
                // service views.
                return getChildren(inputElement);
            }

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.jface.viewers.IContentProvider#dispose()
             */
            public void dispose() {
            }

            /*
             * (non-Javadoc)
             * 
             * @see
             * org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse
             * .jface.viewers.Viewer, java.lang.Object, java.lang.Object)
             */
            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput) {
            }
        };
        // The path runs from service view to job, so the dialog can expand to and select the
        // current job.
        List<IWebMLElement> initialSelectionPath = new ArrayList<IWebMLElement>();
        if (currentJob != null) {
            IServiceView currentServiceView = (IServiceView) contentProvider
                    .getParent(currentJob);
            if (currentServiceView != null) {
                initialSelectionPath.add(currentServiceView);
                initialSelectionPath.add(currentJob);
            }
        }

        NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
                editLink.getShell(), getTitleDialog(), getDescriptionDialog(),
                WebMLElementLabelProvider.INSTANCE, contentProvider,
                availableJobs, initialSelectionPath);
        // The help id is built from the runtime class name, e.g.
        // "com.cyderex.ide.ui.JobPropertyItemDialog". A subclass therefore gets its own id.
        selDialog.setHelpContextId("com.cyderex.ide.ui."
                + getClass().getSimpleName() + "Dialog");
        // The width is set in characters, not pixels.
        selDialog.setWidthChars(50);
        selDialog.setAutoExpandLevel(true);
        // OK is accepted only when exactly one node is selected and it is a job; selecting a
        // service view is rejected.
        selDialog.setSelectionValidation(new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                if (object instanceof IStructuredSelection) {
                    IStructuredSelection sSel = (IStructuredSelection) object;
                    if (sSel != null && sSel.size() == 1)
                        if (sSel.getFirstElement() instanceof IJob)
                            return true;
                }
                return false;
            }
        });
        if (selDialog.open() == Window.OK) {
            Object res[] = selDialog.getResult();
            // Only the first result is used, which the validation above limits to a single job.
            if (res != null && res.length > 0)
                if (res[0] instanceof IJob) {
                    String newIdRef = ((IWebMLElement) res[0]).valueOf("@id");
                    // valueChanged is sent only when the chosen id differs from the stored one.
                    if (!oldIdRef.equals(newIdRef)) {
                        propSection
                                .valueChanged(getAttributeName(), newIdRef,
                                        (new StringBuilder("Change "))
                                                .append(getLabelText())
                                                .toString());
                    }
                }
        }
    }

    /**
     * The superclass creates the links first; this class fills only a free slot.
     */
    @Override
    protected ImageHyperlink createImageHyperlink(Composite parent,
            final MFPropertySection propSection, int index) {
        ImageHyperlink hyperlink = super.createImageHyperlink(parent,
                propSection, index);
        // The jump link is added only at index 1 and only if the superclass created nothing there.
        if (hyperlink == null && index == 1) {
            final IWebMLElement element = (IWebMLElement) propSection
                    .getSingleModel();
            // The element is captured now, so the action later works on the element selected at
            // creation time, not on the current selection.
            if (element != null) {
                hyperlink = createImageHyperlink(parent, propSection,
                        "Jump to Job", WebMLImages.get(WebMLImages.Key.JOB),
                        MFImages.get(MFImages.Key.BROWSE_DIS));
                hyperlink.addHyperlinkListener(new HyperlinkAdapter() {
                    @Override
                    public void linkActivated(HyperlinkEvent e) {
                        GoToJobAction action = new GoToJobAction(propSection
                                .getPart(), element);
                        action.run();
                    }
                });
            }
        }
        return hyperlink;
    }
}
