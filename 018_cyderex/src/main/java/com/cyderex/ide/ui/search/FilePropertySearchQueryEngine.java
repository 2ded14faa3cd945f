/*
 * Performs the search for one FilePropertySearchQuery. It loads the web model from the project's
 * Model.wr and collects elements whose file-typed unit property attributes or ConditionExpression
 * script files equal a searched value. It then sorts them and hands them to the query's
 * FilePropertySearchResult. The resultProject field stays null unless at least one element
 * matched, and in that case the result receives null.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class FilePropertySearchQueryEngine {
    
    private SearchResultProject resultProject;
    private FilePropertySearchQuery query;

    public FilePropertySearchQueryEngine(FilePropertySearchQuery query) {
        this.query = query;
    }

    public void search() throws CoreException {
        search(query.getProject());
        ((FilePropertySearchResult)query.getSearchResult()).setResultProject(resultProject);
    }

    private void search(IProject project) throws CoreException {
        // Closed projects, projects without the CydeRex nature and projects without Model.wr are
        // skipped silently.
        if (!project.isAccessible())
            return;
        if (!project.hasNature("com.cyderex.ide.wrprojectnature"))
            return;
        IFile projectFile = project.getFile("Model.wr");
        if (!projectFile.isAccessible())
            return;
        // Uses the model MFPlugin already holds when it is a web project; otherwise the file is
        // parsed through the "webml" persister, and a parse failure becomes an ERROR CoreException
        // for the "com.cyderex.ide.ui" plug-in.
        IMFRootElement root = MFPlugin.getDefault().getModel(projectFile);
        if (!(root instanceof IWebProject)) {
            try {
                root = MFRegistry.getModelPersister("webml")
                        .readModel(projectFile, null)
                        .rootElement;
            }
            catch (MFException e) {
                throw new CoreException(new Status(Status.ERROR, "com.cyderex.ide.ui", 0, "Search Problems", e));
            }
        }
        List<AbstractSearchResultElement> resultElements = new ArrayList<AbstractSearchResultElement>();
        SearchResultProject resultProject = new SearchResultProject(query.getProject());
        doSearch(project, (IWebProject) root, resultElements, resultProject);
        if (!resultElements.isEmpty()) {
            // Sorting happens before the copy so the result project receives the elements in
            // SEARCH_RESULT_COMPARATOR order.
            Collections.sort(resultElements, AbstractSearchResultElement.SEARCH_RESULT_COMPARATOR);
            resultProject.setResultElements(new ArrayList<ISearchResultElement>(resultElements));
            // Only a non-empty result is published; with no matches the field stays null on a
            // fresh engine.
            this.resultProject = resultProject;
        }
    }

    private void doSearch(IProject project, IWebProject webProject, List<AbstractSearchResultElement> resultElements, SearchResultElementsContainer searchResultElementsContainer) {
        Collection<String> valuesToSearch = query.getValuesToSearch();
        // Holders of FILE-typed unit properties are gathered across the projects that MFPlugin
        // reports as referenced by the model.
        IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(webProject);
        Map<IUnitPropertyHolder, Collection<IUnitProperty>> unitPropertyHolders = UnitHelper.getUnitProperyHoldersByPropertyType(IUnitProperty.Type.FILE, referencedProjects);
        for (Map.Entry<IUnitPropertyHolder, Collection<IUnitProperty>> entry : unitPropertyHolders.entrySet()) {
            IUnitPropertyHolder filePropHolder = entry.getKey();
            // The holder's qualified name is the element name looked up in the model, so each
            // holder is matched against the model elements of that kind.
            String tag = UnitHelper.getQualifiedName(filePropHolder);
            for (IUnitProperty fileProp : entry.getValue()) {
                String attrName = fileProp.get("attributeName");
                for (IMFElement element : webProject.getElementsByQName(tag)) {
                    if (!StringUtils.isBlank(attrName) && element instanceof IWebMLElement) {
                        // Builds a path such as "@template" for attributeName "template"; an
                        // element whose template attribute is "page.jsp" matches when
                        // valuesToSearch contains exactly "page.jsp".
                        String value = element.valueOf(new StringBuilder().append('@').append(attrName).toString());
                        if (valuesToSearch.contains(value)) {
                            // One result is added per matching property and element pair, so an
                            // element matched through two properties is listed twice.
                            resultElements.add(new SearchResultElement(project, (IWebMLElement) element, searchResultElementsContainer));
                        }
                    }
                }
            }
        }

        // Condition expressions are checked separately through their scriptFile attribute, without
        // any unit property declaration.
        for (IMFElement element : webProject.getElementsByQName("ConditionExpression")) {
            String value = element.valueOf("@scriptFile");
            if (valuesToSearch.contains(value)) {
                resultElements.add(new SearchResultElement(project, (IWebMLElement) element, searchResultElementsContainer));
            }
        }
    }
}
