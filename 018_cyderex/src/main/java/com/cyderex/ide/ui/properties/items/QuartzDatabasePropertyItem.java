/*
 * An id-reference property item that offers the databases of the element's web project and adds a
 * "Job Store Mapping" hyperlink at index 1. Activating that link resolves the element's job
 * database from its db:jobDatabase attribute and shows an error if it does not resolve. It then
 * asks for confirmation and hands the database refresh jobs, followed by a
 * CreateJobStoreMappingJob, to a new JobsSchedulerThread. Every other index is left to the
 * superclass.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.RefreshDatabaseAction;
import com.cyderex.ide.ui.jobs.CreateJobStoreMappingJob;
import com.cyderex.ide.ui.jobs.JobsSchedulerThread;
import com.cyderex.ide.units.core.IUnitProperty;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class QuartzDatabasePropertyItem extends WebMLIdRefPropertyItem {

   public QuartzDatabasePropertyItem(IUnitProperty unitProp, int externalEditorsCount) {
      // Takes the attribute name from the unit property's "attributeName" entry and the label from
      // the unit property.
      this(unitProp.get("attributeName"), unitProp.getLabel(), externalEditorsCount);
   }

   public QuartzDatabasePropertyItem(String attrName, String labelText, int externalEditorsCount) {
      super(attrName, labelText, "Choose a database:", false, externalEditorsCount);
   }

   protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
      // The multiple flag is not consulted; elem must be an IWebMLElement, and the list comes from
      // its project's data model.
      return ((IWebMLElement) elem).getWebProject().getDataModel().getDatabaseList();
   }

   protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
      // For index 1 the superclass link is not created at all; this link takes its place.
      if (index == 1) {
         // The same image is passed for both image arguments of the inherited link factory.
         final ImageHyperlink jobStoreMappingLink = createImageHyperlink(parent, propSection, "Job Store Mapping",
               WebMLImages.get(WebMLImages.Key.DB_JOB_STORE), WebMLImages.get(WebMLImages.Key.DB_JOB_STORE));
         jobStoreMappingLink.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
               createJobStoreMappingActivated(jobStoreMappingLink, propSection);
            }
         });
         return jobStoreMappingLink;
      }
      return super.createImageHyperlink(parent, propSection, index);
   }

   protected void createJobStoreMappingActivated(ImageHyperlink editLink, MFPropertySection propSection) {
      IMFElement model = propSection.getSingleModel();
      if (model == null) {
         return;
      }
      // The database is found through the selected element's db:jobDatabase attribute, whatever
      // attribute this item itself edits; an empty or unknown id makes db null.
      IDatabase db = (IDatabase) model.getElementById(model.valueOf("@db:jobDatabase"));
      if (db == null) {
         MessageDialog.openError(Workbenches.getActiveShell(), "Job Database Unspecified", "The Job Database has not been specified");
         return;
      }
      boolean execute = MessageDialog.openConfirm(Workbenches.getActiveShell(), "Confirm Creation", "The Job Store mapping will be created on the database, continue?");
      // Cancelling the confirmation leaves the database untouched and schedules nothing.
      if (!execute) {
         return;
      }
      List<Job> jobs = RefreshDatabaseAction.getRefreshJobs(db);
      // A null list means no refresh jobs were obtained, so the mapping job is not scheduled
      // either.
      if (jobs == null) {
         return;
      }
      // The mapping job is appended after the refresh jobs; this requires the returned list to
      // accept additions.
      jobs.add(new CreateJobStoreMappingJob(db));
      JobsSchedulerThread scheduler = new JobsSchedulerThread(jobs);
      // The jobs run from a separate thread, so the hyperlink handler returns as soon as the
      // thread starts.
      scheduler.start();
   }

}
