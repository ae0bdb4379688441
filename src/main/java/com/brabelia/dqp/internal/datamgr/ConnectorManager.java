package com.brabelia.dqp.internal.datamgr;

import com.brabelia.dqp.internal.datamgr.impl.ConnectorEnvironmentImpl;

/**
 * Manages one connector and the environment that its requests share.
 */
public class ConnectorManager {
	/**
	 * There is one environment per manager, shared by every state manager built on it.
	 */
	private ConnectorEnvironmentImpl connectorEnvironment = new ConnectorEnvironmentImpl();

	public ConnectorEnvironmentImpl getConnectorEnvironment() {
		return this.connectorEnvironment;
	}

}
