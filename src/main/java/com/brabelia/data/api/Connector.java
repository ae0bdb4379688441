package com.brabelia.data.api;

import com.brabelia.data.exception.ConnectorException;

/**
 * A data source connector, handed in by the deployment; it opens connections for requests.
 */
public interface Connector {

	/**
	 * A failure to open the connection comes back as a ConnectorException.
	 */
	public abstract Connection getConnection(SecurityContext context) throws ConnectorException;

}
