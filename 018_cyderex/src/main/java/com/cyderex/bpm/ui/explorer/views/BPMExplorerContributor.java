/*
 * Supplies the explorer's menu contributions: each getMenuContributors call returns a list holding
 * one BPMExplorerMenuContributor bound to the given workbench site.
 */
package com.cyderex.bpm.ui.explorer.views;

import com.cyderex.bpm.ui.explorer.actions.BPMExplorerMenuContributor;
import com.cyderex.commons.mf.contributors.AbstractMFExecutableExtension;
import com.cyderex.commons.mf.ui.contributors.IMFExplorerContributor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IWorkbenchSite;

public class BPMExplorerContributor extends AbstractMFExecutableExtension
		implements IMFExplorerContributor
{

	/**
	 * Creates an instance of {@link BPMExplorerContributor}
	 */
	public BPMExplorerContributor()
	{
		super(0);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.contributors.IMFExplorerContributor#getMenuContributors(org.eclipse.ui.IWorkbenchSite)
	 */
	@Override
	public List<MFExplorerMenuContributor> getMenuContributors(IWorkbenchSite site)
	{
		// A new list is built on every call, so a caller may change it without affecting later
		// results.
		List<MFExplorerMenuContributor> list = new ArrayList<MFExplorerMenuContributor>();
		list.add(new BPMExplorerMenuContributor(site));
		return list;
	}
}
