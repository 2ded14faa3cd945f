/*
 * Holds per-search state for one file: the file, its project, the root element and a cache of
 * match patterns. getPatterns serves patterns for a SearchPatternData and computes them once per
 * search cache key through the overridable computePatterns. The element processors call it for
 * every attribute and text check.
 */
package com.cyderex.commons.mf.ui.search;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.search.SearchPatternData.SearchFor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public abstract class AbstractSearchProcessingContext implements
    ISearchProcessingContext {

  private final IFile file;

  private final IProject project;

  private final IMFRootElement root;

  private final Map<String, String[]> patternsCache = Maps.newHashMap();

  private static final boolean DEBUG = "".equals("xxx");

  /**
   * The root must be non-null, or a NullPointerException is thrown. The project is read eagerly,
   * so file must be non-null too.
   */
  public AbstractSearchProcessingContext(IFile file, IMFRootElement rootElement) {
    this.file = file;
    this.project = file.getProject();
    this.root = Preconditions.checkNotNull(rootElement);
  }

  @Override
  public final IFile getFile() {
    return file;
  }

  @Override
  public final IProject getProject() {
    return project;
  }

  @Override
  public final IMFRootElement getRoot() {
    return root;
  }

  /**
   * Patterns are cached by getSearchCacheKey, so data objects with the same key share the first
   * computed array. computePatterns must not return null. The debug branch recomputes the patterns
   * and compares them as sets to report a stale cache entry.
   */
  @Override
  public final String[] getPatterns(SearchPatternData data) {
    String cacheKey = data.getSearchCacheKey();
    String patterns[] = patternsCache.get(cacheKey);
    if (patterns == null) {
      patterns = computePatterns(data);
      Preconditions.checkNotNull(patterns);
      patternsCache.put(cacheKey, patterns);
      if (DEBUG) {
        System.err.println((new StringBuilder("Computed for data "))
            .append(cacheKey).append(" => ").append(patterns).toString());
      }
    } else if (DEBUG) {
      String tmp[] = computePatterns(data);
      Set<String> prev = Sets.newHashSet(patterns);
      Set<String> next = Sets.newHashSet(tmp);
      if (!prev.equals(next)) {
        System.err.println((new StringBuilder("Error skipping for data "))
            .append(cacheKey).append(" => ").append(prev).append(" vs ")
            .append(next).toString());
      } else {
        System.err.println((new StringBuilder("Computing skipped for data "))
            .append(cacheKey).append(" => ").append(patterns).toString());
      }
    }
    return patterns;
  }

  /**
   * IDENTIFIER contributes each part of the pattern split on "|", NAME contributes the whole
   * pattern, and ALL contributes both, parts first. If splitting "a|b" yields a and b, ALL gives
   * [a, b, a|b].
   */
  protected String[] computePatterns(SearchPatternData data) {
    SearchFor searchFor = data.getSearchFor();
    List<String> list = Lists.newArrayList();
    if (SearchFor.IDENTIFIER.equals(searchFor)
        || SearchFor.ALL.equals(searchFor)) {
      String currentPattern[] = data.getCurrentPatternSplittedBy("|");
      int partCount = currentPattern.length;
      for (int i = 0; i < partCount; i++) {
        String part = currentPattern[i];
        list.add(part);
      }

    }
    if (SearchFor.NAME.equals(searchFor) || SearchFor.ALL.equals(searchFor)) {
      list.add(data.getCurrentPattern());
    }
    return list.toArray(new String[0]);
  }
}
