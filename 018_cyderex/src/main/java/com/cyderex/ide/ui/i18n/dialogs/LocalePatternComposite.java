/*
 * Builds a panel for editing locale-specific formatting patterns. A tree on the left lists base
 * attribute types and subtypes, and a group on the right stacks one editor part per entry whose
 * base type is date, time, timestamp, float, decimal, integer or boolean. Selecting a node, or
 * calling setCurrentLocale, looks up that node's part and raises its control to the top of the
 * StackLayout. It then hands the part the PatternConfigurationInfo that the current LocaleInfo
 * holds for that key. Parts write each edit straight back into that object and recompute a preview
 * string with the static validateAs helpers, which return "#Error#" when formatting fails.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;
import com.cyderex.ide.ui.i18n.model.PatternConfigurationInfo;
import com.cyderex.ide.ui.i18n.model.SubTypeInfo;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * Laid out as a two-column grid: the tree fills the first column and the configuration group fills
 * the second.
 */
public class LocalePatternComposite extends Composite {

	/**
	 * Label texts shared by the part editors; the NON-NLS markers tell Eclipse tooling not to flag
	 * these literals for externalization.
	 */
	public static final String USE_EXPLICIT_NUMBER_PATTERN_LABEL = "Use Explicit Number Pattern"; //$NON-NLS-1$
	
	public static final String BOOLEAN_TRUE_VALUE_LABEL = "True Value:"; //$NON-NLS-1$
	
	public static final String BOOLEAN_FALSE_VALUE_LABEL = "False Value:"; //$NON-NLS-1$

	public static final String PATTERN_LABEL = "Pattern:"; //$NON-NLS-1$

	public static final String MAX_DECIMAL_PRECISION_LABEL = "Max Decimal Precision:"; //$NON-NLS-1$

	public static final String MIN_DECIMAL_PRECISION_LABEL = "Min Decimal Precision:"; //$NON-NLS-1$

	public static final String MIN_INTEGER_DIGITS_LABEL = "Min Integer Digits:"; //$NON-NLS-1$
	
	public static final String USE_THOUSAND_SEPARATOR_LABEL = "Use Thousand Separator:"; //$NON-NLS-1$
	
	public static final String PREVIEW_LABEL = "Preview:"; //$NON-NLS-1$
	
	/**
	 * Keyed by the very objects the tree content provider returns (type name strings and
	 * SubTypeInfo instances), so the first element of a tree selection can be looked up directly.
	 * String keys only ever hold one of the seven handled type names, so the "Types" and
	 * "Subtypes" category nodes never match a part.
	 */
	private Map<Object, LocalePart> patternParts = new HashMap<>();

	/**
	 * Stays null until setCurrentLocale is called; while it is null, refresh leaves the group
	 * empty.
	 */
	private LocaleInfo locale;

	private TreeViewer treeViewer;

	private Group group;

	/**
	 * Creates the tree, then the stacked group, then every part, so each possible selection
	 * already has its composite under the group before the listener can call refresh.
	 */
	public LocalePatternComposite(Composite parent, I18NInfo i18n) {
		super(parent, SWT.NONE);
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.setLayout(new GridLayout(2, false));
		
		this.treeViewer = new TreeViewer(this, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL|SWT.BORDER);
		this.treeViewer.setContentProvider(new TreeContentProvider(i18n.getSubTypes()));
		this.treeViewer.setLabelProvider(new TreeLabelProvider());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		gd.horizontalSpan = 1;
		// Sets the tree's preferred width to about 40 characters of the parent's font; because it
		// does not grab extra horizontal space, extra width goes to the group.
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(parent, 40);
		Tree tree = this.treeViewer.getTree();
		tree.setLayoutData(gd);
		// The content provider recognises the root by reference identity, so the input must be the
		// same list instance the provider was built with.
		this.treeViewer.setInput(i18n.getSubTypes());
		// -1 expands every level, so both category nodes open with their children visible.
		this.treeViewer.expandToLevel(-1);
		
		this.group = new Group(this, SWT.NONE);
		this.group.setText("Configuration"); //$NON-NLS-1$
		this.group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// StackLayout shows only its topControl, so every part composite can share the group while
		// just the selected one is visible.
		this.group.setLayout(new StackLayout());
		
		// Each plain type gets a part keyed by its own name string.
		for (String type : DataModelHelper.getAttributeTypesSupportingLocalePattern()) {
			createPatternComposite(type, type, group);
		}
		// Each subtype is keyed by its SubTypeInfo object, but its part class comes from its base
		// type, so every subtype gets its own part instance separate from its base type's.
		for (SubTypeInfo subType : i18n.getSubTypes()) {
			createPatternComposite(subType.getType(), subType, group);
		}
		
		// Selections made before any locale is set are ignored; refresh would only clear the group
		// anyway.
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (locale != null) {
					refresh();
				}
			}
		});
	}

	/**
	 * Maps a base type name to its part class; for example "timestamp" gets a DateTimePart and
	 * "float" a DecimalNumberPart. Any other name creates nothing, so selecting such a node leaves
	 * the group empty.
	 */
	private void createPatternComposite(String baseType, Object key, Composite parent) {
		LocalePart localePart = null;
		if (baseType.equals("date") ||
				baseType.equals("time") ||
				baseType.equals("timestamp")) {
			localePart = new DateTimePart(baseType);
		} else if (baseType.equals("float") ||
				baseType.equals("decimal")) {
			localePart = new DecimalNumberPart(baseType);
		} else if (baseType.equals("integer")) {
			localePart = new IntegerPart(baseType);
		} else if (baseType.equals("boolean")) {
			localePart = new BooleanPart(baseType);
		}
		if (localePart != null) {
			localePart.createControls(parent);
			this.patternParts.put(key, localePart); 
		}
	}

	/**
	 * Switching locale reloads the pattern for whatever node is selected; passing null hides the
	 * current part.
	 */
	public void setCurrentLocale(LocaleInfo locale) {
		this.locale = locale;
		refresh();
	}

	private void refresh() {
		// getFirstElement returns null when nothing is selected, and no null key is ever stored,
		// so the lookup yields null and the group is cleared.
		Object partKey = ((IStructuredSelection)this.treeViewer.getSelection()).getFirstElement();
		LocalePart part = this.patternParts.get(partKey);
		if (part == null || this.locale == null) {
			((StackLayout)group.getLayout()).topControl = null;
			this.group.layout();
		} else {
			((StackLayout)group.getLayout()).topControl = part.getControl();
			this.group.layout();
			
			// Subtype patterns are fetched by the subtype's id and plain types by their name.
			// Handing the info to the part calls its refresh, which fills the widgets with the
			// stored values.
			if (partKey instanceof SubTypeInfo) {
				part.setPatternConfigurationInfo(
						this.locale.getPattern(((SubTypeInfo)partKey).getId()));
			} else if (partKey instanceof String) {
				part.setPatternConfigurationInfo(
						this.locale.getPattern((String)partKey));
			}
		}
	}

	/**
	 * Supplies a two-level tree. The input list yields the two category strings, "Types" yields
	 * the supported type names, and "Subtypes" yields the SubTypeInfo objects.
	 */
	private final static class TreeContentProvider implements ITreeContentProvider {

		private List<SubTypeInfo> subTypes;

		public TreeContentProvider(List<SubTypeInfo> subTypes) {
			this.subTypes = subTypes;
		}

		public Object[] getChildren(Object parentElement) {
			// the input list itself is the invisible root holding the two category nodes
			if (parentElement == subTypes) {
				return new String[] {"Types", "Subtypes"};
			}
			// Type names and SubTypeInfo objects fall through to the empty array below, which
			// makes them leaves.
			if (parentElement.equals("Types")) {
				return DataModelHelper.getAttributeTypesSupportingLocalePattern();
			}
			if (parentElement.equals("Subtypes")) {
				return this.subTypes.toArray();
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}

		public Object getParent(Object element) {
			return null;
		}

		/**
		 * Delegates to getChildren, so leaf detection always agrees with what expansion would
		 * show, at the cost of building the array again on each call.
		 */
		public boolean hasChildren(Object element) {
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		/**
		 * The top-level elements are just the children of the input list, that is, the two
		 * category nodes.
		 */
		public Object[] getElements(Object inputElement) {
			return this.getChildren(inputElement);
		}

		public void dispose() {
			this.subTypes = null;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}
	
	/**
	 * Every node, category nodes included, shows the same subtype icon; its text comes from
	 * LabelProvider's default, the element's toString.
	 */
	private final static class TreeLabelProvider extends LabelProvider {

		@Override
		public Image getImage(Object element) {
			return WebMLImages.get(WebMLImages.Key.SUB_TYPE);
		}
		
	}

	/**
	 * Base for the per-type editors. createControls is called once when the part is built,
	 * getControl hands its composite to the StackLayout, and setPatternConfigurationInfo swaps the
	 * model object and reloads the widgets. Subclass listeners write into the same object
	 * LocaleInfo returned, so edits reach the model without a separate save step.
	 */
	private static abstract class LocalePart {

		/**
		 * Assigned by the outer refresh right after this part becomes the top control; the
		 * listeners dereference it on every edit.
		 */
		protected PatternConfigurationInfo patternInfo;
		
		/**
		 * Only DateTimePart reads this, to choose between date, time and date-time formatters; the
		 * other parts just store it.
		 */
		protected String baseType;

		public LocalePart(String baseType) {
			this.baseType = baseType;
		}
		
		public void setPatternConfigurationInfo(PatternConfigurationInfo configurationInfo) {
			this.patternInfo = configurationInfo;
			this.refresh();
		}

		public abstract void createControls(Composite parent);

		public abstract Control getControl();

		protected abstract void refresh();
		
	}

	/**
	 * Editor with a single free-form date/time pattern field and a read-only preview.
	 */
	static final class DateTimePart extends LocalePart {

		private Composite composite;
		
		Text patternText;

		Text previewText;

		public DateTimePart(String baseType) {
			super(baseType);
		}

		public void createControls(Composite parent) {
			this.composite = new Composite(parent, SWT.NONE);
			this.composite.setLayout(new GridLayout(2, false));

			Label label;
			
			label = new Label(this.composite, SWT.NONE);
			label.setText(PATTERN_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			patternText = new Text(this.composite, SWT.BORDER);
			patternText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			label = new Label(this.composite, SWT.NONE);
			label.setText(PREVIEW_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			this.previewText = new Text(this.composite, SWT.BORDER);
			this.previewText.setEditable(false);
			this.previewText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			// Copies the whole pattern into the model on each key release and recomputes the
			// preview. Programmatic setText calls in refresh raise no key events, so loading a
			// pattern does not write it back.
			patternText.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					patternInfo.setPattern(patternText.getText());
					previewText.setText(validateAsDate(patternInfo, baseType));
				}
			});
		}

		public Control getControl() {
			return this.composite;
		}

		protected void refresh() {
			this.patternText.setText(patternInfo.getPattern());
			this.previewText.setText(validateAsDate(patternInfo, baseType));
		}

	}

	/**
	 * Starts from the locale's default formatter for the chosen style (short date, medium time, or
	 * short date with medium time for any other type) and then replaces its pattern with the
	 * user's. Only locale symbols such as month and day names therefore carry over. A pattern with
	 * an unknown letter, such as "q", makes applyPattern throw, and any exception is reported as
	 * "#Error#".
	 */
	public static final String validateAsDate(PatternConfigurationInfo patternInfo, String baseType) {
		Locale locale = patternInfo.getLocale();
		SimpleDateFormat dateFormat = null;
		if (baseType.equals("date")) {
			dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
		} else if (baseType.equals("time")) {
			dateFormat = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
		} else {
			dateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale);
		}
		try {
			dateFormat.applyPattern(patternInfo.getPattern());
			// A fresh Date on each call means the preview shows the current moment, so it changes
			// between keystrokes.
			Date date = new Date();
			return dateFormat.format(date);
		} catch (Exception e) {
			return "#Error#";
		}
	}


	/**
	 * Number editor with two modes: an explicit pattern, or separate precision, integer-digit and
	 * grouping settings. The checkbox decides which inputs are enabled and which ones
	 * validateAsDecimal reads.
	 */
	static final class DecimalNumberPart extends LocalePart {

		private Composite composite;

		Button usePatternCheckbox;
		
		Text patternText;
		
		Text maxDecimalText;
		
		Text minDecimalText;
		
		Text minIntegerText;
		
		Button thousandCheckbox;
		
		Text previewText;

		public DecimalNumberPart(String baseType) {
			super(baseType);
		}

		public void createControls(Composite parent) {
			this.composite = new Composite(parent, SWT.NONE);
			this.composite.setLayout(new GridLayout(2, false));

			Label label;

			this.usePatternCheckbox = new Button(this.composite, SWT.CHECK);
			usePatternCheckbox.setText(USE_EXPLICIT_NUMBER_PATTERN_LABEL);
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.horizontalSpan = 2;
			usePatternCheckbox.setLayoutData(gd);
			usePatternCheckbox.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				// Stores the mode flag and then reruns refresh, which reloads every field and
				// swaps the enabled states.
				public void widgetSelected(SelectionEvent e) {
					patternInfo.setUseNumberPattern(usePatternCheckbox.getSelection());
					refresh();
				}
			});
			
			label = new Label(this.composite, SWT.NONE);
			label.setText(MAX_DECIMAL_PRECISION_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			maxDecimalText = new Text(this.composite, SWT.BORDER);
			maxDecimalText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			label = new Label(this.composite, SWT.NONE);
			label.setText(MIN_DECIMAL_PRECISION_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			minDecimalText = new Text(this.composite, SWT.BORDER);
			minDecimalText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			label = new Label(this.composite, SWT.NONE);
			label.setText(MIN_INTEGER_DIGITS_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			minIntegerText = new Text(this.composite, SWT.BORDER);
			minIntegerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			label = new Label(this.composite, SWT.NONE);
			label.setText(USE_THOUSAND_SEPARATOR_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			thousandCheckbox = new Button(this.composite, SWT.CHECK);
			thousandCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			label = new Label(this.composite, SWT.NONE);
			label.setText(PATTERN_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			patternText = new Text(this.composite, SWT.BORDER);
			patternText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			label = new Label(this.composite, SWT.NONE);
			label.setText(PREVIEW_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			this.previewText = new Text(this.composite, SWT.BORDER);
			this.previewText.setEditable(false);
			this.previewText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			// One listener serves all four text fields and copies every field on each key release,
			// so the model stays in step no matter which field was edited.
			KeyListener listener = new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					patternInfo.setMaxDecimal(maxDecimalText.getText());
					patternInfo.setMaxDecimal(maxDecimalText.getText());
					patternInfo.setMinDecimal(minDecimalText.getText());
					patternInfo.setMinInteger(minIntegerText.getText());
					patternInfo.setPattern(patternText.getText());
					previewText.setText(validateAsDecimal(patternInfo));
				}
			};
			
			maxDecimalText.addKeyListener(listener);
			minDecimalText.addKeyListener(listener);
			minIntegerText.addKeyListener(listener);
			patternText.addKeyListener(listener);
			// The grouping checkbox is changed by selection rather than typing, so it needs its
			// own listener to update the model and the preview.
			thousandCheckbox.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				public void widgetSelected(SelectionEvent e) {
					patternInfo.setUseThousandSeparator(thousandCheckbox.getSelection());
					previewText.setText(validateAsDecimal(patternInfo));
				}
			});
		}

		public Control getControl() {
			return this.composite;
		}

		/**
		 * Fields are filled even when they are disabled, so switching modes shows the values kept
		 * for the other mode.
		 */
		protected void refresh() {
			this.usePatternCheckbox.setSelection(patternInfo.isUseNumberPattern());
			maxDecimalText.setText(patternInfo.getMaxDecimal());
			minDecimalText.setText(patternInfo.getMinDecimal());
			minIntegerText.setText(patternInfo.getMinInteger());
			thousandCheckbox.setSelection(patternInfo.isUseThousandSeparator());
			patternText.setText(patternInfo.getPattern());
			previewText.setText(validateAsDecimal(patternInfo));
			// In pattern mode only the pattern field is editable; otherwise only the separate
			// settings are. This mirrors which values validateAsDecimal reads in each mode.
			if (patternInfo.isUseNumberPattern()) {
				maxDecimalText.setEnabled(false);
				minDecimalText.setEnabled(false);
				minIntegerText.setEnabled(false);
				thousandCheckbox.setEnabled(false);
				patternText.setEnabled(true);
			} else {
				maxDecimalText.setEnabled(true);
				minDecimalText.setEnabled(true);
				minIntegerText.setEnabled(true);
				thousandCheckbox.setEnabled(true);
				patternText.setEnabled(false);
			}
		}

	}

	/**
	 * Builds the locale's default number format and formats a fixed sample. For example, in the US
	 * locale with max 2, min 2, min integer 1 and grouping on, 12345.5678 becomes "12,345.57"; in
	 * the German locale it becomes "12.345,57". Text that Integer.parseInt cannot read, empty text
	 * included, throws and is shown as "#Error#".
	 */
	public static final String validateAsDecimal(PatternConfigurationInfo patternInfo) {
		try {
			Locale locale = patternInfo.getLocale();
			DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(locale);
			if (patternInfo.isUseNumberPattern()) {
				format.applyPattern(patternInfo.getPattern());
			} else {
				// The maximum is set before the minimum; if the minimum is larger, DecimalFormat
				// raises the maximum to match, so max 1 with min 3 shows three fraction digits.
				format.setMaximumFractionDigits(Integer.parseInt(patternInfo
						.getMaxDecimal()));
				format.setMinimumFractionDigits(Integer.parseInt(patternInfo
						.getMinDecimal()));
				format.setMinimumIntegerDigits(Integer.parseInt(patternInfo
						.getMinInteger()));
				// A grouping size of 3 puts a separator every three integer digits; with grouping
				// off, the size is also reset to 0.
				if (patternInfo.isUseThousandSeparator()) {
					format.setGroupingSize(3);
					format.setGroupingUsed(true);
				} else {
					format.setGroupingSize(0);
					format.setGroupingUsed(false);
				}
				// The settings are turned into a pattern string and applied again, so the preview
				// shows exactly what that pattern produces.
				String pattern = format.toPattern();
				format.applyPattern(pattern);
			}
			// Five integer digits exercise grouping, and four fraction digits exercise rounding
			// and the precision limits.
			double n = 12345.5678;
			return format.format(n);
		} catch (Throwable t) {
			return "#Error#";
		}
	}

	/**
	 * Integer editor: the same two modes as the decimal editor, without the fraction settings.
	 */
	static final class IntegerPart extends LocalePart {

		private Composite composite;
		
		Button usePatternCheckbox;
		
		Text patternText;
		
		Text minIntegerText;
		
		Button thousandCheckbox;
		
		Text previewText;

		public IntegerPart(String baseType) {
			super(baseType);
		}

		public void createControls(Composite parent) {
			this.composite = new Composite(parent, SWT.NONE);
			this.composite.setLayout(new GridLayout(2, false));

			Label label;

			this.usePatternCheckbox = new Button(this.composite, SWT.CHECK);
			usePatternCheckbox.setText(USE_EXPLICIT_NUMBER_PATTERN_LABEL);
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.horizontalSpan = 2;
			usePatternCheckbox.setLayoutData(gd);
			usePatternCheckbox.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {}
				public void widgetSelected(SelectionEvent e) {
					patternInfo.setUseNumberPattern(usePatternCheckbox.getSelection());
					refresh();
				}
			});
			
			label = new Label(this.composite, SWT.NONE);
			label.setText(MIN_INTEGER_DIGITS_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			minIntegerText = new Text(this.composite, SWT.BORDER);
			minIntegerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			label = new Label(this.composite, SWT.NONE);
			label.setText(USE_THOUSAND_SEPARATOR_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			thousandCheckbox = new Button(this.composite, SWT.CHECK);
			thousandCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			label = new Label(this.composite, SWT.NONE);
			label.setText(PATTERN_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			patternText = new Text(this.composite, SWT.BORDER);
			patternText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			label = new Label(this.composite, SWT.NONE);
			label.setText(PREVIEW_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			this.previewText = new Text(this.composite, SWT.BORDER);
			this.previewText.setEditable(false);
			this.previewText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			// Shared by both text fields; it copies both on every key release, as the decimal
			// editor does.
			KeyListener listener = new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					patternInfo.setMinInteger(minIntegerText.getText());
					patternInfo.setPattern(patternText.getText());
					previewText.setText(validateAsInteger(patternInfo));
				}
			};
			
			minIntegerText.addKeyListener(listener);
			patternText.addKeyListener(listener);
			thousandCheckbox.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				public void widgetSelected(SelectionEvent e) {
					patternInfo.setUseThousandSeparator(thousandCheckbox.getSelection());
					previewText.setText(validateAsInteger(patternInfo));
				}
			});
		}

		public Control getControl() {
			return this.composite;
		}

		/**
		 * Loads every widget, computes the preview, then enables either the pattern field or the
		 * separate settings, matching the mode validateAsInteger reads.
		 */
		protected void refresh() {
			this.usePatternCheckbox.setSelection(patternInfo.isUseNumberPattern());
			minIntegerText.setText(patternInfo.getMinInteger());
			thousandCheckbox.setSelection(patternInfo.isUseThousandSeparator());
			patternText.setText(patternInfo.getPattern());
			previewText.setText(validateAsInteger(patternInfo));
			
			if (patternInfo.isUseNumberPattern()) {
				minIntegerText.setEnabled(false);
				thousandCheckbox.setEnabled(false);
				patternText.setEnabled(true);
			} else {
				minIntegerText.setEnabled(true);
				thousandCheckbox.setEnabled(true);
				patternText.setEnabled(false);
			}
		}

	}

	/**
	 * Uses getInstance() with no locale argument, so the JVM default locale's symbols apply. With
	 * grouping off and min integer digits 7, the sample 12345 becomes "0012345"; with grouping on
	 * and min 1 in an English locale it becomes "12,345". A pattern such as "#.00" gives
	 * "12345.00".
	 */
	public static final String validateAsInteger(PatternConfigurationInfo patternInfo) {
		try {
			DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
			if (patternInfo.isUseNumberPattern()) {
				format.applyPattern(patternInfo.getPattern());
			} else {
				format.setMinimumIntegerDigits(Integer.parseInt(patternInfo
						.getMinInteger()));
				if (patternInfo.isUseThousandSeparator()) {
					format.setGroupingSize(3);
					format.setGroupingUsed(true);
				} else {
					format.setGroupingSize(0);
					format.setGroupingUsed(false);
				}
				String pattern = format.toPattern();
				format.applyPattern(pattern);
			}
			// The default number format prints no fraction digits for a whole number, so only the
			// integer settings affect this sample.
			double n = 12345;
			return format.format(n);
		} catch (Throwable t) {
			return "#Error#";
		}
	}

	/**
	 * Editor for the text shown for true and for false, stored together in one pattern string.
	 */
	static final class BooleanPart extends LocalePart {
		
		private Composite composite;
		
		Text yesText;
		
		Text noText;

		public BooleanPart(String baseType) {
			super(baseType);
		}

		public void createControls(Composite parent) {
			this.composite = new Composite(parent, SWT.NONE);
			this.composite.setLayout(new GridLayout(2, false));

			Label label = new Label(this.composite, SWT.NONE);
			label.setText(BOOLEAN_TRUE_VALUE_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			yesText = new Text(this.composite, SWT.BORDER);
			yesText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			label = new Label(this.composite, SWT.NONE);
			label.setText(BOOLEAN_FALSE_VALUE_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			noText = new Text(this.composite, SWT.BORDER);
			noText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			// the boolean pattern is stored as "trueValue|falseValue"
			KeyListener listener = new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					// If one field is empty, its side of the bar is left empty; for example, "Yes"
					// with an empty false field stores "Yes|".
					patternInfo.setPattern(yesText.getText() + '|' + noText.getText());
				}
			};
			
			yesText.addKeyListener(listener);
			noText.addKeyListener(listener);
		}

		public Control getControl() {
			return this.composite;
		}

		/**
		 * Both fields are reloaded from the single stored pattern by splitting it at the bar.
		 */
		protected void refresh() {
			yesText.setText(getYesText(patternInfo.getPattern()));
			noText.setText(getNoText(patternInfo.getPattern()));
		}

	}

	/**
	 * StringUtils.splitPreserveAllTokens keeps empty tokens, so this returns the first token even
	 * when it is empty. For example, "Yes|No" gives "Yes".
	 */
	public static final String getYesText(String pattern) {
		// An empty pattern splits into an empty array, so both fields load empty.
		String[] tokens = StringUtils.splitPreserveAllTokens(pattern, '|');
		if (tokens.length > 0) {
			return tokens[0];
		}
		return StringUtils.EMPTY;
	}

	/**
	 * Returns the second token, so "Yes|No" gives "No". Tokens after the second are
	 * ignored, so a '|' typed inside either value changes the split on the next load.
	 */
	public static final String getNoText(String pattern) {
		String[] tokens = StringUtils.splitPreserveAllTokens(pattern, '|');
		// A pattern with no bar, such as "Yes", has one token, so the false field loads empty.
		if (tokens.length > 1) {
			return tokens[1];
		}
		return StringUtils.EMPTY;
	}

}
