package com.brabelia.data.xa.api;

import com.brabelia.data.api.Connection;
import com.brabelia.data.api.Connector;
import com.brabelia.data.api.SecurityContext;
import com.brabelia.data.exception.ConnectorException;

/**
 * A connector that can also open connections enlisted in a transaction.
 */
public interface XAConnector extends Connector {

	/**
	 * The plain getConnection still opens connections for transactional requests on a connector
	 * that is not XA.
	 */
	public abstract Connection getXAConnection(SecurityContext context, TransactionContext transactionContext) throws ConnectorException;

}
