/*
 * Offers a property row with no value control and only one hyperlink, which opens a statistics
 * dialog for the single selected model element. When the link is activated, showStatistics builds
 * a map from element interface to matching elements under a busy cursor. It then passes that map
 * and the root's referenced projects to StatisticsDialog. Which keys are filled depends on whether
 * the model is a site view, a service view or a web project. Two helpers narrow the raw lists: one
 * keeps only top-level or content pages, the other keeps content or operation units.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.dialogs.StatisticsDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class StatisticsPropertyItem extends AbstractPropertyItem
{

	public StatisticsPropertyItem(String labelText, int externalEditorsCount)
	{
		super(labelText, externalEditorsCount);
	}

	@Deprecated
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data)
	{	
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index)
	{
		// Only slot 0 gets a link; any other index returns null, so the row shows a single
		// hyperlink.
		if(index==0){
			final ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					showStatistics(propSection, editLink);
				}
				
			});
			return editLink;
		}
		return null;
	}

	@Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection)
	{
		// No value control is created; the row consists of its label and the statistics link.
		return null;
	}
	
	private void showStatistics(final MFPropertySection propSection, final ImageHyperlink editLink) {
		final IMFElement model = propSection.getSingleModel();
		// Without exactly one model there is nothing to count, so the click does nothing.
		if (model == null) return;
		
		// Keys are model interfaces and values are the elements counted for them; keys not filled
		// for a model type, such as IArea for a service view, are simply absent.
		final Map<Class<? extends IMFElement>, List<? extends IMFElement>> elementsByClass = 
			new HashMap<Class<? extends IMFElement>, List<? extends IMFElement>>();
		
		// showWhile runs the runnable synchronously on the calling thread, so the map is complete
		// before the dialog below reads it.
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				if(model instanceof ISiteView ) {
					ISiteView sv = (ISiteView) model;
					
					List<IArea> areas = sv.selectElements(".//Area");
					elementsByClass.put(IArea.class, areas);
					
					List<IPage> pages = getTopLevelPages(sv.selectElements(".//Page"));
					elementsByClass.put(IPage.class, pages);
					
					List<IOperationGroup> groups = model.selectElements(".//OperationGroup");
					elementsByClass.put(IOperationGroup.class, groups);
					
					elementsByClass.put(IContentUnit.class, getUnits(model.selectElements(".//ContentUnits"), true));
					elementsByClass.put(IOperationUnit.class, getUnits(model.selectElements(".//OperationUnits"), false));
					
					// Context parameters are always read from the root's WebModel, not from the
					// selected view, so they cover the whole project.
					List<IContextParameter> contextParameters = model.getRootElement().selectElements("WebModel/ContextParameter");
					elementsByClass.put(IContextParameter.class, contextParameters);
				} else if(model instanceof IServiceView) {
					IServiceView sv = (IServiceView) model;

					elementsByClass.put(IPort.class, sv.getPortList());
					
					List<IOperationGroup> groups = model.selectElements(".//OperationGroup");
					elementsByClass.put(IOperationGroup.class, groups);

					elementsByClass.put(IOperationUnit.class, getUnits(model.selectElements(".//OperationUnits"), false));
					
					List<IContextParameter> contextParameters = model.getRootElement().selectElements("WebModel/ContextParameter");
					elementsByClass.put(IContextParameter.class, contextParameters);
				} else if (model instanceof IWebProject){
					IWebProject webProject = (IWebProject)model;

					// getElementsByQName returns a collection, so it is copied into a list to
					// match the map's value type and the helper's parameter.
					List<IMFElement> areas = new ArrayList<IMFElement>(webProject.getElementsByQName("Area"));
					elementsByClass.put(IArea.class, areas);

					List<IMFElement> pages = new ArrayList<IMFElement>(webProject.getElementsByQName("Page"));
					elementsByClass.put(IPage.class, getTopLevelPages(pages));

					List<IMFElement> groups = new ArrayList<IMFElement>(webProject.getElementsByQName("OperationGroup"));
					elementsByClass.put(IOperationGroup.class, groups);

					elementsByClass.put(IContentUnit.class, getUnits(webProject.getElementsByQName("ContentUnits"), true));

					elementsByClass.put(IOperationUnit.class, getUnits(webProject.getElementsByQName("OperationUnits"), false));

					List<IContextParameter> contextParameters = model.getRootElement().selectElements("WebModel/ContextParameter");
					elementsByClass.put(IContextParameter.class, contextParameters);
				}
			}
		});
		
		StatisticsDialog dialog = new StatisticsDialog(
			editLink.getShell(),
			elementsByClass,
			MFPlugin.getDefault().getReferencedProjects(model.getRootElement()));
		dialog.open();
	}
	
	/**
	 * Keeps pages that are top-level or content pages, except those whose direct parent is a
	 * master page; a top-level page under a master page is dropped.
	 */
	private List<IPage> getTopLevelPages(List<IMFElement> pages) {
		List<IPage> topLevelPages  = new ArrayList<IPage>(pages.size());
		for (IMFElement elem : pages) {
			IPage page = (IPage) elem;
			if ((page.isTopLevelPage() || page.isContentPage()) && !(page.getParentElement() instanceof IMasterPage)) {
				topLevelPages.add(page);
			}
		}
		return topLevelPages;
	}

	/**
	 * Each parent is a ContentUnits or OperationUnits container; with content true, only
	 * IContentUnit children are kept, otherwise only IOperationUnit children, and other children
	 * are skipped.
	 */
	private List<IMFElement> getUnits(Collection<IMFElement> parents, boolean content) {
		List<IMFElement> units = new ArrayList<IMFElement>();
		for (IMFElement parent : parents) {
			List<IMFElement>  children = parent.selectElements("*");
			for (IMFElement child : children) {
				if (content && child instanceof IContentUnit) {
					units.add(child);
				} else if (!content && child instanceof IOperationUnit) {
					units.add(child);
				}
			}
		}
		return units;
	}
}
