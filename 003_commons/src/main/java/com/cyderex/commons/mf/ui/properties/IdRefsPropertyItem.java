/*
 * Edits an attribute whose value is one id or a space-separated list of ids pointing at other
 * model elements. The text control is never editable, so changes go through hyperlinks: the edit
 * link opens a single list, checked list or tree selection dialog filled with the candidates the
 * subclass returns, and writes the chosen ids through MFPropertySection.valueChanged. An optional
 * clear link empties the attribute. An optional jump link builds a GoToMFElementAction by
 * reflection. refresh stores the jump-enable state that setEnabledBtns later applies, and rebuilds
 * the dialog description from the current model's label.
 */
package com.cyderex.commons.mf.ui.properties;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.dialogs.CheckedListSelectionDialog;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.dialogs.MFTreeSelectionDialog;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyHyperlink;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public abstract class IdRefsPropertyItem extends AbstractMFPropertyItem {
	/**
	 * Lets a property item show a "create new element" hyperlink inside the checked list dialog,
	 * with getMessage as the link markup and getImage as an optional bullet image.
	 */
	public interface INewElementCreatorHelper {
		public String getMessage();
		public Image getImage();
		public void execute(IMFElement elem, IdRefsPropertyItem propertyItem);
	}
	
	private final String attrName;
	private final String baseDescriptionDialog;
	/**
	 * Rebuilt on each refresh from baseDescriptionDialog. Until the first refresh it holds the raw
	 * constructor text.
	 */
	private String descriptionDialog;
	private ImageHyperlink clearLink;
	/**
	 * Hyperlink slot that holds the clear link. Values of zero or below disable the clear link,
	 * because createImageHyperlink also requires clearLinkIndex > 0.
	 */
	private final int clearLinkIndex;
	private final String jumperBtnToolTip;
	private final Image jumperBtnImg;
	private final Image jumperBtnDisImg;
	private PropertyHyperlink jumpHyperlink;
	/**
	 * Set in refresh and applied only in setEnabledBtns, so the jump link's enabled state does not
	 * depend on whether the item is editable.
	 */
	private boolean isJumpEnabled;
	private INewElementCreatorHelper createNewElementRunner;
	

	public IdRefsPropertyItem(final String attrName,
							  final String labelText,
							  final String descriptionDialog,
							  final boolean enableClearLink,
							  final int externalEditorsCount) {
		// true maps to slot 1 and false to -1, which never matches. Slot 1 is also the default
		// jump index, but the clear branch is checked first in createImageHyperlink, so that slot
		// yields the clear link.
		this(attrName,
			 labelText,
			 descriptionDialog,
			 enableClearLink ? 1 : -1,
			 externalEditorsCount);
	}

	public IdRefsPropertyItem(final String attrName,
							  final String labelText,
							  final String descriptionDialog,
							  final int clearLinkIndex,
							  final int externalEditorsCount) {
		this(attrName,
			 labelText,
			 descriptionDialog,
			 clearLinkIndex,
			 externalEditorsCount,
			 null,
			 null,
			 null);
	}

	public IdRefsPropertyItem(final String attrName,
							  final String labelText,
							  final String descriptionDialog,
							  final int clearLinkIndex,
							  final int externalEditorsCount,
							  final String jumperBtnToolTip,
							  final Image jumperBtnImg,
							  final Image jumperBtnDisImg) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
		this.descriptionDialog = descriptionDialog;
		// A trailing colon is dropped so refresh can append the model label. For example, "Select
		// parameters:" becomes "Select parameters", and refresh then turns it into "Select
		// parameters for 'X':".
		this.baseDescriptionDialog = StringUtils.removeEnd(descriptionDialog, ":");
		this.clearLinkIndex = clearLinkIndex;
		this.jumperBtnToolTip = jumperBtnToolTip;
		this.jumperBtnImg = jumperBtnImg;
		// With no disabled image given, the disabled browse image is used.
		this.jumperBtnDisImg = jumperBtnDisImg != null ? jumperBtnDisImg : MFImages.BROWSE.getDisabled();
	}

	@Override
	public void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, final Object data) {
		this.isJumpEnabled = computeJumpEnableState(models, model, commonParent, data);
		// The label comes from the subclass's label provider, so this must run before the edit
		// link opens a dialog for the description to name the current model.
		this.descriptionDialog = this.baseDescriptionDialog + " for '" + getMFElementLabelProvider().getText(model) + "':";
	}

	protected boolean computeJumpEnableState(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, final Object data) {
		return true;
	}

	/**
	 * Splits the space-separated ids in the attribute and matches them against the candidates by
	 * their id attribute. For attribute "a b a z" and candidates a, b, c, checkedElements is [a,
	 * b] and oldCheckedIds is [a, b, a, z]. The duplicate is checked only once because the map
	 * entry is removed on the first match, and z is kept only in oldCheckedIds. Candidates sharing
	 * an id collapse to the last one in the map.
	 */
	private final IdRefsDialogInput createIdRefsDialogInput(final IMFElement elem, final boolean multiple) {
		final List<IMFElement> allElements = (List<IMFElement>) getAvailableElements(elem, multiple);
		final List<IMFElement> checkedElements = new ArrayList<IMFElement>();
		final List<String> oldCheckedIds = new ArrayList<String>();

		final Map<String, IMFElement> allElementsById = new HashMap<String, IMFElement>();
		for (final IMFElement e : allElements)
			allElementsById.put(e.valueOf("@id"), e);

		for (final String id : StringUtils.split(elem.valueOf("@" + getAttributeName()), ' ')) {
			oldCheckedIds.add(id);
			final IMFElement param = allElementsById.remove(id);
			if (param != null)
				checkedElements.add(param);
		}

		// Subclasses may reorder the candidate list in place, for example to move the checked
		// elements first. The default does nothing.
		reorderAvailableElements(allElements, checkedElements);

		return new IdRefsDialogInput(allElements, checkedElements, oldCheckedIds);
	}

	protected void reorderAvailableElements(final List<IMFElement> allElements,
			final List<IMFElement> checkedElements) {

	}

	protected int getEditIndex() {
		return 0;
	}

	protected int getJumpIndex() {
		return 1;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(final Composite parent,
												  final MFPropertySection propSection,
												  final int index) {
		// Edit, clear and jump are tried in that order, so the first matching slot wins. Any other
		// index returns null.
		if (index == getEditIndex()) {
			final ImageHyperlink editLink = createSelectHyperlink(parent, propSection);
            editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(final HyperlinkEvent e) {
					editLinkActivated(editLink, propSection);
				}
			});
			return editLink;
		} else if ((index == this.clearLinkIndex) && (clearLinkIndex > 0)){
			clearLink = createClearHyperlink(parent, propSection);
            clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(final HyperlinkEvent e) {
					clearLinkActivated(clearLink, propSection);
				}
			});
			return clearLink;
		} else if (index == getJumpIndex() && (propSection != null && hasJumpHyperLink())) {
			jumpHyperlink = (PropertyHyperlink) createImageHyperlink(parent, propSection, jumperBtnToolTip, jumperBtnImg, jumperBtnDisImg);
			jumpHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(final HyperlinkEvent e) {
					// Jumping needs exactly one model. Any failure in the reflective construction
					// or in running the action is logged instead of propagating into the hyperlink
					// event.
					final IMFElement model = propSection.getSingleModel();
					if (model == null)
						return;
					try {
						GoToMFElementAction action = createAction(propSection.getPart(), model);
						action.run();
					} catch (Throwable e1) {
						Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
					}
				}
			});
			return jumpHyperlink;
		} else {
			return null;
		}
	}
	
	/**
	 * Does nothing before the jump link is created or after it is disposed. Both the parent and
	 * the link are redrawn so the change shows at once.
	 */
	protected final void setJumperBtnToolTip(final String jumperBtnToolTip) {
		if (jumpHyperlink != null && !jumpHyperlink.isDisposed()) {
			jumpHyperlink.setToolTipText(jumperBtnToolTip);
			jumpHyperlink.getParent().redraw();
			jumpHyperlink.redraw();
		}
	}
	
	/**
	 * @return true if both the jump image and tooltip are set, so the jump hyperlink can be created
	 */
	protected final boolean hasJumpHyperLink() {
		if ((jumperBtnImg != null && jumperBtnToolTip != null)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same guard and redraw as setJumperBtnToolTip, but it replaces the image shown when the link
	 * is in its normal state.
	 */
	protected void setJumpImageOk(final Image currentImageOk) {
		if (jumpHyperlink != null && !jumpHyperlink.isDisposed()) {
			jumpHyperlink.setCurrentImageOk(currentImageOk);
			jumpHyperlink.getParent().redraw();
			jumpHyperlink.redraw();
		}
	}

	protected GoToMFElementAction createAction(IWorkbenchPart part, final IMFElement element)
			throws IllegalArgumentException, SecurityException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		// Looks up a public constructor taking (IWorkbenchPart, IMFElement) on the class from
		// getActionClass. Reflection errors are declared here and handled by the caller.
		Constructor<? extends GoToMFElementAction> constructor = getActionClass().getConstructor(IWorkbenchPart.class, IMFElement.class);
		return constructor.newInstance(part, element);
	}

	protected Class<? extends GoToMFElementAction> getActionClass() {
		return null;
	}
	
	@Override
	protected final Control createPropertyControl(final Composite parent, final MFPropertySection propSection) {
		final Text text = propSection.getWidgetFactory().createText(parent, "");
		// When the field is empty, draws a dark-gray placeholder with a transparent background at
		// a small left inset. Errors are logged so that painting carries on.
		text.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				try{
					if (Strings.isNullOrEmpty(text.getText())) {
						String txt = getTextWhenEmpty(propSection);
						if (!Strings.isNullOrEmpty(txt)) {
							e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_DARK_GRAY));
							e.gc.drawText(txt, 3, 0, true);
						}
					}
				}catch (Exception exception) {
					Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
				}
			}
		});
		return text;
	}

	protected String getTextWhenEmpty(MFPropertySection propSection) {
		return null;
	}

	protected abstract IMFElementLabelProvider getMFElementLabelProvider();

	public final void setCreateNewElementRunner(final INewElementCreatorHelper createNewElementRunner) {
		this.createNewElementRunner = createNewElementRunner;
	}

	/**
	 * Works only on a single model. With several or no models selected, nothing opens. The
	 * subclass's multi-selection and tree flags pick one of four dialog paths.
	 */
	protected void editLinkActivated(final ImageHyperlink editLink, final MFPropertySection propSection) {
		final IMFElement elem = propSection.getSingleModel();
		if (elem == null)
			return;

		final boolean multiple = enableDialogMultiSelection(elem);
		final boolean enableTreeDialog = enableTreeDialog(elem);
		final IdRefsDialogInput idRefDialogInput = createIdRefsDialogInput(elem, multiple);

		// A null help id is turned into an empty string, so help is offered only when the subclass
		// returns a non-empty id.
		final String helpContextId = Strings.nullToEmpty(getHelpContextId());
		final boolean helpAvailable = !Strings.isNullOrEmpty(helpContextId);

		if (multiple) {
			if (enableTreeDialog) {
				throw new RuntimeException("Unimplemented code");
				
			} else {
				final boolean enableSorting = enableSorting();
				
				final String newCheckedParamIdsValue = openCheckedListSelectionDialog(elem,
																					  idRefDialogInput,
																					  enableSorting,
																					  createNewElementRunner,
																					  helpContextId,
																					  getTitleDialog(),
																					  getDescriptionDialog(),
																					  getDialogLabelProvider(),
																					  IdRefsPropertyItem.this);

				// A null result means the dialog was cancelled or the id list is unchanged, so no
				// change is recorded.
				if (newCheckedParamIdsValue != null)
					propSection.valueChanged(attrName, newCheckedParamIdsValue, "Change " + getLabelText());
			}
		} else {
			if (enableTreeDialog) {
				// The tree content provider is scoped to the project of the file that holds the
				// model's root element.
				final IProject currentProject = MFPlugin.getDefault().getFile(elem.getRootElement()).getProject();
				// The anonymous subclass forwards the view-mode hooks back to this item, so
				// subclasses can take part without subclassing the dialog.
				final MFTreeSelectionDialog treeSelectionDialog = new MFTreeSelectionDialog(Workbenches.getActiveShell(), getDialogLabelProvider(), createTreeContentProvider(currentProject)) {
					@Override
					protected void notifyIsShowAsTree(boolean isShowAsTree) {
						IdRefsPropertyItem.this.notifyIsShowAsTree(isShowAsTree);
					}
					
					@Override
					protected boolean enableChangeViewModeButton() {
						return IdRefsPropertyItem.this.enableChangeViewModeButton();
					}					
				};
				treeSelectionDialog.setComparator(getViewerComparator());
				treeSelectionDialog.setInput(idRefDialogInput.dialogInput);
				treeSelectionDialog.setHelpAvailable(helpAvailable);
				treeSelectionDialog.setHelpContextId(helpContextId);
				treeSelectionDialog.setTitle(getTitleDialog());
				treeSelectionDialog.setMessage(getDescriptionDialog());
				setInitialTreeSelections(treeSelectionDialog, elem, (IdRefsDialogTreeContentProvider) treeSelectionDialog.getTreeContentProvider());
				
				if (treeSelectionDialog.open() == Dialog.OK) {
					applyTreeDialogSelection(treeSelectionDialog, elem, propSection);
				}
					
			} else {
				final ListSelectionDialog selDialog = new ListSelectionDialog(Workbenches.getActiveShell(), idRefDialogInput.dialogInput, true);
				selDialog.setEnableComparator(enableComparator());
				selDialog.setHelpAvailable(helpAvailable);
				selDialog.setHelpContextId(helpContextId);
				selDialog.setLabelProvider(getDialogLabelProvider());
				selDialog.setTitle(getTitleDialog());
				selDialog.setDescription(getDescriptionDialog());
				// Preselects the element that the current attribute value refers to, looked up by
				// id.
				selDialog.setInitialSelections(new Object[] { getSingleInitialElement(elem) });

				if (selDialog.open() == Dialog.OK) {
					// Only the first result is used, and only its id attribute is written back.
					final IMFElement choosenElement = (IMFElement) selDialog.getFirstResult();
					if (choosenElement != null)
						propSection.valueChanged(attrName, choosenElement.valueOf("@id"), "Change " + getLabelText());
				}
			}
		}
	}

	/**
	 * Static so it can be reused with explicit inputs. It returns the new space-joined id value,
	 * or null when the dialog is cancelled or the ordered id list equals the old one. Old [a, b,
	 * z] against a result of [a, b] gives "a b", which drops the unmatched z. A reordered result
	 * also counts as a change, because list equality depends on order.
	 */
	protected static String openCheckedListSelectionDialog(final IMFElement elem,
														   final IdRefsDialogInput idRefDialogInput,
														   final boolean enableSorting,
														   final INewElementCreatorHelper createNewElementRunner,
														   final String helpContextId,
														   final String titleDialog,
														   final String descriptionDialog,
														   final IBaseLabelProvider dialogLabelProvider,
														   final IdRefsPropertyItem propertyItem) {
		final CheckedListSelectionDialog<IMFElement> selDialog = new CheckedListSelectionDialog<IMFElement>(Workbenches.getActiveShell(), idRefDialogInput.dialogInput, enableSorting) {
			@Override
			protected Control createDialogArea(Composite parent) {
				final Composite area = (Composite) super.createDialogArea(parent);
				// The toolkit is used only to create the FormText and is disposed in finally. The
				// FormText itself stays as a child of the dialog area.
				if (createNewElementRunner != null) {
					final FormToolkit toolkit = new FormToolkit(parent.getDisplay());
					try {
						final FormText formText = toolkit.createFormText(area, true);
						formText.setFont(parent.getFont());
						final Image img = createNewElementRunner.getImage();
						// The image bullet refers to the key "defaultImage" only when an image
						// exists, and that key is registered just below.
						formText.setText("<form><li style=\"image\" "
								+ (img != null ? "value=\"defaultImage\"" : "") + ">"
								+ createNewElementRunner.getMessage() + "</li></form>", true, false);
						formText.marginHeight = 0;
						formText.marginWidth = 0;
						formText.setBackground(null);
						GridDataFactory.fillDefaults().grab(true, false).applyTo(formText);
						if (img != null) {
							formText.setImage("defaultImage", img);
						}
						formText.addHyperlinkListener(new HyperlinkAdapter() {
							@Override
							public void linkActivated(final HyperlinkEvent e) {
								try {
									// Setting the cancel code before closing makes open() return
									// something other than OK, so the caller writes nothing. The
									// creator then runs after the dialog is gone.
									setReturnCode(IDialogConstants.CANCEL_ID);
									close();
									createNewElementRunner.execute(elem, propertyItem);
								} catch (Throwable e2) {
									Logs.logError(e2, null, MFUIPlugin.getDefault().getBundle());
								}
							}
						});
					} catch (Throwable e) {
						Logs.logError(e, null, MFUIPlugin.getDefault().getBundle());
					} finally {
						toolkit.dispose();
					}
				}
				return area;
			}
		};
		
		selDialog.setHelpAvailable(!Strings.isNullOrEmpty(helpContextId));
		selDialog.setHelpContextId(helpContextId);
		selDialog.setLabelProvider(dialogLabelProvider);
		selDialog.setTitle(titleDialog);
		selDialog.setDescription(descriptionDialog);
		// Checkmarks start on the candidates already matched by the current attribute value.
		selDialog.setInitialElementSelections(idRefDialogInput.checkedElements);

		if (selDialog.open() == Dialog.OK) {
			final Object[] newCheckedParams = selDialog.getResult();
			final List<String> newCheckedParamIds = Lists.newArrayList();
			for (int i = 0; i < newCheckedParams.length; i++)
				newCheckedParamIds.add(((IMFElement) newCheckedParams[i]).valueOf("@id"));

			if (!newCheckedParamIds.equals(idRefDialogInput.oldCheckedIds))
				return Joiner.on(' ').join(newCheckedParamIds);
			else
				return null;
		} else {
			return null;
		}
	}

	/**
	 * Uses the whole attribute value as one id, which suits the single-selection path.
	 */
	protected IMFElement getSingleInitialElement(final IMFElement elem) {
		return elem.getElementById(elem.valueOf("@" + attrName));
	}

	protected ViewerComparator getViewerComparator() {
		return null;
	};
	
	protected void notifyIsShowAsTree(boolean isShowAsTree) {
	};
	
	protected boolean enableChangeViewModeButton() {
		return false;
	};

	protected void applyTreeDialogSelection(final MFTreeSelectionDialog treeSelectionDialog, IMFElement model, MFPropertySection propSection) {
		throw new RuntimeException("Unimplemented code");
		
	}

	protected void setInitialTreeSelections(final MFTreeSelectionDialog treeSelectionDialog, IMFElement elem, final IdRefsDialogTreeContentProvider treeContentProvider) {
		throw new RuntimeException("Unimplemented code");
		
	}
	
	protected IdRefsDialogTreeContentProvider createTreeContentProvider(final IProject currentProject) {
		throw new RuntimeException("Unimplemented code");
	}

	protected boolean enableComparator() {
		return true;
	}

	protected String getTitleDialog() {
		return getLabelText() + " Selection";
	}

	protected final String getDescriptionDialog() {
		return descriptionDialog;
	}

	public abstract boolean enableDialogMultiSelection(IMFElement elem);

	public boolean enableTreeDialog(IMFElement elem) {
		return false;
	}
	
	protected boolean enableSorting() {
		return true;
	}

	public final String getAttributeName() {
		return attrName;
	}

	protected abstract List<?> getAvailableElements(IMFElement elem, boolean multiple);

	protected abstract IBaseLabelProvider getDialogLabelProvider();

	protected abstract String getHelpContextId();

	protected boolean enableClearLink() {
		// The clear link is useful only while the field shows a value. The text is compared with
		// the empty string.
		return !(((Text) ctrl).getText().equals(""));
	}

	public final void setText(final String text) {
		((Text) ctrl).setText(text);
	}

	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		// The clear link is enabled only when the item is editable and the field has text.
		if (this.clearLink != null)
			this.clearLink.setEnabled(btnEditable && enableClearLink());
		if (jumpHyperlink != null && !jumpHyperlink.isDisposed()) {
			jumpHyperlink.setEnabled(isJumpEnabled);
			jumpHyperlink.redraw();
		}
	}


	protected void clearLinkActivated(final ImageHyperlink editLink, final MFPropertySection propSection) {
		propSection.valueChanged(attrName, "", "Change " + getLabelText());
	}

	@Override
	protected final void setEnabledCtrl(boolean ctrlEditable) {
		// Always passes false, whatever the argument, so the text field can never be typed into.
		super.setEnabledCtrl(false);
	}
	
	/** inject auto fill value
	 * 
	 * @param element
	 */
	public void fill(final IMFElement element) {
		if (!Strings.isNullOrEmpty(element.valueOf("@" + getAttributeName())))
			return;
		
		boolean multiple = enableDialogMultiSelection(element);
		List<?> availableElements = getAvailableElements(element, multiple);
		if (availableElements == null || availableElements.size() != 1)
			return;

		IMFElement singleElement = (IMFElement) availableElements.get(0);
		String value = singleElement.valueOf("@id");
		// Throws IllegalArgumentException if the single candidate has no id, instead of writing an
		// empty reference.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
		((MFElement) element).setAttribute(getAttributeName(), value);
	}

	/**
	 * Holds the dialog's candidates, the preselected elements and the raw ids read from the
	 * attribute, as read-only views over the lists passed in.
	 */
	public final static class IdRefsDialogInput {
		public final List<IMFElement> dialogInput, checkedElements;
		public final List<String> oldCheckedIds;

		public IdRefsDialogInput(final List<IMFElement> dialogInput, final List<IMFElement> checkedElements, final List<String> oldCheckedIds) {
			this.dialogInput = Collections.unmodifiableList(dialogInput);
			this.checkedElements = Collections.unmodifiableList(checkedElements);
			this.oldCheckedIds = Collections.unmodifiableList(oldCheckedIds);
		}
	}
	
	/**
	 * Caches children per parent and the parent per element, so computeChildren and computeParent
	 * run once for each key until the input changes or dispose is called.
	 */
	public static abstract class IdRefsDialogTreeContentProvider implements ITreeContentProvider {
		private final Map<Object, List<Object>> cache = new HashMap<Object, List<Object>>();
		private final Map<Object, Object> parentCache = new HashMap<Object, Object>();
		private Object input;
		
		/**
		 * @return the cached input ('newInput' from inputChanged())
		 */
		public final Object getInput() {
			return this.input;
		}
		
		private final List<Object> getChildrenAsList(final Object parentElement) {
			// The key is checked rather than the value, so a null result from computeChildren is
			// cached too. getElements then turns it into an empty array.
			if (!this.cache.keySet().contains(parentElement)) {
				final List<Object> children = computeChildren(parentElement);
				this.cache.put(parentElement, children);
			}
			
			return this.cache.get(parentElement);
		}
		
		public abstract List<Object> computeChildren(final Object parentElement);

		@Override
		public final Object getParent(final Object element) {
			// As with children, a null parent is cached, so elements without a parent are not
			// computed again.
			if (!this.parentCache.keySet().contains(element)) {
				final Object parent = computeParent(element);
				this.parentCache.put(element, parent);
			}
			
			return this.parentCache.get(element);
		}
		
		public abstract Object computeParent(final Object element);
		
		@Override
		public final Object[] getChildren(final Object parentElement) {
			// The root input and inner nodes share one path, so computeChildren must handle both
			// the viewer input and tree elements.
			return getElements(parentElement);
		}
		
		public final boolean hasChildren(final Object element) {
			// Computes and caches the children just to answer this, so it costs the same as the
			// first getChildren call.
			if (getElements(element).length > 0)
				return true;
			else
				return false;
		}
		
		@Override
		public final Object[] getElements(final Object inputElement) {
			final List<Object> list = getChildrenAsList(inputElement);
			if (list != null) {
				return list.toArray();
			} else {
				return new Object[0];
			}
		}
		
		public void dispose() {
			this.input = null;
			this.cache.clear();
			this.parentCache.clear();
		}
		
		@Override
		public final void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
			// Uses a null-safe equality check, so setting the same input again keeps the caches. A
			// new input clears both caches so no stale children or parents remain.
			if (ObjectUtils.equals(oldInput, newInput))
				return;
			
			this.input = newInput;
			
			this.cache.clear();
			this.parentCache.clear();
		}
	}
}
