package com.brabelia.stubs;

import com.brabelia.data.api.Connection;
import com.brabelia.data.api.SecurityContext;
import com.brabelia.data.exception.ConnectorException;
import com.brabelia.data.xa.api.TransactionContext;
import com.brabelia.data.xa.api.XAConnector;

/**
 * Stand-in for an XA data source connector: a StubConnector that also keeps the transaction id it
 * was given.
 */
public class StubXAConnector extends StubConnector implements XAConnector {
	public Object transactionId;

	public StubXAConnector(int[] modes) {
		super(modes);
	}

	public Connection getXAConnection(SecurityContext context, TransactionContext transactionContext) throws ConnectorException {
		Connection connection = getConnection(context);
		this.transactionId = transactionContext.getTransactionId();
		return connection;
	}

}
