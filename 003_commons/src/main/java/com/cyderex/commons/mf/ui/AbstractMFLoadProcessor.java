/*
 * Base load processor that stores a fixed model id and leaves process to subclasses.
 */
package com.cyderex.commons.mf.ui;

public abstract class AbstractMFLoadProcessor implements IMFLoadProcessor {

    private final String modelId;

    public AbstractMFLoadProcessor(String modelId) {
        this.modelId = modelId;
    }

    public final String getModelId() {
        return modelId;
    }

}
