package com.brabelia.query.metadata;

/**
 * The engine's metadata for a query, handed in by the caller.
 */
public interface QueryMetadataInterface {

}
