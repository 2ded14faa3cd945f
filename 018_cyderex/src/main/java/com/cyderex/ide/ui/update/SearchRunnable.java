/*
 * Adapts an update search request to a JFace runnable so a progress dialog can run it. Results go
 * into the given collector, and progress is reported through the dialog's monitor.
 */
package com.cyderex.ide.ui.update;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.update.search.IUpdateSearchResultCollector;
import org.eclipse.update.search.UpdateSearchRequest;

//runs the search request

public class SearchRunnable implements IRunnableWithProgress {
	
	private UpdateSearchRequest searchRequest;
	
	private IUpdateSearchResultCollector resultCollector;
	
	
	public SearchRunnable(UpdateSearchRequest searchRequest, IUpdateSearchResultCollector resultCollector) {
		this.searchRequest = searchRequest;
		this.resultCollector = resultCollector;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {

		try {
			searchRequest.performSearch(resultCollector, monitor);
		} catch (CoreException e) {
			// The runnable interface lets only InvocationTargetException and InterruptedException
			// escape, so the CoreException is wrapped here for the caller to unwrap.
			throw new InvocationTargetException(e);
		}
	}

}
