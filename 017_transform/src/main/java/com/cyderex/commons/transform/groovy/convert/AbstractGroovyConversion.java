/*
 * Analyses a Groovy script and rewrites it. The constructor expands the input text through the
 * source worker and parses the expanded text into an AST. It then runs a metadata pass, followed
 * by the subclass-driven finder passes, all of which add issues to one shared list; that list is
 * sorted, frozen and handed to the ConversionContext. computeConvertedText splices the
 * replacements of resolved issues into the expanded text and compresses the result back.
 * Subclasses decide how the finders run and which visitor wraps each one; TracerIssueFinder and
 * FakeFinderContext are helpers for them.
 */
package com.cyderex.commons.transform.groovy.convert;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.cyderex.commons.transform.groovy.convert.Converter.isTraceEnabled;
import static com.cyderex.commons.transform.groovy.convert.Converter.trace;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.transform.groovy.convert.tree.GroovyNode;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.GroovyCodeVisitor;
import org.codehaus.groovy.ast.ModuleNode;

/**
 * F limits which finders a subclass accepts. Every field is final and set in the constructor, so
 * the issue list never changes after construction.
 */
abstract class AbstractGroovyConversion<F extends GroovyIssueFinder> implements Conversion {
	
	private final GroovySourceWorker sourceWorker;
	
	private final Source source;
	
	private final ModuleNode ast;
	
	/**
	 * Immutable and sorted by IssueImpl's natural order; computeConvertedExpandedText depends on
	 * that order. It is empty when no finders were given.
	 */
	private final List<IssueImpl> issues;
	
	/**
	 * The order of steps is required: findIssues reads source and ast, so it must run last. A null
	 * sourceWorker or input throws NullPointerException before any parsing.
	 */
	protected AbstractGroovyConversion(String input, Collection<? extends F> issueFinders, GroovySourceWorker sourceWorker) {
		this.sourceWorker = checkNotNull(sourceWorker);
		
		// expand input text, to obtain data suited for analysis
		this.source = sourceWorker.expandSource(checkNotNull(input));
		
		if(isTraceEnabled()) {
			trace("Original input:\n%s", source.getOriginal());
			trace("Expanded input:\n%s", source.getExpanded());
		}
		
		// The AST is built from the expanded text, so every issue offset refers to expanded text,
		// not to the original.
		this.ast = sourceWorker.parseScript(source.getExpanded());
		
		if(isTraceEnabled()) {
			traceAST();
		}
		
		// find all possible issues within the input
		this.issues = findIssues(issueFinders);
	}
	
	/**
	 * With no finders it returns an empty list and skips the metadata pass entirely. Otherwise
	 * both passes share one FinderContext that appends to issuesTemp.
	 */
	private List<IssueImpl> findIssues(Collection<? extends F> finders) {
		if(finders.isEmpty()) {
			trace("No issue finders: nothing can be possibly found");
			return ImmutableList.<IssueImpl>of();
		}
		
		ConversionContext conversionContext = new ConversionContext(source, sourceWorker);
		List<IssueImpl> issuesTemp = Lists.newArrayList();
		FinderContext finderContext = new FinderContextImpl(conversionContext, issuesTemp);
		
		// find metadata first...
		findMetadata(finderContext);
		
		// ...then, find issues
		findIssues(finders, finderContext);
		
		// ... then sort issues
		Collections.sort(issuesTemp);
		
		// The list is frozen after sorting, so the context and the field receive the same ordered,
		// unmodifiable list.
		List<IssueImpl> issues = ImmutableList.copyOf(issuesTemp);
		
		// ... finally, propagate issues information to context
		conversionContext.initIssues(issues);
		
		if(isTraceEnabled()) {
			trace("Found %s issues", issues.size());
			for(IssueImpl issue : issues) {
				// Offsets are zero-padded to five digits so columns align, e.g. 42 prints as
				// 00042.
				trace("- %05d..%05d %s", issue.getExpandedStartOffset(), issue.getExpandedEndOffset(), issue);
			}
		}
		
		return issues;
	}
	
	/**
	 * Runs as a single traversal before any finder, so finders can rely on the metadata already
	 * being collected. It is protected so subclasses can replace it.
	 */
	protected void findMetadata(FinderContext finderContext) {
		sourceWorker.visitAST(ast, new GroovyIssueFinderVisitor(new GroovyMetadataFinder(), finderContext));
	}
	
	protected abstract void findIssues(Collection<? extends F> issueFinders, FinderContext finderContext);
	
	protected abstract void traceAST();
	
	/**
	 * Helper for subclass findIssues implementations: it makes one full AST traversal per call,
	 * using the visitor the subclass builds for that finder.
	 */
	protected final void visitAST(F finder, FinderContext finderContext) {
		sourceWorker.visitAST(ast, createVisitor(finder, finderContext));
	}
	
	protected abstract GroovyCodeVisitor createVisitor(F finder, FinderContext finderContext);	
	
	Source getSource() {
		return source;
	}
	
	@Override
	public String getOriginalText() {
		return source.getOriginal();
	}
	
	String getExpandedText() {
		return source.getExpanded();
	}
	
	/**
	 * Builds a fresh copy typed as Issue on every call.
	 */
	@Override
	public List<Issue> getIssues() {
		return ImmutableList.<Issue>copyOf(issues);
	}
	
	/**
	 * The splice works on expanded text; compressSource then maps the result back toward the
	 * original form.
	 */
	@Override
	public String computeConvertedText() throws ConversionException {
		String corrected = computeConvertedExpandedText();	
		return sourceWorker.compressSource(corrected);
	}

	/**
	 * lastEnd marks where the last replaced range ended in the expanded text; text before it has
	 * already been emitted.
	 */
	private String computeConvertedExpandedText() throws ConversionException {
		String expanded = source.getExpanded();
		
		StringBuilder corrected = new StringBuilder();
		int lastEnd = 0;
		
		for(IssueImpl issue : issues) {
			if(!issue.isResolved()) {
				// skip unresolved issues
				continue;
			}
			
			// Any issue that starts or ends before lastEnd overlaps a range already replaced, so
			// the first issue in sort order wins. Example: with resolved issues 10..20 and 15..18,
			// after the first lastEnd is 20 and the second, since 15 < 20, is dropped.
			if(issue.getExpandedStartOffset() < lastEnd || issue.getExpandedEndOffset() < lastEnd) {
				// skip nested issues
				continue;
			}
			
			// Copies the untouched gap; for an issue starting exactly at lastEnd nothing is
			// copied.
			if(issue.getExpandedStartOffset() > lastEnd) {
				corrected.append(expanded.substring(lastEnd, issue.getExpandedStartOffset()));
			}
			
			corrected.append(issue.computeExpandedReplacement());

			lastEnd = issue.getExpandedEndOffset();
		}
		
		// Copies the tail, e.g. length 30 and lastEnd 20 copies 20..30. If no issue is resolved,
		// lastEnd stays 0 and the whole text is returned unchanged.
		if(expanded.length() > lastEnd) {
			corrected.append(expanded.substring(lastEnd, expanded.length()));
		}

		return corrected.toString();
	}
	
	/**
	 * Prints one line per node, indented by depth: preVisit increments depth after printing and
	 * postVisit decrements it. The AST node is printed when present, otherwise the GroovyNode
	 * itself.
	 */
	protected static final class TracerIssueFinder extends AbstractGroovyIssueFinder {
		int depth = 0;
		
		@Override
		public boolean preVisit(GroovyNode node, FinderContext context) {
			Object target = Objects.firstNonNull(node.getAST().orNull(), node);
			// The indented class name is left-justified in 50 columns, and line breaks in the node
			// text collapse to one space so each node stays on one line.
			Converter.trace("%-50s %s", (Strings.repeat(" ", depth++) + target.getClass().getSimpleName()), target.toString().replaceAll("[\r\n]+", " "));
			return true;
		}
		
		@Override
		public void postVisit(GroovyNode node, FinderContext context) {
			depth--;
		}
	}

	/**
	 * Singleton whose addIssue overloads all throw UnsupportedOperationException, so any finder
	 * that tries to record an issue through it fails at once.
	 */
	protected static final class FakeFinderContext implements FinderContext {
		static final FakeFinderContext INSTANCE = new FakeFinderContext();
		
		private FakeFinderContext() { }

		@Override
		public void addIssue(ASTNode ast, IssueInfo info) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void addIssue(Tag tag, IssueInfo info) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void addIssue(Tag tag, IssueInfo infoOnStandalone, IssueInfo infoOnOpen, IssueInfo infoOnClose) {
			throw new UnsupportedOperationException();
		}
	}
}
