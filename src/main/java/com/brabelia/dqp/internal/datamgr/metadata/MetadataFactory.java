package com.brabelia.dqp.internal.datamgr.metadata;

import com.brabelia.query.metadata.QueryMetadataInterface;

/**
 * Builds the connector's metadata from the engine's query metadata.
 */
public class MetadataFactory {
	private QueryMetadataInterface metadata;

	/**
	 * Keeps the engine's metadata as it is given.
	 */
	public MetadataFactory(QueryMetadataInterface metadata) {
		this.metadata = metadata;
	}

}
