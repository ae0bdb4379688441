package com.brabelia.data.metadata.runtime;

/**
 * The metadata that a connector reads while it executes.
 */
public interface RuntimeMetadata {

}
