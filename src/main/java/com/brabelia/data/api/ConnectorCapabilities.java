package com.brabelia.data.api;

/**
 * What a connector can do, such as the execution modes it supports.
 */
public interface ConnectorCapabilities {

	/**
	 * Returns true when executions in this mode can be created.
	 */
	public abstract boolean supportsExecutionMode(int mode);

}
