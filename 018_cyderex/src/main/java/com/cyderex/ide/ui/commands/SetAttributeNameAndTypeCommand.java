/*
 * Applies a "name : type" string to a data-model attribute as one undoable command. The
 * constructor parses the string against the attribute's current name, type and sub type. It
 * resolves the type text to a built-in type, a built-in type that sounds alike, or a named sub
 * type from the project's data model. Execute stages all three attributes on the model updater and
 * keeps the undo and redo operation lists it returns, which undo and redo replay.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.ISubType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.StringEncoderComparator;
import org.apache.commons.codec.language.Soundex;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

public final class SetAttributeNameAndTypeCommand extends AbstractMFCommand {
    private IAttribute attr;
    private String name;
    private String oldName;
    private String type;
    private String oldType;
    private String subType;
    private String oldSubType;
    private List undoOperations;
    private List redoOperations;

    public SetAttributeNameAndTypeCommand(IAttribute attr, String nameAndType, EditPartViewer viewer) {
        super(attr);
        this.attr = attr;
        this.computeNameAndType(nameAndType);
        this.setEditPartViewer(viewer);
    }

    private void computeNameAndType(String nameAndType) {
        // splitPreserveAllTokens keeps empty tokens, so "name:" yields ["name", ""] and ":int"
        // yields ["", "int"]. Each token is then trimmed.
        String[] tokens = StringUtils.splitPreserveAllTokens(nameAndType, ':');
        for (int i = 0; i < tokens.length; ++i) {
            tokens[i] = tokens[i].trim();
        }

        // An empty input gives no tokens, so all three values equal the stored ones and canExecute
        // reports no change.
        if (tokens.length == 0) {
            this.name = this.oldName = this.attr.valueOf("@name");
            this.type = this.oldType = this.attr.valueOf("@type");
            this.subType = this.oldSubType = this.attr.valueOf("@subType");
        } else if (tokens.length == 1) {
            this.oldName = this.attr.valueOf("@name");
            // A blank name, such as the input " ", falls back to the old name.
            this.name = StringUtils.defaultIfEmpty(tokens[0], this.oldName);
            this.type = this.oldType = this.attr.valueOf("@type");
            this.subType = this.oldSubType = this.attr.valueOf("@subType");
        } else if (tokens.length >= 2) {
            this.oldName = this.attr.valueOf("@name");
            this.name = StringUtils.defaultIfEmpty(tokens[0], this.oldName);
            this.oldType = this.attr.valueOf("@type");
            this.oldSubType = this.attr.valueOf("@subType");
            Pair<String, String> typePair = this.fixAttributeType(tokens[1], this.oldType, this.oldSubType);
            this.type = typePair.first;
            this.subType = typePair.second;
        }

    }

    /**
     * Resolves type text to a (type, subType) pair, trying each rule in order. First the alias
     * int, then an exact built-in type name, which clears the sub type. Next a Soundex match to a
     * built-in name, which also clears it. Last, a data-model sub type with exactly that name.
     * Anything else keeps the old pair.
     */
    private Pair<String, String> fixAttributeType(String input, String oldType, String oldSubType) {
        if (input != null && !input.equals("")) {
            if (input.equals("int")) {
                // Unlike an exact match, the alias keeps the old sub type.
                return new Pair("integer", oldSubType);
            }

            DataModelHelper.AttributeType[] types;
            int typeCount = (types = DataModelHelper.AttributeType.values()).length;

            for(int i = 0; i < typeCount; ++i) {
                DataModelHelper.AttributeType attrType = types[i];
                if (attrType.getName().equals(input)) {
                    return new Pair(input, "");
                }
            }

            // Soundex compares by sound, so a misspelling encodes the same as the real name;
            // "integr" and "integer" both encode to I532.
            Soundex soundex = new Soundex();
            StringEncoderComparator comparator = new StringEncoderComparator(soundex);
            DataModelHelper.AttributeType[] similarTypes;
            int similarCount = (similarTypes = DataModelHelper.AttributeType.values()).length;

            DataModelHelper.AttributeType attrType;
            try {
                for(int i = 0; i < similarCount; ++i) {
                    attrType = similarTypes[i];
                    // The first type in declaration order whose code matches wins.
                    if (comparator.compare(attrType.getName(), input) == 0) {
                        return new Pair(attrType.getName(), "");
                    }
                }
            } catch (IllegalArgumentException e) {
                // Input that Soundex cannot encode sounds like no type name.
            }

            // Falls back to the project's data-model sub types, matched by exact name. The loop
            // returns the old pair once the list runs out.
            Iterator iterator = this.attr.getWebProject().getDataModel().getSubTypeList().iterator();

            ISubType subType;
            do {
                if (!iterator.hasNext()) {
                    return new Pair(oldType, oldSubType);
                }

                subType = (ISubType)iterator.next();
            } while(!input.equals(subType.valueOf("@name")));

            // A matching sub type supplies both values: its type attribute becomes the type and
            // its id becomes the sub type.
            return new Pair(subType.valueOf("@type"), subType.valueOf("@id"));
        } else {
            // Empty type text, as in "name:", keeps the old type and sub type.
            return new Pair(oldType, oldSubType);
        }
    }

    public boolean canExecute() {
        // The command is offered only when at least one of name, type and sub type differs from
        // the stored value.
        return !this.name.equals(this.oldName) || !this.type.equals(this.oldType) || !this.subType.equals(this.oldSubType);
    }

    public void execute() {
        List<String> labels = new ArrayList();
        if (!this.name.equals(this.oldName)) {
            labels.add("Name");
        }

        if (!this.type.equals(this.oldType)) {
            labels.add("Type");
            // A type change without an explicit sub type change clears the sub type. For example,
            // "x:int" on an attribute whose sub type is S sets type integer, keeps S from the
            // alias, and so ends with an empty sub type.
            if (this.subType.equals(this.oldSubType)) {
                this.subType = "";
            }
        }

        if (!this.subType.equals(this.oldSubType)) {
            labels.add("Sub Type");
        }

        // The label names only the changed parts, for example "Change Attribute Name and Type".
        String label = StringUtils.join((Object[])labels.toArray(new String[0]), " and ");
        this.setLabel("Change Attribute " + label);
        MFUpdater updater = this.attr.getRootElement().getModelUpdater();
        updater.prepareToSetAttribute(this.attr, "name", this.name);
        updater.prepareToSetAttribute(this.attr, "type", this.type);
        updater.prepareToSetAttribute(this.attr, "subType", this.subType);
        // update turns the staged changes into operations; the first list is for redo and the
        // second for undo.
        Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update();
        this.redoOperations = (List)undoRedoOperations.first;
        this.undoOperations = (List)undoRedoOperations.second;
        // If update returned no redo list, undo and redo below do nothing.
        if (this.redoOperations != null) {
            this.reveal(this.attr);
        }

    }

    public void undo() {
        if (this.undoOperations != null) {
            this.executeOperations(this.undoOperations);
            this.endOperationSession();
            this.reveal(this.attr);
        }

    }

    public void redo() {
        if (this.redoOperations != null) {
            this.executeOperations(this.redoOperations);
            this.endOperationSession();
            this.reveal(this.attr);
        }

    }
}
