/*
 * Turns AST nodes and tags back into source text, putting in the resolutions of resolved issues.
 * The constructor indexes resolved issues by their AST node. For each node, ASTVisitor looks up an
 * applicable issue and swaps in a replacement node (replaceAST) or replacement text
 * (serializeAST). Nodes reported through handleReplacedAST are left out of that lookup. TagVisitor
 * writes a tag in open, close or standalone form. It serializes attribute values through the same
 * AST path, with no ignored issues and with constantifying off.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;
import com.cyderex.commons.transform.groovy.convert.tree.TagAttribute;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;

/**
 * An object that serializes AST and tag elements with resolutions.
 */
final class ReplacementSerializer {

    /**
     * Keyed by the node on which each resolved issue sits; the lookup goes through the node's
     * equals and hashCode.
     */
    private final Map<ASTNode, IssueImpl> astIssues;
    private final OutputFormat outputFormat;
    private final OutputFormat attributeValueFormat;

    ReplacementSerializer(Iterable<IssueImpl> allIssues, OutputFormat outputFormat) throws ConflictingIssuesException {
        astIssues = Maps.newHashMap();

        for (IssueImpl issue : allIssues) {
            // Unresolved issues are skipped, so they never change the output and never count as
            // conflicts.
            if (!issue.isResolved()) {
                continue;
            }

            Optional<ASTNode> ast = issue.getAST();
            if (ast.isPresent()) {
                // NOTE: There may be more than one issue on the same ASTNode
                IssueImpl otherIssue = astIssues.put(ast.get(), issue);
                if (otherIssue != null) {
                    throw new ConflictingIssuesException("Unable to resolve multiple issues on the same source element", issue,
                            otherIssue);
                }
            }
        }
        this.outputFormat = Preconditions.checkNotNull(outputFormat);
        // Used only by the tag path; the outputFormat passed in applies to plain AST
        // serialization.
        this.attributeValueFormat = new OutputFormat(false); // tag attribute values should not be constantified
    }

    String serialize(ASTNode ast, Set<IssueImpl> ignoredIssues) {
        return serialize(ast, ignoredIssues, outputFormat);
    }

    /**
     * Each call gets a fresh writer and visitor, so replacedNodes starts empty for every
     * serialization.
     */
    private String serialize(ASTNode ast, Set<IssueImpl> ignoredIssues, OutputFormat outputFormat) {
        StringWriter sw = new StringWriter();
        ASTVisitor visitor = new ASTVisitor(sw, ignoredIssues);
        visitor.setOutputFormat(outputFormat);
        ast.visit(visitor);
        return sw.toString();
    }

    private final class ASTVisitor extends AbstractScriptSerializerVisitor {

        private final Set<IssueImpl> ignoredIssues;
        private final Set<ASTNode> replacedNodes = Sets.newHashSet();

        ASTVisitor(Writer writer, Set<IssueImpl> ignoredIssues) {
            super(writer);
            // The ignored set is copied, so changes the caller makes afterwards don't affect this
            // visit.
            this.ignoredIssues = ImmutableSet.copyOf(ignoredIssues);
        }

        @Override
        protected ASTNode replaceAST(ASTNode ast) {
            IssueImpl issue = retrievePossibleIssue(ast);
            if (issue != null) {
                Resolution resolution = issue.getResolution().orNull();
                if (resolution instanceof ASTResolution) {
                    return ((ASTResolution) resolution).getReplacement();
                }
            }
            return ast;
        }

        @Override
        @Nullable
        protected String serializeAST(ASTNode ast) {
            IssueImpl issue = retrievePossibleIssue(ast);
            if (issue != null) {
                if (issue.isResoluvedByText()) {
                    // get is valid here, because isResoluvedByText has just confirmed that the
                    // text is non-null.
                    return issue.getResolutionText().get();
                }
                Resolution resolution = issue.getResolution().orNull();
                if (resolution instanceof TextResolution) {
                    return ((TextResolution) resolution).getReplacement();
                }
            }
            return null;
        }

        @Nullable
        private IssueImpl retrievePossibleIssue(ASTNode ast) {
            if (replacedNodes.contains(ast)) {
                // This node is replaced by a replacement node and subject the text replacement.
                // For AST replacement visiting the original is sufficient.
                return null;
            }
            IssueImpl issue = astIssues.get(ast);
            // An issue in the ignored set is treated as if it were absent, so the node is written
            // as it is.
            if (issue == null || ignoredIssues.contains(issue)) {
                return null;
            } else {
                return issue;
            }
        }

        @Override
        protected void handleReplacedAST(ASTNode ast) {
            // Excluding this node later keeps a resolution from being applied to it again.
            replacedNodes.add(ast);
        }
    }

    String serialize(Tag tag, TagMode tagMode, boolean interpolateAttributeValues, TagHandler tagHandler) {
        StringWriter sw = new StringWriter();
        TagVisitor visitor = new TagVisitor(sw, tagMode, interpolateAttributeValues);
        // Tags always use the non-constantifying attribute format, whatever format the serializer
        // was created with.
        visitor.setOutputFormat(attributeValueFormat);
        visitor.visitTag(tag, tagHandler);
        return sw.toString();
    }

    private final class TagVisitor {

        private final Writer writer;
        private final TagMode tagMode;
        private final boolean interpolateAttributeValues;
        /**
         * Stays the default until setOutputFormat is called.
         */
        private OutputFormat outputFormat = OutputFormat.DEFAULT;

        TagVisitor(Writer writer, TagMode tagMode, boolean interpolateAttributeValues) {
            this.writer = Preconditions.checkNotNull(writer);
            this.tagMode = Preconditions.checkNotNull(tagMode);
            this.interpolateAttributeValues = interpolateAttributeValues;
        }

        void setOutputFormat(OutputFormat outputFormat) {
            this.outputFormat = Preconditions.checkNotNull(outputFormat);
        }

        public void visitTag(Tag tag, TagHandler tagHandler) {
            // For prefix "g", name "if" and one attribute test: OPEN gives <g:if test="...">,
            // CLOSE gives </g:if> and STANDALONE gives <g:if test="..."/>.
            print("<");

            if (tagMode == TagMode.CLOSE) {
                print("/");
            }

            print(tag.getPrefix());
            print(":");
            print(tag.getName());

            // Attributes are written only in open and standalone form; a closing tag never carries
            // them.
            if (tagMode == TagMode.OPEN || tagMode == TagMode.STANDALONE) {
                for (TagAttribute attribute : tag.getAttributes()) {
                    print(" ");
                    visitTagAttribute(attribute, tagHandler);
                }
            }

            if (tagMode == TagMode.STANDALONE) {
                print("/");
            }

            print(">");
        }

        public void visitTagAttribute(TagAttribute attribute, TagHandler tagHandler) {
            // The handler decides from the attribute name whether the value is a literal or an
            // expression.
            TagHandler.AttributeType type = tagHandler.getAttributeType(attribute.getName());

            // Let's process the attribute value
            String valueString = serializeTagAttributeValue(attribute.getValue(), type);

            // If the value contains a quote, let's use apostrophes to surround it. If it contains
            // an apostrophe as well, stop with an exception
            boolean quotFound = valueString.contains("\"");
            boolean aposFound = valueString.contains("'");
            Preconditions.checkArgument(!quotFound || !aposFound,
                    "Value contains both the quote (\") and apostrophe (') characters, making it impossible to enclose in an attribute value: %s",
                    valueString);
            // For example, the value a"b is wrapped as 'a"b', and it's is wrapped as "it's".
            String valueQuote = (quotFound ? "'" : "\"");

            // And write it
            print(attribute.getName());
            print("=");
            print(valueQuote);
            print(valueString);
            print(valueQuote);
        }

        private String serializeTagAttributeValue(Expression value, TagHandler.AttributeType type) {

            if (!interpolateAttributeValues) {
                // We're using variables when attribute values don't contain interpolations. So let's
                // check whether a variable for this expression exists...
                String previousAttributeName = value.getNodeMetaData(ASTMetaData.TAG_ATTRIBUTE_NAME);
                if (previousAttributeName != null) {
                    // For a stored attribute name "x", the value becomes "${x}". The lookup
                    // happens only when interpolation is off.
                    return "${" + previousAttributeName + "}";
                }
            }

            if (type == TagHandler.AttributeType.LITERAL && value instanceof ConstantExpression) {
                // A literal attribute with a constant value is written as its raw text.
                return value.getText();
            }
            // Any other value goes through the AST path with an empty ignored set, so resolved
            // issues on nodes inside the value still apply.
            return ReplacementSerializer.this.serialize(value, ImmutableSet.<IssueImpl> of(), outputFormat);
        }

        private void print(String s) {
            try {
                writer.write(s);
            } catch (IOException e) {
                // The IOException is rethrown unchecked, so print can be called without a throws
                // clause.
                throw Throwables.propagate(e);
            }
        }
    }

}
