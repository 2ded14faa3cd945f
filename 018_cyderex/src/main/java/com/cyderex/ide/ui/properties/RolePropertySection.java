/*
 * Edits one relationship role. createControls builds eight items in a grid, and refresh fills them
 * from the role and from DataModelHelper lookups of its source entity, target entity and inverse
 * role. getCommand turns edits into commands on the same role. Derivation edits get a dedicated
 * command. Maximum-cardinality edits have their radio label converted to a stored value, then
 * follow the generic path.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.RadioPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.ui.commands.SetDerivationRoleQueryCommand;
import com.cyderex.ide.ui.properties.items.DerivationPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

/**
 * This is the section to edit relationship role properties.
 */
public class RolePropertySection
		extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;
	
	private TextFieldPropertyItem source;
	
	private TextFieldPropertyItem target;
	
	private RadioPropertyItem maxCard;
	
	private TextFieldPropertyItem inverse;
	
	private NewBooleanPropertyItem cascadeDelete;
	
	private DerivationPropertyItem derivationItem;

	@Override
	public void createControls(Composite parent,TabbedPropertySheetPage tabbedPropertySheetPage)
	{
		super.createControls(parent, tabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item in this section is built with the same count.
		int externalEditorsCount = 2;
		
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name","Name",false,externalEditorsCount);
		nameItem.createControls(gridComposite, this);
	
		source = new TextFieldPropertyItem("source","Source Entity",true,externalEditorsCount);
		source.createControls(gridComposite, this);
		
		target = new TextFieldPropertyItem("target","Target Entity",true,externalEditorsCount);
		target.createControls(gridComposite, this);
		
		maxCard = new RadioPropertyItem("maxCard","Maximum Cardinality",new String[]{"one","many"},externalEditorsCount);
		maxCard.createControls(gridComposite, this);
		
		inverse = new TextFieldPropertyItem("inverse","Inverse Role Name",true,externalEditorsCount);
		inverse.createControls(gridComposite, this);
			
		derivationItem = new DerivationPropertyItem("derivationQuery","Derivation", externalEditorsCount);
		derivationItem.createControls( gridComposite,this );
		
		cascadeDelete = new NewBooleanPropertyItem( "cascadeDelete",
				"Cascade Delete",externalEditorsCount );
		cascadeDelete.createControls( gridComposite,this );
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		// The source and target entities are found through DataModelHelper from the role and are
		// shown with the shared label provider. The fields therefore display labels rather than
		// stored references.
		source.setText(WebMLElementLabelProvider.INSTANCE.getText(DataModelHelper.getSourceEntity((IRelationshipRole)model)));
		target.setText(WebMLElementLabelProvider.INSTANCE.getText(DataModelHelper.getTargetEntity((IRelationshipRole)model)));
		// "1" selects index 0 ("one"); any other value, such as "N", selects index 1 ("many").
		maxCard.setSelection(model.valueOf("@maxCard").equals("1") ? 0 : 1);
		// The inverse role name is also looked up through DataModelHelper and rendered by the
		// label provider.
		inverse.setText(WebMLElementLabelProvider.INSTANCE.getText(DataModelHelper.getInverseRole((IRelationshipRole)model)));
		derivationItem.refresh(models, model, commonParent, null);
		cascadeDelete.refresh(models, model, commonParent, null );
		// In a project that cannot be edited, every item except the id is locked.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			source.setReadOnly(true);
			target.setReadOnly(true);
			maxCard.setEditable(false);
			inverse.setReadOnly(true);
			derivationItem.setEditable(false);
			cascadeDelete.setEditable( false );
		}
	}
	
	@Override
	public Command getCommand( String propertyId, IMFElement model, Object value, boolean isSingleModel ) {
		// A null model or a multi-selection yields no command (null).
		if( (model != null) && isSingleModel ) {
			IMFElement role = model;
			
			// Handled as in the relationship section: the Info is unwrapped, a query that is blank
			// after removeQueryPrefix becomes "", and the model id is taken from the role itself.
			if( "derivationQuery".equals(propertyId) ) {
				value = ((DerivationPropertyItem.Info) value).getDerivationQuery();
				if( StringUtils.isBlank( DataModelHelper.removeQueryPrefix( value.toString())) ) {
					value = "";
				}
				Command cmd = new SetDerivationRoleQueryCommand((IRelationshipRole) role, propertyId, value.toString(), role.getModelId(), getEditPartViewer());
				cmd.setLabel("Change Derivation Query");
				return cmd;
			} else if( "maxCard".equals(propertyId) ) {
				// "one" becomes "1" and any other label becomes "N"; the edit then goes through
				// the generic command.
				value = value.equals("one") ? "1" : "N";
			}
			return super.getCommand(propertyId, role, value);
		}
		return null;
	}
}
