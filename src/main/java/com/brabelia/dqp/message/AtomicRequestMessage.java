/*
 * Holds, unchanged, everything one access node sends about one request to one connector: its ids,
 * VDB name and version, user, connection id, payloads, cache flag, command and optional
 * transaction. The getters return the fields as stored, and isTransactional is derived from
 * whether a transaction context was given. The request ID and node ID together identify the
 * request, since AtomicRequestID is built and compared on exactly these two.
 */
package com.brabelia.dqp.message;

import com.brabelia.common.xa.TransactionContext;
import com.brabelia.query.sql.lang.Command;

import java.io.Serializable;

/**
 * A request sent to one connector by one access node.
 */
public class AtomicRequestMessage {
	/**
	 * With nodeID, forms the key of a request's state; two messages sharing both reach the same
	 * state even when their commands differ.
	 */
	private String requestID;
	private int nodeID;
	private String vdbName;
	private String vdbVersion;
	private String userName;
	private String connectionID;
	private Serializable trustedPayload;
	private Serializable executionPayload;
	private boolean useResultSetCache;
	private Command command;
	private TransactionContext transactionContext;

	/**
	 * The transaction context is null for a request outside a transaction.
	 */
	public AtomicRequestMessage(String requestID, int nodeID, String vdbName, String vdbVersion, String userName, String connectionID,
			Serializable trustedPayload, Serializable executionPayload, boolean useResultSetCache, Command command, TransactionContext transactionContext) {
		this.requestID = requestID;
		this.nodeID = nodeID;
		this.vdbName = vdbName;
		this.vdbVersion = vdbVersion;
		this.userName = userName;
		this.connectionID = connectionID;
		this.trustedPayload = trustedPayload;
		this.executionPayload = executionPayload;
		this.useResultSetCache = useResultSetCache;
		this.command = command;
		this.transactionContext = transactionContext;
	}

	public String getRequestID() {
		return this.requestID;
	}

	public int getNodeID() {
		return this.nodeID;
	}

	public String getVdbName() {
		return this.vdbName;
	}

	public String getVdbVersion() {
		return this.vdbVersion;
	}

	public String getUserName() {
		return this.userName;
	}

	public String getConnectionID() {
		return this.connectionID;
	}

	public Serializable getTrustedPayload() {
		return this.trustedPayload;
	}

	public Serializable getExecutionPayload() {
		return this.executionPayload;
	}

	/**
	 * Only the flag as sent; whether a command's results may be cached is a separate question
	 * answered by Command.areResultsCachable, true only for queries.
	 */
	public boolean useResultSetCache() {
		return this.useResultSetCache;
	}

	public Command getCommand() {
		return this.command;
	}

	/**
	 * The engine-side TransactionContext, not the connector-side data.xa.api.TransactionContext
	 * that XAConnector.getXAConnection takes.
	 */
	public TransactionContext getTransactionContext() {
		return this.transactionContext;
	}

	/**
	 * True exactly when a transaction context was passed; such a request gets an XA connection
	 * when its connector is an XAConnector and a plain one otherwise.
	 */
	public boolean isTransactional() {
		return this.transactionContext != null;
	}

}
