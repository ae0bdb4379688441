package com.brabelia.stubs;

import com.brabelia.data.api.Connection;
import com.brabelia.data.api.Connector;
import com.brabelia.data.api.SecurityContext;
import com.brabelia.data.exception.ConnectorException;

/**
 * Stand-in for a data source connector, which a deployment hands in: it supports the execution
 * modes it is made with, opens a new StubConnection on each call and counts them, and can fail its
 * next call.
 */
public class StubConnector implements Connector {
	public int connections = 0;
	private int[] modes;
	private boolean failNext = false;

	public StubConnector(int[] modes) {
		this.modes = modes;
	}

	public void failNextCall() {
		this.failNext = true;
	}

	public Connection getConnection(SecurityContext context) throws ConnectorException {
		if (this.failNext) {
			this.failNext = false;
			throw new ConnectorException("The stand-in connector failed as asked"); //$NON-NLS-1$
		}
		this.connections++;
		return new StubConnection(context, this.modes);
	}

}
