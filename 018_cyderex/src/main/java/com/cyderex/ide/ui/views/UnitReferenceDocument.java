/*
 * Turns a unit type's descriptions into formatted, read-only text sections inside an SWT
 * ExpandBar. The constructor builds everything up front with one processor per section: the unit,
 * inputs, outputs, state object, every nested sub-unit and every service data provider. Each
 * processor walks a small HTML-like markup and appends text fragments, tracking the character
 * offset and line index as it goes. Because of that tracking, bold and italic ranges and bullet
 * line spans match the text once the fragments are joined. show() later clears the bar and calls
 * createItem once per section to join the fragments, apply their style ranges and then add line
 * bullets.
 */
package com.cyderex.ide.ui.views;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.IInputDescription;
import com.cyderex.ide.units.core.IOutputDescription;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;

public class UnitReferenceDocument {

	/**
	 * Passed to toArray only to fix the element type; since its length is zero, toArray allocates
	 * a correctly sized StyleRange array.
	 */
	private static final StyleRange[] EMPTY_STYLE_RANGE_ARRAY = new StyleRange[] {
	};

	private IUnitType unitType;
	private List<Fragment> unitFragments;
	private List<Fragment> inputFragments;
	private List<Fragment> outputFragments;
	private List<Fragment> beanFragments;
	/**
	 * Keyed by sub-unit type at every nesting level, so createSubUnitItems can look up entries at
	 * any depth.
	 */
	private Map<ISubUnitType, List<Fragment>> subUnitFragments;
	private Map<IServiceDataProviderType, List<Fragment>> serviceDataProviderFragments;
	/**
	 * Each pair is a start line and a line count, in the form StyledText.setLineBullet takes them.
	 */
	private List<Pair<Integer, Integer>> unitBulletIndices;
	private List<Pair<Integer, Integer>> inputBulletIndices;
	private List<Pair<Integer, Integer>> outputBulletIndices;
	private List<Pair<Integer, Integer>> beanBulletIndices;
	private Map<ISubUnitType, List<Pair<Integer, Integer>>> subUnitBulletIndices;
	private Map<IServiceDataProviderType, List<Pair<Integer, Integer>>> serviceDataProviderBulletIndices;

	/**
	 * Parses every description here and creates no widgets; show() only reads the lists and maps
	 * filled in this constructor.
	 */
	public UnitReferenceDocument(IUnitType unitType, Font titleFont) {
		this.unitType = unitType;
		UnitProcessor unitProcessor = new UnitProcessor(unitType);
		unitFragments = unitProcessor.getFragments();
		unitBulletIndices = unitProcessor.getBulletIndices();
		InputProcessor inputProcessor = new InputProcessor(unitType);
		inputFragments = inputProcessor.getFragments();
		inputBulletIndices = inputProcessor.getBulletIndices();
		OutputProcessor outputProcessor = new OutputProcessor(unitType);
		outputFragments = outputProcessor.getFragments();
		outputBulletIndices = outputProcessor.getBulletIndices();
		BeanProcessor beanProcessor = new BeanProcessor(unitType);
		beanFragments = beanProcessor.getFragments();
		beanBulletIndices = beanProcessor.getBulletIndices();
		subUnitFragments = new HashMap<ISubUnitType, List<Fragment>>();
		serviceDataProviderFragments = new HashMap<IServiceDataProviderType, List<Fragment>>();
		subUnitBulletIndices = new HashMap<ISubUnitType, List<Pair<Integer, Integer>>>();
		serviceDataProviderBulletIndices = new HashMap<IServiceDataProviderType, List<Pair<Integer, Integer>>>();
		// Must fill the maps before show() runs: createSubUnitItems and
		// createServiceDataProviderItems look entries up by type, and createItem iterates the
		// result.
		processSubUnits(unitType);
		processServiceDataProviders(unitType);
	}

	/**
	 * Only the unit's direct providers are processed; the providers are not searched for nested
	 * ones.
	 */
	private void processServiceDataProviders(IUnitType unitType) {
		for (IServiceDataProviderType serviceDataProviderType : unitType.getServiceDataProviderTypes()) {
			ServiceDataProviderProcessor serviceDataProviderProcessor = new ServiceDataProviderProcessor(serviceDataProviderType);
			serviceDataProviderFragments.put(serviceDataProviderType, serviceDataProviderProcessor.getFragments());
			serviceDataProviderBulletIndices.put(serviceDataProviderType, serviceDataProviderProcessor.getBulletIndices());
		}
	}

	/**
	 * Recurses depth-first but stops below selectors, the same rule createSubUnitItems uses, so
	 * every sub-unit that gets an item also has map entries.
	 */
	private void processSubUnits(IUnitPropertyHolder unitPropHolder) {
		for (ISubUnitType subUnitType : unitPropHolder.getSubUnitTypes()) {
			SubUnitProcessor subUnitProcessor = new SubUnitProcessor(subUnitType);
			subUnitFragments.put(subUnitType, subUnitProcessor.getFragments());
			subUnitBulletIndices.put(subUnitType, subUnitProcessor.getBulletIndices());
			if (!(subUnitType instanceof ISelector)) {
				processSubUnits(subUnitType);
			}
		}
	}

	/**
	 * Rebuilds from scratch on each call: it disposes the existing items, then any child controls
	 * still alive, and the isDisposed check skips those already gone.
	 */
	public void show(ExpandBar expandBar) {
		for (ExpandItem item : expandBar.getItems()) {
			item.dispose();
		}
		for (Control control : expandBar.getChildren()) {
			if (!control.isDisposed()) {
				control.dispose();
			}
		}
		// Counts top-level sections and grows only for non-empty ones: with no inputs but some
		// outputs, the outputs get the title "2 Output Parameters".
		int prefix = 1;
		createItem(expandBar, new StringBuilder().append(Integer.toString(prefix)).append(' ').append(unitType.getLabel()).toString(), unitType.getIcon16(), unitFragments, unitBulletIndices);
		// Sub-unit titles are numbered under "1.", for example "1.1" and "1.1.1", and provider
		// titles under "2.", for example "2.1".
		createSubUnitItems(expandBar, "1.", unitType, 0);
		createServiceDataProviderItems(expandBar, "2.", unitType, 0);
		if (!inputFragments.isEmpty()) {
			++prefix;
			createItem(expandBar, new StringBuilder().append(Integer.toString(prefix)).append(' ').append("Input Parameters").toString(), UnitsImages.get(UnitsImages.Key.INPUT_PARAMS), inputFragments, inputBulletIndices);
		}
		if (!outputFragments.isEmpty()) {
			++prefix;
			createItem(expandBar, new StringBuilder().append(Integer.toString(prefix)).append(' ').append("Output Parameters").toString(), UnitsImages.get(UnitsImages.Key.OUTPUT_PARAMS), outputFragments,
					outputBulletIndices);
		}
		if (!beanFragments.isEmpty()) {
			++prefix;
			createItem(expandBar, new StringBuilder().append(Integer.toString(prefix)).append(' ').append("State Object").toString(),
					JavaUI.getSharedImages().getImage("org.eclipse.jdt.ui.classf_obj.gif"), beanFragments, beanBulletIndices);
		}
	}

	/**
	 * Titles each provider as prefix plus a 1-based counter, so with prefix "2." two providers
	 * become "2.1 Label" and "2.2 Label".
	 */
	private void createServiceDataProviderItems(ExpandBar expandBar, String prefix, IUnitType unitType, int depth) {
		int i = 1;
		for (IServiceDataProviderType serviceDataProviderType : unitType.getServiceDataProviderTypes()) {
			createItem(expandBar, new StringBuilder().append(prefix).append(i).append(' ').append(serviceDataProviderType.getLabel()).toString(), serviceDataProviderType.getIcon(),
					serviceDataProviderFragments.get(serviceDataProviderType), serviceDataProviderBulletIndices.get(serviceDataProviderType));
			i++;
		}
	}

	/**
	 * With prefix "1.", the second sub-unit becomes "1.2 Label" and its children "1.2.1" and
	 * "1.2.2". Items are appended depth-first, so children follow their parent in the bar.
	 */
	private void createSubUnitItems(ExpandBar expandBar, String prefix, IUnitPropertyHolder unitPropHolder, int depth) {
		int i = 1;
		for (ISubUnitType subUnitType : unitPropHolder.getSubUnitTypes()) {
			createItem(expandBar, new StringBuilder().append(prefix).append(i).append(' ').append(subUnitType.getLabel()).toString(), subUnitType.getIcon(), subUnitFragments.get(subUnitType),
					subUnitBulletIndices.get(subUnitType));
			if (!(subUnitType instanceof ISelector)) {
				createSubUnitItems(expandBar, new StringBuilder().append(prefix).append(i).append('.').toString(), subUnitType, depth + 1);
			}
			i++;
		}
	}

	private ExpandItem createItem(ExpandBar expandBar, String titleText, Image titleIcon, List<Fragment> fragments, List<Pair<Integer, Integer>> bulletIndices) {
		ExpandItem item = new ExpandItem(expandBar, SWT.NONE);
		item.setText(titleText);
		item.setImage(titleIcon);
		final Composite comp = new Composite(expandBar, SWT.NONE);
		// Wrapped text height depends on width, so on each resize the composite is laid out again.
		// The item height is then set to the composite's preferred height at its current client
		// width, because an ExpandItem keeps whatever height it was given.
		comp.addControlListener(new ControlListener() {

			@Override
			public void controlResized(ControlEvent e) {
				comp.layout();
				item.setHeight(comp.computeSize(comp.getClientArea().width, SWT.DEFAULT).y);
			}

			@Override
			public void controlMoved(ControlEvent e) {
			}
		});
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		comp.setLayout(layout);
		StyledText styledText = new StyledText(comp, SWT.WRAP);
		styledText.setEditable(false);
		styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Gives the 5-pixel margins around the text the same background as the text itself.
		comp.setBackground(styledText.getBackground());
		// Joins the fragments in the order the processor created them, which is the order its
		// offsets were computed in.
		StringBuffer buffer = new StringBuffer();
		for (Fragment fragment : fragments) {
			buffer.append(fragment.text);
		}
		styledText.setText(buffer.toString());
		List<StyleRange> styleRanges = new ArrayList<StyleRange>();
		// Each range already holds an absolute offset into the joined text. The ranges come in
		// increasing, non-overlapping order, as setStyleRanges needs.
		for (Fragment fragment : fragments) {
			if (fragment.styleRange != null) {
				styleRanges.add(fragment.styleRange);
			}
		}
		styledText.setStyleRanges(styleRanges.toArray(EMPTY_STYLE_RANGE_ARRAY));
		for (Pair<Integer, Integer> bulletIndex : bulletIndices) {
			StyleRange styleRange = new StyleRange();
			// A bullet glyph 40 pixels wide sets the indent of bulleted lines; a Bullet built from
			// a StyleRange alone draws a dot.
			styleRange.metrics = new GlyphMetrics(0, 0, 40);
			Bullet bullet = new Bullet(styleRange);
			// Applies the bullet to "second" consecutive lines, starting at line "first".
			styledText.setLineBullet(bulletIndex.first, bulletIndex.second, bullet);
		}
		item.setControl(comp);
		return item;
	}

	/**
	 * A piece of text with an optional style whose start is already an absolute offset into the
	 * section's joined text.
	 */
	private final static class Fragment {
		private String text;
		private StyleRange styleRange;

		public Fragment(String text, StyleRange styleRange) {
			this.text = text;
			this.styleRange = styleRange;
		}

		/**
		 * Counts only exact SystemUtils.LINE_SEPARATOR matches. Description text is first
		 * collapsed by getNormalizedText, so separators come from addNewLine, addTitle and any
		 * separator inside label text.
		 */
		public int getLineSeparatorCount() {
			return StringUtils.countMatches(text, SystemUtils.LINE_SEPARATOR);
		}
	}

	/**
	 * Subclass constructors call parseText and processDescription in order. Every add method
	 * advances currentOffset and currentLineIndex, so each new fragment's style range and each
	 * bullet span refer to the right place.
	 */
	private abstract static class AbstractUnitReferenceProcessor {

		/**
		 * Character offset where the next fragment starts; currentLineIndex is the zero-based line
		 * that fragment begins on.
		 */
		private int currentOffset;
		private int currentLineIndex;
		private List<Fragment> fragments;
		private List<Pair<Integer, Integer>> bulletIndices;

		public AbstractUnitReferenceProcessor() {
			this.currentOffset = 0;
			this.currentLineIndex = 0;
			this.fragments = new ArrayList<Fragment>();
			this.bulletIndices = new ArrayList<Pair<Integer, Integer>>();
		}

		public List<Pair<Integer, Integer>> getBulletIndices() {
			return bulletIndices;
		}

		public List<Fragment> getFragments() {
			return fragments;
		}

		@SuppressWarnings("unchecked")
		protected Element parseText(String text) {
			try {
				Document doc = DocumentHelper.parseText(new StringBuilder().append("<doc>").append(text).append("</doc>").toString());
				doc.normalize();
				return doc.getRootElement();
			} catch (DocumentException e) {
				// not well-formed markup: fall back to the plain text
			}
			Document doc = DocumentHelper.createDocument();
			Element elem = doc.addElement("doc");
			elem.setText(text);
			doc.normalize();
			return doc.getRootElement();
		}

		/**
		 * Collapses whitespace runs to single spaces and keeps one leading or trailing space if
		 * the input had one there: "  foo\n bar " becomes " foo bar ". Whitespace-only input gives
		 * "", because both checks need at least one word.
		 */
		private String getNormalizedText(String text) {
			String[] words = StringUtils.split(text);
			StringBuffer buffer = new StringBuffer();
			if (words.length > 0 && text.length() > 0 && Character.isWhitespace(text.charAt(0))) {
				buffer.append(' ');
			}
			buffer.append(StringUtils.join(words, ' '));
			if (words.length > 0 && text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
				buffer.append(' ');
			}
			return buffer.toString();
		}

		@SuppressWarnings("unchecked")
		protected void processDescription(Element elem) {
			for (Iterator<Node> i = elem.nodeIterator(); i.hasNext();) {
				Node node = i.next();
				switch (node.getNodeType()) {
				case Node.ELEMENT_NODE:
					if ("b".equals(node.getName())) {
						addBoldText(getNormalizedText(node.getText()));
					} else if ("code".equals(node.getName())) {
						addBoldText(getNormalizedText(node.getText()));
					} else if ("i".equals(node.getName())) {
						addItalicText(getNormalizedText(node.getText()));
					} else if ("a".equals(node.getName())) {
						addNormalText(getNormalizedText(node.getText()));
					} else if ("ul".equals(node.getName())) {
						addBulletList((Element) node);
					} else if ("br".equals(node.getName())) {
						addNewLine();
					} else if ("p".equals(node.getName())) {
						addParagraph((Element) node);
					} else if ("s3".equals(node.getName())) {
						addNewLine();
						addBoldText(getNormalizedText(node.valueOf("@title")));
						addParagraph((Element) node);
					}
					break;
				case Node.TEXT_NODE:
					addNormalText(getNormalizedText(node.getText()));
					break;
				}
			}
		}

		/**
		 * All add methods follow the same pattern: append the fragment, advance the offset by its
		 * length and advance the line index by its separator count.
		 */
		protected void addNormalText(String text) {
			Fragment fragment = new Fragment(text, null);
			fragments.add(fragment);
			currentLineIndex += fragment.getLineSeparatorCount();
			currentOffset += text.length();
		}

		private void addBoldText(String text) {
			// The range starts where this text will land: after 12 characters, bold "x" gets
			// offset 12 and length 1.
			StyleRange styleRange = new StyleRange(currentOffset, text.length(), null, null, SWT.BOLD);
			Fragment fragment = new Fragment(text, styleRange);
			fragments.add(fragment);
			currentLineIndex += fragment.getLineSeparatorCount();
			currentOffset += text.length();
		}

		private void addItalicText(String text) {
			StyleRange styleRange = new StyleRange(currentOffset, text.length(), null, null, SWT.ITALIC);
			Fragment fragment = new Fragment(text, styleRange);
			fragments.add(fragment);
			currentLineIndex += fragment.getLineSeparatorCount();
			currentOffset += text.length();
		}

		@SuppressWarnings("unchecked")
		private void addBulletList(Element ul) {
			addNewLine();
			int startLineIndex = currentLineIndex;
			for (Iterator<Element> i = ul.elementIterator("li"); i.hasNext();) {
				Element item = i.next();
				for (Iterator<Node> j = item.nodeIterator(); j.hasNext();) {
					Node node = j.next();
					switch (node.getNodeType()) {
					case Node.ELEMENT_NODE:
						if ("b".equals(node.getName())) {
							addBoldText(getNormalizedText(node.getText()));
						} else if ("code".equals(node.getName())) {
							addBoldText(getNormalizedText(node.getText()));
						} else if ("i".equals(node.getName())) {
							addItalicText(getNormalizedText(node.getText()));
						} else if ("a".equals(node.getName())) {
							addNormalText(getNormalizedText(node.getText()));
						} else if ("br".equals(node.getName())) {
							addNewLine();
						}
						break;
					case Node.TEXT_NODE:
						addNormalText(getNormalizedText(node.getText()));
						break;
					}
				}
				addNewLine();
			}
			bulletIndices.add(new Pair<Integer, Integer>(startLineIndex, currentLineIndex - startLineIndex));
		}

		@SuppressWarnings("unchecked")
		private void addParagraph(Element p) {
			if (!fragments.isEmpty()) {
				addNewLine();
			}
			processDescription(p);
		}

		protected void addNewLine() {
			String text = SystemUtils.LINE_SEPARATOR;
			Fragment fragment = new Fragment(text, null);
			fragments.add(fragment);
			currentOffset += text.length();
			currentLineIndex += fragment.getLineSeparatorCount();
		}

		/**
		 * The bold range covers the title and its line separator, so any description that follows
		 * starts on the next line. A null font means the widget's font is used; every caller here
		 * passes null and false.
		 */
		protected void addTitle(String title, Font font, boolean underline) {
			String text = new StringBuilder().append(title).append(SystemUtils.LINE_SEPARATOR).toString();
			StyleRange styleRange = new StyleRange(currentOffset, text.length(), null, null, SWT.BOLD);
			styleRange.font = font;
			styleRange.underline = underline;
			Fragment fragment = new Fragment(text, styleRange);
			fragments.add(fragment);
			currentLineIndex += fragment.getLineSeparatorCount();
			currentOffset += text.length();
		}
	}

	private final static class UnitProcessor extends AbstractUnitReferenceProcessor {
		/**
		 * The unit's description, then, if it has properties, a line break plus an empty line, an
		 * intro sentence, and each property as a title line followed by its description.
		 */
		public UnitProcessor(IUnitType unitType) {
			Element doc = parseText(unitType.getDescription());
			processDescription(doc);
			if( !unitType.getProperties().isEmpty() ) {
				addNewLine();
				addNewLine();
				addNormalText(new StringBuilder("The specific properties of the ").append(unitType.getLabel()).append(" are: ").toString());
				for (IUnitProperty prop : unitType.getProperties()) {
					addNewLine();
					addTitle(prop.getLabel(), null, false);
					doc = parseText(prop.getDescription());
					processDescription(doc);
				}
			}
		}
	}

	private final static class InputProcessor extends AbstractUnitReferenceProcessor {
		/**
		 * A newline goes between entries but not before the first. With no inputs the list stays
		 * empty and show() leaves out the section.
		 */
		public InputProcessor(IUnitType unitType) {
			boolean first = true;
			for (IInputDescription descr : unitType.getInputDescriptions()) {
				if (first) {
					first = false;
				} else {
					addNewLine();
				}
				addTitle(descr.getName(), null, false);
				Element doc = parseText(descr.getDescription());
				processDescription(doc);
			}
		}
	}

	private final static class BeanProcessor extends AbstractUnitReferenceProcessor {
		public BeanProcessor(IUnitType unitType) {
			// A null or blank description produces no fragments, so show() leaves out the "State
			// Object" section. trimToEmpty removes surrounding whitespace before parsing.
			String beanDescr = unitType.getBeanDescription();
			if (!StringUtils.isBlank(beanDescr)) {
				Element doc = parseText(StringUtils.trimToEmpty(beanDescr));
				processDescription(doc);
			}
		}
	}

	private final static class OutputProcessor extends AbstractUnitReferenceProcessor {
		public OutputProcessor(IUnitType unitType) {
			boolean first = true;
			for (IOutputDescription descr : unitType.getOutputDescriptions()) {
				if (first) {
					first = false;
				} else {
					addNewLine();
				}
				addTitle(descr.getName(), null, false);
				Element doc = parseText(descr.getDescription());
				processDescription(doc);
			}
		}
	}

	private final static class SubUnitProcessor extends AbstractUnitReferenceProcessor {
		/**
		 * Selector sub-units show only their description; for the others, property titles are
		 * prefixed with "- ".
		 */
		public SubUnitProcessor(ISubUnitType subUnitType) {
			Element doc = parseText(subUnitType.getDescription());
			processDescription(doc);
			if( !(subUnitType instanceof ISelector) && !subUnitType.getProperties().isEmpty() ) {
				addNewLine();
				addNewLine();
				addNormalText(new StringBuilder("The specific properties of the ").append(subUnitType.getLabel()).append(" are: ").toString());
				for (IUnitProperty prop : subUnitType.getProperties()) {
					addNewLine();
					addTitle(new StringBuilder("- ").append(prop.getLabel()).toString(), null, false);
					doc = parseText(prop.getDescription());
					processDescription(doc);
				}
			}
		}
	}

	private final static class ServiceDataProviderProcessor extends AbstractUnitReferenceProcessor {
		/**
		 * Same layout as a sub-unit: the description, then, if there are any, each property as a
		 * "- " title line followed by its description.
		 */
		public ServiceDataProviderProcessor(IServiceDataProviderType serviceDataProviderType) {
			Element doc = parseText(serviceDataProviderType.getDescription());
			processDescription(doc);
			if( !serviceDataProviderType.getProperties().isEmpty() ) {
				addNewLine();
				addNewLine();
				addNormalText(new StringBuilder("The specific properties of the ").append(serviceDataProviderType.getLabel()).append(" are: ").toString());
				for (IUnitProperty prop : serviceDataProviderType.getProperties()) {
					addNewLine();
					addTitle(new StringBuilder("- ").append(prop.getLabel()).toString(), null, false);
					doc = parseText(prop.getDescription());
					processDescription(doc);
				}
			}
		}
	}
}
