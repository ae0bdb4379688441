package com.brabelia.stubs;

import com.brabelia.data.api.Connection;
import com.brabelia.data.api.ConnectorCapabilities;
import com.brabelia.data.api.Execution;
import com.brabelia.data.api.ExecutionContext;
import com.brabelia.data.api.SecurityContext;
import com.brabelia.data.metadata.runtime.RuntimeMetadata;

/**
 * Stand-in for a data source connection: it keeps the context it was opened with, its capabilities
 * answer from its connector's modes, and each execution keeps the mode, context and metadata it was
 * given.
 */
public class StubConnection implements Connection {
	public SecurityContext context;
	private int[] modes;

	/**
	 * Stand-in for an execution; it runs nothing.
	 */
	public static class StubExecution implements Execution {
		public int mode;
		public ExecutionContext context;
		public RuntimeMetadata metadata;
	}

	StubConnection(SecurityContext context, int[] modes) {
		this.context = context;
		this.modes = modes;
	}

	public ConnectorCapabilities getCapabilities() {
		return new ConnectorCapabilities() {
			public boolean supportsExecutionMode(int mode) {
				for (int i = 0; i < StubConnection.this.modes.length; i++) {
					if (StubConnection.this.modes[i] == mode) {
						return true;
					}
				}
				return false;
			}
		};
	}

	public Execution createExecution(int mode, ExecutionContext context, RuntimeMetadata metadata) {
		StubExecution execution = new StubExecution();
		execution.mode = mode;
		execution.context = context;
		execution.metadata = metadata;
		return execution;
	}

}
