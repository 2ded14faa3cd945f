package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Base para o derived element composite com a opção de permitir navegação
 * na estrutura do xml do modelo.
 */
public abstract class NavigatedDerivedElementComposite extends Composite {
	
	/**
	 * Created by addTreeViewer; stays null if a subclass overrides fillMainGroup without calling
	 * it.
	 */
	private TreeViewer treeViewer;
	
	private DerivationTreeManager treeMgr;
	
	private DerivationTreeManager.AbstractRootTreeNode rootTreeNode;
	
	private List<String> createdAliasList;
	
	private Text previewText;

	/**
	 * Ctor.
	 * 
	 * @param treeMgr
	 * @param parent
	 */
	public NavigatedDerivedElementComposite(DerivationTreeManager treeMgr, Composite parent) {
		super(parent, SWT.NONE);

		this.treeMgr = treeMgr;
		Assert.isNotNull(treeMgr);
		
		// Holds the aliases assigned by the last done(), so the next call can release them from
		// the tree manager.
		this.createdAliasList = new ArrayList<String>();
		
		// This runs from the super constructor, so subclass fields are still unset when
		// createRootTreeNode and fillMainGroup execute.
		this.rootTreeNode = createRootTreeNode();
		Assert.isNotNull(rootTreeNode);
		
		createControl(parent);
	}
	
	/**
	 * Cria o treenode da raiz da arvore, nao pode retornar NULL.
	 */
	protected abstract DerivationTreeManager.AbstractRootTreeNode createRootTreeNode();
	
	/**
	 * Método invocado quando a seleção da arvore muda.
	 */
	protected abstract void selectionChanged();
	
	/**
	 * Valida o formulario.
	 * 
	 * @return
	 */
	protected abstract boolean isReady();


	/**
	 * Returna a referencia para a arvore.
	 */
	public final TreeViewer getTreeViewer() {
		return this.treeViewer;
	}
	

	/**
	 * Devolve o {@link DerivationTreeManager}.
	 */
	public final DerivationTreeManager getDerivationTreeManager() {
		return this.treeMgr;
	}

	/**
	 * Cria o layout do {@link Composite}.
	 * 
	 * @param parent
	 */
	private final void createControl(Composite parent) {

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		GridData gridData = null;
		
		///////////////////////////////////////////////////////////////////////
		// área de preview
		///////////////////////////////////////////////////////////////////////
		Group previewGroup = DialogUtils.createGroup(this, "Preview", SWT.NONE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 7;
		previewGroup.setLayoutData(gridData);
		previewGroup.setLayout(new GridLayout());
		
		previewText = DialogUtils.createTextArea(previewGroup, SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CENTER);
		previewText.setLayoutData(new GridData(GridData.FILL_BOTH));
		previewText.setEditable(false);
		previewText.setEnabled(true);
		
		///////////////////////////////////////////////////////////////////////
		// área central onde ficam os controles.
		///////////////////////////////////////////////////////////////////////
		Group mainGroup = DialogUtils.createGroup(this, "", SWT.NONE);
		gridData = new GridData(GridData.FILL_BOTH);
		mainGroup.setLayoutData(gridData);
		mainGroup.setLayout(new GridLayout());
		fillMainGroup(mainGroup);
	}

	/**
	 * Cria um composite vazio para ser usado nas subclasses.
	 * 
	 * @param parent
	 * @return
	 */
	protected final Composite createTempComposite(Composite parent) {
		
		Composite tempComp = new Composite(parent, SWT.NONE);
		GridLayout gd = new GridLayout(2, false);
		gd.marginHeight = 0;
		gd.marginWidth = 0;
		gd.horizontalSpacing = 20;
		tempComp.setLayout(gd);
		tempComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return tempComp;		
	}
	
	/**
	 * Método chamado para injetar componentes adicionais
	 * no main group.
	 * 
	 * @param mainGroup
	 */
	protected void fillMainGroup(Group mainGroup) {
		addTreeViewer(mainGroup);
	}
	
	/**
	 * Injeta a Arvore.
	 * 
	 * @param parent
	 */
	protected final void addTreeViewer(Composite parent) {
		
		// SINGLE selection: getResult and done read exactly one selected node and its path.
		this.treeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.BORDER);
		this.treeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Selection listener
		this.treeViewer.getTree().addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				_treeSelectionChanged();
			}
		});

		// Providers must be set before setInput, or JFace rejects the input for lack of a content
		// provider.
		this.treeMgr.setTreeViewerProviders(this.treeViewer);
		this.treeViewer.setInput(this.rootTreeNode);
	}
	
	/**
	 * Inicializa os controles para edição do current path
	 * nos moldes da superclasse utilizando o valor
	 * recebido em preQuery como valor pré-configurado
	 * para o mesmo.
	 * 
	 * @param preQuery
	 */
	public void initControls(String preQuery) {
		// Null or blank input becomes "", and the alias is stripped so the text can match a tree
		// node path.
		preQuery = StringUtils.defaultIfEmpty(preQuery, "").trim();
		preQuery = DerivationQueryParser.removeAlias(preQuery);
		DerivationTreeManager.selectTreeNode(
				this.getTreeViewer(), preQuery);
		// Programmatic selection sends no SWT selection event, so aliases and preview are
		// refreshed here explicitly.
		this._treeSelectionChanged();
	}
	
	/**
	 * Se o método é overridado na subclasse, deve-se
	 * lembrar de executar super._treeSelectionChanged();
	 */
	protected void _treeSelectionChanged() {
		this.valueChanged();
	}
	
	/**
	 * Callback que é disparado depois que o valor é alterado na
	 * subclasse, possibilitando que a superclasse possa
	 * computar alguma coisa.
	 */
	protected final void valueChanged() {
		// Order matters: done() assigns aliases and recomputes paths before the preview reads the
		// label and before the subclass reacts.
		this.done();
		this.updatePreviewText();
		this.selectionChanged();
	}
	
	/**
	 * Returna o pair contendo o current path como value e
	 * null como tag.
	 * 
	 * @return
	 */
	public Pair<String, Object> getResult() {
		// Value is null when nothing is selected; the tag is always null.
		TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(this.getTreeViewer());
		
		String value = null;
		
		if(selectedTreeNode != null) {
			value = selectedTreeNode.getValue();
		}
		
		return new Pair<>(value, null);
	}
	/**
	 * Devolve o label formatado do no selecionado
	 * @return
	 */
	public String getResultAsLabel() {
		TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(this.getTreeViewer());
		
		String label = null;
		
		if(selectedTreeNode != null) {
			label = selectedTreeNode.getLabel();
		}
		
		return label;
	}
	
	
	protected final void updatePreviewText() {
		// Returns quietly if called before the preview area exists.
		if(previewText == null) {
			return;
		}
		
		previewText.setText(StringUtils.defaultIfEmpty(getResultAsLabel(), ""));
		this.layout();
	}
	
	/**
	 * Invocado quando o current path foi montado dentro do mainGroup.
	 */
	public final void done() {
		// Old aliases are released first, so they are not counted as used and numbering restarts
		// at Var1.
		cleanUpCreatedAliasList();
		
		List<TreeNode> path = DerivationTreeManager
				.getSelectedTreeNodePath(getTreeViewer());
		
		int cnt = 0;
		// Index 0 is the root node and gets no alias; attribute nodes are skipped too.
		for (int i = 1; path != null && i < path.size(); i++) {
			TreeNode treeNode = path.get(i);
			
			if (!(treeNode.getElement() instanceof IAttribute)) {
				
				String alias = "";
				Collection<String> usedAlias = treeMgr.getUsedAlias();
				// cnt is shared across nodes, so aliases never repeat: with "Var1" already used,
				// two nodes get Var2 and Var3.
				do {
					cnt++;
					alias = new StringBuilder().append("Var").append(cnt).toString();
					
				} while (usedAlias != null && usedAlias.contains(alias));

				this.treeMgr.setAliasFor(treeNode, alias);
				
				createdAliasList.add(alias);
				// Refreshes the node's label so it shows the new alias.
				getTreeViewer().update(treeNode, null);
			}
		}

		TreeNode treeNode = null;
		// A path holding only the root has nothing to recompute.
		if (path != null && path.size() > 1) {
			treeNode = path.get(path.size() - 1);
		}
		
		if (treeNode != null) {
			treeNode.recomputeFolderPathRecursivelly();
		}
	}

	/**
	 * Limpa a referencia para os nó criados na estrutura da arvore com o fim
	 * de formar uma expressão condicional.
	 */
	public final void cleanUpCreatedAliasList() {
		for (String alias : this.createdAliasList) {
			this.treeMgr.removeAlias(alias);
		}
		// Replaced rather than cleared after every alias has been released.
		this.createdAliasList = new ArrayList<>();
	}
}
