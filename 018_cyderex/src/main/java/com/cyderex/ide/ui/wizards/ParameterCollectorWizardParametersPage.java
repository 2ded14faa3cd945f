/*
 * Builds a wizard page that lets the user pick output parameters from the content units of the
 * source page, to feed into a collector unit. The constructor reads the source page and the
 * collector unit from the shared wizard context. For each unit it works out which outputs are not
 * yet wired to, or named after, a collector parameter, and keeps only units that have at least one
 * such output. createControl shows those units and their parameters in a checkbox tree. The check
 * listener keeps each parent's check state in step with its children and writes the checked
 * parameters back into the context under "outputParameters".
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IUnit;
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

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ParameterCollectorWizardParametersPage extends WizardPage {

	private final class TreeLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof IUnit) {
				return ((IUnit) element).valueOf("@name");
			}
			if (element instanceof OutputParameter) {
				return ((OutputParameter) element).label;
			}
			return super.getText(element);
		}

		@Override
		public Image getImage(Object obj) {
			if (obj == null) {
				return null;
			}
			Image image = null;
			// A parameter with a refId takes the icon of the page element it refers to. Without a
			// refId, the "xml" type gets the DOM icon. When neither gives an image, for example
			// because the refId matches no element, the generic link parameter icon is used.
			if (obj instanceof OutputParameter) {
				OutputParameter param = (OutputParameter) obj;
				if (!StringUtils.isBlank(param.refId)) {
					IMFElement element = page.getElementById(param.refId);
					if (element != null) {
						image = WebMLElementLabelProvider.INSTANCE
								.getImage(element);
					}
				} else if ("xml".equals(param.type)) {
					image = WebMLImages.get(WebMLImages.Key.DOM_TYPE);
				}
				if (image == null) {
					image = WebMLImages.get(WebMLImages.Key.LINK_PARAMETER);
				}
				return image;
			}
			if (obj instanceof IUnit) {
				return WebMLElementLabelProvider.INSTANCE.getImage(obj);
			}
			return super.getImage(obj);
		}
	}

	/**
	 * Serves a two-level tree. The viewer input is the Object[] of units, so getChildren returns
	 * that array itself as the roots. Each unit's children come from parametersMap, and parameters
	 * are leaves with null children.
	 */
	private final class TreeContentProvider implements ITreeContentProvider {

		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof Object[]) {
				return (Object[]) parentElement;
			}
			if (parentElement instanceof IUnit) {
				return parametersMap.get(parentElement);
			}
			return null;
		}

		public Object getParent(Object element) {
			if (element instanceof IUnit) {
				return null;
			}
			if (element instanceof OutputParameter) {
				return ((OutputParameter) element).unit;
			}
			return null;
		}

		/**
		 * ArrayUtils.isEmpty treats the null returned for leaves as empty, so parameters get no
		 * expand arrow.
		 */
		public boolean hasChildren(Object element) {
			return !ArrayUtils.isEmpty(getChildren(element));
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Spreads a check both ways, down to every descendant and up through every ancestor, then
	 * recomputes the page result from what is left checked.
	 */
	private final class CheckStateListener implements ICheckStateListener {

		public void checkStateChanged(final CheckStateChangedEvent event) {
			Object element = event.getElement();
			checkChildren(element, event.getChecked());
			updateParentFor(element);

			// getCheckedElements can also report checked and gray-checked units, so only
			// OutputParameter instances are copied into the context list. Example: checking a unit
			// with three parameters checks all three, and those three go into the list.
			Object[] checkedElements = treeViewer.getCheckedElements();
			if (!ArrayUtils.isEmpty(checkedElements)) {
				List<OutputParameter> outputs = new ArrayList<OutputParameter>();
				for (int i = 0; i < checkedElements.length; i++) {
					if (checkedElements[i] instanceof OutputParameter) {
						outputs.add((OutputParameter) checkedElements[i]);
					}
				}
				wizardContext.put("outputParameters", outputs);
				setErrorMessage(null);
				setPageComplete(true);
			} else {
				// With nothing checked, the context entry is reset to null rather than keeping the
				// last selection, and the page cannot complete.
				wizardContext.put("outputParameters", null);
				setErrorMessage("Select at least one element");
				setPageComplete(false);
			}
		}

		/**
		 * Marks the parent checked when all its descendants are checked, gray-checked when only
		 * some are, and unchecked when none are, then repeats one level up. Units have no parent,
		 * so the recursion ends there. Example: a unit with parameters a, b and c where only a is
		 * checked counts 1 of 3 and turns gray.
		 */
		private void updateParentFor(Object element) {
			Object parent = ((ITreeContentProvider) treeViewer.getContentProvider())
					.getParent(element);
			if (parent == null) {
				return;
			}

			Set<Object> descendant = getDescendant(parent);
			int checkedDescendant = 0;
			for (Object desc : descendant) {
				if (treeViewer.getChecked(desc)) {
					checkedDescendant++;
				}
			}

			if (checkedDescendant > 0 && descendant.size() == checkedDescendant) {
				treeViewer.setGrayChecked(parent, false);
				treeViewer.setChecked(parent, true);
			} else if (checkedDescendant > 0 && descendant.size() != checkedDescendant) {
				treeViewer.setChecked(parent, false);
				treeViewer.setGrayChecked(parent, true);
			} else {
				treeViewer.setGrayChecked(parent, false);
				treeViewer.setChecked(parent, false);
			}

			updateParentFor(parent);
		}

		/**
		 * Collects every node below element, depth first. A leaf gives an empty set.
		 */
		private Set<Object> getDescendant(Object element) {
			Set<Object> checked = new HashSet<Object>();
			Object[] children = ((TreeContentProvider) treeViewer.getContentProvider())
					.getChildren(element);
			if (children != null) {
				for (Object child : children) {
					checked.add(child);
					checked.addAll(getDescendant(child));
				}
			} else {
				return checked;
			}
			return checked;
		}

		/**
		 * Sets every descendant to the given state, so checking a unit checks all its parameters
		 * and unchecking it clears them.
		 */
		private void checkChildren(Object element, boolean state) {
			Object[] children = ((TreeContentProvider) treeViewer.getContentProvider())
					.getChildren(element);
			if (children != null) {
				for (Object child : children) {
					treeViewer.setChecked(child, state);
					checkChildren(child, state);
				}
			}
		}
	}

	/**
	 * Holds one output parameter element, read once from its attributes, together with the unit it
	 * belongs to. The content provider uses the unit field as the parameter's tree parent.
	 */
	public class OutputParameter implements Comparable<OutputParameter> {

		public final IUnit unit;

		public final String label;

		public final String name;

		public final String refId;

		public final String type;

		public final String source;

		private OutputParameter(IUnit unit, Element parameter) {
			super();
			this.unit = unit;
			this.label = parameter.valueOf("@label");
			this.name = parameter.valueOf("@name");
			this.refId = parameter.valueOf("@refId");
			this.type = parameter.valueOf("@type");
			this.source = parameter.valueOf("@source");
		}

		/**
		 * Orders parameters by label, ignoring case; getOutputParameters uses this order for each
		 * unit's list.
		 */
		public int compareTo(OutputParameter o) {
			return label.compareToIgnoreCase(o.label);
		}
	}

	private Map<String, Object> wizardContext;

	private IGenericPage page;

	private CheckboxTreeViewer treeViewer;

	private List<IUnit> units;

	/**
	 * Maps each unit kept in units to its sorted, non-empty array of selectable parameters; the
	 * content provider reads children from here.
	 */
	private Map<IUnit, OutputParameter[]> parametersMap;

	/**
	 * Sorts the root units of the tree by name, ignoring case.
	 */
	private static final Comparator<IUnit> UNIT_COMPARATOR = new Comparator<IUnit>() {
		public int compare(IUnit o1, IUnit o2) {
			return o1.valueOf("@name").compareToIgnoreCase(o2.valueOf("@name"));
		}
	};

	/**
	 * Names of the collector unit's existing CollectorParameter children, used to hide outputs
	 * that already have a matching collector parameter.
	 */
	private Set<String> collectorParametersNames;

	protected ParameterCollectorWizardParametersPage(Map<String, Object> wizardContext) {
		super("ParametersPage");
		this.wizardContext = wizardContext;
		setTitle("Output Parameters Selection");
		setDescription("Select the units output parameters to collect.");
		setPageComplete(false);
		this.page = (IGenericPage) wizardContext.get("sourcePage");
		this.parametersMap = new HashMap<IUnit, OutputParameter[]>();

		// These names are gathered before the units loop because getOutputParameters filters
		// against collectorParametersNames.
		IUnit collectorUnit = (IUnit) wizardContext.get("unit");
		collectorParametersNames = new HashSet<String>();
		List<IMFElement> collectorParams = collectorUnit.selectElements("CollectorParameter");
		for (Iterator<IMFElement> iterator = collectorParams.iterator(); iterator.hasNext();) {
			IMFElement param = iterator.next();
			collectorParametersNames.add(param.valueOf("@name"));
		}

		// Units with no selectable output, including units whose outputs could not be computed,
		// are removed through the iterator. As a result, units and parametersMap always cover the
		// same units.
		units = page.selectElements(".//ContentUnits/*");
		for (Iterator<IUnit> iterator = units.iterator(); iterator.hasNext();) {
			IUnit unit = iterator.next();
			OutputParameter[] parameters = getOutputParameters(unit, collectorUnit);
			if (parameters.length == 0) {
				iterator.remove();
				continue;
			}
			parametersMap.put(unit, parameters);
		}
		Collections.sort(units, UNIT_COMPARATOR);
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topComponent = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		topComponent.setLayout(layout);

		// With nothing to select, a warning label replaces the tree and the page is marked
		// complete so the wizard can still finish. treeViewer stays null in this case.
		if (units.isEmpty()) {
			CLabel emptyLabel = new CLabel(topComponent, SWT.NONE);
			emptyLabel.setImage(
					PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK));
			emptyLabel.setText("No output parameters to collect found.");
			setPageComplete(true);
		} else {
			GridData gd = new GridData(GridData.FILL_BOTH);
			// Sizes the tree to about 20 lines by 60 characters of the dialog font.
			gd.heightHint = convertHeightInCharsToPixels(20);
			gd.widthHint = convertWidthInCharsToPixels(60);
			Tree tree = new Tree(topComponent, SWT.CHECK | SWT.BORDER | SWT.NONE);
			tree.setLayoutData(gd);
			treeViewer = new CheckboxTreeViewer(tree);
			treeViewer.setLabelProvider(new TreeLabelProvider());
			treeViewer.setContentProvider(new TreeContentProvider());
			treeViewer.addCheckStateListener(new CheckStateListener());
			// The input is an array, which TreeContentProvider.getChildren treats as the list of
			// roots.
			treeViewer.setInput(units.toArray());
		}
		setControl(topComponent);
		applyFont(topComponent, getFont());
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topComponent,
				"com.cyderex.ide.ui.ParameterCollectorWizard");
	}

	/**
	 * Returns the unit's outputs that are still free to collect, sorted by label. First it gathers
	 * the source names of parameters on this unit's links whose to attribute is the collector's
	 * id. It counts only parameters that have both source and target set, are neither passing nor
	 * keyword, and whose target is the id of one of the collector's CollectorParameter elements.
	 */
	private OutputParameter[] getOutputParameters(IUnit unit, IUnit collectorUnit) {
		Set<String> inputsAlreadyUsed = new HashSet<String>();
		List<IMFElement> linksConnectedToCollector = unit.selectElements(
				"*[string(@to) = '" + collectorUnit.valueOf("@id") + "']");
		for (IMFElement link : linksConnectedToCollector) {
			if (link instanceof IGenericLink) {
				for (ILinkParameter linkParam : ((IGenericLink) link).getLinkParameterList()) {
					String src = linkParam.valueOf("@source");
					String tgx = linkParam.valueOf("@target");

					if (StringUtils.isBlank(src) || StringUtils.isBlank(tgx)) {
						continue;
					}

					if ("true".equals(linkParam.valueOf("@passing")) || "true".equals(linkParam.valueOf("@keyword"))) {
						continue;
					}

					if (collectorUnit.selectSingleElement("CollectorParameter[string(@id) ='" + tgx + "']") == null) {
						continue;
					}

					inputsAlreadyUsed.add(src);
				}
			}
		}
		List<OutputParameter> outputParameters = new ArrayList<OutputParameter>();
		// The project directory passed to LinkHelper is the parent folder of the workspace file
		// that holds the unit's root element.
		String projectDir = MFPlugin.getDefault().getFile(unit.getRootElement()).getLocation()
				.toFile().getParentFile().getAbsolutePath();
		Element unitOutputs = null;
		try {
			unitOutputs = LinkHelper.getUnitOutputParameters(unit, projectDir);
		} catch (Throwable e) {
			ExceptionDialog.openException(getShell(), "Exception occurred",
					"Unable to computes the source unit output parameters", e);
			return new OutputParameter[0];
		}
		// An output is skipped if its name is already a linked source, or if the unit name, a dot
		// and its label form the name of an existing collector parameter. For example, unit
		// "Search" with output label "oid" is hidden when the collector already has "Search.oid".
		String unitPrefix = unit.valueOf("@name") + ".";
		List<Element> targetInputs = unitOutputs.selectNodes("//OutputParameter");
		for (Iterator<Element> iterator = targetInputs.iterator(); iterator.hasNext();) {
			Element output = iterator.next();
			if (inputsAlreadyUsed.contains(output.valueOf("@name"))) {
				continue;
			}
			if (collectorParametersNames.contains(unitPrefix + output.valueOf("@label"))) {
				continue;
			}
			outputParameters.add(new OutputParameter(unit, output));
		}
		Collections.sort(outputParameters);
		return outputParameters.toArray(new OutputParameter[0]);
	}

	private static void applyFont(Control control, Font font) {
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				applyFont(children[i], font);
			}
			return;
		}
	}

}
