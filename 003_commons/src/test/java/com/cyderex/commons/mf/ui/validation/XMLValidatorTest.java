/*
 * Runs an XMLValidator over a three-element dom4j model and gathers what it reports through a
 * recording reporter. One check, NameCheck, is registered in every validator. The first test
 * checks which element is rejected and with what message. The second changes the severity override
 * between two runs. The third applies the offered NameFix and validates the same document again.
 */
package com.cyderex.commons.mf.ui.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.junit.Test;

import com.google.common.collect.ImmutableSet;

/**
 * Validation of a small XML model: a check bound to one element name reports the elements it
 * rejects, with the severity its type gives or the reporter overrides, and the fix it offers
 * repairs the element.
 */
public class XMLValidatorTest {

    /**
     * The single problem type of these tests; its default severity of WARNING is what a reporter
     * without an override reports.
     */
    enum Type implements IProblemInfo.IType {
        UNNAMED;

        public String getKey() {
            return name();
        }

        public IProblemTypeGroup getGroup() {
            return null;
        }

        public Severity getDefaultSeverity() {
            return Severity.WARNING;
        }
    }

    /** Gives the element the name "fixed". */
    static final class NameFix extends AbstractFix<Element> {
        NameFix() {
            super("Name it");
        }

        public Class<Element> getElementType() {
            return Element.class;
        }

        public void apply(IFixContext<Element> fixContext) {
            // dom4j's addAttribute sets the value of an existing attribute or adds a new one, so
            // after this the element passes NameCheck.
            fixContext.getElement().addAttribute("name", "fixed");
        }
    }

    /** Entities need a name. */
    static final class NameCheck extends AbstractXMLCheck {
        NameCheck() {
            // Binds the check to elements named entity, so the root and the other element never
            // reach check.
            super(ImmutableSet.of(QName.get("entity")));
        }

        public void check(ICheckContext<Element> context) {
            Element element = context.getElement();
            if (element.attributeValue("name") == null) {
                // The id fills the %s, so for e2 the message reads "Entity e2 has no name"; the
                // built problem carries NameFix as its only fix.
                context.addProblem(createProblem(Type.UNNAMED, "Entity %s has no name", element.attributeValue("id"))
                        .fix(new NameFix()).build());
            }
        }
    }

    /**
     * Records each reported problem together with the severity the reporter resolved for it; index
     * i of one list matches index i of the other.
     */
    static final class Collector extends AbstractProblemReporter {
        final List<Problem> problems = new ArrayList<Problem>();
        final List<Severity> severities = new ArrayList<Severity>();

        @Override
        protected void reportProblem(Problem problem, Severity severity) {
            problems.add(problem);
            severities.add(severity);
        }
    }

    private static XMLValidator validator() {
        // The empty braces create an anonymous subclass, which is how the validator is
        // instantiated here.
        XMLValidator validator = new XMLValidator() {
        };
        validator.addCheck(new NameCheck());
        return validator;
    }

    private static Document model() throws Exception {
        // Holds e1 with a name, e2 without one and a non-entity, so exactly one problem is
        // expected.
        return DocumentHelper.parseText(
                "<model><entity id='e1' name='A'/><entity id='e2'/><other id='o1'/></model>");
    }

    @Test
    public void reportsOnlyTheRejectedElementWithItsTypeSeverityAndMessage() throws Exception {
        Document model = model();
        Collector reporter = new Collector();
        validator().validate(model, reporter, null);
        assertEquals(1, reporter.problems.size());
        Problem problem = reporter.problems.get(0);
        // assertSame requires the problem to point at the document's own e2 element, the one a fix
        // will then change.
        assertSame(model.getRootElement().elements().get(1), problem.getElement());
        assertEquals("Entity e2 has no name", problem.getMessage());
        assertEquals(Severity.WARNING, reporter.severities.get(0));
    }

    @Test
    public void reporterOverrideWinsUntilSetBackToTheDefault() throws Exception {
        Collector reporter = new Collector();
        reporter.setSeverity(Type.UNNAMED, Severity.ERROR);
        validator().validate(model(), reporter, null);
        // Setting the override to WARNING equals the type's default, so the second run must report
        // WARNING again.
        reporter.setSeverity(Type.UNNAMED, Severity.WARNING);
        validator().validate(model(), reporter, null);
        // Both runs feed the same Collector, so index 0 is the first run and index 1 is the
        // second.
        assertEquals(Severity.ERROR, reporter.severities.get(0));
        assertEquals(Severity.WARNING, reporter.severities.get(1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void offeredFixRepairsTheElement() throws Exception {
        Document model = model();
        Collector reporter = new Collector();
        validator().validate(model, reporter, null);
        Problem problem = reporter.problems.get(0);
        // The unchecked cast is what the SuppressWarnings is for; the first fix is NameFix, the
        // only fix that NameCheck attaches.
        IFix<Element> fix = (IFix<Element>) problem.getInfo().getFixes().iterator().next();
        new Fixer<Element>() {
        }.applyFix(fix, (Element) problem.getElement());
        assertEquals("fixed", ((Element) problem.getElement()).attributeValue("name"));
        Collector after = new Collector();
        // The model is validated again after the fix; e2 now has a name, so nothing is reported.
        validator().validate(model, after, null);
        assertTrue(after.problems.isEmpty());
    }
}
