package com.cyderex.commons.dom4j.transform;

import com.cyderex.commons.dom4j.Nodes;

import org.dom4j.Attribute;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * An {@link Attribute} that intercepts all updates and replays them through a
 * {@link ChangeManager}.
 */
final class ManagedAttribute extends
        ManagedNode<Attribute>
        implements Attribute {
    /**
     * Initializes the managed attribute with the given attribute
     * and change manager.
     */
    ManagedAttribute(Attribute attribute, ChangeManager manager) {
        super(attribute, manager);
    }

    @Override
    public QName getQName() {
        return node().getQName();
    }

    @Override
    public Namespace getNamespace() {
        return node().getNamespace();
    }

    @Override
    public void setNamespace(Namespace namespace) {
        QName oldName = Nodes.getQName(node());
        // A namespace change is sent to the manager as a rename that keeps the local name and
        // swaps the namespace. The attribute is not mutated here.
        manager().updateNodeName(node(), createQName(
                oldName.getName(),
                namespace));
    }

    @Override
    public String getNamespacePrefix() {
        return node().getNamespacePrefix();
    }

    @Override
    public String getNamespaceURI() {
        return node().getNamespaceURI();
    }

    @Override
    public String getQualifiedName() {
        return node().getQualifiedName();
    }

    @Override
    public String getValue() {
        return node().getValue();
    }

    @Override
    public void setValue(String value) {
        // Value changes go through the manager so they are recorded.
        manager().updateNodeValue(node(), value);
    }

    @Override
    public Object getData() {
        return node().getData();
    }

    @Override
    public void setData(Object data) {
        // For attributes the data is the value, so it goes through the manager like setValue.
        manager().updateNodeValue(node(), data != null ? data.toString() : null);
    }
}
