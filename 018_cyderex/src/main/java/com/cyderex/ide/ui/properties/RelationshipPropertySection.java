/*
 * Builds the property section for a relationship and its two roles. createControls lays out twelve
 * items in one grid. refresh fills them from the relationship, using valueOf path queries and the
 * role getters. getCommand turns an edit back into a command on the relationship, on
 * RelationshipRole1 or on RelationshipRole2. Items on the direct (source) side map to
 * RelationshipRole1 and items on the inverse (target) side map to RelationshipRole2.
 * createControls must run before refresh, because refresh uses the item fields that createControls
 * assigns.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.RadioPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.ui.commands.SetDerivationRoleQueryCommand;
import com.cyderex.ide.ui.properties.items.DerivationPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

/**
 * This is the section for relationship properties.
 */
public class RelationshipPropertySection
		extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private TextFieldPropertyItem sourceEntity;

	private TextFieldPropertyItem directRoleName;

	private RadioPropertyItem sourceMaxCard;

	private DerivationPropertyItem sourceDerivationItem;

	private NewBooleanPropertyItem sourceCascadeDelete;

	private TextFieldPropertyItem targetEntity;

	private TextFieldPropertyItem inverseRoleName;

	private RadioPropertyItem targetMaxCard;

	private DerivationPropertyItem targetDerivationItem;

	private NewBooleanPropertyItem targetCascadeDelete;

	@Override
	public void createControls( Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage ) {
		super.createControls( parent,tabbedPropertySheetPage );
		Composite gridComposite = getWidgetHelper()
				.createMainGridComposite( parent );
		// Every item built below gets this same count, so all rows of the grid share it.
		int externalEditorsCount = 2;

		// ID
		idItem = new IdPropertyItem( externalEditorsCount );
		idItem.createControls( gridComposite,this );

		// NAME
		nameItem = new TextFieldPropertyItem( "name","Name",false,
				externalEditorsCount );
		nameItem.createControls( gridComposite,this );

		// SOURCE ENTITY
		sourceEntity = new TextFieldPropertyItem( "sourceEntity",
				"Source Entity",true,externalEditorsCount );
		sourceEntity.createControls( gridComposite,this );

		// SOURCE ROLE NAME
		directRoleName = new TextFieldPropertyItem( "directRoleName",
				"Direct Role Name",false,externalEditorsCount );
		directRoleName.createControls( gridComposite,this );

		// SOURCE MAXCARD
		sourceMaxCard = new RadioPropertyItem( "sourceMaxCard","Direct Max Card.",
				new String[]{
						"one",
						"many" }, externalEditorsCount );
		sourceMaxCard.createControls( gridComposite,this );

		// SOURCE DERIVATION
		sourceDerivationItem = new DerivationPropertyItem(
				"sourceDerivationItem","derivationQuery","Direct Derivation",
				true,externalEditorsCount );
		sourceDerivationItem.createControls( gridComposite,this );

		// SOURCE CASCADE DELETE
		sourceCascadeDelete = new NewBooleanPropertyItem(
				"sourceCascadeDelete","Direct Cascade Del.",
				externalEditorsCount ) {

			// Overridden because this item is refreshed with the relationship itself, while the
			// flag is stored on its first role. The exact string "true" shows as checked; any
			// other value, including a missing attribute, shows as unchecked.
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
					IMFElement model,Object data ) {
				if( "true".equals( model
						.valueOf( "RelationshipRole1/@cascadeDelete" ) ) ) {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			};
		};
		sourceCascadeDelete.createControls( gridComposite,this );

		// TARGET ENTITY
		targetEntity = new TextFieldPropertyItem( "targetEntity",
				"Target Entity",true,externalEditorsCount );
		targetEntity.createControls( gridComposite,this );

		// TARGET ROLE NAME
		inverseRoleName = new TextFieldPropertyItem( "inverseRoleName",
				"Inverse Role Name",false,externalEditorsCount );
		inverseRoleName.createControls( gridComposite,this );

		// TARGET MAXCARD
		targetMaxCard = new RadioPropertyItem( "targetMaxCard",
				"Inverse Max Card.",new String[]{
						"one",
						"many" }, externalEditorsCount );
		targetMaxCard.createControls( gridComposite,this );

		// TARGET DERIVATION
		targetDerivationItem = new DerivationPropertyItem(
				"targetDerivationItem","derivationQuery","Inverse Derivation",
				false,externalEditorsCount );
		targetDerivationItem.createControls( gridComposite,this );

		// TARGET CASCADE DELETE
		targetCascadeDelete = new NewBooleanPropertyItem(
				"targetCascadeDelete","Inverse Cascade Del.",
				externalEditorsCount ) {

			// Same rule as the direct cascade item, but it reads the flag from RelationshipRole2.
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
					IMFElement model,Object data ) {
				if( "true".equals( model
						.valueOf( "RelationshipRole2/@cascadeDelete" ) ) ) {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			};
		};
		targetCascadeDelete.createControls( gridComposite,this );
	}

	@Override
	protected void refresh( List<IMFElement> models,IMFElement model,
			IMFElement commonParent,boolean isEditableProject,
			IMFRootElement rootElement,IProject[] referencedProjects ) {
		// The cast assumes the selection is a relationship. The rows below read RelationshipRole1
		// for the direct side and RelationshipRole2 for the inverse side.
		IRelationship rel = (IRelationship)model;
		idItem.refresh( models,model,commonParent,null );
		nameItem.refresh( models,model,commonParent,null );
		// id(@sourceEntity)/@name resolves the stored entity reference to that entity's name, so
		// the field shows a name rather than an id.
		sourceEntity.setText( rel.valueOf( "id(@sourceEntity)/@name" ) );
		directRoleName.setText( rel.valueOf( "RelationshipRole1/@name" ) );
		// A stored "1" selects index 0 ("one"); any other value, such as "N" or an empty string,
		// selects index 1 ("many"). getCommand applies the reverse mapping.
		sourceMaxCard.setSelection(
				rel.valueOf( "RelationshipRole1/@maxCard" ).equals( "1" ) ? 0 : 1 );
		// The derivation item is refreshed with the role, not the relationship, because getCommand
		// writes the query onto the role.
		sourceDerivationItem.refresh( models,rel.getRelationshipRole1(),
				commonParent,null );
		sourceCascadeDelete.refresh( models,model,commonParent,null );
		targetEntity.setText( rel.valueOf( "id(@targetEntity)/@name" ) );
		inverseRoleName.setText( rel.valueOf( "RelationshipRole2/@name" ) );
		targetMaxCard.setSelection(
				rel.valueOf( "RelationshipRole2/@maxCard" ).equals( "1" ) ? 0 : 1 );
		targetDerivationItem.refresh( models,rel.getRelationshipRole2(),
				commonParent,null );
		targetCascadeDelete.refresh( models,model,commonParent,null );

		// In a project that cannot be edited, every item except the id is locked.
		if( !isEditableProject ) {
			nameItem.setReadOnly( true );
			sourceEntity.setReadOnly( true );
			directRoleName.setReadOnly( true );
			sourceMaxCard.setEditable( false );
			sourceDerivationItem.setEditable( false );
			sourceCascadeDelete.setEditable( false );
			targetEntity.setReadOnly( true );
			inverseRoleName.setReadOnly( true );
			targetMaxCard.setEditable( false );
			targetDerivationItem.setEditable( false );
			targetCascadeDelete.setEditable( false );
		}
	}

	@Override
	public Command getCommand( String propertyId,IMFElement model,Object value,
			boolean isSingleModel ) {

		// A multi-selection or a null model yields no command (null).
		if( ( model != null ) && isSingleModel ) {
			IRelationship rel = (IRelationship)model;
			boolean derivationItem = false;
			// By default the relationship stays the target and the property id is used as the
			// attribute name. Ids not matched below, such as "name", therefore reach the
			// relationship unchanged.
			String qname = propertyId;
			if( "directRoleName".equals( propertyId ) ) {
				model = rel.getRelationshipRole1();
				qname = "name";
			}
			else if( "sourceMaxCard".equals( propertyId ) ) {
				model = rel.getRelationshipRole1();
				qname = "maxCard";
				// Radio labels become stored values: "one" becomes "1", and "many" (or any other
				// label) becomes "N".
				value = value.equals( "one" ) ? "1" : "N";
			}
			else if( "sourceDerivationItem".equals( propertyId ) ) {
				model = rel.getRelationshipRole1();
				qname = "derivationQuery";
				// Marks the edit for the dedicated derivation command built below instead of the
				// generic one.
				derivationItem = true;
			}
			else if( "sourceCascadeDelete".equals( propertyId ) ) {
				model = rel.getRelationshipRole1();
				qname = "cascadeDelete";
			}
			else if( "inverseRoleName".equals( propertyId ) ) {
				model = rel.getRelationshipRole2();
				qname = "name";
			}
			else if( "targetMaxCard".equals( propertyId ) ) {
				model = rel.getRelationshipRole2();
				qname = "maxCard";
				value = value.equals( "one" ) ? "1" : "N";
			}
			else if( "targetDerivationItem".equals( propertyId ) ) {
				model = rel.getRelationshipRole2();
				qname = "derivationQuery";
				derivationItem = true;
			}
			else if( "targetCascadeDelete".equals( propertyId ) ) {
				model = rel.getRelationshipRole2();
				qname = "cascadeDelete";
			}
			// A role getter may return null; in that case no command is built.
			if( model == null ) {
				return null;
			}
			if( derivationItem ) {
				// For derivation edits the value arrives as a DerivationPropertyItem.Info, not a
				// string, and only its query text is kept.
				value = ( (DerivationPropertyItem.Info)value )
						.getDerivationQuery();
				// If only whitespace remains after removeQueryPrefix, the stored query becomes "",
				// so a bare prefix is not saved as a derivation.
				if( StringUtils.isBlank( DataModelHelper
						.removeQueryPrefix( value.toString() ) ) ) {
					value = "";
				}
				// The command targets the role but receives the relationship's model id.
				Command cmd = new SetDerivationRoleQueryCommand( (IRelationshipRole)model,
						qname,value.toString(),rel.getModelId(),getEditPartViewer() );

				cmd.setLabel( "Change Derivation Query" );
				return cmd;
			}
			// All other properties get the superclass's generic command on the chosen element and
			// attribute name.
			return super.getCommand( qname,model,value );
		}

		return null;
	}
}
