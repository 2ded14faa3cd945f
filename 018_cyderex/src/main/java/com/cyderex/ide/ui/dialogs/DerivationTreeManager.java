/*
 * Builds and serves the JFace tree of model elements reachable from an entry element (an
 * attribute, a relationship role or an entity), which derivation dialogs browse to pick operands.
 * The manager holds the entry element, the entity resolved from it, a mode, a caller-owned alias
 * map keyed by dotted id paths, and a registry of every tree node it builds. Each
 * create...RootTreeNode method returns a root whose entity nodes get their children lazily from a
 * TreeNodeCreatorProvider callback; the callback lists attributes and related entities and skips
 * anything that depends on the entry element. TreeNodes derive dotted id and label paths from
 * their parent chain and read the alias map when rendering values, labels and text. Static helpers
 * translate between aggregate or comparator codes, labels and values, and move a viewer's
 * selection to a dotted path.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.DataModelHelper.AttributeType;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;

/**
 * The alias map given to a constructor is kept by reference and changed in place by setAliasFor
 * and removeAlias, so the caller sees every alias edit.
 */
public class DerivationTreeManager {

	/**
	 * Decides which reserved nodes a root shows: ATTRIBUTE and RELATIONSHIP add a Self node,
	 * ENTITY adds a SuperEntity alias node and RELATIONSHIP adds a TargetEntity alias node.
	 * IMPORTED_RELATIONSHIP adds none, and NONE is what a node without a manager reports.
	 */
	public enum Mode {
		NONE,
		ATTRIBUTE,
		RELATIONSHIP, IMPORTED_RELATIONSHIP,
		ENTITY;
	}

	/**
	 * Indexed by COMPARATOR_CODES: entry i is the display text for code i and COMPARATOR_VALUES[i]
	 * is its expression text, so both arrays must keep the same order and length of 17.
	 */
	public static final String[]	COMPARATOR_LABELS	= new String[] {
		"",					//0
		//Number codes 1..8
		//String codes 9..13
		//Entity codes 14, 12, 13
		//Boolean codes 15, 16
		"=",					//1 NUMBER, STRING, ENTITY
		"!=",					//2 NUMBER, STRING, ENTITY
		"<",					//3 NUMBER
		"<=",					//4 NUMBER
		">",					//5 NUMBER
		">=",					//6 NUMBER
		"IS NULL",			//7 NUMBER, BLOB, PASSWORD
		"IS NOT NULL",		//8 NUMBER, BLOB, PASSWORD
		"CONTAINS",			//9 STRING
		"BEGINS WITH",		//10 STRING
		"ENDS WITH",		//11 STRING
		"IN",					//12 STRING, ENTITY
		"NOT IN",			//13 STRING, ENTITY
		"IS A",				//14 ENTITY
		"IS TRUE",			//15 BOOLEAN
		"IS FALSE" };		//16 BOOLEAN
	/**
	 * Expression text for each comparator code, parallel to COMPARATOR_LABELS; for example code 15
	 * (IS_TRUE) is written as '= true'.
	 */
	public static final String[]	COMPARATOR_VALUES	= new String[] {
		"",
		"=",
		"!=",
		"<",
		"<=",
		">",
		">=",
		"is null",
		"is not null",
		"contains",
		"beginswith",
		"endswith",
		"in",
		"not in",
		"is a",
		"= true",
		"= false" };
	/**
	 * Combo labels indexed by AGGREGATE_CODES and parallel to AGGREGATE_VALUES;
	 * selectAggregateValue and getAggregateChosenItem convert between the two through the shared
	 * index.
	 */
	public static final String[]	AGGREGATE_LABELS	= new String[] {
		"",
		"Sum",
		"Average",
		"Maximum",
		"Minimum",
		"Count" };
	public static final String[]	AGGREGATE_VALUES	= new String[] {
		"",
		"sum",
		"avg",
		"max",
		"min",
		"count" };
	
	/**
	 * Index 0 and index 1 are alias-map keys that the alias group seeds for the super entity and
	 * the target entity. Index 2 is the browser id and folder path of the Self node, which
	 * selectTreeNode, the children providers and the comparator all check for.
	 */
	public static final String[]	RESERVED_ALIAS	= new String[] { "SuperEntity", "TargetEntity", "Self" };

	private IWebMLElement			entryElement;
	private IEntity						entity;
	/**
	 * Either the mode passed to the constructor or the one inferred from the entry element's type.
	 */
	private Mode							mode;

	/**
	 * Maps a node's key alias (a dotted id path) to the alias the user typed.
	 */
	private Map<String, String>			aliasMap;
	/**
	 * Every TreeNode built for this manager, grouped by key alias; reset replaces it with an empty
	 * map.
	 */
	private Map<String, List<TreeNode>>	keyAlias2TreeNodes;

	public DerivationTreeManager(IWebMLElement entryElement, Map<String, String> aliasMap) {
		this(entryElement, aliasMap, null);
	}
	/**
	 * Resolves the entity: an attribute's parent, the source entity DataModelHelper finds for a
	 * relationship role, or otherwise the entry element itself cast to IEntity, which throws
	 * ClassCastException for any other element type.
	 */
	public DerivationTreeManager(IWebMLElement entryElement, Map<String, String> aliasMap, Mode mode) {
		this.entryElement = entryElement;
		this.aliasMap = aliasMap;

		// reset runs before any node exists, so the registry is ready for nodes that register
		// while being built.
		reset();

		if(entryElement instanceof IAttribute) {
			entity = (IEntity) ((IAttribute) entryElement).getParentElement();
			if(mode == null) {
				this.mode = Mode.ATTRIBUTE;
			}
		} else if(entryElement instanceof IRelationshipRole) {
			entity = DataModelHelper.getSourceEntity((IRelationshipRole) entryElement);
			if(mode == null) {
				this.mode = Mode.RELATIONSHIP;
			}
		} else {
			entity = (IEntity) entryElement;
			if(mode == null) {
				this.mode = Mode.ENTITY;
			}
		}
		
		// An explicit mode replaces the inferred one; for example a relationship role with
		// IMPORTED_RELATIONSHIP keeps that mode, while its entity still comes from the role.
		if(mode != null) {
			this.mode = mode;
		}
	}

	/**
	 * Nodes built after this call register in the new map; earlier nodes stay out of it until
	 * their register is called again.
	 */
	public final void reset() {
		keyAlias2TreeNodes = new HashMap<String, List<TreeNode>>();
	}

	public final IWebMLElement getEntryElement() {
		return entryElement;
	}
	
	private IEntity getEntity() {
		return entity;
	}
	
	public final Map<String, String> getAliasMap() {
		return aliasMap;
	}
	
	private Mode getMode() {
		return mode;
	}	

	/**
	 * Reports whether elem is the entry element or lists it among its dependencies, which lets the
	 * children providers hide elements that refer back to the entry element. A null elem gives
	 * false.
	 */
	public boolean isDependendant(IWebMLElement elem) {
		if(elem == null) {
			return false;
		}

		// If getDependencies throws, this empty list remains and only elem's own id is compared.
		List<String> depIds = new ArrayList<String>();
		try {
			depIds = DerivationPlugin.getDependencies(elem);
		} catch(Throwable th) {
			// Do nothing
		}
		// Adding elem's own id makes the entry element count as dependent on itself, so it is
		// never offered as its own operand.
		depIds.add(elem.valueOf("@id"));
		
		return depIds.contains(entryElement.valueOf("@id"));
	}
	
	/**
	 * Returns the last segment of the single selected path, or null when no path or several paths
	 * are selected; the cast assumes the viewer holds TreeNodes, as set up by
	 * setTreeViewerProviders.
	 */
	public static TreeNode getSelectedTreeNode(final TreeViewer tv) {
		ITreeSelection selection = (ITreeSelection) tv.getSelection();
		TreePath[] treePaths = selection.getPaths();
		Object selObj = null;
		if(treePaths != null && treePaths.length == 1) {
			selObj = treePaths[0].getLastSegment();
		}
		return (TreeNode) selObj;
	}
	
	/**
	 * Lists the nodes from the top of the tree down to the selected one, or returns an empty list
	 * when no path or several paths are selected.
	 */
	public static List<TreeNode> getSelectedTreeNodePath(final TreeViewer tv) {
		ITreeSelection selection = (ITreeSelection) tv.getSelection();
		TreePath[] treePaths = selection.getPaths();
		List<TreeNode> list = new ArrayList<TreeNode>();;
		if(treePaths != null && treePaths.length == 1) {
			TreePath treePath = treePaths[0];
			int cnt = treePath.getSegmentCount();
			for (int i = 0; i < cnt; i++) {
				list.add((TreeNode) treePath.getSegment(i));
			}
			return list;
		}
		return list;
	}
	
	/**
	 * Walks the dotted input one segment at a time, matching each against child browser ids, then
	 * selects the node reached. A first segment other than Self is searched in the alias group,
	 * because alias nodes use their alias as browser id: 'Self.a7' goes root, Self, a7, while
	 * 'o.a7' goes alias group, o, a7. Returns false and selects the root when a segment matches
	 * nothing.
	 */
	public static boolean selectTreeNode(TreeViewer viewer, String input) {
		AbstractRootTreeNode root = (AbstractRootTreeNode) viewer.getInput();

		TreeNode node = root;

		String[] strs = StringUtils.split(input, '.');
		for (int j = 0; j < strs.length; j++) {
			String id = strs[j];

			// The alias group only exists after the root's children have been built, and only for
			// roots that enable it; otherwise node becomes null here.
			if(j == 0 && !RESERVED_ALIAS[2].equals(id)) {
				node = root.getAliasGroupTreeNode();
			}

			// After one segment fails to match, node stays null for the rest of the loop.
			if(node != null) {
				// getElements builds children on demand, so following a path also expands the
				// model tree along it.
				TreeNode[] children = (TreeNode[]) node.getElements();
				TreeNode newNode = null;
				for (int i = 0; newNode == null && children != null && i < children.length; i++) {
					TreeNode child = children[i];
					if(id.equals(child.getBrowserId())) {
						newNode = child;
					}
				}
				node = newNode;
			}
		}
		boolean res = node != null;
		if(node == null) {
			node = root;
		}
		// The second argument asks the viewer to reveal the selected node.
		viewer.setSelection(new StructuredSelection(node), true);
		return res;
	}

	/**
	 * Turns an aggregate value such as 'avg' into its label ('Average') and selects the combo item
	 * with that label. A null or unknown value, or a label missing from the combo, leaves the
	 * selection unchanged; an empty value matches the empty label.
	 */
	public static void selectAggregateValue(Combo combo, String aggregateValue) {
		String aggregateLabel = null;
		for (int i = 0; aggregateLabel == null && i < AGGREGATE_VALUES.length; i++) {
			if(AGGREGATE_VALUES[i].equals(aggregateValue)) {
				aggregateLabel = AGGREGATE_LABELS[i];
			}
		}
		if(aggregateLabel == null) {
			return;
		}
		
		String[] items = combo.getItems();
		int index = -1;
		for (int i = 0; index == -1 && items != null && i < items.length; i++) {
			String item = items[i];
			if(aggregateLabel.equals(item)) {
				index = i;
			}
		}

		if(index >= 0) {
			combo.select(index);
		}
	}

	/**
	 * Returns {value, label} for the combo's selected item; for example 'Maximum' gives {'max',
	 * 'Maximum'}. No selection, or a label not in AGGREGATE_LABELS, gives the empty pair from
	 * index 0.
	 */
	public static String[] getAggregateChosenItem(Combo combo) {
		int sel = combo.getSelectionIndex();
		String item = null;
		if(sel >= 0) {
			item = combo.getItem(sel);
		}
		for (int i = 0; item != null && i < AGGREGATE_LABELS.length; i++) {
			if(item.equals(AGGREGATE_LABELS[i])) {
				return new String[] { AGGREGATE_VALUES[i], item };
			}
		}
		return new String[] { AGGREGATE_VALUES[0], AGGREGATE_LABELS[0] };
	}
	
	
	/**
	 * True for keys under the two reserved alias nodes, which begin with SuperEntity or
	 * TargetEntity; AliasGroupTreeNode uses this to hide such entries from first-operand trees.
	 */
	private boolean belongToAliasGroup(String keyAlias) {
		if(keyAlias != null) {
			if(keyAlias.startsWith(RESERVED_ALIAS[0]) || keyAlias.startsWith(RESERVED_ALIAS[1])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the node under its key alias unless it is already listed. The put is needed because
	 * getTreeNodesFor returns a new list that is not stored when the key is absent.
	 */
	private void registerTreeNode(TreeNode treeNode) {
		if(treeNode == null) {
			return;
		}
		String keyAlias = treeNode.getKeyAlias();
		List<TreeNode> list = getTreeNodesFor(keyAlias);

		if(!list.contains(treeNode)) {
			list.add(treeNode);
		}
		keyAlias2TreeNodes.put(keyAlias, list);
	}

	/**
	 * Returns the stored list itself, or a new empty list for a null or unknown key; changes to
	 * the result reach the registry only in the first case.
	 */
	public List<TreeNode> getTreeNodesFor(String keyAlias) {
		if(keyAlias != null) {
			List<TreeNode> list = keyAlias2TreeNodes.get(keyAlias);
			if(list != null ) {
				return list;
			}
		}
		return new ArrayList<TreeNode>();
	}


	private Set<Map.Entry<String, String>> getAliasMapEntrySet() {
		return aliasMap.entrySet();
	}
	
	/**
	 * Returns an empty string, never null, when no alias is set for the node's key.
	 */
	public String getAliasFor(TreeNode treeNode) {
		String key = treeNode.getKeyAlias();
		return getAliasForKey(key);
	}

	private String getAliasForKey(String key) {
		return StringUtils.defaultIfEmpty(aliasMap.get(key), "");
	}

	/**
	 * A null or empty alias deletes the entry. register then files the node again and recomputes
	 * its paths, because a first-operand node's with-alias path includes '(as alias)'.
	 */
	public void setAliasFor(TreeNode treeNode, String alias) {
		String key = treeNode.getKeyAlias();
		if(alias == null || alias.equals("")) {
			aliasMap.remove(key);
		} else {
			aliasMap.put(key, alias);
		}
		treeNode.register();
	}

	
	/**
	 * Removes every key mapped to the given alias. Keys are collected first so the map is not
	 * modified while its own entries are being iterated.
	 */
	public void removeAlias(String alias) {
		if(aliasMap == null || aliasMap.isEmpty() || alias == null || alias.equals("")) {
			return;
		}
		Set<String> keysToRemove = new HashSet<String>();
		for (Map.Entry<String, String> entry : aliasMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if(alias.equals(value)) {
				keysToRemove.add(key);
			}
		}
		for (String key : keysToRemove) {
			aliasMap.remove(key);
		}
	}
	
	/**
	 * Returns null rather than an empty collection when no alias is set; otherwise returns the
	 * map's live values view, which can hold the same alias more than once.
	 */
	public Collection<String> getUsedAlias() {
		if(aliasMap == null || aliasMap.isEmpty()) {
			return null;
		}
		return aliasMap.values();
	}

	
	/**
	 * Root for condition operands, with the alias group on and useAliasInValue true. An entity
	 * node lists its attributes and, for each outgoing or incoming relationship, the entity at the
	 * other end reached through a role node that can define an alias. In a first-operand tree the
	 * Self node lists attributes only.
	 */
	public AbstractRootTreeNode createConditionRootTreeNode(boolean isFirstOp) {
		return new AbstractRootTreeNode(this, getEntity(), isFirstOp, true, new TreeNodeCreatorProvider() {
			@Override
			public Object[] createChildren(TreeNode treeNode) {

				List<TreeNode> list = new ArrayList<DerivationTreeManager.TreeNode>();

				if(treeNode.element instanceof IEntity) {
					IEntity entity = (IEntity) treeNode.element;

					for (IAttribute attr : entity.getAllAttributeList()) {
						if(isDependendant(attr)) {
							continue;
						}
						// Attribute nodes carry their type text, use the attribute id as path
						// segment and cannot define aliases; a null key alias makes the node
						// compute its own key.
						list.add(new TreeNode(attr, treeNode, false, "", WebMLElementLabelProvider.getAttributeTypeText(attr), attr.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(attr), null, treeNode.belongAliasGroup));
					}

					// Relationships are skipped only for the Self node of a first-operand tree;
					// the Self node overrides getFolderPath to return exactly Self.
					if(!treeNode.isFirstOp() || !treeNode.getFolderPath(false).equals(RESERVED_ALIAS[2])) {
						for (IRelationship rel : DataModelHelper.getAllOutgoingRelationships(entity)) {
							if(isDependendant(rel)) {
								continue;
							}

							// An outgoing relationship leads to its target entity through role 1,
							// and the role id is both the 'from' text and the path segment; under
							// Self, a role with id r1 gives the path Self.r1.
							IEntity tgEnt = rel.getTargetEntity();
							IRelationshipRole role = rel.getRelationshipRole1();

							// Also skips both roles of the relationship the entry element belongs
							// to, compared by identity.
							if (isDependendant(role) || rel.getRelationshipRole1() == entryElement || rel.getRelationshipRole2() == entryElement){
								continue;
							}

							if (tgEnt != null && role != null) {
								list.add(new TreeNode(tgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
							}
						}

						// Incoming relationships are followed the other way: role 2 leads back to
						// the source entity.
						for (IRelationship rel : DataModelHelper.getAllIncomingRelationships(entity)) {
							if(isDependendant(rel)) {
								continue;
							}

							if (rel.getRelationshipRole1() == entryElement || rel.getRelationshipRole2() == entryElement) {
								continue;
							}

							IEntity sgEnt = rel.getSourceEntity();
							IRelationshipRole role = rel.getRelationshipRole2();

							if (isDependendant(role)) {
								continue;
							}

							if (sgEnt != null && role != null) {
								list.add(new TreeNode(sgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
							}
						}
					}
				}
				return list.toArray(new TreeNode[list.size()]);
			}
		}, true);
	}


	
	
	/**
	 * Root for picking an imported attribute: a first-operand tree with no alias group and no
	 * alias suffix in node text. Unlike the condition tree it hides attributes directly under Self
	 * but always offers relationships, and it only drops the entry element's roles through the
	 * dependency check.
	 */
	public AbstractRootTreeNode createImportedAttributeRootTreeNode() {
		return new AbstractRootTreeNode(this, getEntity(), true, false, new TreeNodeCreatorProvider() {
		@Override
		public Object[] createChildren(TreeNode treeNode) {

			List<TreeNode> list = new ArrayList<DerivationTreeManager.TreeNode>();

			if(treeNode.element instanceof IEntity) {
				IEntity entity = (IEntity) treeNode.element;


				if(!treeNode.getFolderPath(false).equals(RESERVED_ALIAS[2])) {
					for (IAttribute attr : entity.getAllAttributeList()) {
						if(isDependendant(attr)) {
							continue;
						}
						list.add(new TreeNode(attr, treeNode, false, "", WebMLElementLabelProvider.getAttributeTypeText(attr), attr.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(attr), null, treeNode.belongAliasGroup));
					}
				}

				for (IRelationship rel : DataModelHelper.getAllOutgoingRelationships(entity)) {
					if(isDependendant(rel)) {
						continue;
					}
					
					IEntity tgEnt = rel.getTargetEntity();
					IRelationshipRole role = rel.getRelationshipRole1();

					if (isDependendant(role)) {
						continue;
					}

					if (tgEnt != null && role != null) {
						list.add(new TreeNode(tgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
					}
				}

				for (IRelationship rel : DataModelHelper.getAllIncomingRelationships(entity)) {
					if(isDependendant(rel)) {
						continue;
					}

					IEntity sgEnt = rel.getSourceEntity();
					IRelationshipRole role = rel.getRelationshipRole2();
					if (isDependendant(role)) {
						continue;
					}

					if (sgEnt != null && role != null) {
						list.add(new TreeNode(sgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
					}
				}

				
			}
			return list.toArray(new TreeNode[list.size()]);
		}
	}, true) {
		// Returning false here removes the ' AS alias' suffix from every node, because
		// TreeNode.canShowAliasSuffix defers to its parent all the way to this root.
		@Override
		protected boolean canShowAliasSuffix() {
			return false;
		}
	};
}

	public AbstractRootTreeNode createSimpleImportedAttributeRootTreeNode() {
		return new AbstractRootTreeNode(this, getEntity(), true, false, new TreeNodeCreatorProvider() {
		@Override
		public Object[] createChildren(TreeNode treeNode) {

			List<TreeNode> list = new ArrayList<DerivationTreeManager.TreeNode>();

			if(treeNode.element instanceof IEntity) {
				IEntity entity = (IEntity) treeNode.element;


				if(!treeNode.getFolderPath(false).equals(RESERVED_ALIAS[2])) {
					for (IAttribute attr : entity.getAllAttributeList()) {
						if(isDependendant(attr)) {
						 continue;
						}
						list.add(new TreeNode(attr, treeNode, false, "", WebMLElementLabelProvider.getAttributeTypeText(attr), attr.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(attr), null, treeNode.belongAliasGroup, false));
					}
				}

				for (IRelationship rel : DataModelHelper.getAllOutgoingRelationships(entity)) {
					if(isDependendant(rel)) {
						continue;
					}
					
					IEntity tgEnt = rel.getTargetEntity();
					IRelationshipRole role = rel.getRelationshipRole1();

					if (isDependendant(role)) {
						continue;
					}
					// @maxCard is compared as text, so a role whose maximum is 'N' or any value
					// other than the literal '1' is skipped.
					if(role != null && !role.valueOf("@maxCard").equals("1")){
						continue;
					}

					if (tgEnt != null && role != null) {
						list.add(new TreeNode(tgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup, false));
					}
				}

				for (IRelationship rel : DataModelHelper.getAllIncomingRelationships(entity)) {
					if(isDependendant(rel)) {
						continue;
					}

					IEntity sgEnt = rel.getSourceEntity();
					IRelationshipRole role = rel.getRelationshipRole2();
					if (isDependendant(role)) {
						continue;
					}
					if(role != null && !role.valueOf("@maxCard").equals("1")){
						continue;
					}

					if (sgEnt != null && role != null) {
						list.add(new TreeNode(sgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup, false));
					}
				}

				
			}
			return list.toArray(new TreeNode[list.size()]);
		}
	}, false) {
		@Override
		protected boolean canShowAliasSuffix() {
			return false;
		}
	};
}

	/**
	 * Calculated attributes use the same tree as aggregated ones.
	 */
	public AbstractRootTreeNode createCalculatedAttributeRootTreeNode() {
		return createAggregatedAttributeRootTreeNode();
	}
	
	/**
	 * Root for aggregate operands: relationships in both directions are always followed and Self
	 * gets no special filtering, but attributes are kept only if their type offers at least one
	 * aggregate.
	 */
	public AbstractRootTreeNode createAggregatedAttributeRootTreeNode() {
		return new AbstractRootTreeNode(this, getEntity(), true, false, new TreeNodeCreatorProvider() {
		@Override
		public Object[] createChildren(TreeNode treeNode) {

			List<TreeNode> list = new ArrayList<DerivationTreeManager.TreeNode>();

			if(treeNode.element instanceof IEntity) {
				IEntity entity = (IEntity) treeNode.element;

				for (IAttribute attr : entity.getAllAttributeList()) {
					if(isDependendant(attr)) {
						continue;
					}
					// An attribute of a type outside the listed ones, such as BOOLEAN, gets an
					// empty array and is left out, while an INTEGER one gets five labels.
					String[] aggrs = getAvailableAggregateItems(attr);
					if(aggrs != null && aggrs.length > 0) {
						list.add(new TreeNode(attr, treeNode, false, "", WebMLElementLabelProvider.getAttributeTypeText(attr), attr.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(attr), null, treeNode.belongAliasGroup));
					}
				}

				for (IRelationship rel : DataModelHelper.getAllOutgoingRelationships(entity)) {
					if(isDependendant(rel)) {
						continue;
					}
					
					IEntity tgEnt = rel.getTargetEntity();
					IRelationshipRole role = rel.getRelationshipRole1();

					if (isDependendant(role)) {
						continue;
					}

					if (tgEnt != null && role != null) {
						list.add(new TreeNode(tgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
					}
				}

				for (IRelationship rel : DataModelHelper.getAllIncomingRelationships(entity)) {
					if(isDependendant(rel)) {
						continue;
					}

					IEntity sgEnt = rel.getSourceEntity();
					IRelationshipRole role = rel.getRelationshipRole2();
					if (isDependendant(role)) {
						continue;
					}

					if (sgEnt != null && role != null) {
						list.add(new TreeNode(sgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
					}
				}

			}
			return list.toArray(new TreeNode[list.size()]);
		}
	}, true) {
		@Override
		protected boolean canShowAliasSuffix() {
			return false;
		}
	};
}
	
	
	/**
	 * Root for choosing a relationship path: only entity nodes reached through roles are listed,
	 * never attributes, and inputRel itself is skipped by identity in both directions.
	 */
	public AbstractRootTreeNode createImportedRelationshipRootTreeNode(final IRelationship inputRel) {
		return new AbstractRootTreeNode(this, getEntity(), true, false, new TreeNodeCreatorProvider() {
		@Override
		public Object[] createChildren(TreeNode treeNode) {

			List<TreeNode> list = new ArrayList<DerivationTreeManager.TreeNode>();

			if(treeNode.element instanceof IEntity) {
				IEntity entity = (IEntity) treeNode.element;

				for (IRelationship rel : DataModelHelper.getAllOutgoingRelationships(entity)) {
					if(isDependendant(rel)) {
						continue;
					}

					if (rel == inputRel) {
						continue;
					}
					
					IEntity tgEnt = rel.getTargetEntity();
					IRelationshipRole role = rel.getRelationshipRole1();

					if (isDependendant(role)) {
						continue;
					}

					if (tgEnt != null && role != null) {
						list.add(new TreeNode(tgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
					}
				}

				for (IRelationship rel : DataModelHelper.getAllIncomingRelationships(entity)) {
					if(isDependendant(rel)) {
						continue;
					}
					
					if (rel == inputRel) {
						continue;
					}

					IEntity sgEnt = rel.getSourceEntity();
					IRelationshipRole role = rel.getRelationshipRole2();
					if (isDependendant(role)) {
						continue;
					}

					if (sgEnt != null && role != null) {
						list.add(new TreeNode(sgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
					}
				}

			}
			return list.toArray(new TreeNode[list.size()]);
		}
	}, true) {
		@Override
		protected boolean canShowAliasSuffix() {
			return false;
		}
	};
}	
	

	/**
	 * Call before setting a root as input: the content provider reads children through
	 * TreeNode.getElements and the comparator groups them by category.
	 */
	public void setTreeViewerProviders(TreeViewer tv) {
		tv.setLabelProvider(new TreeLabelProvider());
		tv.setContentProvider(new TreeContentProvider());
		tv.setComparator(new TreeViewerComparator());
	}
	
	/**
	 * Returns the aggregate labels an element allows, each non-empty result starting with the
	 * empty label. Numeric types get sum, average, max and min; time, timestamp, date and string
	 * get max and min; entities get count. Type names are compared ignoring case, and any other
	 * element gets an empty array.
	 */
	public static String[] getAvailableAggregateItems(IWebMLElement element) {
		int[] codes = new int[] { };
		if(element instanceof IAttribute) {
			IAttribute attr = (IAttribute) element;
			String type = attr.valueOf("@type");
			if(AttributeType.DECIMAL.getName().equalsIgnoreCase(type) || AttributeType.INTEGER.getName().equalsIgnoreCase(type) || AttributeType.FLOAT.getName().equalsIgnoreCase(type)) {
				codes = new int[] { AGGREGATE_CODES.NONE, AGGREGATE_CODES.SUM, AGGREGATE_CODES.AVG, AGGREGATE_CODES.MAX, AGGREGATE_CODES.MIN };
			} else if(AttributeType.TIME.getName().equalsIgnoreCase(type) || AttributeType.TIMESTAMP.getName().equalsIgnoreCase(type) || AttributeType.DATE.getName().equalsIgnoreCase(type) || AttributeType.STRING.getName().equalsIgnoreCase(type)) {
				codes = new int[] { AGGREGATE_CODES.NONE, AGGREGATE_CODES.MAX, AGGREGATE_CODES.MIN };
			}
		} else if(element instanceof IEntity) {
			codes = new int[] { AGGREGATE_CODES.NONE, AGGREGATE_CODES.COUNT };
		}
		
		// Each code becomes its label by index, so code 3 becomes 'Maximum'.
		String[] labels = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			int c = codes[i];
			labels[i] = AGGREGATE_LABELS[c];
		}
		return labels;
	}
	
	/**
	 * Returns comparator codes, not labels; index COMPARATOR_LABELS or COMPARATOR_VALUES with them
	 * to display or write a choice. An attribute of an unlisted type, or an element that is
	 * neither attribute nor entity, gets only NONE, and aggregateValue is read only for entities.
	 */
	public static int[] getAvailableComparatorItems(IWebMLElement element, String aggregateValue) {
		int[] codes = new int[] { COMPARATOR_CODES.NONE };
		if(element instanceof IAttribute) {
			IAttribute attr = (IAttribute) element;
			String type = attr.valueOf("@type");
			// Numeric and temporal types share the ordering comparators plus the null and
			// membership tests.
			if(AttributeType.DECIMAL.getName().equalsIgnoreCase(type) | AttributeType.INTEGER.getName().equalsIgnoreCase(type) || AttributeType.FLOAT.getName().equalsIgnoreCase(type) || AttributeType.TIME.getName().equalsIgnoreCase(type) || AttributeType.TIMESTAMP.getName().equalsIgnoreCase(type) || AttributeType.DATE.getName().equalsIgnoreCase(type)) {
				codes = new int[] { COMPARATOR_CODES.EQUAL, COMPARATOR_CODES.NOT_EQUAL, COMPARATOR_CODES.LESS, COMPARATOR_CODES.LESS_OR_EQUAL, COMPARATOR_CODES.GREATER, COMPARATOR_CODES.GREATER_OR_EQUAL, 

					COMPARATOR_CODES.IS_NULL, COMPARATOR_CODES.IS_NOT_NULL,
					
					COMPARATOR_CODES.IN, COMPARATOR_CODES.NOT_IN };
			} else if(AttributeType.BOOLEAN.getName().equalsIgnoreCase(type)) {
				codes = new int[] { COMPARATOR_CODES.EQUAL, COMPARATOR_CODES.NOT_EQUAL,
									
					COMPARATOR_CODES.IS_NULL, COMPARATOR_CODES.IS_NOT_NULL,
								
					COMPARATOR_CODES.IN, COMPARATOR_CODES.NOT_IN,
					
					COMPARATOR_CODES.IS_TRUE, COMPARATOR_CODES.IS_FALSE};
			} else if(AttributeType.PASSWORD.getName().equalsIgnoreCase(type) || AttributeType.BLOB.getName().equalsIgnoreCase(type)) {
				// Password and blob attributes only offer null tests.
				codes = new int[] { COMPARATOR_CODES.IS_NULL, COMPARATOR_CODES.IS_NOT_NULL };
			} else if(AttributeType.URL.getName().equalsIgnoreCase(type)) {
				codes = new int[] { COMPARATOR_CODES.EQUAL, COMPARATOR_CODES.NOT_EQUAL,

					COMPARATOR_CODES.IS_NULL, COMPARATOR_CODES.IS_NOT_NULL,
					
					COMPARATOR_CODES.IN, COMPARATOR_CODES.NOT_IN };
			} else if(AttributeType.STRING.getName().equalsIgnoreCase(type) || AttributeType.TEXT.getName().equalsIgnoreCase(type)) {
				codes = new int[] { COMPARATOR_CODES.EQUAL, COMPARATOR_CODES.NOT_EQUAL,

					COMPARATOR_CODES.IS_NULL, COMPARATOR_CODES.IS_NOT_NULL,
					
					COMPARATOR_CODES.CONTAINS, COMPARATOR_CODES.BEGINS_WITH, COMPARATOR_CODES.ENDS_WITH,
					
					COMPARATOR_CODES.IN, COMPARATOR_CODES.NOT_IN };
			}
		} else if(element instanceof IEntity) {
			// Any of the five aggregate values makes an entity operand numeric. Without one, only
			// IN and NOT IN are offered, plus IS A when the entity has a generalization. With
			// 'count', an entity without a generalization gets codes 1 to 6, 12, 13 and 14.
			IEntity entity = (IEntity) element;
			boolean isNumericAggregate = AGGREGATE_VALUES[2].equals(aggregateValue) || AGGREGATE_VALUES[5].equals(aggregateValue) || AGGREGATE_VALUES[3].equals(aggregateValue) || AGGREGATE_VALUES[4].equals(aggregateValue) || AGGREGATE_VALUES[1].equals(aggregateValue);
			if(entity.getGeneralization() != null) {
				if(isNumericAggregate) {
					codes = new int[] { COMPARATOR_CODES.EQUAL, COMPARATOR_CODES.NOT_EQUAL, COMPARATOR_CODES.LESS, COMPARATOR_CODES.LESS_OR_EQUAL, COMPARATOR_CODES.GREATER, COMPARATOR_CODES.GREATER_OR_EQUAL,

						COMPARATOR_CODES.IN, COMPARATOR_CODES.NOT_IN,

						COMPARATOR_CODES.IS_A
					};
				} else {
					codes = new int[] { COMPARATOR_CODES.IN, COMPARATOR_CODES.NOT_IN, COMPARATOR_CODES.IS_A };
				}
			} else  {
				if(isNumericAggregate) {
					codes = new int[] { COMPARATOR_CODES.EQUAL, COMPARATOR_CODES.NOT_EQUAL, COMPARATOR_CODES.LESS, COMPARATOR_CODES.LESS_OR_EQUAL, COMPARATOR_CODES.GREATER, COMPARATOR_CODES.GREATER_OR_EQUAL,

						COMPARATOR_CODES.IN, COMPARATOR_CODES.NOT_IN,

						COMPARATOR_CODES.IS_A
					};
				} else {
					codes = new int[] { COMPARATOR_CODES.IN, COMPARATOR_CODES.NOT_IN };
				}
			}
		}
		
		return codes;
	}
	

	/**
	 * Takes text and image from the TreeNode and falls back to LabelProvider defaults for other
	 * objects or when the node has no image.
	 */
	private static class TreeLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if(element instanceof TreeNode) {
				return ((TreeNode) element).getText();
			}
			return super.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			Image img = null;
			if(element instanceof TreeNode) {
				img = ((TreeNode) element).getImage();
			}
			if(img == null) {
				img = super.getImage(element);
			}
			return img;
		}
	}

	/**
	 * The viewer input is a root TreeNode, and getElements returns that node's children, so the
	 * root itself never appears as a row.
	 */
	private static class TreeContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getChildren(Object element) {
			if(element instanceof TreeNode) {
				return ((TreeNode) element).getElements();
			}
			return null;
		}

		@Override
		public Object[] getElements(Object element) {
			return getChildren(element);
		}

		@Override
		public boolean hasChildren(Object element) {
			// The first call builds and caches the node's children, so deciding whether to show an
			// expand arrow already computes that level.
			if(getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		@Override
		public Object getParent(Object element) {
			if(element instanceof TreeNode) {
				return ((TreeNode) element).getParent();
			}
			return null;
		}

		@Override
		public void dispose() {

		}

		@Override
		public void inputChanged(Viewer viewer, Object old_input, Object new_input) {

		}
	}


	/**
	 * Sorts by category, then by label using WebMLTreeChildrenComparator within a category: the
	 * Self node comes first (0), then the alias group (1), then by the wrapped element's kind
	 * (attribute, entity, relationship, role, other).
	 */
	private static class TreeViewerComparator extends ViewerComparator {

		public TreeViewerComparator() {
			super(WebMLTreeChildrenComparator.INSTANCE);
		}

		@Override
		public int category(Object element) {
			if(element instanceof TreeNode) {
				TreeNode treeNode = (TreeNode) element;
				// Role nodes wrap the entity they lead to, so they fall into the entity category 3
				// along with other entity nodes.
				if(treeNode.getFolderPath(false).equals(RESERVED_ALIAS[2])) {
					return 0;
				}
				if(element instanceof AliasGroupTreeNode) {
					return 1;
				}
				element = ((TreeNode) element).getElement();
			}
			if(element instanceof IAttribute) {
				return 2;
			} else if(element instanceof IEntity) {
				return 3;
			} else if(element instanceof IRelationship) {
				return 4;
			} else if(element instanceof IRelationshipRole) {
				return 5;
			} else {
				return 6;
			}
		}
	}

	
	/**
	 * One tree row: wraps a model element (null for the root and the alias group) and knows its
	 * parent, manager and children factory. From the parent chain it derives four dotted paths, of
	 * ids or of names, each with or without alias parts. Children are created on the first
	 * getElements call and cached until resetChildren.
	 */
	public static class TreeNode {
		private IWebMLElement				element;
		private TreeNode						parent;
		private boolean						canDefineAlias;
		/**
		 * Id of the role this node was reached through; empty for attributes and alias nodes.
		 * getText shows it as '(from roleName)'.
		 */
		private String							from;
		private String							typeText;
		private String							folderPath;
		private String							folderPathAsLabel;
		private String							folderPathWithAlias;
		private String							folderPathAsLabelWithAlias;
		private String							id;
		private String							name;
		/**
		 * True when a key alias was given at construction, which is how alias-group entries are
		 * built; these nodes prefer their alias in value, label and text.
		 */
		private boolean						usedAsAlias;
		private boolean						isFirstOp;
		/**
		 * Key into the manager's alias map, either given explicitly (alias, SuperEntity and
		 * TargetEntity nodes) or computed from the id path plus any entity id.
		 */
		private String							keyAlias;
		private boolean		belongAliasGroup;

		private Object[]						children;
		
		private DerivationTreeManager	treeMgr;
		
		private TreeNodeCreatorProvider treeNodeCreatorProvider;
		
		/**
		 * Chooses whether getValue and getLabel build on the parents' alias-bearing paths.
		 */
		protected final boolean	useAliasInValue;
		
		
		TreeNode(final IWebMLElement element, final TreeNode parent, final boolean canDefineAlias, String from, String typeText, String id, String name, String keyAlias, boolean belongAliasGroup) {
			this(element, parent, canDefineAlias, from, typeText, id, name, keyAlias, belongAliasGroup, true);
		}
		/**
		 * Takes the manager and children provider from the parent, so a parent is required here:
		 * register dereferences the manager.
		 */
		TreeNode(final IWebMLElement element, final TreeNode parent, final boolean canDefineAlias, String from, String typeText, String id, String name, String keyAlias, boolean belongAliasGroup, boolean useAliasInValue) {
			this(parent != null ? parent.treeMgr : null, element, parent, canDefineAlias, from, typeText, id, name, keyAlias, belongAliasGroup, parent != null ?  parent.getTreeNodeCreatorProvider() : null, useAliasInValue);
		}
		TreeNode(DerivationTreeManager treeMgr, final IWebMLElement element, final TreeNode parent, final boolean canDefineAlias, String from, String typeText, String id, String name, String keyAlias, boolean belongAliasGroup, final TreeNodeCreatorProvider treeNodeCreatorProvider, boolean useAliasInValue) {
			this.useAliasInValue = useAliasInValue;
			this.treeNodeCreatorProvider = treeNodeCreatorProvider;
			this.treeMgr = treeMgr;

			this.element = element;
			this.parent = parent;
			this.canDefineAlias = canDefineAlias;
			this.belongAliasGroup = belongAliasGroup;

			this.from = from;
			this.typeText = typeText;
			this.id = id;

			usedAsAlias = keyAlias != null && !keyAlias.equals("");
			// A root starts as false and sets its own flag afterwards with setFirstOpFlag;
			// children are created later and copy the value at that time.
			isFirstOp = parent != null ? parent.isFirstOp() : false;
			this.name = StringUtils.defaultIfEmpty(name, "");
			
			// keyAlias is still null at this point, so any alias part is looked up under a null
			// key; register below recomputes the paths once the key is known.
			recomputeFolderPathRecursivelly();

			this.keyAlias = keyAlias;
			if(this.keyAlias == null) {
				this.keyAlias = computeKeyAlias();
			}

			register();
		}

		/**
		 * Defaults to true at the top of the tree; a root can override it to switch the suffix off
		 * for the whole tree.
		 */
		protected boolean canShowAliasSuffix() {
			if(parent != null) {
				return parent.canShowAliasSuffix();
			}
			return true;
		}
		
		protected final TreeNodeCreatorProvider getTreeNodeCreatorProvider() {
			return treeNodeCreatorProvider;
		}
		
		protected final DerivationTreeManager treeDerivationTreeManager() {
			return treeMgr;
		}
		
		protected final Mode getMode() {
			return treeMgr != null ? treeMgr.getMode() : Mode.NONE;
		}
		
		/**
		 * Recomputes every ancestor first, then this node, so each call walks up to the root;
		 * nodes with an empty id keep empty stored paths. A parent path Self, id r1 and name
		 * Orders give 'Self.r1' and 'Self.Orders', and in a first-operand tree with alias o the
		 * with-alias id path is 'Self.r1(as o)'.
		 */
		public final void recomputeFolderPathRecursivelly() {
			folderPath = "";
			folderPathAsLabel = "";
			folderPathWithAlias = "";
			folderPathAsLabelWithAlias = "";
			if(id.equals("")){
				return;
			}
			if(parent != null) {
				parent.recomputeFolderPathRecursivelly();
			}
			
			String p = getParentFolderPath(false);
			if(!p.equals("")) {
				p += ".";
			}
			folderPath = p + id;

			p = getParentFolderPathAsLabel(false);
			if(!p.equals("")) {
				p += ".";
			}
			folderPathAsLabel = p + name;

			p = getParentFolderPath(true);
			if(!p.equals("")) {
				p += ".";
			}
			folderPathWithAlias = p + id + getAliasPart();
			
			p = getParentFolderPathAsLabel(true);
			if(!p.equals("")) {
				p += ".";
			}
			folderPathAsLabelWithAlias = p + name;
		}

		public final void resetChildren() {
			children = null;
		}
		
		
		/**
		 * Nodes with no element or no provider (the root and the alias group) get no children
		 * here; those subclasses override this method.
		 */
		protected Object[] createChildren() {
			if(element != null && treeNodeCreatorProvider != null) {
				return treeNodeCreatorProvider.createChildren(this);
			}
			return new TreeNode[0];
		}
		
		/**
		 * The segment selectTreeNode matches; reserved and alias nodes override it with a
		 * constant.
		 */
		public String getBrowserId() {
			return id;
		}
		
		public boolean belongAliasGroup() {
			return belongAliasGroup;
		}
		
		/**
		 * Needs a manager; it also refreshes the paths, which embed the node's alias.
		 */
		public void register() {
			treeMgr.registerTreeNode(this);
			recomputeFolderPathRecursivelly();
		}
		
		protected boolean isFirstOp() {
			return isFirstOp;
		}
		
		/**
		 * Changes only this node; children already built keep the value they inherited.
		 */
		public final void setFirstOpFlag(boolean isFirstOp) {
			this.isFirstOp = isFirstOp;
		}

		protected String getFolderPath(boolean withAlias) {
			if(withAlias) {
				return folderPathWithAlias;
			}
			return folderPath;
		}
		
		protected String getFolderPathAsLabel(boolean withAlias) {
			if(withAlias) {
				return folderPathAsLabelWithAlias;
			}
			return folderPathAsLabel;
		}

		/**
		 * Built from the parent's current path plus this node's id rather than from the cached
		 * fields; parent path Self and id a7 give 'Self.a7'.
		 */
		protected final String getIdsPath(boolean withAlias) {
			String parentPath = getParentFolderPath(withAlias);
			if(!parentPath.equals("")) {
				parentPath += ".";
			}
			return parentPath + id;
		}

		/**
		 * Entity nodes append their entity id, so roles leading to different entities get
		 * different keys: path Self.r1 to entity e2 gives 'Self.r1.e2'. Attribute nodes keep just
		 * the path.
		 */
		private final String computeKeyAlias() {
			String keyPath = getIdsPath(false);
			String entityId = element instanceof IEntity ? element.valueOf("@id") : "";

			if(!entityId.equals("")) {
				if(!keyPath.equals("")) {
					keyPath += ".";
				}
				return keyPath + entityId;
			}
			return keyPath;
		}

		public final String getKeyAlias() {
			return keyAlias;
		}

		/**
		 * Expression text for the node. A set alias replaces the whole path for alias-group nodes
		 * and in second-operand trees; otherwise the id path is returned with '(as o)' appended in
		 * a first-operand tree, for example 'Self.r1(as o)'.
		 */
		public final String getValue() {
			if(usedAsAlias || !isFirstOp) {
				String alias = treeMgr.getAliasFor(this);
				if(!alias.equals("")) {
					return alias;
				}
			}
			return getIdsPath(useAliasInValue) + getAliasPart();
		}
		
		/**
		 * Same alias rule as getValue, but builds on names, and adds the alias part only when
		 * useAliasInValue is true.
		 */
		public final String getLabel() {
			if(usedAsAlias || !isFirstOp) {
				String alias = treeMgr.getAliasFor(this);
				if(!alias.equals("")) {
					return alias;
				}
			}
			String label = getParentFolderPathAsLabel(useAliasInValue);
			if(!label.equals("")) {
				label += ".";
			}
			label += name;
			
			label += (useAliasInValue ? getAliasPart() : "");
			return label;
		}

		/**
		 * Empty outside first-operand trees or when no alias is set.
		 */
		private final String getAliasPart() {
			if(!isFirstOp) {
				return "";
			}
			String alias = StringUtils.defaultIfEmpty(treeMgr.getAliasFor(this), "");
			if(!alias.equals("")) {
				alias = "(as " + alias + ")";
			}
			return alias;
		}

		protected final String getParentFolderPath(boolean withAlias) {
			if(parent == null) {
				return "";
			}
			return parent.getFolderPath(withAlias);
		}

		protected final String getParentFolderPathAsLabel(boolean withAlias) {
			if(parent == null) {
				return "";
			}
			return parent.getFolderPathAsLabel(withAlias);
		}

		public final boolean canDefineAlias() {
			return canDefineAlias;
		}
		
		public final TreeNode getParent() {
			return parent;
		}
		
		public final IWebMLElement getElement() {
			return element;
		}
		
		/**
		 * Display text: the element label, then '[type]', then '(from roleName)' or '(from-id)',
		 * then ' AS alias' when suffixes are allowed. Alias-group nodes show only 'label (alias)'.
		 * An entity Order reached by role r1 named orders with alias o renders 'Order (from
		 * orders) AS o'.
		 */
		public String getText() {
			boolean canShowAliasSuffix = canShowAliasSuffix();
			// Nodes without an element skip the alias lookup.
			String alias = canShowAliasSuffix ? StringUtils.defaultIfEmpty(element != null ? treeMgr.getAliasFor(this) : null, "") : "";

			String prefix = WebMLElementLabelProvider.INSTANCE.getText(element) + " ";
			if(usedAsAlias) {
				return prefix + "(" + alias + ")";
			}
			
			String typeSuffix = !typeText.equals("") ? "[" + typeText + "]" : "";
			
			String fromPart = "";
			if(!from.equals("")) {
				fromPart = "(" + from + ")";
				
				if(element != null) {
					// from holds an element id, looked up through this element; only a
					// relationship role has its name shown instead of the raw id.
					IMFElement fromElem = element.getElementById(from);
					if(fromElem instanceof IRelationshipRole) {
						fromPart = "(from " + fromElem.valueOf("@name") + ")";
					}
				}
			}
			String aliasText = "";
			if(!alias.equals("")) {
				aliasText = " AS " + alias;
			}
			return (prefix + typeSuffix + fromPart + aliasText).trim();
		}
		
		@Override
		public String toString() {
			return (isFirstOp ? "F:" : "S:") + getText() + "  Label='" + getLabel() + "'  Value='" + getValue() + "'  KeyAlias='" + getKeyAlias()+"'";
		}
		
		public Image getImage() {
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		}

		public final Object[] getElements() {
			if(children == null) {
				children = createChildren();
			}
			return children;
		}
	}
	

	/**
	 * Invisible root used as viewer input; it has no element and an empty id, and its children are
	 * a Self node in ATTRIBUTE and RELATIONSHIP modes, the alias group when enabled, both, or
	 * neither.
	 */
	public static class AbstractRootTreeNode extends TreeNode {

		private IEntity entity;
		private AliasGroupTreeNode aliasGroupTreeNode;
		private boolean enableAliasGroupTreeNode;

		public AbstractRootTreeNode(DerivationTreeManager treeMgr, IEntity entity, boolean isFirstOp, boolean enableAliasGroupTreeNode, TreeNodeCreatorProvider treeNodeCreatorProvider, boolean useAliasInValue) {
			// An empty key alias skips computeKeyAlias and leaves usedAsAlias false; the root
			// registers under the empty key.
			super(treeMgr, null, null, false, "", "", "", "", null, false, treeNodeCreatorProvider, useAliasInValue);
			this.enableAliasGroupTreeNode = enableAliasGroupTreeNode;
			// Set after super, so the constructor's path computation ran with isFirstOp false;
			// children created later copy this value.
			setFirstOpFlag(isFirstOp);
			this.entity = entity;
		}
		
		public IEntity getEntity() {
			return entity;
		}
		public AliasGroupTreeNode getAliasGroupTreeNode() {
			return aliasGroupTreeNode;
		}

		@Override
		public String getText() {
			return "Reachables Items";
		}
		
		/**
		 * Each call creates a new alias group and Self node; getElements caches the result, so
		 * this runs once until resetChildren.
		 */
		@Override
		protected Object[] createChildren() {
			if(enableAliasGroupTreeNode) {
				 aliasGroupTreeNode = new AliasGroupTreeNode(this);
			}
			TreeNode t = null;
			if(getMode() == Mode.ATTRIBUTE || getMode() == Mode.RELATIONSHIP) {
				// The Self node has an empty id, so its stored paths stay empty, but its overrides
				// make its browser id and folder paths the constant Self, which its children use
				// as their path prefix.
				t = new TreeNode(entity, this, false, RESERVED_ALIAS[2], "", "", "", null, false, useAliasInValue) {
					@Override
					public String getBrowserId() {
						return RESERVED_ALIAS[2];
					}
					@Override
					protected String getFolderPath(boolean withAlias) {
						return RESERVED_ALIAS[2];
					}
					@Override
					protected String getFolderPathAsLabel(boolean withAlias) {
						return RESERVED_ALIAS[2];
					}
				};
			}
			
			if(t != null && aliasGroupTreeNode != null) {
				return new TreeNode[] { t, aliasGroupTreeNode };
			} else if(aliasGroupTreeNode != null) {
				return new TreeNode[] { aliasGroupTreeNode };
			} else if(t != null) {
				return new TreeNode[] { t };
			} else {
				return new TreeNode[] { };
			}
		}
	}
	
	
	/**
	 * Holds one node per user alias plus the reserved SuperEntity or TargetEntity node; its parent
	 * must be an AbstractRootTreeNode, since createChildren casts it.
	 */
	static class AliasGroupTreeNode extends TreeNode {
		
		AliasGroupTreeNode(AbstractRootTreeNode root) {
			super(null, root, false, "", "", "", "", null, false, root.useAliasInValue);
		}
		
		@Override
		public String getText() {
			return "Aliases";
		}
		
		@Override
		protected Object[] createChildren() {
			List<TreeNode> list = new ArrayList<DerivationTreeManager.TreeNode>();
			
			IEntity entity = ((AbstractRootTreeNode) getParent()).getEntity();
			for (Map.Entry<String, String> entry : treeDerivationTreeManager().getAliasMapEntrySet()) {
				String key = entry.getKey();

				// The reserved keys are skipped here because the mode-specific nodes below
				// recreate them.
				if(RESERVED_ALIAS[0].equals(key) || RESERVED_ALIAS[1].equals(key)) {
					continue;
				}

				String[] ids = StringUtils.split(key, '.');
				if(ids == null || ids.length < 1) {
					continue;
				}
				// The last dotted segment is looked up as an element id from the root entity; for
				// an entity key such as 'Self.r1.e2' that is e2, and for an attribute key
				// 'Self.a7' it is a7.
				String id = ids[ids.length - 1];

				IWebMLElement elem = (IWebMLElement) entity.getElementById(id);

				String alias = entry.getValue();
				
				boolean b = treeDerivationTreeManager().belongToAliasGroup(key);

				if(alias == null || alias.equals("")) {
					continue;
				}

				// First-operand trees hide aliases whose keys start with SuperEntity or
				// TargetEntity.
				if(isFirstOp() && b) {
					continue;
				}
				list.add(createAliasTreeNode(elem, key));
			}
			
			TreeNode t = null;
			if(getMode() == Mode.ENTITY) {
				t = createSuperEntityTreeNode(entity);
				if(t != null) {
					list.add(t);
				}
			} else if(getMode() == Mode.RELATIONSHIP && getMode() != Mode.IMPORTED_RELATIONSHIP) {
				t = createTargetEntityTreeNode();
				if(t != null) {
					list.add(t);
				}
			}
			
			return list.toArray(new TreeNode[list.size()]);
		}
		
		/**
		 * The alias is read once. Passing key as the key alias makes usedAsAlias true, so the
		 * node's value and label are the alias itself. Its browser id and paths also equal the
		 * alias, which lets selectTreeNode and child paths start from it. If the id was not found,
		 * elem is null and the node has no children.
		 */
		private TreeNode createAliasTreeNode(IWebMLElement elem, final String key) {
			final String alias = treeDerivationTreeManager().getAliasForKey(key);;
			TreeNode t = new TreeNode(elem, this, false, "", "", "", "", key, true, useAliasInValue) {
				@Override
				public String getBrowserId() {
					return alias;
				}
				@Override
				protected String getFolderPath(boolean withAlias) {
					return alias;
				}
				@Override
				protected String getFolderPathAsLabel(boolean withAlias) {
					return alias;
				}
			};
			return t;
		}

		/**
		 * Returns null when the entity has no generalization or super entity. As a side effect,
		 * writes the alias SuperEntity under the key SuperEntity into the caller's map, so it
		 * shows up in getUsedAlias.
		 */
		private TreeNode createSuperEntityTreeNode(IEntity entity) {
			IGeneralization gen = entity.getGeneralization();
			if(gen == null){
				return null;
			}

			IEntity superEntity = gen.getSuperEntity();
			if(superEntity == null) {
				return null;
			}

			TreeNode t = new TreeNode(superEntity, this, false, "", "", "", "", RESERVED_ALIAS[0], true, useAliasInValue) {
				@Override
				public String getBrowserId() {
					return RESERVED_ALIAS[0];
				}
				@Override
				protected String getFolderPath(boolean withAlias) {
					return RESERVED_ALIAS[0];
				}
				@Override
				protected String getFolderPathAsLabel(boolean withAlias) {
					return RESERVED_ALIAS[0];
				}
			};
			treeDerivationTreeManager().setAliasFor(t, RESERVED_ALIAS[0]);
			return t;
		}

		/**
		 * Only for a relationship-role entry element: role 1 leads to the relationship's target
		 * entity, any other role to its source entity; the TargetEntity alias is stored the same
		 * way as SuperEntity.
		 */
		private TreeNode createTargetEntityTreeNode() {
			if(!(treeDerivationTreeManager().getEntryElement() instanceof IRelationshipRole)) {
				return null;
			}
			IRelationshipRole rel = (IRelationshipRole) treeDerivationTreeManager().getEntryElement();
			
			IEntity tgEntity = null;
			if(rel instanceof IRelationshipRole1) {
				tgEntity = ((IRelationship) rel.getParentElement()).getTargetEntity();
			} else {
				tgEntity = ((IRelationship) rel.getParentElement()).getSourceEntity();
			}
			if(tgEntity == null) {
				return null;
			}
			TreeNode t = new TreeNode(tgEntity, this, false, "", "", "", "", RESERVED_ALIAS[1], true, useAliasInValue) {
				@Override
				public String getBrowserId() {
					return RESERVED_ALIAS[1];
				}
				@Override
				protected String getFolderPath(boolean withAlias) {
					return RESERVED_ALIAS[1];
				}
				@Override
				protected String getFolderPathAsLabel(boolean withAlias) {
					return RESERVED_ALIAS[1];
				}
			};
			treeDerivationTreeManager().setAliasFor(t, RESERVED_ALIAS[1]);
			return t;
		}
	}
	
	/**
	 * Indices into AGGREGATE_LABELS and AGGREGATE_VALUES.
	 */
	public interface AGGREGATE_CODES {
		int NONE = 0;
		int SUM = 1;
		int AVG = 2;
		int MAX = 3;
		int MIN = 4;
		int COUNT = 5;
	}
	/**
	 * Indices into COMPARATOR_LABELS and COMPARATOR_VALUES, as returned by
	 * getAvailableComparatorItems.
	 */
	public interface COMPARATOR_CODES {
		int NONE = 0;
		int EQUAL = 1;
		int NOT_EQUAL = 2;
		int LESS = 3;
		int LESS_OR_EQUAL = 4;
		int GREATER = 5;
		int GREATER_OR_EQUAL = 6;
		int IS_NULL= 7;
		int IS_NOT_NULL = 8;
		int CONTAINS = 9;
		int BEGINS_WITH = 10;
		int ENDS_WITH = 11;
		int IN = 12;
		int NOT_IN = 13;
		int IS_A = 14;
		int IS_TRUE = 15;
		int IS_FALSE = 16;
	}
	
	/**
	 * Callback each root supplies to build an entity node's children; descendants inherit it
	 * through the two shorter TreeNode constructors.
	 */
	private interface TreeNodeCreatorProvider {
		Object[] createChildren(TreeNode treeNode);
	}
}
