/*
 * Edits how parameters flow along a single model link. It reads the source's output parameters and
 * the target's input parameters as dom4j elements and shows them in tabs: Coupling, Passing,
 * Variables and Keywords. When OK is pressed, it turns the user's choices into a list of maps that
 * describe link parameters. The call order is fixed: construct the dialog, call init (or
 * initWithBusyIndicator) once, then call open, which throws if init never ran. doInit fills shared
 * state that createDialogArea and fillTables render: parameter lists, the coupling lists of the
 * two TabInfo objects, the passing and keyword maps, and the secondaryCoupling set. Widget
 * listeners then edit that state and set changed. computeResult, run from okPressed, reads the
 * lists and the table check states back into result.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.mf.ui.views.properties.tabbed.VirtualToolTipFactory;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

public class CouplingDialog extends TitleAreaDialog {
	/**
	 * Prefix for TableItem data keys that hold a cell tooltip; the column index is appended, so
	 * the source cell's tooltip is stored under "$$TOOLTIP_ITEM$$0". setVirtualToolTip reads the
	 * same key back and falls back to the cell text when it is empty.
	 */
	private static final String TOOLTIP_ITEM = "$$TOOLTIP_ITEM$$";

	/**
	 * One row of a coupling table. source is an OutputParameter or ConstantParameter element, or
	 * null when unset. target is an InputParameter element on the Coupling tab, or a variable id
	 * String on the Variables tab. id and name are copied from an existing link parameter in
	 * doInit and stay null for rows created in the dialog; computeResult passes id through and
	 * uses name as the label when it is not blank.
	 */
	private class ParameterCoupling implements Comparable<ParameterCoupling> {
		public String id;

		public String name;

		public Element source;

		public Object target;

		/**
		 * Set for a second or later coupling to the same target found in doInit, and for rows made
		 * by the add button. The clear button removes such rows, and their target combo disables
		 * the add, clear and guess buttons while it has focus.
		 */
		public boolean isExtended = false;

		public ParameterCoupling() {
		}

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(ParameterCoupling o) {
			// Orders rows by target. If both targets are elements with a parsable numeric order
			// attribute, the difference decides: orders "2" and "10" give 2 - 10 = -8, so the
			// first row sorts earlier. Otherwise, or on a tie, the labels compare
			// case-insensitively. A String target is resolved through link.getElementById to its
			// variable name, and an empty or unresolvable id compares as itself. A null target
			// compares as "".
			Integer order1 = null, order2 = null;
			String n1 = "";
			if (target instanceof Element) {
				n1 = ((Element)target).attributeValue("label", "");
				final String order1String = ((Element)target).attributeValue("order", "");
				if (!order1String.equals("")) {
					try {
						// A non-numeric order string leaves order1 null, so this row then sorts by
						// label only.
						order1 = new Integer(Integer.parseInt(order1String));
					} catch (final NumberFormatException e) {
						order1 = null;
					}
				}
			} else if (target instanceof String) {
				n1 = (String)target;
				if (n1.equals("")) {
				} else {
					final IMFElement var = link.getElementById(n1);
					n1 = var instanceof IVariable ? var.valueOf("@name") : n1;
				}
			}

			String n2 = "";
			if (o.target instanceof Element) {
				n2 = ((Element)o.target).attributeValue("label", "");
				final String order2String = ((Element)o.target).attributeValue("order", "");
				if (!order2String.equals("")) {
					try {
						order2 = new Integer(Integer.parseInt(order2String));
					} catch (final NumberFormatException e) {
						order2 = null;
					}
				}
			} else if (o.target instanceof String) {
				n2 = (String)o.target;
				if (n2.equals("")) {
				} else {
					final IMFElement var = link.getElementById(n2);
					n2 = var instanceof IVariable ? var.valueOf("@name") : n2;
				}
			}
			
			if (order1 != null && order2 != null) {
				final int orderResult = order1.intValue() - order2.intValue();
				if (orderResult != 0) {
					return orderResult;
				}
			}
			
			// Reached when either side has no usable order or both orders are equal.
			return n1.compareToIgnoreCase(n2);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#clone()
		 */
		protected Object clone() throws CloneNotSupportedException {
			// Field-by-field copy: the source and target references are shared with the original,
			// but reassigning a field on the copy leaves the original row unchanged. doInit uses
			// this when automatic coupling replaces couplingList with copies of defaultCoupling.
			final ParameterCoupling pc = new ParameterCoupling();
			pc.id = this.id;
			pc.name = this.name;
			pc.source = this.source;
			pc.target = this.target;
			pc.isExtended = this.isExtended;
			return pc;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// Multi-line debug text; element fields are rendered as their XML.
			final StringBuffer sb = new StringBuffer("ParameterCoupling id='" + id + "' name='" + name + "' " + (isExtended ? "Extended" : "") + "\n");
			sb.append("  Source=" + (source instanceof Element ? source.asXML() : source) + "\n");
			sb.append("  Target=" + (target instanceof Element ? ((Element)target).asXML() : target));
			return sb.toString();
		}
	}

	/**
	 * Constant value that represents the NULL constant (first) and its label (second).
	 */
	private static final Pair<String, String> NULL_CONSTANT = new Pair<String, String>("$$NULL$$", "NULL");

	/**
	 * Types of units for which no passing parameters can be defined. 
	 */
	private static final String[] UNITS_WITH_NO_PASSING = new String[] { //
			"ParameterCollectorUnit" //
	};

	/**
	 * Widgets and row lists for one coupling tab; two instances exist, one for input parameters
	 * and one for variables. couplingList is what the user edits. defaultCoupling is filled only
	 * for the parameter tab and is shown instead of couplingList while automatic coupling is on.
	 */
	private static abstract class TabInfo {
		private final String[] COUPLING_TABLE_HEADERS = { "Source", "Target" };

		public Table tableInfo;

		public TableEditor editorInfo;

		public Button addButton;

		public Button clearButton;

		private Button guessButton;

		public List<ParameterCoupling> couplingList = new ArrayList<ParameterCoupling>();

		public List<ParameterCoupling> defaultCoupling = new ArrayList<ParameterCoupling>();

		public abstract String getAddButtonToolTip();

		public abstract String getClearButtonToolTip();

		public abstract boolean enableGuessButton();

		/**
		 * Splits the table's width, less a 10-pixel allowance, evenly across the columns, and
		 * gives the last column the remainder. For example, a table 411 pixels wide with two
		 * columns gives width 401, w = 200, and the result {200, 201}. It returns null if the
		 * table has no size yet, if any share would be zero or less, or if any error occurs, such
		 * as tableInfo still being null.
		 */
		public final int[] getBestColumnWidths() {
			try {
				final int width = tableInfo.getSize().x - 10;
				if (width <= 0) {
					return null;
				}
				final TableColumn[] columns = tableInfo.getColumns();
				final int cCount = columns.length;
				final int w = width / cCount;
				if (w <= 0) {
					return null;
				}
				int wp = 0, value = 0;
				final int[] res = new int[cCount];
				for (int i = 0; i < cCount; i++) {
					if (i == cCount - 1) {
						value = width - wp;
					} else {
						value = w;
						wp += w;
					}
					if (value <= 0) {
						return null;
					}
					res[i] = value;
				}
				return res;
			} catch (final Throwable e) {
				return null;
			}
		}

		/**
		 * Does nothing for null input or when the array length differs from the column count, so a
		 * failed width computation leaves the widths set in createCouplingPage.
		 */
		public final void setColumnWidths(final int[] input) {
			if (input == null) {
				return;
			}
			final TableColumn[] columns = tableInfo.getColumns();
			final int cCount = columns.length;
			if (input.length != cCount) {
				return;
			}
			for (int i = 0; i < cCount; i++) {
				columns[i].setWidth(input[i]);
			}
		}
	}

	/**
	 * Tab state for input-parameter couplings; its rows hold InputParameter elements as targets.
	 */
	private TabInfo paramCouplingTabInfo = new TabInfo() {
		public String getAddButtonToolTip() {
			return "Add Input Parameter";
		}

		public String getClearButtonToolTip() {
			return "Clear All Link Parameters";
		}

		public boolean enableGuessButton() {
			return true;
		}
	};

	/**
	 * Tab state for variable couplings; its rows hold variable id Strings as targets. It is built
	 * and filled whether or not the Coupling tab exists.
	 */
	private TabInfo varCouplingTabInfo = new TabInfo() {
		public String getAddButtonToolTip() {
			return "Add Variable Coupling";
		}

		public String getClearButtonToolTip() {
			return "Clear All Varible Couplings";
		}

		public boolean enableGuessButton() {
			return true;
		}
	};

	/**
	 * XPath templates applied to the copied input/output element from doInit; "$n" is replaced
	 * with a parameter name by StringUtils.replace before lookup.
	 */
	private static final String INPUT_BY_NAME_XPATH = "InputParameters/InputParameter[@name='$n']";

	private static final String OUTPUT_BY_NAME_XPATH = "OutputParameters/OutputParameter[@name='$n']";

	/**
	 * Title-area messages picked by the selected tab index in the tab folder listener; entry 0 is
	 * also shown whenever default coupling is on. invalidMessage is appended to each.
	 */
	private static final String[] DESCRIPTIONS = new String[] {
			"Edit parameters coupling between source and target elements.",
			"Select the output parameters to re-emit as-is by the target unit",
			"Edit parameters coupling between source element and a variable",
			"Select the output parameters to export as keywords in the URL"
	};

	private static final String PASSING_KEYWORD_TABLE_HEADER = "Parameter";

	private Table passingTable;

	private Table keywordTable;

	private CheckboxTableViewer keywordItemsViewer;

	private IGenericLink link;

	private String sourceTag;

	private String targetTag;

	private List<IVariable> variables;

	private String sourceName;

	private String targetName;

	/**
	 * Copied from the acceptNull attribute of InputParameters. When true, a NULL OutputParameter
	 * is appended to the sources, and constants whose value equals the NULL marker are turned into
	 * that output by fixNullValue.
	 */
	private boolean acceptNull;

	/**
	 * Counted in doInit for link parameters whose source, target or variable cannot be found, and
	 * for passing parameters when the Passing tab is unavailable. Any count above zero builds
	 * invalidMessage and sets changed, so OK rewrites the parameters.
	 */
	private int invalidCouplings = 0;

	private String invalidMessage = "";

	private List<Element> outputParameters = new ArrayList<Element>();

	private List<Element> inputParameters = new ArrayList<Element>();

	/**
	 * Existing passing link parameters keyed by the name of the OutputParameter they pass;
	 * computeResult reuses their id and name for passing rows that stay checked.
	 */
	private Map<String, ILinkParameter> passingParameters = new HashMap<String, ILinkParameter>();

	/**
	 * Existing keyword link parameters keyed by OutputParameter name; used to check keyword rows
	 * and to keep their id and name in computeResult.
	 */
	private Map<String, ILinkParameter> keywordParameters = new HashMap<String, ILinkParameter>();

	/**
	 * Target input names already fed by other links into the same target, either by explicit
	 * parameters or by automatic type matching; fillTables paints those target cells blue.
	 */
	private Set<String> secondaryCoupling = new HashSet<String>();

	/**
	 * Values of constant keywords. It is seeded from existing constant keyword parameters and kept
	 * in step by the keyword editor, which refuses a new value already in the set.
	 */
	private Set<String> constantKeywordSet = new HashSet<String>();

	/**
	 * Number of visible input parameters. In a coupling table, rows with an index below this value
	 * cannot have their target cell edited by mouse; the mouse listener of both coupling tabs uses
	 * this one value.
	 */
	private int baseSize;

	/**
	 * computeResult builds a result only when this is true. Any edit, a toggle of the
	 * default-coupling box or invalid couplings found in doInit sets it.
	 */
	private boolean changed = false;

	/**
	 * Null until OK, and stays null when nothing changed; read through getCoupling.
	 */
	private List<Map<String, Object>> result = null;

	private boolean automaticCoupling;

	private boolean enableCoupling;

	private boolean enablePassing;

	private boolean enableURLKeywords;

	private Button automaticCheck;

	private Button clearPassingButton;

	private Button clearKeywordButton;

	private Button selectAllKeywordButton;

	private Button upKeywordButton;

	private Button downKeywordButton;

	private boolean initialized = false;

	private TabFolder tabFolder;

	/**
	 * Comparator for InputParameter/OutputParameter Elements, in 
	 * which the "NULL" constant is sorted last. 
	 */
	@SuppressWarnings("unchecked")
	public static final Comparator<Element> IO_PARAMETER_COMPARATOR = new Comparator<Element>() {
		// Puts the NULL output parameter after every other element. The rest order by compareOrder
		// and then by label, case-insensitively.
		public int compare(Element o1, Element o2) {
			final boolean o1IsNull = "OutputParameter".equals(o1.getName())
					&& NULL_CONSTANT.first.equals(o1.attributeValue("name"));
			final boolean o2IsNull = "OutputParameter".equals(o2.getName())
					&& NULL_CONSTANT.first.equals(o2.attributeValue("name"));
			if (o1IsNull && o2IsNull) {
				return 0;
			}
			if (o1IsNull && !o2IsNull) {
				return +1;
			}
			if (!o1IsNull && o2IsNull) {
				return -1;
			}
			final int orderResult = compareOrder(o1, o2);
			if (orderResult != 0) {
				return orderResult;
			}
			final String n1 = o1 != null ? o1.attributeValue("label", "") : "";
			final String n2 = o2 != null ? o2.attributeValue("label", "") : "";
			return n1.compareToIgnoreCase(n2);
		}

		// Returns 0 when neither element has an order attribute. Otherwise a missing or
		// non-numeric order counts as 0, so order "3" against no order gives 3 - 0 = 3 and the
		// unordered element comes first.
		private int compareOrder(Element o1, Element o2) {
			final String order1 = o1.attributeValue("order", "");
			final String order2 = o2.attributeValue("order", "");
			if (order1.equals("") && order2.equals("")) {
				return 0;
			} else {
				return NumberUtils.toInt(order1, 0) - NumberUtils.toInt(order2, 0);
			}
		}
	};

	/**
	 * Standard constructor
	 * 
	 * @param parent
	 */
	public CouplingDialog(Shell parent) {
		// Adds SWT.RESIZE so the user can resize the dialog; size and position persist through
		// getDialogBoundsSettings.
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Bounds are stored per dialog class name, so every instance of this dialog reopens with the
	 * last saved size and position.
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		return WRUIPlugin.getDefault().retrieveDialogSettings(
			"DialogBounds_" + getClass().getSimpleName());
	}

	/**
	 * initialized becomes true in the finally block even when doInit throws, so a second call
	 * always throws and open no longer refuses.
	 */
	public void init(IGenericLink inputLink) throws Throwable {
		try {
			if (initialized) {
				throw new RuntimeException("Coupling Dialog already initialized.");
			}
			doInit(inputLink);
		} finally {
			initialized = true;
		}
	}

	/**
	 * Runs init under a busy cursor on display. Any failure is shown in an exception dialog on the
	 * shell errorShell gives at that moment, and false is returned: the dialog must then not be
	 * opened.
	 */
	public boolean initWithBusyIndicator(Display display, final Supplier<Shell> errorShell,
			final IGenericLink inputLink) {
		// One-element array so the anonymous Runnable can report success back to this method's
		// frame.
		final boolean[] initialised = { false };
		BusyIndicator.showWhile(display, new Runnable() {
			public void run() {
				try {
					init(inputLink);
					initialised[0] = true;
				} catch (Throwable e) {
					ExceptionDialog.openException(errorShell.get(), "Parameters problems",
						"Unable to compute link parameters", e);
				}
			}
		});
		return initialised[0];
	}

	/**
	 * Refuses to open before init because createDialogArea reads the lists and flags that doInit
	 * fills.
	 */
	public int open() {
		if (!initialized) {
			throw new RuntimeException("Coupling Dialog is not initialized.");
		}
		return super.open();
	}

	@SuppressWarnings("unchecked")
	private void doInit(IGenericLink inputLink) throws Throwable {
		invalidCouplings = 0;
		link = inputLink;
		// Display names for the Source and Target column headers of both coupling tabs.
		sourceName = WebMLElementLabelProvider.INSTANCE.getText(link.getParentElement());
		targetName = WebMLElementLabelProvider.INSTANCE.getText(link.getTargetElement());
		// Qualified element names of the link's two ends; the guess logic uses them to decide
		// which label rewrites and matching rules apply.
		sourceTag = link.getParentElement().getQName().getQualifiedName();
		targetTag = link.getTargetElement().getQName().getQualifiedName();
		// Variables reachable from the target, sorted by name ignoring case. This order feeds both
		// the Variables rows and the variable combo entries.
		variables = new ArrayList<IVariable>(WebModelHelper.getAvailableVariables(
			link.getTargetElement(), true));
		Collections.sort(variables, new Comparator<IVariable>() {
			public int compare(IVariable o1, IVariable o2) {
				final String name1 = o1.valueOf("@name");
				final String name2 = o2.valueOf("@name");
				return name1.compareToIgnoreCase(name2);
			}
		});
		this.automaticCoupling = "true".equals(link.valueOf("@automaticCoupling"));
		this.enableCoupling = isCouplingTabAvailable(inputLink);
		this.enablePassing = isPassingTabAvailable(inputLink);
		this.enableURLKeywords = isURLKeywordsTabAvailable(inputLink);
		final IMFRootElement rootElement = link.getRootElement();
		// Directory that contains the file of the model root; LinkHelper needs it to compute the
		// link's parameters.
		final String projectDir = MFPlugin.getDefault().getFile(rootElement)
				.getLocation().toFile().getParentFile().getAbsolutePath();

		// A copy is edited so that the passing and NULL outputs added below change only this
		// dialog's element, not the one LinkHelper returned.
		Element inputOutput =
				LinkHelper.getLinkInputOutput(link, projectDir).createCopy();

		// Parameters flagged hideCoupling="true" are excluded from every list the dialog shows or
		// matches against.
		inputParameters.addAll(//
				inputOutput.selectNodes( //
						"InputParameters/InputParameter[string(@hideCoupling) != 'true']"));
		outputParameters.addAll(//
				inputOutput.selectNodes( //
						"OutputParameters/OutputParameter[string(@hideCoupling) != 'true']"));
		baseSize = inputParameters.size();
		final String sourceId = link.getParentElement().valueOf("@id");
		Set<IMFElement> parentIncomingLinks = Sets.newHashSet();
		// Links entering the source element through the three incoming-link keys. The set removes
		// duplicates, and their passing parameters become extra outputs of the source below.
		parentIncomingLinks.addAll(link.selectElements("key('incomingLinks','" + sourceId + "')"));
		parentIncomingLinks.addAll(link.selectElements("key('incomingOKLinks','" + sourceId + "')"));
		parentIncomingLinks.addAll(link.selectElements("key('incomingKOLinks','" + sourceId + "')"));

		// The containers are created when absent so that the elements appended below have a parent
		// and later XPath lookups find them.
		Element inParamsElement = (Element)inputOutput.selectSingleNode("InputParameters");
		if (inParamsElement == null) {
			inParamsElement = DocumentHelper.createElement("InputParameters");
			inputOutput.add(inParamsElement);
		}
		acceptNull = "true".equals(inParamsElement.attributeValue("acceptNull"));

		Element outParamsElement = (Element)inputOutput.selectSingleNode("OutputParameters");
		if (outParamsElement == null) {
			outParamsElement = DocumentHelper.createElement("OutputParameters");
			inputOutput.add(outParamsElement);
		}

		Iterator<IMFElement> iter = parentIncomingLinks.iterator();
		while (iter.hasNext()) {
			final IGenericLink secondaryLink = (IGenericLink)iter.next();
			for (Iterator iterator = secondaryLink.getLinkParameterList().iterator(); iterator
					.hasNext();) {
				final ILinkParameter lp = (ILinkParameter)iterator.next();
				// Each passing parameter on an incoming link becomes an OutputParameter named by
				// the link parameter's id and labeled by its name, marked fromPassing. It goes
				// both into the XML, so OUTPUT_BY_NAME_XPATH finds it, and into outputParameters.
				if ("true".equals(lp.valueOf("@passing"))) {
					final String id = lp.valueOf("@id");
					final Element parameter = DocumentHelper.createElement("OutputParameter");
					parameter.addAttribute("name", id);
					parameter.addAttribute("label", lp.valueOf("@name"));
					parameter.addAttribute("fromPassing", "true");
					outParamsElement.add(parameter);
					outputParameters.add(parameter);
				}
			}
		}
		if (acceptNull) {
			final Element nullParameter = createNullOutputParameter();
			outParamsElement.add(nullParameter);
			outputParameters.add(nullParameter);
		}

		final List<ParameterCoupling> couplingList = paramCouplingTabInfo.couplingList;
		final List<ParameterCoupling> defaultCoupling = paramCouplingTabInfo.defaultCoupling;
		final List<ParameterCoupling> varCouplingList = varCouplingTabInfo.couplingList;
		final List<ParameterCoupling> extCoupling = new ArrayList<ParameterCoupling>();
		final List<ParameterCoupling> extVarCoupling = new ArrayList<ParameterCoupling>();
		final Set<String> targets = new HashSet<String>();
		final Set<String> targetVars = new HashSet<String>();
		// Sorts every parameter of this link into passing/keyword maps, coupling rows or variable
		// rows. A non-blank sourceLinkParameter is used as the source first. Otherwise a constant,
		// meaning blank="true" or a non-blank sourceValue, uses sourceValue and anything else uses
		// @source.
		for (final ILinkParameter lp : link.getLinkParameterList()) {
			final String sourceLinkParameter = lp.valueOf("@sourceLinkParameter");
			final String sourceValue = lp.valueOf("@sourceValue");
			String source = "";
			final String target = lp.valueOf("@target");
			final String targetVarId = lp.valueOf("@targetVariable");
			final boolean constant = "true".equals(lp.valueOf("@blank"))
					|| !StringUtils.isBlank(sourceValue);
			final boolean passing = "true".equals(lp.valueOf("@passing"));
			final boolean keyword = "true".equals(lp.valueOf("@keyword"));
			if (!StringUtils.isBlank(sourceLinkParameter)) {
				source = sourceLinkParameter;
			} else {
				if (constant) {
					source = sourceValue;
				} else {
					source = lp.valueOf("@source");
				}
			}
			// Passing and keyword parameters are looked up as outputs by source name. A missing
			// output is not counted as invalid here. A passing parameter is invalid only when the
			// Passing tab is unavailable, and a keyword-flagged parameter is never counted.
			if (passing || keyword) {
				final Element outParam = (Element)inputOutput.selectSingleNode(StringUtils.replace(
					OUTPUT_BY_NAME_XPATH, "$n", source));
				if (outParam != null) {
					if (passing) {
						if (enablePassing) {
							passingParameters.put(outParam.attributeValue("name"), lp);
						} else {
							invalidCouplings++;
						}
					} else {
						keywordParameters.put(outParam.attributeValue("name"), lp);
					}
				}
				// Constant keywords are remembered by value even when no output matches, so they
				// still appear as ConstantParameter rows on the Keywords tab.
				if (constant && keyword && !StringUtils.isBlank(source)) {
					constantKeywordSet.add(source);
				}
			} else {
				final Element targetParam = (Element)inputOutput
						.selectSingleNode(StringUtils.replace(INPUT_BY_NAME_XPATH, "$n", target));
				// Invalid only when neither an input parameter with the target name nor a target
				// variable id exists.
				if (targetParam == null && targetVarId.equals("")) {
					invalidCouplings++;
				} else {
					final ParameterCoupling pc = new ParameterCoupling();
					pc.id = lp.valueOf("@id");
					pc.name = lp.valueOf("@name");
					if (constant) {
						pc.source = DocumentHelper.createElement("ConstantParameter");
						pc.source.addAttribute("value", source);
						// No table item exists yet, so only the row's source is replaced when the
						// constant holds the NULL marker.
						fixNullValue(pc, null, 0);
					} else {
						pc.source = (Element)inputOutput
								.selectSingleNode(StringUtils.replace(OUTPUT_BY_NAME_XPATH, "$n", source));
						if (pc.source == null) {
							invalidCouplings++;
						}
					}
					if (!targetVarId.equals("")) {
						// The variable must be one returned by getAvailableVariables for the
						// target; otherwise the coupling counts as invalid. A second coupling to
						// the same variable goes to the extended list.
						if (variables.contains(rootElement.getElementById(targetVarId))) {
							pc.target = targetVarId;
							if (targetVars.contains(targetVarId)) {
								extVarCoupling.add(pc);
								pc.isExtended = true;
							} else {
								varCouplingList.add(pc);
							}
							targetVars.add(targetVarId);
						} else {
							invalidCouplings++;
						}
					} else {
						if (targetParam != null) {
							pc.target = targetParam;
							// The first coupling to an input stays a regular row; later ones are
							// marked extended and appended after the sorted regular rows.
							if (targets.contains(target)) {
								extCoupling.add(pc);
								pc.isExtended = true;
							} else {
								couplingList.add(pc);
							}
							targets.add(target);
						}
					}
				}
			}
		}
		// Adds an empty row for each input with no coupling, so every visible input appears
		// exactly once among the non-extended rows.
		for (Iterator iter1 = inputParameters.iterator(); iter1.hasNext();) {
			final Element input = (Element)iter1.next();
			if (!targets.contains(input.attributeValue("name"))) {
				final ParameterCoupling pc = new ParameterCoupling();
				pc.target = input;
				couplingList.add(pc);
			}
		}
		for (final IVariable var : variables) {
			final String varId = var.valueOf("@id");
			if (!targetVars.contains(varId)) {
				final ParameterCoupling pc = new ParameterCoupling();
				pc.target = varId;
				varCouplingList.add(pc);
			}
		}
		// Regular rows and extended rows are sorted separately, and the extended block is placed
		// at the end of each list.
		Collections.sort(inputParameters, IO_PARAMETER_COMPARATOR);
		Collections.sort(couplingList);
		Collections.sort(extCoupling);
		couplingList.addAll(extCoupling);
		Collections.sort(varCouplingList);
		Collections.sort(extVarCoupling);
		varCouplingList.addAll(extVarCoupling);

		// Other links into the same target; removing this link leaves only the links whose
		// couplings are shown as secondary.
		final String targetId = link.valueOf("@to");
		final Set<IMFElement> secondaryLinks = Sets.newHashSet();
		final boolean targetIsUnit = link.getElementById(targetId) instanceof IUnit;
		secondaryLinks.addAll(link.selectElements("key('incomingLinks','" + targetId + "')"));
		secondaryLinks.addAll(link.selectElements("key('incomingOKLinks','" + targetId + "')"));
		secondaryLinks.addAll(link.selectElements("key('incomingKOLinks','" + targetId + "')"));
		secondaryLinks.remove(link);
		List<Element> tempInputParameters = new ArrayList<Element>(inputParameters);
		iter = secondaryLinks.iterator();
		while (iter.hasNext()) {
			final IGenericLink link2 = (IGenericLink)iter.next();
			final List<ILinkParameter> linkParameters2 = link2.getLinkParameterList();
			for (final Iterator iterator = linkParameters2.iterator(); iterator
					.hasNext();) {
				final ILinkParameter lp = (ILinkParameter)iterator.next();
				if (!"true".equals(lp.valueOf("@passing"))
						&& !"true".equals(lp.valueOf("@keyword"))) {
					// Targets filled by ordinary parameters of another link are marked secondary.
					secondaryCoupling.add(lp.valueOf("@target"));
				}
			}
			// A secondary link with no parameters but automaticCoupling="true", into a unit, is
			// treated as coupling by type. For example, input type "string|int" against an output
			// of type "int" matches. Matched inputs are marked secondary and removed from
			// tempInputParameters so a later link cannot claim them, and untyped inputs are
			// removed because they can never match.
			if (linkParameters2.isEmpty() && targetIsUnit && !tempInputParameters.isEmpty()
					&& "true".equals(link2.valueOf("@automaticCoupling"))) {
				final Element inputOutput2 = LinkHelper.getLinkInputOutput(link2, projectDir);
				final List<Element> secondaryOutputs = inputOutput2
						.selectNodes( //
								"OutputParameters/OutputParameter[string(@hideCoupling) != 'true']");
				secondaryLoop: for (final Iterator<Element> paramIter = tempInputParameters
						.iterator(); paramIter.hasNext();) {
					final Element inputParam = paramIter.next();
					final String inputType = inputParam.attributeValue("type", "");
					if (inputType.equals("")) {
						paramIter.remove();
					} else {
						for (final Iterator outputIter = secondaryOutputs.iterator(); outputIter
								.hasNext();) {
							final Element outputParam = (Element)outputIter.next();
							final String outputType = outputParam.attributeValue("type", "");
							if (areMatchingTypes(inputType, outputType)) {
								secondaryCoupling.add(inputParam.valueOf("@name"));
								paramIter.remove();
								continue secondaryLoop;
							}
						}
					}
				}
			}
		}
		// Builds the default coupling: each input gets the first output whose types match.
		// outputParameters is not sorted until below, so "first" follows XML order, then passing
		// outputs, then NULL. Untyped inputs keep a null source.
		inputLoop: for (Iterator iter1 = inputParameters.iterator(); iter1.hasNext();) {
			final Element inputParam = (Element)iter1.next();
			final String inputType = inputParam.attributeValue("type", "");
			final ParameterCoupling pc = new ParameterCoupling();
			pc.target = inputParam;
			defaultCoupling.add(pc);
			if (!inputType.equals("")) {
				for (final Iterator outputIter = outputParameters.iterator(); outputIter
						.hasNext();) {
					final Element outputParam = (Element)outputIter.next();
					final String outputType = outputParam.attributeValue("type", "");
					if (areMatchingTypes(inputType, outputType)) {
						pc.source = outputParam;
						continue inputLoop;
					}
				}
			}
		}
		Collections.sort(defaultCoupling);
		// With automatic coupling, the editable list starts as copies of the defaults, so turning
		// the checkbox off shows the defaults as an editable starting point.
		if (automaticCoupling) {
			couplingList.clear();
			for (ParameterCoupling pc : defaultCoupling) {
				couplingList.add((ParameterCoupling)pc.clone());
			}
		}
		Collections.sort(outputParameters, IO_PARAMETER_COMPARATOR);
		if (invalidCouplings > 0) {
			// For two invalid couplings this yields a new line followed by "2 invalid couplings
			// found: press OK to fix them."
			invalidMessage = String.format(
				"%n%d invalid coupling%s found: press OK to fix %s.", new Object[] {
						new Integer(invalidCouplings), invalidCouplings > 1 ? "s" : "",
						invalidCouplings > 1 ? "them" : "it" });
			changed = true;
		}
	}

	/**
	 * Passing is unavailable for pages, areas, unit types in UNITS_WITH_NO_PASSING, and a
	 * ModuleInstanceUnit whose referenced module is a content or hybrid module.
	 */
	private boolean isPassingTabAvailable(IGenericLink link) {
		final IMFElement targetElement = link.getTargetElement();
		if (targetElement instanceof IGenericPage || targetElement instanceof IArea) {
			return false;
		}
		final String tarteUnitQName = targetElement.getQName().getQualifiedName();
		if (ArrayUtils.contains(UNITS_WITH_NO_PASSING, tarteUnitQName)) {
			return false;
		}
		if ("ModuleInstanceUnit".equals(tarteUnitQName)) {
			final String moduleId = targetElement.valueOf("@moduleId");
			final IMFElement module = targetElement.getElementById(moduleId);
			if (module instanceof IContentModule || module instanceof IHybridModule) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Pages and areas have no Coupling tab; the Variables tab is still built.
	 */
	private boolean isCouplingTabAvailable(IGenericLink link) {
		final IMFElement targetElement = link.getTargetElement();
		if (targetElement instanceof IGenericPage || targetElement instanceof IArea) {
			return false;
		}
		return true;
	}

	/**
	 * All three conditions are required: the preference is on, the project enables URL keywords,
	 * and the link type is not "transport".
	 */
	private boolean isURLKeywordsTabAvailable(IGenericLink link) {
		if (WRUIPlugin.getDefault().getPreferenceStore().getBoolean("MODELING_SHOW_URL_KEYWORDS")) {
			if ("true".equals(link.getWebProject().valueOf("@enableURLKeywords"))) {
				if (!"transport".equals(link.valueOf("@type"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a new detached element on every call, so each use can be added to its own parent.
	 */
	private static Element createNullOutputParameter() {
		final Element nullParameter = DocumentHelper.createElement("OutputParameter");
		nullParameter.addAttribute("name", NULL_CONSTANT.first);
		nullParameter.addAttribute("label", NULL_CONSTANT.second);
		return nullParameter;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#create()
	 */
	public void create() {
		// Runs after super.create so that every table exists and has been laid out before column
		// widths are measured.
		super.create();
		this.setMessage(DESCRIPTIONS[0] + invalidMessage,
			"".equals(invalidMessage) ? IMessageProvider.NONE : IMessageProvider.WARNING);
		getShell().setText("Parameters Coupling");
		final TabInfo[] tabInfos = new TabInfo[] {
				paramCouplingTabInfo, varCouplingTabInfo
		};
		// Widths come from the parameter tab's table and are applied to both tabs, so their
		// columns line up. If the Coupling tab was not built, the null table makes
		// getBestColumnWidths return null and no width changes.
		final int[] bestWidths = tabInfos[0].getBestColumnWidths();
		for (final TabInfo tabInfo : tabInfos) {
			tabInfo.setColumnWidths(bestWidths);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed() {
		// The result is computed before super.okPressed closes the dialog, because it reads the
		// check states of table items that closing disposes.
		computeResult();
		super.okPressed();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		// Combo choices are built once. Output entries carry their Element, input entries their
		// Element, and variable entries their id String; tooltips come from the Description child
		// or the variable name.
		final List<ComboValueInfo> outputValues = new ArrayList<ComboValueInfo>();
		final List<ComboValueInfo> inputValues = new ArrayList<ComboValueInfo>();
		final List<ComboValueInfo> inputVarValues = new ArrayList<ComboValueInfo>();
		for (int i = 0; i < outputParameters.size(); i++) {
			outputValues.add(new ComboValueInfo(outputParameters.get(i),
					outputParameters.get(i).attributeValue("label"), outputParameters.get(i)
							.valueOf("string(Description)")));
		}
		for (int i = 0; i < inputParameters.size(); i++) {
			inputValues.add(new ComboValueInfo(inputParameters.get(i), inputParameters.get(i)
					.attributeValue("label"), inputParameters.get(i).valueOf(
				"string(Description)")));
		}
		for (int i = 0; variables != null && i < variables.size(); i++) {
			inputVarValues.add(new ComboValueInfo(variables.get(i).valueOf("@id"), variables
					.get(i).valueOf("@name"), variables.get(i).valueOf("@name")));
		}
		Composite area = (Composite)super.createDialogArea(parent);
		Composite checkboxComp = new Composite(area, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		checkboxComp.setLayout(layout);
		automaticCheck = new Button(checkboxComp, SWT.CHECK | SWT.FLAT
				| Window.getDefaultOrientation());
		automaticCheck.setText("Enable Default Coupling");
		GridData gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.grabExcessHorizontalSpace = true;
		automaticCheck.setLayoutData(gridData);
		tabFolder = new TabFolder(area, SWT.NONE);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = convertHeightInCharsToPixels(40);
		gd.heightHint = convertHeightInCharsToPixels(25);
		tabFolder.setLayoutData(gd);
		// Only Variables is always present, so the tab indices shift when Coupling or Passing is
		// absent.
		if (enableCoupling) {
			TabItem couplingItem = new TabItem(tabFolder, SWT.NONE);
			couplingItem.setText("Coupling");
			couplingItem.setControl(createCouplingPage(tabFolder, paramCouplingTabInfo,
				outputValues, inputValues, sourceName, targetName, true));
		}
		if (enablePassing) {
			TabItem passingItem = new TabItem(tabFolder, SWT.NONE);
			passingItem.setText("Passing");
			passingItem.setControl(createPassingPage(tabFolder));
		}
		TabItem varItem = new TabItem(tabFolder, SWT.NONE);
		varItem.setText("Variables");
		varItem.setControl(createCouplingPage(tabFolder, varCouplingTabInfo, outputValues,
			inputVarValues, sourceName, targetName, false));
		if (enableURLKeywords) {
			TabItem keywordItem = new TabItem(tabFolder, SWT.NONE);
			keywordItem.setText("Keywords");
			keywordItem.setControl(createKeywordPage(tabFolder));
		}
		PlatformUI.getWorkbench().getHelpSystem().setHelp(area,
			"com.cyderex.ide.ui." + CouplingDialog.class.getSimpleName());

		applyDialogFont(parent);
		// While default coupling is on, any tab change is sent back to the first tab.
		tabFolder.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				if (automaticCheck.getSelection()) {
					tabFolder.setSelection(0);
					setMessage(DESCRIPTIONS[0] + invalidMessage,
						"".equals(invalidMessage) ? IMessageProvider.NONE
								: IMessageProvider.WARNING);
				} else {
					setMessage(DESCRIPTIONS[tabFolder.getSelectionIndex()]
							+ invalidMessage,
						"".equals(invalidMessage) ? IMessageProvider.NONE
								: IMessageProvider.WARNING);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		automaticCheck.setSelection(automaticCoupling);
		// The handler updates automaticCoupling before fillTables so the tables switch between
		// default and edited rows. Turning it on also disposes any open cell editor, checking the
		// Coupling tab's editor only when that tab exists.
		automaticCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				Button check = (Button)event.getSource();
				automaticCoupling = check.getSelection();
				fillTables(false, false);
				if (automaticCoupling) {
					setMessage(DESCRIPTIONS[0] + invalidMessage,
						"".equals(invalidMessage) ? IMessageProvider.NONE
								: IMessageProvider.WARNING);
					tabFolder.setSelection(0);
					Control oldEditor = null;
					if (enableCoupling) {
						oldEditor = paramCouplingTabInfo.editorInfo.getEditor();
						if (oldEditor != null) {
							oldEditor.dispose();
						}
					}
					oldEditor = varCouplingTabInfo.editorInfo.getEditor();
					if (oldEditor != null) {
						oldEditor.dispose();
					}
				}
				changed = true;
			}
		});
		// Filled last, after every tab and button exists, because fillTables enables buttons and
		// sets backgrounds on all of them.
		fillTables(true, true);
		return area;
	}

	public void runAutomaticCheck() {
		// Flips the checkbox state only. Setting a Button's selection in code sends no selection
		// event in SWT, so automaticCoupling and the tables stay as they were.
		automaticCheck.setSelection(!automaticCheck.getSelection());
	}

	public TabFolder getTabFolder() {
		return tabFolder;
	}

	private Composite createCouplingPage(Composite page, final TabInfo tabInfo,
			final List<ComboValueInfo> outputValues, final List<ComboValueInfo> inputValues,
			String sourceName, String targetName, boolean useNull) {
		// The Variables tab passes useNull false, which removes the NULL output from its source
		// choices; the Coupling tab keeps it.
		final List<ComboValueInfo> outputValues2 = new ArrayList<ComboValueInfo>(outputValues);
		if (!useNull) {
			for (Iterator<ComboValueInfo> iter = outputValues2.iterator(); iter.hasNext();) {
				final ComboValueInfo pair = iter.next();
				if (pair.object instanceof Element) {
					final Element elem = (Element)pair.object;
					if ("OutputParameter".equals(elem.getName())
							&& NULL_CONSTANT.first.equals(elem.attributeValue("name"))) {
						iter.remove();
					}
				}
			}
		}
		Composite couplingPage = new Composite(page, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		couplingPage.setLayout(layout);
		SashForm sashComposite = new SashForm(couplingPage, SWT.HORIZONTAL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		sashComposite.setLayoutData(data);
		tabInfo.tableInfo = new Table(sashComposite,
				SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		tabInfo.tableInfo.setHeaderVisible(true);
		tabInfo.tableInfo.setLinesVisible(true);
		for (int i = 0; i < tabInfo.COUPLING_TABLE_HEADERS.length; i++) {
			TableColumn tc = new TableColumn(tabInfo.tableInfo, SWT.NONE, i);
			tc.setResizable(true);
			String txt = tabInfo.COUPLING_TABLE_HEADERS[i];
			if (i == 0 && sourceName != null && !sourceName.equals("")) {
				txt += " (" + sourceName + ")";
			} else if (i == 1 && targetName != null && !targetName.equals("")) {
				txt += " (" + targetName + ")";
			}
			tc.setText(txt);
			tc.setWidth(convertWidthInCharsToPixels(45));
		}

		tabInfo.editorInfo = new TableEditor(tabInfo.tableInfo);
		tabInfo.editorInfo.horizontalAlignment = SWT.LEFT;
		tabInfo.editorInfo.grabHorizontal = true;
		setVirtualToolTip(tabInfo.tableInfo);
		// Finds the clicked row and column by testing each item's cell bounds. A click on the
		// target column of a row below baseSize is ignored, so only rows from baseSize onward get
		// a target combo.
		tabInfo.tableInfo.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent event) {
				TableItem item = null;
				int column = -1;
				Point pt = new Point(event.x, event.y);
				final TableItem[] items = tabInfo.tableInfo.getItems();
				for (int i = 0; items != null && i < items.length; i++) {
					if (items[i].getBounds(0).contains(pt)) {
						item = items[i];
						column = 0;
						break;
					} else if (items[i].getBounds(1).contains(pt)) {
						item = items[i];
						column = 1;
						break;
					}
				}
				if (item == null || column == -1) {
					return;
				}
				final int index = ArrayUtils.indexOf(items, item);
				if (column == 1 && index < baseSize) {
					return;
				}
				showParameterEditor(tabInfo, item, column, outputValues2, inputValues);
			}
		});

		Composite buttonComposite = new Composite(couplingPage, SWT.NONE);
		data = new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(data);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonComposite.setLayout(layout);
		tabInfo.addButton = DialogUtils.createButton(buttonComposite, "");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		tabInfo.addButton.setLayoutData(gd);
		tabInfo.addButton.setToolTipText(tabInfo.getAddButtonToolTip());
		tabInfo.addButton.setImage(WebMLImages.get(WebMLImages.Key.ADD_LINK_PARAMETER));
		// Appends a table item and an extended row with no target at the same index, then opens
		// the target combo. If focus leaves with no target chosen, focusLost removes both again.
		tabInfo.addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (tabInfo.editorInfo.getEditor() != null) {
					tabInfo.editorInfo.getEditor().dispose();
				}
				final TableItem item = new TableItem(tabInfo.tableInfo, SWT.NONE);
				final ParameterCoupling pc = new ParameterCoupling();
				pc.isExtended = true;
				tabInfo.couplingList.add(pc);
				showParameterEditor(tabInfo, item, 1, outputValues2, inputValues);
				changed = true;
			}
		});

		tabInfo.clearButton = DialogUtils.createButton(buttonComposite, "");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		tabInfo.clearButton.setLayoutData(gd);
		tabInfo.clearButton.setToolTipText(tabInfo.getClearButtonToolTip());
		tabInfo.clearButton.setImage(WebMLImages.get(WebMLImages.Key.CLEAR_LINK_PARAMETERS));
		// Clears every source and drops extended rows, then redraws; each original target row
		// stays in place.
		tabInfo.clearButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (tabInfo.editorInfo.getEditor() != null) {
					tabInfo.editorInfo.getEditor().dispose();
				}
				for (Iterator<ParameterCoupling> iter = tabInfo.couplingList.iterator(); iter
						.hasNext();) {
					final ParameterCoupling pc = iter.next();
					pc.source = null;
					if (pc.isExtended) {
						iter.remove();
					}
				}
				fillTables(false, false);
				changed = true;
			}
		});

		if (tabInfo.enableGuessButton()) {
			tabInfo.guessButton = DialogUtils.createButton(buttonComposite, "");
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = GridData.BEGINNING;
			tabInfo.guessButton.setLayoutData(gd);
			tabInfo.guessButton.setToolTipText("Guess Coupling");
			tabInfo.guessButton.setImage(WebMLImages.get(WebMLImages.Key.GUESS_COUPLING));
			// Fills empty sources in three passes; rows that already have a source are never
			// changed. Pass one maps outputs by raw label and by normalized label, and a later
			// output with the same key replaces an earlier one. Pass two couples targets whose
			// normalized label equals a normalized source label; for example, "Order Id" and
			// "order_id" both become "ORDERID". Pass three tries getGuessMatchingParameter for the
			// rows still empty.
			tabInfo.guessButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (tabInfo.editorInfo.getEditor() != null) {
						tabInfo.editorInfo.getEditor().dispose();
					}
					final Map<String, Element> normalizedSourceParams =
							new HashMap<String, Element>();
					final Map<String, Element> sourceParams = new HashMap<String, Element>();
					for (Iterator<ComboValueInfo> outputIter = outputValues2.iterator(); outputIter
							.hasNext();) {
						final ComboValueInfo outputPar = outputIter.next();
						final String sourceLabel = outputPar.label;
						final String normalizedSourceLabel = normalize(sourceLabel, sourceTag);
						final Element element = (Element)outputPar.object;
						normalizedSourceParams.put(normalizedSourceLabel, element);
						sourceParams.put(sourceLabel, element);
					}
					// Labels of still-unset input targets; normalize uses them to spot a "... -
					// Preselection" sibling.
					final Set<String> targets = new HashSet<String>();
					for (Iterator<ParameterCoupling> iter = tabInfo.couplingList.iterator(); iter
							.hasNext();) {
						final ParameterCoupling pc = iter.next();
						if (pc.source != null) {
							continue;
						}
						final Object target = pc.target;
						if (!(target instanceof Element)) {
							continue;
						}
						targets.add(((Element)target).valueOf("@label"));
					}
					final Set<String> alreadyCoupled = new HashSet<String>();
					for (Iterator<ParameterCoupling> iter = tabInfo.couplingList.iterator(); iter
							.hasNext();) {
						final ParameterCoupling pc = iter.next();
						if (pc.source != null) {
							continue;
						}
						final String targetLabel = computeTargetLabel(pc.target);
						if (targetLabel == null) {
							continue;
						}
						final String normalizedTargetLabel = normalize(targetLabel, targets,
							targetTag);
						final Element element = normalizedSourceParams.get(normalizedTargetLabel);
						pc.source = element;
						if (element != null) {
							alreadyCoupled.add(targetLabel);
						}
					}
					for (Iterator<ParameterCoupling> iter = tabInfo.couplingList.iterator(); iter
							.hasNext();) {
						final ParameterCoupling pc = iter.next();
						if (pc.source != null) {
							continue;
						}
						final String targetLabel = computeTargetLabel(pc.target);
						if (targetLabel == null || alreadyCoupled.contains(targetLabel)) {
							continue;
						}
						pc.source = getGuessMatchingParameter(targetLabel, sourceParams, sourceTag, targetTag);
					}
					fillTables(false, false);
					changed = true;
				}

				// Element targets give their label and variable ids give the variable's name;
				// anything else yields null and the row is skipped.
				private String computeTargetLabel(Object target) {
					if (target instanceof Element) {
						return ((Element)target).valueOf("@label");
					} else if (target instanceof String) {
						final String varId = (String)target;
						final IMFElement var = link.getElementById(varId);
						if (var instanceof IVariable) {
							return var.valueOf("@name");
						}
					}
					return null;
				}
			});
		}

		return couplingPage;
	}

	/**
	 * getSubject moves the point to x = 0 so that any point in a row returns that row's item.
	 * getToolTip then picks the cell under the pointer, and the tooltip shell opens 18 pixels
	 * below the pointer.
	 */
	private static final void setVirtualToolTip(final Control ctrl) {
		new VirtualToolTipFactory(new VirtualToolTipFactory.ToolTipProvider() {
			public String getToolTip(Object subject, Point pt) {
				final TableItem tableItem = (TableItem)subject;
				if (tableItem != null && pt != null) {
					pt = tableItem.getParent().toControl(pt.x, pt.y);
					int column = -1;
					if (tableItem.getBounds(0).contains(pt)) {
						column = 0;
					} else if (tableItem.getBounds(1).contains(pt)) {
						column = 1;
					} else {
						return null;
					}
					String tooltip = (String)tableItem.getData(TOOLTIP_ITEM + column);
					tooltip = StringUtils.defaultIfEmpty(tooltip, tableItem.getText(column));
					return tooltip;
				}
				return null;
			}

			public Object getSubject(Control ctrl, Point pt) {
				final Table table = (Table)ctrl;
				pt = table.toControl(0, pt.y);
				pt.x = 0;
				return table.getItem(pt);
			}

			public Point getShellLocation(Point pt, Object subject) {
				return new Point(pt.x, pt.y + 18);
			}

		}).stopOnMove(true).apply(ctrl);
	}

	/**
	 * For an EntryUnit feeding a CreateUnit or ModifyUnit, a target such as "Customer.OID" matches
	 * a source labeled exactly "Customer". Otherwise, a source label ending in "[...]" matches
	 * when the bracket content equals the target label, such as "Name [Author]" against "Author".
	 * A ParameterCollectorUnit source also matches by a case-insensitive "." suffix. Entries are
	 * visited in HashMap order, so when several sources qualify, which one wins is not fixed.
	 */
	private static final Element getGuessMatchingParameter(final String targetLabel,
			final Map<String, Element> sourceParameters, String sourceTag, String targetTag) {
		String beforeOID = null;
		if ("EntryUnit".equals(sourceTag) && ("CreateUnit".equals(targetTag) || "ModifyUnit".equals(targetTag))) {
			final int oidIndex = targetLabel.toUpperCase().indexOf(".OID");
			if (oidIndex > 0) {
				beforeOID = targetLabel.substring(0, oidIndex);
			}
		}
		for (Map.Entry<String, Element> entry : sourceParameters.entrySet()) {
			final String sourceLabel = entry.getKey();
			final Element element = entry.getValue();
			if (sourceLabel.equals(beforeOID)) {
				return element;
			}
			final int openIndex = StringUtils.lastIndexOf(sourceLabel, '[');
			final int closeIndex = sourceLabel.length() - 2;
			// openIndex > 0 rejects labels that start with '[', and openIndex < closeIndex
			// requires at least one character between the brackets.
			if (openIndex > 0 && openIndex < closeIndex && sourceLabel.endsWith("]")) {
				final String sourceLabel2 = sourceLabel.substring(openIndex + 1, closeIndex + 1);
				if (sourceLabel2.equals(targetLabel)) {
					return element;
				}
			}
		}
		if ("ParameterCollectorUnit".equals(sourceTag)) {
			for (Map.Entry<String, Element> entry : sourceParameters.entrySet()) {
				final String sourceLabel = entry.getKey().toUpperCase();
				final Element element = entry.getValue();
				if (sourceLabel.endsWith("." + targetLabel.toUpperCase())) {
					return element;
				}
			}
		}
		return null;
	}

	/**
	 * For a LoopUnit, "Next Element (Name)" is reduced to "Name". Then a trailing "_PASSING" is
	 * dropped, and the text is split on its own non-alphanumeric characters, joined and
	 * upper-cased. For example, "first-name 2" becomes "FIRSTNAME2". A string with no separators
	 * stays whole.
	 */
	private static final String normalize(String string, final String tag) {
		if ("LoopUnit".equals(tag) && string.toUpperCase().startsWith("Next Element".toUpperCase())) {
			String content = StringUtils.substringAfter(string, "(");
			content = StringUtils.substringBeforeLast(content, ")");
			if (StringUtils.isNotBlank(content)) {
				string = content;
			}
		}
		string = StringUtils.removeEnd(string, "_PASSING");
		final String sep = CharSetUtils.delete(string, "a-zA-Z0-9");
		final String[] words = StringUtils.split(string, sep);
		string = StringUtils.join(words);
		return string.toUpperCase();
	}

	/**
	 * Strips a trailing " [label]" or " [output]". A label like "Product [Category]" is reduced to
	 * "Category" only when targets contains "Product - Preselection" or "Product [Category] -
	 * Preselection"; otherwise the whole label is normalized.
	 */
	private static final String normalize(String string, Set<String> targets, final String tag) {
		String res = string;
		res = StringUtils.removeEnd(string, " [label]");
		if (!string.equals(res)) {
			return normalize(res, tag);
		}
		res = StringUtils.removeEnd(string, " [output]");
		if (!string.equals(res)) {
			return normalize(res, tag);
		}
		final int openIndex = StringUtils.lastIndexOf(string, '[');
		final int closeIndex = string.length() - 2;
		if (openIndex > 0 && openIndex < closeIndex && string.endsWith("]")) {
			res = string.substring(openIndex + 1, closeIndex + 1);
			final String s1 = string.substring(0, openIndex) + " - Preselection";
			final String s2 = string + " - Preselection";
			if (targets.contains(s1) || targets.contains(s2)) {
				return normalize(res, tag);
			}
		}
		return normalize(string, tag);
	}

	/**
	 * A combo entry: the object stored into a row when chosen, the text shown, and the tooltip
	 * stored on the cell.
	 */
	private static final class ComboValueInfo {
		public final Object object;

		public final String label;

		public final String tooltip;

		private ComboValueInfo(final Object object, final String label, final String tooltip) {
			this.object = object;
			this.label = label;
			this.tooltip = tooltip;
		}
	}

	/**
	 * Opens a combo over one cell, but never while default coupling is on. Entry 0 is blank, so
	 * the output or input value list is read at comboIndex - 1. The row index is captured when the
	 * combo opens, and couplingList is assumed to stay index-aligned with the table items.
	 */
	private void showParameterEditor(final TabInfo tabInfo, final TableItem item, final int column,
			final List<ComboValueInfo> outputValues, final List<ComboValueInfo> inputValues) {
		if (tabInfo.editorInfo.getEditor() != null) {
			tabInfo.editorInfo.getEditor().dispose();
		}
		if (automaticCoupling) {
			return;
		}
		final int index = tabInfo.tableInfo.indexOf(item);
		final CCombo2 combo = new CCombo2(tabInfo.tableInfo, SWT.NONE);
		combo.add("");
		if (column == 0) {
			for (int i = 0; i < outputValues.size(); i++) {
				combo.add(outputValues.get(i).label);
			}
		} else if (column == 1) {
			for (int i = 0; i < inputValues.size(); i++) {
				combo.add(inputValues.get(i).label);
			}
		}
		combo.setVisibleItemCount(20);
		combo.setText(item.getText(column));
		// The source cell also accepts typed text. Each key release replaces the source with a new
		// ConstantParameter holding the current text, and Enter closes the combo.
		if (column == 0) {
			combo.setEditable(true);
			combo.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					String value = combo.getText();
					Element param = DocumentHelper.createElement("ConstantParameter");
					param.addAttribute("value", value);
					int index = tabInfo.tableInfo.indexOf(item);
					ParameterCoupling pc = tabInfo.couplingList.get(index);
					pc.source = param;
					item.setText(0, value);
					item.setImage(0, WebMLImages.get(WebMLImages.Key.CONSTANT_PARAMETER));
					changed = true;
					if (e.character == '\r' && !combo.isDisposed()) {
						combo.dispose();
					}
					fixNullValue(pc, item, column);
				}
			});
		}
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				ParameterCoupling pc = tabInfo.couplingList.get(index);
				item.setText(column, combo.getText());
				final int comboIndex = combo.getSelectionIndex();
				if (column == 0) {
					item.setImage(0, null);
					pc.source =
							(Element)(comboIndex == 0 ? null : outputValues
									.get(comboIndex - 1).object);
					item.setData(TOOLTIP_ITEM + column,
						comboIndex == 0 ? null : outputValues
								.get(comboIndex - 1).tooltip);
					item.setImage(0, getParameterImage(pc.source));
				} else if (column == 1) {
					// Choosing the blank entry for a target deletes the row from both the table
					// and couplingList at the same index, keeping the two aligned.
					if (comboIndex == 0) {
						tabInfo.tableInfo.remove(index);
						tabInfo.couplingList.remove(index);
					} else {
						item.setImage(1, null);
						pc.target = inputValues.get(comboIndex - 1).object;
						item.setData(TOOLTIP_ITEM + column,
							inputValues.get(comboIndex - 1).tooltip);
						item.setImage(1, getParameterImage(pc.target));
					}
				}
				tabInfo.tableInfo.setSelection(-1);
				if (column == 1 && pc.isExtended) {
					tabInfo.addButton.setEnabled(true);
					tabInfo.clearButton.setEnabled(true);
					if (tabInfo.enableGuessButton()) {
						tabInfo.guessButton.setEnabled(true);
					}
				}
				changed = true;
				if (!combo.isDisposed()) {
					combo.dispose();
				}
				fixNullValue(pc, item, column);
			}
		});
		combo.addFocusListener(new FocusAdapter() {
			// While an extended row's target combo has focus, add, clear and guess are disabled,
			// so couplingList cannot change size under the captured index.
			public void focusGained(FocusEvent e) {
				ParameterCoupling pc = tabInfo.couplingList.get(index);
				if (column == 1 && pc.isExtended) {
					tabInfo.addButton.setEnabled(false);
					tabInfo.clearButton.setEnabled(false);
					if (tabInfo.enableGuessButton()) {
						tabInfo.guessButton.setEnabled(false);
					}
				}
			}

			public void focusLost(FocusEvent e) {
				ParameterCoupling pc = tabInfo.couplingList.get(index);
				if (column == 1 && pc.isExtended) {
					tabInfo.addButton.setEnabled(true);
					tabInfo.clearButton.setEnabled(true);
					if (tabInfo.enableGuessButton()) {
						tabInfo.guessButton.setEnabled(true);
					}
					// An extended row left without a target, such as one just made by the add
					// button, is removed on focus loss.
					if (pc.target == null) {
						tabInfo.tableInfo.remove(index);
						tabInfo.couplingList.remove(index);
					}
					if (!combo.isDisposed()) {
						combo.dispose();
					}
					tabInfo.tableInfo.setSelection(-1);
					fixNullValue(pc, item, column);
				}
			}
		});
		
		tabInfo.editorInfo.setEditor(combo, item, column);
		tabInfo.editorInfo.getEditor().setFocus();
	}

	/**
	 * With acceptNull on, a ConstantParameter whose value is the NULL marker is swapped for a new
	 * NULL OutputParameter. computeResult later writes it back as a constant with that marker.
	 * When a table item is given for the source column, its text becomes the NULL label and its
	 * image the NULL icon.
	 */
	private void fixNullValue(ParameterCoupling pc, TableItem item, int column) {
		if (!acceptNull) {
			return;
		}
		if (pc == null || pc.source == null) {
			return;
		}
		Element source = pc.source;
		if (!"ConstantParameter".equals(source.getName())) {
			return;
		}
		if (NULL_CONSTANT.first.equals(source.attributeValue("value"))) {
			// Create new OutputParameter for NULL 
			source = pc.source = createNullOutputParameter();
			if (item != null && column == 0) {
				item.setImage(column, null);
				item.setText(NULL_CONSTANT.second);
				item.setImage(column, getParameterImage(source));
			}
		}
	}

	/**
	 * Rows are created directly on the table by fillTables, one per output except NULL, and
	 * checked when the output is in passingParameters.
	 */
	private Composite createPassingPage(Composite page) {
		Composite passingPage = new Composite(page, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		passingPage.setLayout(layout);
		SashForm sashComposite = new SashForm(passingPage, SWT.HORIZONTAL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		sashComposite.setLayoutData(data);
		CheckboxTableViewer passingItemsViewer = CheckboxTableViewer.newCheckList(
			sashComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		this.passingTable = passingItemsViewer.getTable();
		setVirtualToolTip(this.passingTable);
		passingTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		passingItemsViewer.setLabelProvider(new PassingParameterLabelProvider());
		passingItemsViewer.setContentProvider(new ArrayContentProvider());
		this.passingTable.setLinesVisible(true);
		this.passingTable.setHeaderVisible(true);
		TableColumn tc = new TableColumn(passingTable, SWT.NONE, 0);
		tc.setResizable(true);
		tc.setText(PASSING_KEYWORD_TABLE_HEADER);
		tc.setWidth(convertWidthInCharsToPixels(80));
		passingTable.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The char ' ' equals SWT.CHECK, the detail SWT sends when a checkbox is toggled,
				// so plain row selection does not mark the dialog changed.
				if ((event.detail != ' ')) {
					return;
				}
				changed = true;
			}
		});
		Composite passingButtonComposite = new Composite(passingPage, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		passingButtonComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		passingButtonComposite.setLayout(layout);
		Button selectAllPassingButton = DialogUtils.createButton(passingButtonComposite, "");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		selectAllPassingButton.setLayoutData(gd);
		selectAllPassingButton.setToolTipText("Select All Passing Parameters");
		selectAllPassingButton.setImage(WebMLImages
				.get(WebMLImages.Key.SELECT_ALL_PASSING_PARAMETERS));
		selectAllPassingButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				final TableItem[] items = passingTable.getItems();
				for (int i = 0; i < items.length; i++) {
					if (!items[i].getChecked()) {
						changed = true;
						items[i].setChecked(true);
					}
				}
			}
		});
		clearPassingButton = DialogUtils.createButton(passingButtonComposite, "");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		clearPassingButton.setLayoutData(gd);
		clearPassingButton.setToolTipText("Clear All Passing Parameters");
		clearPassingButton.setImage(WebMLImages.get(WebMLImages.Key.CLEAR_LINK_PARAMETERS));
		clearPassingButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Emptying the map and rebuilding the rows unchecks every passing row.
				passingParameters.clear();
				fillTables(true, false);
				changed = true;
			}
		});
		return passingPage;
	}

	@SuppressWarnings("unchecked")
	private Composite createKeywordPage(Composite page) {
		Composite keywordPage = new Composite(page, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		keywordPage.setLayout(layout);
		SashForm sashComposite = new SashForm(keywordPage, SWT.HORIZONTAL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		sashComposite.setLayoutData(data);
		keywordItemsViewer = CheckboxTableViewer.newCheckList(sashComposite, SWT.MULTI
				| SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		this.keywordTable = keywordItemsViewer.getTable();
		setVirtualToolTip(this.keywordTable);
		keywordTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		keywordItemsViewer.setLabelProvider(new KeywordParameterLabelProvider());
		keywordItemsViewer.setContentProvider(new ArrayContentProvider());

		this.keywordTable.setLinesVisible(true);
		this.keywordTable.setHeaderVisible(true);
		TableColumn tc = new TableColumn(keywordTable, SWT.NONE, 0);
		tc.setResizable(true);
		tc.setText(PASSING_KEYWORD_TABLE_HEADER);
		tc.setWidth(convertWidthInCharsToPixels(80));
		keywordTable.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if ((event.detail != ' ')) {
					return;
				}
				changed = true;
			}
		});
		ConstantKeywordEditorListener constantKeywordEditorListener = new ConstantKeywordEditorListener() {
			// A double-click uses the clicked row; F2 uses the single selected row. Only
			// ConstantParameter rows open the editor, placed at the row's top-left corner in
			// display coordinates.
			public void startEdit(Point pt) {
				TableItem item =
						pt != null ? keywordTable.getItem(pt) : (keywordTable.getSelection().length == 1 ? keywordTable
								.getSelection()[0]
								: null);
				if (item == null) {
					return;
				}
				if (!"ConstantParameter".equals(((Element)item.getData()).getName())) {
					return;
				}
				pt = new Point(item.getBounds().x, item.getBounds().y);
				pt = keywordTable.toDisplay(pt);
				final String oldValue = StringUtils.defaultString(item.getText(0));
				final ConstantKeywordEditor editor =
						new ConstantKeywordEditor(keywordTable.getShell());
				editor.show(//
						new TextChangeHelper() {
							private boolean done = false;

							public void textChanged(Control control) {
								if (done) {
									return;
								}
								if (editor.isReady()) {
									final String newValue = editor.bringDown();
									// An unchanged value (null) leaves the row as it is. A value already
									// used by a constant keyword is ignored, and done stays false so a
									// later change can still apply.
									if (newValue == null || constantKeywordSet.contains(newValue)) {
										return;
									}
									// The old value leaves the set first. An empty new value
									// removes the row. A non-empty value is stored, checked and,
									// when the blank row was edited, followed by a new blank row,
									// so one blank row remains for the next entry.
									constantKeywordSet.remove(oldValue);
									if (StringUtils.isEmpty(newValue)) {
										removeKeywordItem(oldValue);
									} else {
										constantKeywordSet.add(newValue);
										((Element)item.getData()).addAttribute("value", newValue);
										item.setChecked(true);
										if (StringUtils.isEmpty(oldValue)) {
											appenEmptyKeywordItem();
										}
									}
									keywordItemsViewer.refresh();
									changed = true;
									// done blocks further callbacks from this helper once the
									// editor has been brought down.
									done = true;
								}
							}
						},
						oldValue,
						pt);
			}
		};
		keywordTable.addMouseListener(constantKeywordEditorListener);
		keywordTable.addKeyListener(constantKeywordEditorListener);
		Composite keywordButtonComposite = new Composite(keywordPage, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		keywordButtonComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		keywordButtonComposite.setLayout(layout);
		selectAllKeywordButton = DialogUtils.createButton(keywordButtonComposite, "");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		selectAllKeywordButton.setLayoutData(gd);
		selectAllKeywordButton.setToolTipText("Select All Keyword Parameters");
		selectAllKeywordButton.setImage(WebMLImages
				.get(WebMLImages.Key.SELECT_ALL_PASSING_PARAMETERS));
		selectAllKeywordButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				for (TableItem item : keywordTable.getItems()) {
					if (!item.getChecked() && !StringUtils.isBlank(item.getText())) {
						changed = true;
						item.setChecked(true);
					}
				}
			}
		});
		clearKeywordButton = DialogUtils.createButton(keywordButtonComposite, "");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		clearKeywordButton.setLayoutData(gd);
		clearKeywordButton.setToolTipText("Clear All Keyword Parameters");
		clearKeywordButton.setImage(WebMLImages.get(WebMLImages.Key.CLEAR_LINK_PARAMETERS));
		clearKeywordButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				for (TableItem item : keywordTable.getItems()) {
					if (item.getChecked()) {
						changed = true;
						item.setChecked(false);
					}
				}
			}
		});
		upKeywordButton = DialogUtils.createButton(keywordButtonComposite, " Up ");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		upKeywordButton.setLayoutData(gd);
		upKeywordButton.setToolTipText("Up");
		upKeywordButton.setEnabled(false);
		downKeywordButton = DialogUtils.createButton(keywordButtonComposite, " Down ");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		downKeywordButton.setLayoutData(gd);
		downKeywordButton.setToolTipText("Down");
		downKeywordButton.setEnabled(false);

		// Walks top to bottom and swaps each selected element with the one above it; a selected
		// element at index 0 stays put. For [A, B, C] with B and C selected: B swaps to give [B,
		// A, C], then C swaps with A to give [B, C, A].
		DialogUtils.LoopFire.addListener(upKeywordButton, new DialogUtils.LoopFire() {
			public void run() {
				List elems = (List)keywordItemsViewer.getInput();
				List newElems = new ArrayList(elems);
				IStructuredSelection selection =
						(IStructuredSelection)keywordItemsViewer.getSelection();
				Set selection2 = new HashSet(selection.toList());
				int n = keywordItemsViewer.getTable().getItemCount();
				for (int i = 1; i < n; i++) {
					Object elem = newElems.get(i);
					if (selection2.contains(elem)) {
						Object elem2 = newElems.get(i - 1);
						newElems.set(i - 1, elem);
						newElems.set(i, elem2);
					}
				}
				keywordItemsViewer.setInput(newElems);
				updateMoveKeywordButtons(upKeywordButton, downKeywordButton,
					keywordItemsViewer.getTable());
				changed = true;
			}
		});

		// Mirrors the up move, walking from the bottom and swapping each selected element with the
		// one below it; the last element never moves down.
		DialogUtils.LoopFire.addListener(downKeywordButton, new DialogUtils.LoopFire() {
			public void run() {
				List elems = (List)keywordItemsViewer.getInput();
				List newElems = new ArrayList(elems);
				IStructuredSelection selection =
						(IStructuredSelection)keywordItemsViewer.getSelection();
				Set selection2 = new HashSet(selection.toList());
				int n = keywordItemsViewer.getTable().getItemCount();
				for (int i = 1; i < n; i++) {
					Object elem = newElems.get(n - i - 1);
					if (selection2.contains(elem)) {
						Object elem2 = newElems.get(n - i);
						newElems.set(n - i, elem);
						newElems.set(n - i - 1, elem2);
					}
				}
				keywordItemsViewer.setInput(newElems);
				updateMoveKeywordButtons(upKeywordButton, downKeywordButton,
					keywordItemsViewer.getTable());
				changed = true;
			}
		});

		StructuredViewerDNDManager.addDNDListener(keywordItemsViewer, DND.DROP_MOVE,
			new StructuredViewerDNDManager.DefaultListener() {
				public void drop(Widget targetWidget, ISelection selection, StructuredViewer viewer) {
					super.drop(targetWidget, selection, viewer);
					updateMoveKeywordButtons(upKeywordButton, downKeywordButton,
						keywordItemsViewer.getTable());
					changed = true;
				}
			});
		keywordItemsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateMoveKeywordButtons(upKeywordButton, downKeywordButton,
					keywordItemsViewer.getTable());
			}
		});
		return keywordPage;
	}

	/**
	 * Up is disabled when the first row is selected and Down when the last row is; both are
	 * disabled with no selection.
	 */
	private void updateMoveKeywordButtons(Button upButton, Button downButton, Table table) {
		IStructuredSelection selection = (IStructuredSelection)keywordItemsViewer.getSelection();
		if (selection.size() > 0) {
			boolean isNotFirst =
					!selection.toList().contains(keywordItemsViewer.getElementAt(0));
			upButton.setEnabled(isNotFirst);
			boolean isNotLast =
					!selection.toList().contains(
						keywordItemsViewer.getElementAt(table.getItemCount() - 1));
			downButton.setEnabled(isNotLast);
		} else {
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		}
	}

	@SuppressWarnings("unchecked")
	private void fillTables(boolean refreshPassing, boolean refreshKeyword) {
		TabInfo[] tabInfos = this.enableCoupling ? new TabInfo[] {
				paramCouplingTabInfo, varCouplingTabInfo
		} : new TabInfo[] {
			varCouplingTabInfo
		};
		for (TabInfo tabInfo : tabInfos) {
			final List<ParameterCoupling> couplings;
			if (automaticCoupling && tabInfo != varCouplingTabInfo) {
				couplings = tabInfo.defaultCoupling;
			} else {
				couplings = tabInfo.couplingList;
			}

			boolean enableButtons = !automaticCoupling && !couplings.isEmpty();
			tabInfo.addButton.setEnabled(enableButtons);
			tabInfo.clearButton.setEnabled(enableButtons);
			if (tabInfo.enableGuessButton()) {
				tabInfo.guessButton.setEnabled(enableButtons);
			}

			tabInfo.tableInfo.removeAll();
			for (final Iterator<ParameterCoupling> iter = couplings.iterator(); iter.hasNext();) {
				final ParameterCoupling pc = iter.next();
				final Element source = pc.source;
				final Object target = pc.target;
				String name = "";
				String label = "";
				String tooltip = "";
				if (target instanceof Element) {
					name = ((Element)target).attributeValue("name");
					label = ((Element)target).attributeValue("label");
					tooltip = ((Element)target).valueOf("string(Description)");
				} else if (target instanceof String) {
					name = (String)target;
					if (name.equals("")) {
						label = "";
					} else {
						final IMFElement var = link.getElementById(name);
						label = var instanceof IVariable ? var.valueOf("@name") : "";
					}
				}
				final TableItem item = new TableItem(tabInfo.tableInfo, SWT.NONE);
				if (source != null) {
					boolean constant = source.getName().equals("ConstantParameter");
					String sourceParam =
							constant ? source.attributeValue("value") : source
									.attributeValue("label");
					String sourceParam_tooltip = source.valueOf("string(Description)");
					item.setText(0, sourceParam);
					item.setData(TOOLTIP_ITEM + 0, sourceParam_tooltip);
					item.setImage(0, getParameterImage(source));
				}
				item.setText(1, label);
				item.setData(TOOLTIP_ITEM + 1, tooltip);
				if (secondaryCoupling.contains(name)) {
					item.setForeground(1, ColorConstants.blue);
				}
				item.setImage(1, getParameterImage(target));
			}
		}
		if (refreshPassing && enablePassing) {
			passingTable.removeAll();
			for (final Iterator<Element> iter = outputParameters.iterator(); iter.hasNext();) {
				final Element outParam = iter.next();
				final boolean isNull = "OutputParameter".equals(outParam.getName())
						&& NULL_CONSTANT.first.equals(outParam.attributeValue("name"));
				if (isNull) {
					continue;
				}
				final String outParam_label = outParam.attributeValue("label");
				final String outParam_name = outParam.attributeValue("name");
				final String outParam_tooltip = outParam.valueOf("string(Description)");
				final Image img = getParameterImage(outParam);
				final TableItem passingItem = new TableItem(passingTable, SWT.NONE);
				passingItem.setText(0, outParam_label);
				passingItem.setData(TOOLTIP_ITEM + 0, outParam_tooltip);
				passingItem.setChecked(passingParameters.containsKey(outParam_name));
				passingItem.setImage(0, img);
			}
		}
		if (refreshKeyword && enableURLKeywords) {
			final List<Element> keywordTableInput = new ArrayList<Element>();
			for (final Iterator<Element> iter = outputParameters.iterator(); iter.hasNext();) {
				final Element outParam = iter.next();
				final boolean isNull = "OutputParameter".equals(outParam.getName())
						&& NULL_CONSTANT.first.equals(outParam.attributeValue("name"));
				if (!isNull) {
					keywordTableInput.add(outParam);
				}
			}
			for (Iterator iterator = constantKeywordSet.iterator(); iterator.hasNext();) {
				final String constantKeyword = (String)iterator.next();
				final Element constParam = DocumentHelper.createElement("ConstantParameter");
				constParam.addAttribute("value", constantKeyword);
				keywordTableInput.add(constParam);
			}
			final List<String> keys = new ArrayList<String>();
			// keywordOrder holds space-separated link parameter ids. Each id becomes the key
			// "source$$sourceValue", which the comparator below matches to "name$$value" on
			// elements, so an output becomes "name$$" and a constant "$$value".
			final String[] lpIds = StringUtils.split(link.valueOf("@keywordOrder"));
			for (String lpId : lpIds) {
				final ILinkParameter lp = (ILinkParameter)link.getElementById(lpId);
				if (lp != null) {
					final String source = lp.valueOf("@source");
					final String sourceValue = lp.valueOf("@sourceValue");
					final String k = source + "$$" + sourceValue;
					keys.add(k);
				}
			}
			// Elements follow their position in keywordOrder. Elements not listed get MAX_VALUE -
			// 1, and an element with neither name nor value gets MAX_VALUE, so it sorts last. All
			// indices are non-negative, so the subtraction cannot overflow.
			Collections.sort(keywordTableInput, new Comparator<Element>() {
				public int compare(Element o1, Element o2) {
					final String k1 = o1.attributeValue("name", "") + "$$"
							+ o1.attributeValue("value", "");
					final String k2 = o2.attributeValue("name", "") + "$$"
							+ o2.attributeValue("value", "");
					int index1 = keys.indexOf(k1);
					int index2 = keys.indexOf(k2);
					if (k1.equals("$$")) {
						index1 = Integer.MAX_VALUE;
					}
					if (k2.equals("$$")) {
						index2 = Integer.MAX_VALUE;
					}
					if (index1 < 0)
						index1 = Integer.MAX_VALUE - 1;
					if (index2 < 0)
						index2 = Integer.MAX_VALUE - 1;
					return index1 - index2;
				}
			});

			this.keywordItemsViewer.setInput(keywordTableInput);
			appenEmptyKeywordItem();
			// A row is checked when its output name has an existing keyword parameter or its
			// constant value is in constantKeywordSet; the new blank row matches neither.
			for (final TableItem item : keywordTable.getItems()) {
				final Element outParam = (Element)item.getData();
				final String outParam_name = outParam.attributeValue("name");
				final String outParam_value = outParam.attributeValue("value");
				item
						.setChecked(keywordParameters.containsKey(outParam_name)
								|| constantKeywordSet.contains(outParam_value));
			}
		}
		Color color =
				getShell().getDisplay()
						.getSystemColor(automaticCoupling ? SWT.COLOR_WIDGET_LIGHT_SHADOW
								: SWT.COLOR_LIST_BACKGROUND);
		for (TabInfo tabInfo : tabInfos) {
			tabInfo.tableInfo.setBackground(color);
		}
		if (enablePassing) {
			passingTable.setBackground(color);
			passingTable.setEnabled(!automaticCoupling);
		}
		if (enableURLKeywords) {
			keywordTable.setBackground(color);
			keywordTable.setEnabled(!automaticCoupling);
			selectAllKeywordButton.setEnabled(keywordTable.isEnabled());
			clearKeywordButton.setEnabled(keywordTable.isEnabled());
		}
	}

	/**
	 * Works on a copy of the input and sets it back only when no ConstantParameter row has a blank
	 * value, so at most one blank row is added.
	 */
	private void appenEmptyKeywordItem() {
		// Detect if there is already an empty item
		List<Element> keywordTableInput = new ArrayList<Element>(((List)keywordItemsViewer.getInput()));
		for (Element param : keywordTableInput) {
			if ("ConstantParameter".equals(param.getName())) {
				if (StringUtils.isBlank(param.attributeValue("value"))) {
					return;
				}
			}
		}
		// if not exists append an empty constant item.
		Element emptyConstParam = DocumentHelper.createElement("ConstantParameter");
		emptyConstParam.addAttribute("value", "");
		keywordTableInput.add(emptyConstParam);
		this.keywordItemsViewer.setInput(keywordTableInput);
	}

	@SuppressWarnings("unchecked")
	private void removeKeywordItem(String constantValue) {
		if (StringUtils.isBlank(constantValue)) {
			return;
		}
		List<Element> oldInput = (List)this.keywordItemsViewer.getInput();
		List<Element> keywordTableInput = new ArrayList<Element>(oldInput);
		for (Element param : oldInput) {
			if ("ConstantParameter".equals(param.getName())) {
				if (constantValue.equals(param.attributeValue("value"))) {
					keywordTableInput.remove(param);
				}
			}
		}
		if (!oldInput.equals(keywordTableInput)) {
			this.keywordItemsViewer.setInput(keywordTableInput);
		}
	}

	/**
	 * Order of checks: constants get the constant icon; the NULL output, when acceptNull is on,
	 * gets the NULL icon; parameters with refId get the referenced element's icon, or the
	 * derived-attribute icon for "importedAttribute"; otherwise xml-typed ones get the DOM icon.
	 * Variable id Strings get the variable icon, and anything left gets the generic link-parameter
	 * icon.
	 */
	private Image getParameterImage(Object obj) {
		if (obj == null) {
			return null;
		}
		Image image = null;
		if (obj instanceof Element) {
			final Element parameter = (Element)obj;
			boolean constant = parameter.getName().equals("ConstantParameter");
			if (constant) {
				image = WebMLImages.get(WebMLImages.Key.CONSTANT_PARAMETER);
			} else if (parameter.getName().equals("OutputParameter")
					|| parameter.getName().equals("InputParameter")) {
				if (acceptNull && parameter.getName().equals("OutputParameter")
						&& NULL_CONSTANT.first.equals(parameter.attributeValue("name"))) {
					return WebMLImages.get(WebMLImages.Key.NULL_CONSTANT);
				}
				String refId = parameter.attributeValue("refId");
				if (!StringUtils.isBlank(refId)) {
					final IMFElement element = link.getElementById(refId);
					if (element != null) {
						image = WebMLElementLabelProvider.INSTANCE.getImage(element);
					} else if ("importedAttribute".equals(refId)) {
						image = WebMLImages.get(WebMLImages.Key.DERIVED_ATTRIBUTE);
					}
				} else {
					String type = parameter.attributeValue("type");
					if ("xml".equals(type)) {
						image = WebMLImages.get(WebMLImages.Key.DOM_TYPE);
					}
				}
			}
		} else if (obj instanceof String) {
			image = WebMLImages.get(WebMLImages.Key.VARIABLE);
		}
		if (image == null) {
			image = WebMLImages.get(WebMLImages.Key.LINK_PARAMETER);
		}
		return image;
	}

	/**
	 * Build the resulting list of link parameters to create/update/delete.
	 */
	protected void computeResult() {
		this.result = null;
		if (!changed) {
			return;
		}
		// Default coupling yields an empty list rather than null, so the caller can tell "changed
		// to automatic" from "unchanged".
		if (automaticCoupling) {
			result = Lists.newArrayList();
			return;
		}
		final List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
		final List<ParameterCoupling> couplingList = new ArrayList<ParameterCoupling>(paramCouplingTabInfo.couplingList);
		couplingList.addAll(varCouplingTabInfo.couplingList);
		// Each row with both source and target gives one map with keys id, passing=false,
		// fromPassing, constant, target or targetVariable, label and source. A row missing either
		// side is skipped.
		for (final Iterator<ParameterCoupling> iter = couplingList.iterator(); iter.hasNext();) {
			final ParameterCoupling pc = iter.next();
			final Element source = pc.source;
			final Object target = pc.target;
			final String pcName = pc.name;
			if (source == null || target == null) {
				continue;
			}
			String sourceValue = source.attributeValue("value");
			final String sourceLabel = source.attributeValue("label");
			final String sourceName = source.attributeValue("name");
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", pc.id);
			map.put("passing", new Boolean(false));
			map.put("fromPassing", new Boolean("true".equals(source.attributeValue("fromPassing"))));
			boolean constant = source.getName().equals("ConstantParameter");
			// The NULL output is written as a constant whose source value is the NULL marker.
			if (!constant && NULL_CONSTANT.first.equals(sourceName)) {
				constant = true;
				sourceValue = sourceName;
			}
			map.put("constant", new Boolean(constant));
			String targetLabel = "";
			if (target instanceof Element) {
				map.put("target", ((Element)target).attributeValue("name"));
				targetLabel = ((Element)target).attributeValue("label");
			} else if (target instanceof String) {
				final String varId = (String)target;
				map.put("targetVariable", varId);
				if (varId.equals("")) {
				} else {
					final IMFElement var = link.getElementById(varId);
					targetLabel = var instanceof IVariable ? var.valueOf("@name") : "";
				}
			}
			// An existing parameter name is kept. Otherwise computeLabel joins source and target,
			// so a constant "5" coupled to "Quantity" is labeled "5_Quantity".
			final String label = StringUtils.isBlank(pcName)
					? computeLabel(constant, sourceValue, sourceLabel, targetLabel)
					: pcName;
			map.put("label", label);
			map.put("source", constant ? sourceValue : sourceName);
			temp.add(map);
		}
		if (enablePassing) {
			final TableItem[] items = passingTable.getItems();
			for (int i = 0; i < items.length; i++) {
				if (items[i].getChecked()) {
					// items[i] maps to outputParameters.get(i) because the NULL output, the only
					// one left out of the table, sorts last.
					final Element param = outputParameters.get(i);
					final Map<String, Object> map = new HashMap<String, Object>();
					String name = param.attributeValue("name");
					map.put("source", name);
					map.put("passing", new Boolean(true));
					map.put("fromPassing", new Boolean("true".equals(param.attributeValue("fromPassing"))));
					final ILinkParameter lp = passingParameters.get(name);
					if (lp != null) {
						map.put("id", lp.valueOf("@id"));
						map.put("label", lp.valueOf("@name"));
					} else {
						String label = param.attributeValue("label");
						// A new passing parameter takes the output label plus "_PASSING" unless
						// the label already ends with it in any case; for example, "Code" becomes
						// "Code_PASSING".
						if (!label.toUpperCase().endsWith("_PASSING")) {
							label = label + "_PASSING";
						}
						map.put("label", label);
					}
					temp.add(map);
				}
			}
		}
		if (enableURLKeywords) {
			int orderIndex = 0;
			// orderIndex counts checked rows in table order. Checked blank constants are skipped
			// before it increments, so they leave no gap.
			for (final TableItem item : keywordTable.getItems()) {
				if (item.getChecked()) {
					final Element param = (Element)item.getData();
					final Map<String, Object> map = new HashMap<String, Object>();
					final String name = param.attributeValue("name", "");
					final boolean constFlag = "ConstantParameter".equals(param.getQualifiedName());
					ILinkParameter lp = null;
					if (constFlag) {
						final String value = param.attributeValue("value");
						if (StringUtils.isBlank(value)) {
							continue;
						}
						map.put("source", value);
						map.put("constant", new Boolean(true));
						// A constant keyword's existing parameter is found by its sourceValue
						// among this link's keyword parameters; if none is found, the lookup falls
						// back to keywordParameters by name.
						lp =
								(ILinkParameter)link
										.selectSingleElement("LinkParameter[string(@sourceValue) = '"
												+ value
												+ "' and string(@keyword) = 'true']");
					} else {
						map.put("source", name);
					}
					map.put("keyword", new Boolean(true));
					map.put("fromPassing", new Boolean("true".equals(param.attributeValue("fromPassing"))));
					map.put("orderIndex", orderIndex);
					orderIndex++;
					lp = lp == null ? keywordParameters.get(name) : lp;
					if (lp != null) {
						map.put("id", lp.valueOf("@id"));
						map.put("label", lp.valueOf("@name"));
					} else {
						// A new keyword uses the label, or the constant value when there is no
						// label, plus "_KEYWORD" unless the text already ends with it in any case.
						String label =
								param.attributeValue("label", param.attributeValue("value", ""));
						if (!label.toUpperCase().endsWith("_KEYWORD")) {
							label = label + "_KEYWORD";
						}
						map.put("label", label);
					}
					temp.add(map);
				}
			}
		}
		this.result = temp;
	}

	public List<Map<String, Object>> getCoupling() {
		return this.result;
	}

	/**
	 * Indicates whether the user has chosen the 'enable default coupling' option.
	 * 
	 * @return
	 */
	public boolean isAutomaticCoupling() {
		return automaticCoupling;
	}

	class PassingParameterLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int index) {
			return null;
		}

		public String getColumnText(Object obj, int columnIndex) {
			if (obj instanceof Element) {
				return ((Element)obj).attributeValue("label");
			}
			return "";
		}
	}

	/**
	 * Constant rows show their value and other rows their label; images come from
	 * getParameterImage.
	 */
	class KeywordParameterLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int index) {
			if (element instanceof Element) {
				final Element outParam = (Element)element;
				return getParameterImage(outParam);
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof Element) {
				final Element outParam = (Element)element;
				final boolean constFlag = "ConstantParameter".equals(outParam.getQualifiedName());
				return outParam.attributeValue(constFlag ? "value" : "label");
			}
			return "";
		}
	}

	/**
	 * Compares input slots and output slots for data coupling.
	 * Types have the form type[0]|type[1]|...|type[n-1]; the two slots match
	 * when they share at least one type.
	 * 
	 * @param type1
	 * @param type2
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static final boolean areMatchingTypes(final String type1, final String type2) {
		// Tokens go into sets and are tested for any overlap. For example, "string|int" against
		// "int|date" shares "int" and returns true. An empty type gives no tokens and returns
		// false, and adjacent separators produce no empty token.
		final String[] types1 = StringUtils.split(type1, '|');
		final int n1 = types1.length;
		final Set<String> set1 = new HashSet<String>(n1);
		for (int i = 0; i < n1; i++) {
			set1.add(types1[i]);
		}
		final String[] types2 = StringUtils.split(type2, '|');
		final int n2 = types2.length;
		final Set<String> set2 = new HashSet<String>(n2);
		for (int i = 0; i < n2; i++) {
			set2.add(types2[i]);
		}
		return CollectionUtils.containsAny(set1, set2);
	}

	/**
	 * Builds the default link parameter label from the source and target labels.
	 * 
	 * @param constant
	 * @param sourceValue
	 * @param sourceLabel
	 * @param targetLabel
	 * @return
	 */
	public static String computeLabel(boolean constant, String sourceValue, String sourceLabel,
			String targetLabel) {
		return (constant ? sourceValue : sourceLabel) + "_" + targetLabel;
	}

	/**
	 * Borderless, always-on-top pop-up with one text field, used for a single edit: bringDown
	 * disposes its shell.
	 */
	static class ConstantKeywordEditor {
		final Shell shell;

		final Text text;

		private String oldValue;

		private ConstantKeywordEditor(Shell parentShell) {
			this.shell = new Shell(parentShell, SWT.NO_TRIM | SWT.ON_TOP);
			this.shell.setBackground(ColorConstants.listBackground);
			// The shell has no trim, so a one-pixel rectangle is painted around its client area as
			// a border.
			this.shell.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent event) {
					Rectangle rect = shell.getClientArea();
					event.gc.setForeground(ColorConstants.listForeground);
					event.gc.drawRectangle(rect.x, rect.y, rect.width - 1, rect.height - 1);
				}
			});
			GridLayout gl = new GridLayout();
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			gl.marginTop = 2;
			gl.marginBottom = 2;
			gl.marginLeft = 1;
			gl.marginRight = 3;
			this.shell.setLayout(gl);
			this.text = new Text(this.shell, SWT.NONE);
			GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false);
			gd.widthHint =
					DialogUtils.convertWidthInCharsToPixels(this.text,
						WebMLElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH);
			this.text.setLayoutData(gd);
		}

		/**
		 * Hooks the helper to Enter and to text changes, then sizes, places and opens the shell
		 * and selects the old text so typing replaces it.
		 */
		public void show(TextChangeHelper textListener, String oldValue, Point pt) {
			textListener.startListeningForEnter(text);
			textListener.startListeningTo(text);
			this.oldValue = StringUtils.defaultString(oldValue);
			shell.pack();
			shell.setLocation(pt);
			shell.setVisible(true);
			text.setVisible(true);
			shell.open();
			shell.setFocus();
			text.setText(this.oldValue);
			text.selectAll();
		}

		public boolean isReady() {
			return text.getEditable();
		}

		/**
		 * Returns null when the text equals the old value after the old value is trimmed, which
		 * the caller treats as no change. Either way it hides and disposes the shell.
		 */
		public String bringDown() {
			String newValue = StringUtils.defaultString(text.getText());
			if (oldValue.trim().equals(newValue)) {
				newValue = null;
			}
			shell.setVisible(false);
			shell.dispose();
			return newValue;
		}
	}

	/**
	 * A double-click edits the row under the pointer. F2 with no modifier keys passes null, so
	 * startEdit falls back to the single selected row.
	 */
	private static abstract class ConstantKeywordEditorListener implements MouseListener,
			KeyListener {
		public void mouseDoubleClick(MouseEvent event) {
			Point pt = new Point(event.x, event.y);
			startEdit(pt);
		}

		public void mouseDown(MouseEvent e) {
		}

		public void mouseUp(MouseEvent e) {
		}

		public void keyPressed(KeyEvent event) {
			if (event.keyCode == SWT.F2 && event.stateMask == 0) {
				startEdit(null);
			}
		}

		public void keyReleased(KeyEvent e) {
		}

		public abstract void startEdit(Point pt);
	}
}
