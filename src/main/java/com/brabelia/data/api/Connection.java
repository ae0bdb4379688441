package com.brabelia.data.api;

import com.brabelia.data.exception.ConnectorException;
import com.brabelia.data.metadata.runtime.RuntimeMetadata;

/**
 * A connection to a data source, which creates the executions of one request.
 */
public interface Connection {

	/**
	 * Callers can ask which execution modes are supported before they create an execution.
	 */
	public abstract ConnectorCapabilities getCapabilities();

	public abstract Execution createExecution(int mode, ExecutionContext context, RuntimeMetadata metadata) throws ConnectorException;

}
