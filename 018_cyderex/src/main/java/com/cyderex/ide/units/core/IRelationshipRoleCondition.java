package com.cyderex.ide.units.core;

/**
 * The read only interface of the model element RelationshipRoleCondition.
 * 
 * @model
 */
public interface IRelationshipRoleCondition extends ISubUnitType {
}
