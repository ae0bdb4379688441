package com.brabelia.dqp.internal.datamgr.metadata;

import com.brabelia.data.metadata.runtime.RuntimeMetadata;

/**
 * The runtime metadata that a connector is given, read through a MetadataFactory.
 */
public class RuntimeMetadataImpl implements RuntimeMetadata {
	private MetadataFactory factory;

	/**
	 * Keeps the given factory as its source of metadata.
	 */
	public RuntimeMetadataImpl(MetadataFactory factory) {
		this.factory = factory;
	}

}
